package com.zenletix.m2mtakip;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.ContactsContract;

import com.sencha.nimblekit.SNActivityManager;
import com.sencha.nimblekit.SNBridge;
import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;
import com.sencha.nimblekit.SNWebView;
import com.sencha.nimblekit.plugins.Camera;
import com.sencha.nimblekit.plugins.Connection;
import com.sencha.nimblekit.plugins.Contacts;
import com.sencha.nimblekit.plugins.FileSystem;
import com.sencha.nimblekit.plugins.Geolocation;
import com.sencha.nimblekit.plugins.Notification;
import com.sencha.nimblekit.plugins.OpenURL;
import com.sencha.nimblekit.plugins.Orientation;
import com.sencha.nimblekit.plugins.Purchase;
import com.sencha.nimblekit.plugins.PushNotification;
import com.sencha.nimblekit.plugins.SQLite;
import com.zenletix.m2mtakip.stubs.AppServer;
import com.zenletix.m2mtakip.stubs.ContactsProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 	The host's part: a device with Google's services, the contacts stand-in as its contacts and the app
	server stand-in on the configured URL; MainActivity started as the launcher starts it, and the page's
	web view and bridge. The engine and plugins are process-wide singletons, so each test starts anew.
*/
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTest {
	/**
	 * The URL the app loads at launch; send() puts it in __source, so commands are matched to this
	 * page's web view.
	 */
	static final String PAGE = "file:///android_asset/index.html";

	protected Application application;
	protected AppServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected SNWebView webView;
	protected RecordingWebView page;
	protected SNBridge bridge;

	@Before
	public void startApp() throws Exception {
		// Each of these keeps its one instance in a static _instance field that outlives a test.
		// Clearing it makes the next lookup build a fresh one against this test's application.
		for (Class<?> singleton : new Class<?>[] { SNEngine.class, SNViewManager.class, SNActivityManager.class,
				Camera.class, Connection.class, Contacts.class, FileSystem.class, Geolocation.class, Notification.class,
				OpenURL.class, Orientation.class, Purchase.class, PushNotification.class, SQLite.class }) {
			Field instance = singleton.getDeclaredField("_instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		application = RuntimeEnvironment.getApplication();
		// A package under this name makes the app see Google's services as installed.
		PackageInfo googleServices = new PackageInfo();
		googleServices.packageName = "com.google.android.gsf";
		googleServices.applicationInfo = new ApplicationInfo();
		googleServices.applicationInfo.packageName = googleServices.packageName;
		shadowOf(application.getPackageManager()).installPackage(googleServices);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		server = new AppServer(application.getString(R.string.server_url));
		server.start();
		start(null);
	}

	@After
	public void stopServer() {
		// Stopped after each test so that the next test can serve the same URL again.
		server.stop();
	}

	/** Starts MainActivity as the launcher would, or with a URL as its intent data. */
	protected void start(Intent intent) {
		// setup() runs create, start, resume and visible, as a launch does.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// The content view must be the SNWebView itself; the cast fails if it is wrapped in a
		// layout.
		webView = (SNWebView) shadowOf(activity).getContentView();
		page = Shadow.extract(webView);
		// "Sencha" is the name under which the page calls the bridge (window.Sencha.action).
		bridge = (SNBridge) ((ShadowWebView) page).getJavascriptInterface("Sencha");
	}

	/** Sends a command as the page does, with __source set to the page's URL. */
	protected String send(String json) {
		return bridge.action(json.replaceFirst("\\{", "{\"__source\":\"" + PAGE + "\","));
	}

	/** The arguments of each callback the page got under the id so far. */
	protected List<String> callbacks(int id) {
		// The quote after the id keeps id 1 from matching calls for 12.
		String prefix = "javascript:Ext.device.Communicator.invoke('" + id + "', ";
		List<String> found = new ArrayList<String>();
		for (String url : page.loads) {
			if (url.startsWith(prefix)) {
				// Drops the closing ");": "...invoke('12', [\"ok\"]);" gives [\"ok\"].
				found.add(url.substring(prefix.length(), url.length() - 2));
			}
		}
		return found;
	}

	/** Lets the app run until the page gets a callback under the id; returns the last one's arguments. */
	protected String callback(int id) throws InterruptedException {
		// At most 1500 rounds of at least 20 ms each, so this waits about 30 s before failing.
		for (int i = 0; i < 1500 && callbacks(id).isEmpty(); i++) {
			settle();
		}
		List<String> found = callbacks(id);
		// Passing null when nothing arrived makes the assertion fail with the id in its message.
		assertNotNull("no callback " + id, found.isEmpty() ? null : found);
		return found.get(found.size() - 1);
	}

	/**
	 	Lets the main looper, the bridge's worker threads and the services the app started run for a moment,
		as Android would.
	*/
	@SuppressWarnings("unchecked")
	protected static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Robolectric only records started services. Each one is created here and handed its
		// intent with flags 0 and start id 1, until none is left.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Gives the bridge's worker threads real time to post their results.
		Thread.sleep(20);
	}
}
