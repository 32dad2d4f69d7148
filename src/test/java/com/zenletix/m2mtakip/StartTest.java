package com.zenletix.m2mtakip;

import static org.junit.Assert.assertEquals;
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
		assertTrue(bridge != null);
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
