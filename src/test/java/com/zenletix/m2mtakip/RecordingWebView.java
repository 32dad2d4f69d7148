package com.zenletix.m2mtakip;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 	Robolectric's web view keeps only the last loaded URL; this one keeps each, as the page would see them.
*/
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Worker threads load callbacks while the test thread reads, so the list must allow concurrent
	 * access.
	 */
	public final List<String> loads = new CopyOnWriteArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loads.add(url);
		// Calling super keeps getLastLoadedUrl working.
		super.loadUrl(url);
	}
}
