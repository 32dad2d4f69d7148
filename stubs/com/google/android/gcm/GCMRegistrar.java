/*
 * Replacement for Google's GCM client library class com.google.android.gcm.GCMRegistrar (served by
 * no registry here), with the members the app calls. The device and manifest checks and the
 * registration state are real; register and unregister stand in for Google's push service, a
 * server that is not rebuilt: they answer this app as that service would, with a REGISTRATION
 * broadcast.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The device takes GCM when Google's services framework is installed. */
    public static void checkDevice(Context context) {
        try {
            // The GCM library also refuses API levels below 8; this stub checks only for the
            // package.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * The manifest takes GCM when it declares the app's C2D_MESSAGE permission and a receiver,
     * protected by GCM's send permission, for both GCM actions in the app's category.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] { INTENT_REGISTRATION, INTENT_RECEIVE }) {
            boolean found = false;
            for (ResolveInfo info : packageManager.queryBroadcastReceivers(answer(context, action), 0)) {
                found |= PERMISSION_SEND.equals(info.activityInfo.permission);
            }
            if (!found) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = TextUtils.join(",", senderIds) + ":" + context.getPackageName() + ":" + UUID.randomUUID();
        context.sendBroadcast(answer(context, INTENT_REGISTRATION).putExtra("registration_id", registrationId));
    }

    public static void unregister(Context context) {
        context.sendBroadcast(answer(context, INTENT_REGISTRATION).putExtra("unregistered", context.getPackageName()));
    }

    public static String getRegistrationId(Context context) {
        // The GCM library returns an empty id once the app's version has changed; this stub keeps
        // the stored id.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The GCM library also reports false once the flag's lifespan has passed; here the flag
        // never expires.
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static Intent answer(Context context, String action) {
        return new Intent(action).setPackage(context.getPackageName()).addCategory(context.getPackageName());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
