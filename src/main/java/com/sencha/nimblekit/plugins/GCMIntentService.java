/*
 * Receives Google Cloud Messaging callbacks from the GCM library and passes each outcome to the
 * shared PushNotification instance as a SUCCESS, FAILED or RECEIVED callback with a text message.
 * Registration and unregistration also sync the registration id with the app server through
 * ServerUtilities. Incoming messages and deleted-message events also post a status-bar
 * notification that opens the app.
 */
package com.sencha.nimblekit.plugins;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.sencha.nimblekit.plugins.PushNotification.Callback;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService{

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // Passes the sender id that the GCM library registers against.
        super(CommonUtilities.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // The outcome reaches the JavaScript side only through these callbacks, and the server's
        // answer decides between SUCCESS and FAILED.
        if (ServerUtilities.register(context, registrationId)) {
            PushNotification.sharedInstance().callBack(Callback.SUCCESS, "From GCM: device successfully registered!");
        } else {
            PushNotification.sharedInstance().callBack(Callback.FAILED, "From GCM: device registration failed!");
        }
    }

    /**
     * Method called on device unregistred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        // The server is contacted only for a device it already knows about; otherwise FAILED is
        // reported. The return value of unregister is not checked, so SUCCESS follows any attempt.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
            PushNotification.sharedInstance().callBack(Callback.SUCCESS, "From GCM: device successfully unregistered!");
        } else {
            Log.i(TAG, "Ignoring unregister callback");
            PushNotification.sharedInstance().callBack(Callback.FAILED, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        // Reads the "message" extra; a push without that extra gives null, which is passed on to
        // the callback and the notification as it is.
        String message = intent.getStringExtra("message");
        PushNotification.sharedInstance().callBack(Callback.RECEIVED, message);
        generateNotification(context, message);
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // For a total of 5 this produces "From GCM: server deleted 5 pending messages!".
        String message = String.format("From GCM: server deleted %1$d pending messages!", total);
        PushNotification.sharedInstance().callBack(Callback.RECEIVED, message);
        generateNotification(context, message);
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        String message = String.format("From GCM: error (%1$s).", errorId);
        PushNotification.sharedInstance().callBack(Callback.FAILED, message);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        String message = String.format("From GCM: recoverable error (%1$s).", errorId);
        PushNotification.sharedInstance().callBack(Callback.FAILED, message);
        // The superclass's return value decides whether the library retries; the FAILED callback
        // above is sent either way.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Posts a status-bar notification of the message that opens the app when tapped.
     * */
    private static void generateNotification(Context context, String message) {
        PackageManager packageManager = context.getPackageManager();
        // Uses the launch intent of this app's own package, so tapping the notification opens its
        // launcher activity.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        android.app.Notification notification = new android.app.Notification.Builder(context)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(context.getApplicationInfo().loadLabel(packageManager))
            .setContentText(message)
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
            .setAutoCancel(true)
            .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 means each new notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(0, notification);
    }
}
