/*
 * Checks how the app starts and how the bridge answers. The launched page must be registered with
 * the view manager and loaded, and a build without app.json must register its view under the asset
 * root. Sync commands answer through the return value and async ones through a callback, unknown
 * commands give null, and finishing the page load must run the expected scripts.
 */
package com.zenletix.m2mtakip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.webkit.WebViewClient;

import com.sencha.nimblekit.SNViewManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

public class StartTest extends AppTest {
	@Test
	public void launcherShowsThePageWithTheBridge() {
		// The view manager finds the launcher's web view under the page URL.
		assertSame(webView, SNViewManager.sharedInstance().getWebViewForSource(PAGE, false));
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		assertNotNull(bridge);
		// File URLs are expected not to get universal access.
		assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
	}

	/** The assets of a build without app.json, as in the simulator. */
	@Implements(AssetManager.class)
	public static class SimulatorAssets extends ShadowArscAssetManager14 {
		@Implementation
		protected static String[] nativeList(long ptr, String path) throws IOException {
			// Copied into an ArrayList because the list from Arrays.asList cannot shrink, so
			// remove would throw there.
			List<String> assets = new ArrayList<String>(Arrays.asList(ShadowArscAssetManager10.nativeList(ptr, path)));
			assets.remove("app.json");
			return assets.toArray(new String[0]);
		}
	}

	@Test
	@Config(shadows = { RecordingWebView.class, SimulatorAssets.class })
	public void simulatorShowsItsViewAndGetsCallbacks() throws Exception {
		// Without app.json the view is registered under the asset root, and the command below
		// names that URL as __source instead of PAGE.
		assertSame(webView, SNViewManager.sharedInstance().getWebViewForSource("file:///android_asset/", false));
		bridge.action("{\"command\":\"FileSystem#requestFileSystem\",\"success\":1,\"failure\":2,\"__source\":\"file:///android_asset/\"}");
		assertEquals("[\"1\"]", callback(1));
	}

	@Test
	public void bridgeRunsSyncAndAsyncCommands() throws Exception {
		String opened = send("{\"command\":\"SQLite#openDatabase\",\"sync\":true,\"name\":\"m2m\",\"version\":\"1.0\",\"displayName\":\"M2M\",\"estimatedSize\":1}");
		// A sync command answers through its return value, as JSON.
		assertEquals("{\"id\":\"1\",\"version\":\"1.0\"}", opened);
		// An async command returns an empty string and answers later as callback 1.
		assertEquals("", send("{\"command\":\"FileSystem#requestFileSystem\",\"success\":1,\"failure\":2}"));
		assertEquals("[\"1\"]", callback(1));
	}

	@Test
	public void bridgeAnswersNullToUnknownCommands() {
		assertNull(send("{\"command\":\"Nothing#all\",\"sync\":true}"));
		assertNull(send("{\"command\":\"FileSystem#nothing\",\"sync\":true}"));
		// An unknown plugin, an unknown method and a command without # all give null.
		assertNull(send("{\"command\":\"FileSystem\",\"sync\":true}"));
	}

	@Test
	public void pageLoadDefinesIsNKAndDevice() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, PAGE, null);
		// Cleared after onPageStarted so that only what onPageFinished loads is examined.
		page.loads.clear();
		client.onPageFinished(webView, PAGE);
		String script = String.join("\n", page.loads);
		assertTrue(script, script.contains("javascript:window.__defineGetter__('isNK', function(){return true;});"));
		assertTrue(script, script.contains("javascript:window.device = {'OS':'Android'};"));
		for (String getter : new String[] { "platformName", "name", "uuid" }) {
			// Only the start of each getter is checked, since its value comes from the device.
			assertTrue(script, script.contains("javascript:window.device.__defineGetter__('" + getter + "', function(){return '"));
		}
	}
}
