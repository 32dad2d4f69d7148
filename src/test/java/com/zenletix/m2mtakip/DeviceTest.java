/*
 * Drives each device-facing plugin through the bridge with send, then plays the device's side
 * through Robolectric's shadows and reads what the page got with callback or callbacks. The
 * device's side is a dialog button, a connectivity broadcast, a simulated location, a sensor event
 * or an activity result. Most commands here set sync and are checked right after send, while the
 * rest are waited for with settle. RecordingWebView keeps every load for the whole test, so each
 * step either clears page.loads first or uses its own callback id; that way callback waits for the
 * new answer and does not return an old one.
 */
package com.zenletix.m2mtakip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The plugins that reach the device, with Robolectric's shadows as the device. */
public class DeviceTest extends AppTest {
	@Test
	public void notificationShowsADialogAndSendsThePressedLabel() throws Exception {
		// This command sets no sync flag, so the loop below settles up to 100 times until the
		// dialog appears. The test expects the first label on the positive button, the second on
		// the negative and the third on the neutral.
		send("{\"command\":\"Notification#show\",\"title\":\"Alarm\",\"message\":\"Cihaz 7\",\"buttons\":\"Tamam,Vazgeç,Sonra,Yok\",\"callback\":1}");
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			settle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alarm", shadowOf(dialog).getTitle().toString());
		assertEquals("Cihaz 7", shadowOf(dialog).getMessage().toString());
		assertEquals("Tamam", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Sonra", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The pressed button's label comes back lower-cased, so pressing Vazgeç gives ["vazgeç"].
		assertEquals("[\"vazgeç\"]", callback(1));

		// With no buttons field the dialog gets one OK button, and pressing it answers ok.
		okButton("{\"command\":\"Notification#show\",\"sync\":true,\"title\":\"Uyarı\",\"message\":\"Düğmesiz\",\"callback\":12}").performClick();
		assertEquals("[\"ok\"]", callback(12));

		// An empty buttons string still gives the OK button. With callback 0 the test expects no
		// load at all, and okButton cleared page.loads just before.
		okButton("{\"command\":\"Notification#show\",\"sync\":true,\"title\":\"Bilgi\",\"buttons\":\"\",\"callback\":0}").performClick();
		settle();
		assertTrue(page.loads.isEmpty());
	}

	/** Shows a dialog without button labels; its one button is a visible "OK". */
	private Button okButton(String json) throws Exception {
		// Cleared first so that the callback lookups and the empty check after the click see only
		// this dialog's loads.
		page.loads.clear();
		send(json);
		settle();
		// getLatestAlertDialog gives the dialog shown last, which is this one because send and
		// settle ran just before.
		Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		assertEquals(View.VISIBLE, ok.getVisibility());
		return ok;
	}

	@Test
	public void vibrateVibrates300Milliseconds() {
		send("{\"command\":\"Notification#vibrate\",\"sync\":true}");
		// The command runs with sync, so the vibration is already recorded when send returns.
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	/**
	 * A null typeName stands for no active network and gives null. Otherwise this builds an
	 * available NetworkInfo of the given type and state, with subtype 0 named subtypeName.
	 */
	private NetworkInfo info(int type, String typeName, String subtypeName, NetworkInfo.State state) {
		if (typeName == null) {
			return null;
		}
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		// newInstance takes no type name, so it is written into the field that getTypeName reads.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		info.setSubtype(0, subtypeName);
		return info;
	}

	/** The active network becomes the one given, and the broadcast tells of the one that changed. */
	private String network(NetworkInfo active, NetworkInfo changed) throws Exception {
		// Cleared so that callback(2) waits for this change's report rather than returning an
		// earlier one.
		page.loads.clear();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
		Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// A null changed leaves EXTRA_NETWORK_INFO out of the broadcast.
		if (changed != null) {
			broadcast.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, changed);
		}
		application.sendBroadcast(broadcast);
		return callback(2);
	}

	/**
	 * In this common case the same info is both the active network and the one the broadcast
	 * names, and a null typeName makes both null.
	 */
	private String network(int type, String typeName, String subtypeName, NetworkInfo.State state) throws Exception {
		NetworkInfo info = info(type, typeName, subtypeName, state);
		return network(info, info);
	}

	@Test
	public void connectionWatchReportsEachChange() throws Exception {
		// Two watches are made in a row. The assertions after the first change expect only the
		// second watch's callback, once per change.
		send("{\"command\":\"Connection#watch\",\"sync\":true,\"callback\":1}");
		send("{\"command\":\"Connection#watch\",\"sync\":true,\"callback\":2}");
		NetworkInfo.State connected = NetworkInfo.State.CONNECTED;
		assertEquals("[{\"online\":true,\"type\":\"WIFI\"}]", network(ConnectivityManager.TYPE_WIFI, "WIFI", "", connected));
		assertEquals(1, callbacks(2).size());
		assertTrue(callbacks(1).isEmpty());
		// Mobile subtypes map by generation: EDGE gives CELL_2G, EvDo rev. A gives CELL_3G and LTE
		// gives CELL_4G. NR and ethernet give unknown.
		assertEquals("[{\"online\":true,\"type\":\"CELL_2G\"}]", network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "EDGE", connected));
		assertEquals("[{\"online\":true,\"type\":\"CELL_3G\"}]", network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "CDMA - EvDo rev. A", connected));
		assertEquals("[{\"online\":true,\"type\":\"CELL_4G\"}]", network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE", connected));
		assertEquals("[{\"online\":true,\"type\":\"unknown\"}]", network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "NR", connected));
		assertEquals("[{\"online\":true,\"type\":\"unknown\"}]", network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", "", connected));
		// A network that is not connected, or no active network at all, reports offline with type
		// NONE.
		assertEquals("[{\"online\":false,\"type\":\"NONE\"}]", network(ConnectivityManager.TYPE_WIFI, "WIFI", "", NetworkInfo.State.DISCONNECTED));
		assertEquals("[{\"online\":false,\"type\":\"NONE\"}]", network(0, null, null, null));
		NetworkInfo wifiLost = info(ConnectivityManager.TYPE_WIFI, "WIFI", "", NetworkInfo.State.DISCONNECTED);
		// The broadcast names wifi as lost while LTE is active, and the report follows the active
		// network.
		assertEquals("[{\"online\":true,\"type\":\"CELL_4G\"}]", network(info(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE", connected), wifiLost));

		// This watch has no callback field, and the test expects the next change still to reach
		// callback 2.
		send("{\"command\":\"Connection#watch\",\"sync\":true}");
		assertEquals("[{\"online\":true,\"type\":\"WIFI\"}]", network(ConnectivityManager.TYPE_WIFI, "WIFI", "", connected));
	}

	/**
	 * Longitude is fixed at 27.14, so only latitude tells the fixes apart.
	 */
	private Location fix(String provider, double latitude, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(27.14);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	/** Sends a fix from the device, then asks for the current position; returns the latitude the page gets. */
	private double position(Location fix, int success) throws Exception {
		if (fix != null) {
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			settle();
		}
		// Each call uses its own success id because page.loads is not cleared here, so callback
		// waits for this answer. The failure id 40 is shared and is checked later to stay unused.
		send("{\"command\":\"Geolocation#getCurrentPosition\",\"sync\":true,\"success\":" + success + ",\"failure\":40}");
		return new JSONArray(callback(success)).getJSONObject(0).getJSONObject("coords").getDouble("latitude");
	}

	@Test
	public void geolocationKeepsTheBetterFix() throws Exception {
		// A fixed epoch time in milliseconds, which the later fixes are placed relative to.
		long now = 1700000000000L;
		// The position is asked for before any fix exists, and it is answered once the first fix
		// arrives.
		send("{\"command\":\"Geolocation#getCurrentPosition\",\"sync\":true,\"success\":41,\"failure\":40}");
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix("gps", 38.1, 50, now));
		JSONObject position = new JSONArray(callback(41)).getJSONObject(0);
		assertEquals(38.1, position.getJSONObject("coords").getDouble("latitude"), 0);
		assertEquals(27.14, position.getJSONObject("coords").getDouble("longitude"), 0);
		assertEquals(50, position.getJSONObject("coords").getDouble("accuracy"), 0);
		// The timestamp is the fix's own time.
		assertEquals(now, position.getLong("timestamp"));

		// 38.2 is a minute older and less accurate, so it is dropped. 38.3 is newer and from the
		// same gps provider, so it is kept though less accurate. 38.4 comes from another provider
		// at 400 m and is dropped. 38.5 at 10 m is kept. 38.6 is 200 s newer and is kept despite
		// 2000 m. 38.7 is 200 s older and is dropped despite 1 m.
		assertEquals(38.1, position(fix("gps", 38.2, 100, now - 60000), 42), 0);
		assertEquals(38.3, position(fix("gps", 38.3, 150, now + 1000), 43), 0);
		assertEquals(38.3, position(fix("network", 38.4, 400, now + 2000), 44), 0);
		assertEquals(38.5, position(fix("network", 38.5, 10, now + 3000), 45), 0);
		assertEquals(38.6, position(fix("network", 38.6, 2000, now + 200000), 46), 0);
		assertEquals(38.6, position(fix("gps", 38.7, 1, now), 47), 0);
		assertTrue(callbacks(40).isEmpty());
		// Several getCurrentPosition calls leave a single GPS listener registered.
		assertEquals(1, shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		// With no frequency the test expects nothing under 48, while a frequency of 600000 gets
		// the kept fix 38.6 under 49.
		send("{\"command\":\"Geolocation#watchPosition\",\"sync\":true,\"success\":48,\"failure\":40}");
		send("{\"command\":\"Geolocation#watchPosition\",\"sync\":true,\"frequency\":600000,\"success\":49,\"failure\":40}");
		assertEquals(38.6, new JSONArray(callback(49)).getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
		assertTrue(callbacks(48).isEmpty());
	}

	@Test
	public void orientationWatchSendsSensorAngles() throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Added so that the shadow sensor manager offers an orientation sensor.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		send("{\"command\":\"Orientation#watch\",\"sync\":true,\"callback\":1}");
		// The values are azimuth 90, pitch -45 and roll 10. Only the presence of alpha is checked,
		// while beta must be -45 and gamma -10.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 90, -45, 10 }).setTimestamp(1000000000L).build());
		// the legacy listener API reports roll with its sign turned
		JSONObject angles = new JSONArray(callback(1)).getJSONObject(0);
		assertTrue(angles.has("alpha"));
		assertEquals(-45, angles.getDouble("beta"), 0);
		assertEquals(-10, angles.getDouble("gamma"), 0);
	}

	/**
	 * Encodes a blank ARGB_8888 bitmap of the given size as PNG bytes, so that a decoded width can
	 * be compared.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Reads the first callback argument as Base64 and decodes it into a bitmap.
	 */
	private Bitmap decoded(String callback) throws Exception {
		byte[] data = Base64.decode(new JSONArray(callback).getString(0), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Test
	public void cameraPicksAnImageFromTheLibrary() throws Exception {
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(6, 4)));
		// Source 0 with destination 0 and encoding 1 is expected to open a chooser around
		// ACTION_GET_CONTENT and to send the 6 by 4 image back as Base64 data.
		send("{\"command\":\"Camera#capture\",\"sync\":true,\"source\":0,\"destination\":0,\"encoding\":1,\"success\":1,\"failure\":2}");
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// receiveResult hands the result back under the request code the activity started with.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(6, decoded(callback(1)).getWidth());

		page.loads.clear();
		// Registered again because the first stream was read to its end.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(6, 4)));
		// Destination 1 expects a content URI under the external images store instead of image
		// data.
		send("{\"command\":\"Camera#capture\",\"sync\":true,\"source\":2,\"destination\":1,\"success\":1,\"failure\":2}");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		String uri = new JSONArray(callback(1)).getString(0);
		assertTrue(uri, uri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));

		page.loads.clear();
		// Robolectric's BitmapFactory otherwise decodes any bytes. With this off the text fails to
		// decode, which the test expects to end in the failure callback alone.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("not an image".getBytes()));
		send("{\"command\":\"Camera#capture\",\"sync\":true,\"source\":0,\"destination\":0,\"success\":1,\"failure\":2}");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("[\"Error retrieving image.\"]", callback(2));
		assertTrue(callbacks(1).isEmpty());
	}

	@Test
	public void cameraCapturesScalesAndIgnoresCancelsAndUnknownResults() throws Exception {
		send("{\"command\":\"Camera#capture\",\"sync\":true,\"source\":1,\"width\":3,\"height\":2,\"success\":1,\"failure\":2}");
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture result carries a 12 by 8 bitmap in the data extra. Scaled to fit 3 by 2 it
		// keeps its 3:2 shape, so the expected width is 3.
		Intent photo = new Intent("inline-data").putExtra("data", Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888));
		// A result under a request code the activity did not start with is ignored.
		activity.onActivityResult(999, Activity.RESULT_OK, photo);
		assertTrue(callbacks(1).isEmpty());
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, photo);
		assertEquals(3, decoded(callback(1)).getWidth());

		page.loads.clear();
		send("{\"command\":\"Camera#capture\",\"sync\":true,\"source\":1,\"success\":1,\"failure\":2}");
		// A cancelled capture is expected to call neither success nor failure.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		settle();
		assertTrue(page.loads.isEmpty());
	}

	@Test
	public void openUrlStartsAViewOrAnInstalledApp() {
		send("{\"command\":\"OpenURL#open\",\"sync\":true,\"url\":\"http://example.com/panel\"}");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/panel", view.getDataString());

		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.panel";
		launcher.activityInfo.name = "com.example.panel.Main";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.panel"), launcher);
		send("{\"command\":\"OpenURL#open\",\"sync\":true,\"url\":\"launch_apk://com.example.panel\"}");
		assertEquals("com.example.panel.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		send("{\"command\":\"OpenURL#open\",\"sync\":true,\"url\":\"launch_apk://com.example.none\"}");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void appOpenedWithAUrlTellsThePage() throws Exception {
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("m2mtakip://cihaz/7")).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(MainActivity.class.getName(), application.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		// Before any URL has opened the app, getScheme answers an empty string.
		assertEquals("", send("{\"command\":\"OpenURL#getScheme\",\"sync\":true}"));
		// start replaces the activity, web view, page and bridge, but the singletons are reset
		// only in startApp. The watch made below therefore outlives the next start.
		start(open);
		assertEquals("{\"url\":\"m2mtakip:\\/\\/cihaz\\/7\",\"sourceApplication\":\"\"}", send("{\"command\":\"OpenURL#getScheme\",\"sync\":true}"));
		send("{\"command\":\"OpenURL#watch\",\"sync\":true,\"callback\":5}");
		// Opening the app again with another URL reaches the earlier watch, as a load in the new
		// page.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("m2mtakip://cihaz/8")));
		assertEquals("[{\"url\":\"m2mtakip:\\/\\/cihaz\\/8\",\"sourceApplication\":\"\"}]", callback(5));
	}

	@Test
	public void telLinkStartsTheDialerAndBackLeaves() {
		// The client handles tel: links itself: it returns true and starts ACTION_DIAL.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+902321234567"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+902321234567", dial.getDataString());
		// A URL of the app's own page is left to the web view, so the client returns false and no
		// activity is started.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/index.html#panel"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com", browser.getDataString());

		// Back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
