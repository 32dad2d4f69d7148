/*
 * Lets the JavaScript bridge open URLs in other apps and learn about URIs handed to this app. open
 * turns a url into a launch intent for the package named by a launch_apk URI's host, or into a
 * generic VIEW intent, and starts it from the root activity. openUri records the latest incoming
 * URI and, once watch has stored a callback id, pushes it to that callback. getScheme returns the
 * recorded URI as JSON.
 */
package com.sencha.nimblekit.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class OpenURL extends SNW3CAction {

    private final static String URL = "url";
    private final static String CALLBACK = "callback";
    private final static String TAG = OpenURL.class.getSimpleName();

    private static OpenURL _instance = null;

    /**
     * Stays -1 until watch succeeds, so openUri sends nothing before then.
     */
    private int _callback = -1;
    private String _source = null;
    /**
     * Holds only the last URI passed to openUri; sourceApplication is always empty.
     */
    private HashMap<String, String> _scheme = null;

    private OpenURL() {
    }

    public static OpenURL sharedInstance() {
        if (_instance == null) {
            _instance = new OpenURL();
        }
        return _instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void getScheme(final String json) {
        // return the last scheme received by openUri
        if ( _scheme != null ) {
            try {
                JSONStringer jsonStringer = new JSONStringer()
                .object()
                    .key("url").value(_scheme.get("url"))
                    .key("sourceApplication").value(_scheme.get("sourceApplication"))
                .endObject();
                // The answer goes into result, a field of SNW3CAction, not to a callback; with no
                // recorded URI it is set to null.
                result = jsonStringer.toString();
            } catch (org.json.JSONException e)
            {
                Log.e(TAG, e.toString());
            }
        } else {
            result = null;
        }
    }

    public void open(final String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String url = obj.optString(URL);
            Uri uri = Uri.parse(url);

            Intent intent;
            if ("launch_apk".equals(uri.getScheme())) {
                String pckg = uri.getHost();
                intent = SNEngine.sharedInstance().getRootActivity().getPackageManager().getLaunchIntentForPackage(pckg);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
            }

            // A package with no launch activity gives null here, and then nothing is opened or
            // reported.
            if ( intent != null ) {
                intent.setData(uri);
                try {
                    SNEngine.sharedInstance().getRootActivity().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        } catch (org.json.JSONException e)
        {
            Log.e(TAG, e.toString());
        }

    }

    public void watch(final String json) {
        try {
            JSONObject opts = new JSONObject(json);
            // If callback is missing, getInt throws before either field changes, so an earlier
            // watch stays in effect.
            _callback = opts.getInt(CALLBACK); // not optional!
            _source = opts.optString("__source");
        } catch (org.json.JSONException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    public void openUri(Uri uri) {
        // Recorded even when no one is watching, so a later getScheme can still return it.
        _scheme = new HashMap<String, String>();
        _scheme.put("url", uri.toString());
        _scheme.put("sourceApplication", "");

        try {
            if (_callback > 0) {
                JSONStringer jsonStringer = new JSONStringer()
                .array()
                    .object()
                    .key("url").value(_scheme.get("url"))
                    .key("sourceApplication").value(_scheme.get("sourceApplication"))
                    .endObject()
                .endArray();

                SNEngine.sharedInstance().invokeCallback(_callback, jsonStringer.toString(), _source);
            }
        } catch (org.json.JSONException e)
        {
            Log.e(TAG, e.toString());
        }
    }
}
