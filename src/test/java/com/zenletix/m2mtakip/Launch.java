package com.zenletix.m2mtakip;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 	The start, not one of the tests:
	mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dpage=FILE
	starts the app as AppTest does, tells the web view's client that the page started and finished loading,
	then for each line of FILE (one bridge command, JSON as the page passes it to window.Sencha.action)
	prints what the bridge returns, lets the app run for a moment and prints each new javascript: URL
	loaded into the page.
*/
public class Launch extends AppTest {
	@Test
	public void run() throws Exception {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Fires the page-load hooks first, as a real load would, before any command is sent.
		client.onPageStarted(webView, PAGE, null);
		client.onPageFinished(webView, PAGE);
		// The loads from those hooks are not printed.
		int printed = page.loads.size();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			// Sent unchanged: no __source is added, so a line must carry its own.
			System.out.println("< " + bridge.action(line));
			// 25 rounds give the app at least half a second per command.
			for (int i = 0; i < 25; i++) {
				settle();
			}
			for (; printed < page.loads.size(); printed++) {
				if (page.loads.get(printed).startsWith("javascript:")) {
					System.out.println(page.loads.get(printed));
				}
			}
		}
	}
}
