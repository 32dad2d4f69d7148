/*
 * Registers the device for push messages through GCM and reports the outcome to JavaScript.
 * Register stores three callback ids and the source, and register then checks the configured
 * constants, the device and the manifest. It then starts GCM registration, reports that the device
 * is already registered on the server, or retries server registration on a background task.
 * callBack routes a message to one of the stored ids, which stay at -1 until Register sets them.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.sencha.nimblekit.SNEngine;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class PushNotification extends SNW3CAction {

	private static final String TAG = PushNotification.class.getSimpleName();
	
	/**
	 * Selects which stored callback id callBack sends to.
	 */
	public enum Callback {
		SUCCESS,
		FAILED,
		RECEIVED
	}
	
	private static final String TYPE = "type";
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String RECEIVED = "received";
	
	private static PushNotification _instance = null;
	
    // Asynctask
    private AsyncTask<Void, Void, Void> _registerTask;
    
    /**
     * Set by Register.
     */
    private int _success = -1;
    private int _failure = -1;
    private int _received = -1;
    
    private String _source = null;
	
	private PushNotification() {
	}
	
	public static PushNotification sharedInstance() {
		if (_instance == null)
			_instance = new PushNotification();
		
		return _instance;
	}
	
	private void register() {
		final Context context = SNEngine.sharedInstance().getRootActivity();
        // Throws NullPointerException when a constant is unset, and Register does not catch it.
        checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
        checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
        
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(context);
        
        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(context);
        
        final String regId = GCMRegistrar.getRegistrationId(context);
        // An empty id means GCM has no registration yet. The result of GCMRegistrar.register
        // arrives asynchronously, so no callback is sent on this path.
        if (regId.equals("")) {
            // Registers the device with GCM
            GCMRegistrar.register(context, CommonUtilities.SENDER_ID);
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                Log.i(TAG, "Device is already registered on server.");
                this.callBack(Callback.SUCCESS, "Device is already registered on server.");
            } else {
                // Try to register again, but not in UI thread.
                _registerTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs off the UI thread because it contacts the app server. If that
                        // fails, the device is also unregistered from GCM. Neither outcome sends a
                        // callback.
                        boolean registered = ServerUtilities.register(context, regId);
                        // Registration with the app server failed, so
                        // unregister the device from GCM.
                        if (!registered) {
                        	GCMRegistrar.unregister(context);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Cleared when the task finishes, so the field refers only to a task that
                        // is still running.
                        _registerTask = null;
                    }

                };
                _registerTask.execute(null, null, null);
            }
        }
	}
	
	public void Register(String argsJSON) {
		try {
			JSONObject args = new JSONObject(argsJSON);
			
			// The type value must be present, because a missing one throws and is only logged, but
			// the value itself is not used.
			args.getInt(TYPE);
			
			_success = args.getInt(SUCCESS);
			_failure = args.getInt(FAILURE);
			_received = args.getInt(RECEIVED);
			_source = args.optString("__source");
			
			this.register();
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		} catch (IllegalStateException | UnsupportedOperationException ex) {
			// the device or the manifest can't take GCM
			this.callBack(Callback.FAILED, ex.getMessage());
		}
	}
	
	/**
	 * Wraps the message in a one-element JSON array and sends it to the stored id that matches the
	 * type.
	 */
	public void callBack(Callback type, String message) {
		try {
			JSONStringer jsonStr = new JSONStringer();
	        jsonStr.array().value(message).endArray();
			
			switch (type) {
				case SUCCESS:
					SNEngine.sharedInstance().invokeCallback(_success, jsonStr.toString(), _source);
					break;
				case FAILED:
					SNEngine.sharedInstance().invokeCallback(_failure, jsonStr.toString(), _source);
					break;
				case RECEIVED:
					SNEngine.sharedInstance().invokeCallback(_received, jsonStr.toString(), _source);
					break;
			}
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
	
    /**
     * %1$s takes the constant's name, for example "Please set the SENDER_ID constant and recompile
     * the app."
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    String.format("Please set the %1$s constant and recompile the app.", name));
        }
    }
}
