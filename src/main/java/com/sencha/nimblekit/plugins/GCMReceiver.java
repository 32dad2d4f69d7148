/*
 * Tells the GCM library's broadcast receiver which service handles incoming GCM intents, naming
 * GCMIntentService by its full class name.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Implementation of BroadcastReceiver that hooks the intents.
 */
public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.sencha.nimblekit.plugins.GCMIntentService";
    }
}
