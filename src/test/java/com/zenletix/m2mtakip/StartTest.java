package com.zenletix.m2mtakip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherShowsThePageWithTheBridge() {
		assertSame(webView, shadowOf(activity).getContentView());
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		assertNotNull(bridge);
	}

	@Test
	public void bridgeRunsSyncAndAsyncCommands() throws Exception {
		String opened = send("{\"command\":\"SQLite#openDatabase\",\"sync\":true,\"name\":\"m2m\",\"version\":\"1.0\",\"displayName\":\"M2M\",\"estimatedSize\":1}");
		assertEquals("{\"id\":\"1\",\"version\":\"1.0\"}", opened);
		assertEquals("", send("{\"command\":\"FileSystem#requestFileSystem\",\"success\":1,\"failure\":2}"));
		assertEquals("[\"1\"]", callback(1));
	}

	@Test
	public void bridgeAnswersNullToUnknownCommands() {
		assertNull(send("{\"command\":\"Nothing#all\",\"sync\":true}"));
		assertNull(send("{\"command\":\"FileSystem#nothing\",\"sync\":true}"));
		assertNull(send("{\"command\":\"FileSystem\",\"sync\":true}"));
	}

	@Test
	public void pageLoadDefinesIsNKAndDevice() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, PAGE, null);
		page.loads.clear();
		client.onPageFinished(webView, PAGE);
		String script = String.join("\n", page.loads);
		assertTrue(script, script.contains("javascript:window.__defineGetter__('isNK', function(){return true;});"));
		assertTrue(script, script.contains("javascript:window.device = {'OS':'Android'};"));
		for (String getter : new String[] { "platformName", "name", "uuid" }) {
			assertTrue(script, script.contains("javascript:window.device.__defineGetter__('" + getter + "', function(){return '"));
		}
	}
}
