/*
 * Gives the JavaScript bridge native alerts and vibration through one shared instance. show parses
 * the request on the UI thread and builds an AlertDialog with up to three buttons taken from a
 * comma-separated list. When a positive callback id is given, it reports the clicked button's
 * lowercased label through SNEngine.invokeCallback. vibrate runs the device vibrator for a fixed
 * 300 milliseconds.
 */
package com.sencha.nimblekit.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Notification extends SNW3CAction {

    private static final String TAG = Notification.class.getSimpleName();
    private final static String TITLE = "title";
    private final static String MESSAGE = "message";
    private final static String BUTTONS = "buttons";
    private final static String CALLBACK = "callback";

    /** The singleton instance. */
    private static Notification _instance = null;

    /** @return the single instance of this class. */
    public static Notification sharedInstance() {
        if (null == _instance) {
            _instance = new Notification();
        }
        return _instance;
    }

    /** Private accessor. */
    private Notification(){
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void show(final String json) {
        // Dialogs must be built and shown on the UI thread, so parsing and setup are posted there;
        // a JSON error is only logged and no dialog appears.
        SNEngine.sharedInstance().getRootActivity().runOnUiThread(new Runnable() {
            public void run()
            {

                try {
                    JSONObject obj = new JSONObject(json);
                    final String title = obj.optString(TITLE);
                    final String message = obj.optString(MESSAGE);
                    // An absent or empty "buttons" value gives one button labelled "OK".
                    final String[] buttons = obj.optString(BUTTONS).split(",");
                    // A missing callback gives 0, which the click listener treats as no callback.
                    final int callback = obj.optInt(CALLBACK);
                    final String source = obj.optString("__source");

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if ( callback > 0 ) {
                                try {
                                    // Looks up the clicked button by its which code and sends its
                                    // label in lower case, so a button labelled "Yes" is reported
                                    // as ["yes"].
                                    String button = ((AlertDialog)dialog).getButton(which).getText().toString().toLowerCase();
                                    JSONStringer jsonStringer = new JSONStringer()
                                    .array()
                                        .value(button)
                                    .endArray();
                                    SNEngine.sharedInstance().invokeCallback(callback, jsonStringer.toString(), source);
                                } catch (org.json.JSONException e)
                                {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(SNEngine.sharedInstance().getRootActivity())
                    .setTitle(title)
                    .setMessage(message);

                    // For "Yes,No,Maybe" the buttons are Yes as positive, No as negative and Maybe
                    // as neutral. Labels after the third are dropped, and spaces after commas stay
                    // in the labels.
                    builder.setPositiveButton(buttons.length > 0 && buttons[0].length() > 0 ? buttons[0] : "OK", listener);
                    if ( buttons.length > 1 )
                        builder.setNegativeButton(buttons[1], listener);

                    if ( buttons.length > 2 )
                        builder.setNeutralButton(buttons[2], listener);

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    public void vibrate(final String json) {
        Vibrator v = (Vibrator) SNEngine.sharedInstance().getRootActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // The request JSON is ignored; the duration is always 300 milliseconds.
        v.vibrate(300);
    }
}
