package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers and unregisters the device's GCM registration id with the app server at
 * CommonUtilities.SERVER_URL.
 */
public final class ServerUtilities {

    private static final String TAG = ServerUtilities.class.getSimpleName();

    /**
     * Static helpers only; no instances.
     */
    private ServerUtilities() {
    }

    /**
     * @return true when the server took the id; the registrar then marks the device as
     * registered on the server.
     */
    public static boolean register(Context context, String regId) {
        boolean registered = post(CommonUtilities.SERVER_URL + "/register", regId);
        if (registered) {
            // Only a 200 answer sets the flag. A failed post leaves it as it was.
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
        return registered;
    }

    public static void unregister(Context context, String regId) {
        // The post's result is ignored: the device is marked unregistered even when the server
        // could not be reached.
        post(CommonUtilities.SERVER_URL + "/unregister", regId);
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    /**
     * Posts the id as the form field "regId"; only an HTTP 200 answer counts as taken.
     */
    private static boolean post(String endpoint, String regId) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            // The id is URL-encoded so characters such as '&' or '=' cannot split the form body.
            out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
            out.close();
            // This sends the request and blocks until the status arrives, so it must not run on
            // the main thread.
            int status = connection.getResponseCode();
            connection.disconnect();
            return status == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "Could not reach " + endpoint + ": " + e);
            return false;
        }
    }
}
