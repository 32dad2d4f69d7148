/*
 * Tests the PushNotification commands. Register asks GCM for a registration id and posts it to the
 * test server, and broadcasts shaped like Google's push intents drive messages and errors back to
 * the page's callbacks and the status bar. Success goes to callback 1, failure to callback 2 and
 * received messages to callback 3.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.zenletix.m2mtakip.AppTest;
import com.zenletix.m2mtakip.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushNotificationTest extends AppTest {
	private void register() {
		page.loads.clear();
		send("{\"command\":\"PushNotification#Register\",\"sync\":true,\"type\":0,\"success\":1,\"failure\":2,\"received\":3}");
	}

	/** What Google's push service sends the app. */
	private void push(String key, String value) {
		// The package and category aim the broadcast at this app; total_deleted is added to every
		// push, and the deleted_messages case reports its value, 5.
		application.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(application.getPackageName())
				.addCategory(application.getPackageName()).putExtra(key, value).putExtra("total_deleted", "5"));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Lets the app run until the status bar shows a notification other than the one given; returns it. */
	private android.app.Notification posted(android.app.Notification shown) throws InterruptedException {
		// Up to 1500 rounds are allowed because the notification may appear after the callback;
		// the loop stops as soon as notification 0 changes.
		for (int i = 0; i < 1500 && notifications().getNotification(0) == shown; i++) {
			settle();
		}
		return notifications().getNotification(0);
	}

	@Test
	public void registersANewDeviceWithGcmAndTheServer() throws Exception {
		register();
		assertEquals("[\"From GCM: device successfully registered!\"]", callback(1));
		String registrationId = GCMRegistrar.getRegistrationId(application);
		// The registration id begins with the sender id and the package name, and the server has
		// recorded it.
		assertTrue(registrationId, registrationId.startsWith(CommonUtilities.SENDER_ID + ":" + application.getPackageName()));
		assertTrue(server.registrations().contains(registrationId));
		assertTrue(GCMRegistrar.isRegisteredOnServer(application));

		register();
		// A second Register, with the device already marked as registered on the server, succeeds
		// with a different message.
		assertEquals("[\"Device is already registered on server.\"]", callbacks(1).get(0));
	}

	@Test
	public void serverDownFailsTheRegistration() throws Exception {
		server.stop();
		register();
		// With the server down the id is not taken, so the on-server flag stays false.
		assertEquals("[\"From GCM: device registration failed!\"]", callback(2));
		assertFalse(GCMRegistrar.isRegisteredOnServer(application));
	}

	@Test
	public void deviceWithoutGoogleServicesFailsTheRegistration() throws Exception {
		shadowOf(application.getPackageManager()).removePackage("com.google.android.gsf");
		register();
		assertEquals("[\"Device does not have package com.google.android.gsf\"]", callback(2));
	}

	@Test
	public void retriedServerRegistrationThatFailsUnregistersFromGcm() throws Exception {
		register();
		callback(1);
		// Clearing the flag makes the next Register post to the server again. When that fails, the
		// app unregisters from GCM, so the failure callback gets the unregister message and the
		// stored id becomes empty.
		GCMRegistrar.setRegisteredOnServer(application, false);
		server.stop();
		register();
		assertEquals("[\"Ignoring unregister callback\"]", callback(2));
		assertEquals("", GCMRegistrar.getRegistrationId(application));
	}

	@Test
	public void messagesAndErrorsReachThePage() throws Exception {
		register();
		callback(1);
		push("message", "Kazan 2: basınç yüksek");
		assertEquals("[\"Kazan 2: basınç yüksek\"]", callback(3));
		android.app.Notification first = posted(null);
		page.loads.clear();
		push("message", "Vana 9 kapandı");
		assertEquals("[\"Vana 9 kapandı\"]", callback(3));
		android.app.Notification posted = posted(first);
		// The second message replaces the first notification instead of adding another one.
		assertEquals(1, notifications().size());
		assertEquals("M2M Takip", posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
		assertEquals("Vana 9 kapandı", posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
		assertNotNull(posted.getSmallIcon());
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		page.loads.clear();
		push("message_type", "deleted_messages");
		assertEquals("[\"From GCM: server deleted 5 pending messages!\"]", callback(3));

		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(application.getPackageName())
				.addCategory(application.getPackageName());
		// A GCM registration error goes to the failure callback; SERVICE_NOT_AVAILABLE is reported
		// as recoverable.
		application.sendBroadcast(new Intent(registration).putExtra("error", "ACCOUNT_MISSING"));
		assertEquals("[\"From GCM: error (ACCOUNT_MISSING).\"]", callback(2));
		page.loads.clear();
		application.sendBroadcast(new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("[\"From GCM: recoverable error (SERVICE_NOT_AVAILABLE).\"]", callback(2));
	}
}
