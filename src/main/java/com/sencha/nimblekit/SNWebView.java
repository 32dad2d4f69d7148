package com.sencha.nimblekit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 	SNWebView is the default WebView handled by SNViewManager, it gets set up with a custom WebViewClient,
	JavaScript bridge and a custom WebChromeClient to react for samples that use navigator.geolocation.

	On every page load it provides these properties:
	window.device.OS = Android
	window.device.platformName = Samsung / HTC / ...
	window.device.name = build display id
	window.device.uuid = Android ID
	window.isNK = true
*/
public class SNWebView extends WebView {
        /**
         * Each view gets its own SNBridge, and so its own thread pool. JavaScript reaches the
         * bridge as window.Sencha.
         */
        public SNWebView (Context context) {
                super(context);

                // set webview settings based on os version
                WebSettings settings = getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setPluginState(WebSettings.PluginState.ON);
                settings.setAppCacheEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);

                // setAllowUniversalAccessFromFileURLs exists only from API 16, so older devices
                // must skip the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        settings.setAllowUniversalAccessFromFileURLs(false);
                }

		// location db point to /data/data/.../databases/
                String packageName = context.getApplicationContext().getPackageName();
                // Web databases and geolocation permissions are both stored in the app's databases
                // folder, built from the package name.
                String dbpath = "/data/data/" + packageName + "/databases/";
                settings.setDatabasePath(dbpath);
                settings.setGeolocationDatabasePath(dbpath);

                // set our webview client
                setWebViewClient (new SNWebViewClient());

                // and custom webview chrome (geopositioning, etc.)
                setWebChromeClient (new SNWebChromeClient());

                // add our javascript bridge
                addJavascriptInterface (new SNBridge(), "Sencha");

                // takeover webview settings
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                requestFocus(View.FOCUS_DOWN);
        }

	/**
	 	Method injecting a property "isNK" into the WebKit to be available for detection
	*/

        private void setIsNK () 
        {
		// Scripts can test window.isNK to detect this container.
		defineGetter ("isNK", "return true;", false);
        }

	/**
	 	Method injects platform-specific information into the WebKit to be available
		for detection. Creates the device window object first.
		window.device.OS = Android
		window.device.platformName = Samsung / HTC / ...
		window.device.name = build display id
		window.device.uuid = Android ID
	*/

        private void setDeviceInfo()
        {
                // Reads the registered activity, not this view's own context, so an activity must
                // be registered.
                Context context = SNActivityManager.instance().getActivity();

                // first ensure device object exists
                loadUrl("javascript:window.device = {'OS':'Android'};");

                // The script above recreates window.device on each call, so these getters must be
                // defined after it.
                defineGetter ("platformName", "return '" + Build.MANUFACTURER + "';", true);
                defineGetter ("name", "return '" + Build.DISPLAY + "';", true);
		String uuid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                defineGetter ("uuid", "return '" + uuid + "';", true);
        }

        private void defineGetter (String name, String body, boolean onDevice)
        {
                // Example: name "isNK", body "return true;" and onDevice false give
                // javascript:window.__defineGetter__('isNK', function(){return true;});
                final String SCRIPT_TEMPLATE = (onDevice ? "javascript:window.device.__defineGetter__('%s', function(){%s});" : "javascript:window.__defineGetter__('%s', function(){%s});");

                // A null locale means the format applies no localization.
                this.loadUrl (String.format ((Locale) null, SCRIPT_TEMPLATE, name, body));
        }

	/**
	 	Custom WebChromeClient set on the WebView enabling geolocation, database and
		other missing properties for optimal compatibility with other platforms.
		(Client for webkit window properties)
	*/

        public static class SNWebChromeClient extends WebChromeClient
        {
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
                {
                        // Geolocation is granted to every origin. retain=false means the grant is
                        // not remembered, so this runs again on the next request.
                        callback.invoke(origin, true, false);
                }

                public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
                {
                        // The quota is raised to the size the page asks for, so the database write
                        // can go on.
                        quotaUpdater.updateQuota(estimatedSize);
                }
        }

	/**
	 	Custom WebViewClient set on the WebView injecting properties into the WebKit (Client for 
		navigation events like loading pages).
	*/

        public static class SNWebViewClient extends WebViewClient {
                /**
                 * Returning true stops the view from loading the URL itself.
                 */
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
			boolean overrideUrl = false;

                        // tel: links open the dialer with the number filled in, and the user still
                        // places the call.
                        if (url.startsWith ("tel:"))
			{
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                SNActivityManager.instance().getActivity().startActivity(intent);
				overrideUrl = true;
                        } 
			else if (!url.startsWith ("file:///android_asset/"))
			{
				// only the app's own pages load here, with the bridge; others open in the browser
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				SNActivityManager.instance().getActivity().startActivity(intent);
				overrideUrl = true;
			}

			return overrideUrl;
                }

                /**
                 * Injection runs both when a load starts and when it finishes, so each page shown
                 * gets the properties.
                 */
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                        ((SNWebView)view).setIsNK();
                        ((SNWebView)view).setDeviceInfo();
                }

                public void onPageFinished(WebView view, String url)
                {
                        ((SNWebView)view).setIsNK();
                        ((SNWebView)view).setDeviceInfo();
                }
        }
}
