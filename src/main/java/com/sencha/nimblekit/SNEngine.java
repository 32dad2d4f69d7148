package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.sencha.nimblekit.plugins.SNW3CAction;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
  	Singleton class responsible to load the client engine. If available, we
	preload the index.html file, if not, we load core.min.js on the side
*/
public class SNEngine {
        // log tag (class name)
        private static final String TAG = SNEngine.class.getSimpleName();

        // static instance object
        private volatile static SNEngine _instance = null;

        private SNWebView _webViewEngine = null;

        /**
         	Private constructor to prevent instantiation of SNEngine instances
        */
        private SNEngine() {
        }

	/**
         	Returns the class instance (singleton)
         	@return Singleton of SNEngine class
        */
        public static SNEngine sharedInstance() {
                // Double-checked locking. The volatile field makes the second check see a fully
                // built instance.
                if (_instance == null) {
                        synchronized (SNEngine.class) {
                                if (_instance == null) {
                                        _instance = new SNEngine();
                                }
                        }
                }
                return _instance;
        }
        
        /**
	 	Loads the required engine which is to handle inner web core commands.<br>
		For now we only support one engine at a time which also could act as
		the one and only view for one rootview.
        */
        public void loadRequiredEngine ()
        {
                try {
                        // This lists only the top level of the assets folder, so app.json must sit
                        // there. It needs an activity registered with SNActivityManager.
                        List<String> assets = Arrays.asList(getRootActivity().getResources().getAssets().list (""));
                        if (assets.contains ("app.json"))
			{
				// if deployed version it will contain app.json which we can use to
				// load the static manifest file
				String url = "file:///android_asset/index.html";

				// The view is cached by SNViewManager under this URL, so a repeated call gets the
				// same view back.
				_webViewEngine = SNViewManager.sharedInstance().getWebViewForSource(url, true);

				// load app url
				if (_webViewEngine.getUrl() == null)
				{
					// The page loads only when the view has none yet, so a reused view keeps its
					// page and script state.
					_webViewEngine.loadUrl (url);
				}

				// detach from old parent, if available before
				ViewParent currentParent = _webViewEngine.getParent();
				// A view can have only one parent. Removing it first lets setContentView attach it
				// to the current activity without an IllegalStateException.
				if (currentParent != null)
				{
					((ViewGroup)currentParent).removeView (_webViewEngine);
				}

				// attach view as main view to the inner root activity
				getRootActivity().setContentView(_webViewEngine, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			else
			{
				// simulator version, load data without manifest and reference to local
				// sencha core (and app needs to be loaded later)
				_webViewEngine = SNViewManager.sharedInstance().getWebViewForSource("file:///android_asset/", true);
				// The script paths resolve against the base URL given to loadDataWithBaseURL, so
				// core.min.js and app.js are read from the assets folder.
				String manifest = "<html manifest=\"\" lang=\"en-US\"><head><meta charset=\"UTF-8\"><script type=\"text/javascript\" src=\"core.min.js\"></script><script type=\"text/javascript\" src=\"app.js\"></script></head><body></body></html>";
				// Unlike the app.json branch, this reloads the page on every call.
				_webViewEngine.loadDataWithBaseURL ("file:///android_asset/", manifest, "text/html", null, null);
				if (_webViewEngine.getParent() != null)
				{
					((ViewGroup)_webViewEngine.getParent()).removeView (_webViewEngine);
				}
				getRootActivity().setContentView(_webViewEngine, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
                } catch (IOException ex) {
                        Log.e(TAG, ex.toString());
                }
        }
        
	/**
	 	Getter of the root activity (Activity on Top).
		@return The native Android rootview
	*/
	public Activity getRootActivity ()
	{
		return SNActivityManager.instance().getActivity();
	}

	/**
	 	Takes an action plugin to callback for an activity result and an intent to
		excute, caches the plugin and calls startActivityForResult() with the given
		intent keyed by a generated request code.
		@param action The SNW3CAction to call back for an activity result
		@param intent The Intent to execute
	*/
	public void startActivityForResult (SNW3CAction action, Intent intent)
	{
		SNActivityManager.instance().startActivityForResult (action, intent);
	}

	/**
	 	Executes JS code which calls back the web core with the result
		@param callback Callback identifier passed from the web core/app
		@param args JSON object holding arbitrary result values
		@param uri Identifier of the webview, usually the URL which is to load
		if none existed prior
	*/
	public void invokeCallback(int callback, String args, String uri)
	{
		SNWebView webView;
		if (uri == null || uri.length() <= 0)
		{
			// _webViewEngine is set only by loadRequiredEngine.
			webView = _webViewEngine;
		}
		else
		{
			// A view that already exists is looked up but never created here.
			webView = SNViewManager.sharedInstance().getWebViewForSource (uri, false);
		}

                // args is inserted as a raw JavaScript expression, so it must already be valid
                // JSON. callback is quoted as a string. Example: callback 5 and args {"a":1} give
                // javascript:Ext.device.Communicator.invoke('5', {"a":1});
                String execUrl = "javascript:Ext.device.Communicator.invoke('" + callback + "', " + args + ");";
		webView.loadUrl (execUrl);
	}
}
