package com.sencha.nimblekit;

import android.net.Uri;

import java.util.HashMap;

/**
	Singleton class keeping a cache of web views based on URLs
*/
public class SNViewManager {
        // static instance object
        private volatile static SNViewManager _instance = null;

        // hash of webviews used for this rootview
        private HashMap<String, SNWebView> _webViews = null;

        /**
         	Private constructor to prevent instantiation of SNViewManager instances
        */
        private SNViewManager() {
                _webViews = new HashMap<String, SNWebView>();
        }

	/**
	 	Returns the class instance (singleton)
         	@return Singleton instance of SNViewManager class
	*/
        public static SNViewManager sharedInstance() {
                if (_instance == null) {
                        synchronized (SNViewManager.class) {
                                if (_instance == null) {
                                        _instance = new SNViewManager();
                                }
                        }
                }
                return _instance;
        }

	/**
	 	Lookup a webview based on a given URL. Creates a new one if not existing and create
		is true
		@param source URL of the webview to search for
		@param create Flag indicating whether the webview should get created if not existing
		@return Webview for the given source, null if none found
	*/
	public SNWebView getWebViewForSource(String source, boolean create) 
	{
                String key = keyFromSource (source);

                SNWebView webView = _webViews.get (key);
                // Without create, a miss returns null and nothing is cached.
                if (webView == null && create) 
		{
                        // A new view is bound to the activity registered when it is created and
                        // keeps that context.
                        webView = new SNWebView(SNActivityManager.instance().getActivity());
                        _webViews.put (key, webView);
                }
                return webView;
        }

	/**
	 	Gets us simplified key which gets used for webview cache lookup based on a given
		URL, ignoring query, fragments and user info.
		@param src URL of the webview to search for
		@return Base URL of the webview to search for
	*/
        private String keyFromSource (String src)
        {
                Uri srcUri = Uri.parse(src);

                String scheme = srcUri.getScheme();
                if (scheme == null || scheme.length() <= 0) {
                        scheme = "http";
                }

                String host = srcUri.getHost();
                if (host == null || host.length() <= 0) {
                        host = "localhost";
                }

                String path = srcUri.getPath();
                if (path == null || path.length() <= 0) {
                        path = "/";
                }

                return scheme + "://" + host + path;
        }
}
