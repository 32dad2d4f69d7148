/*
 * Streams device orientation readings to one JavaScript callback through a shared instance. watch
 * stores the callback id and source, then registers this object with SensorManager for the
 * orientation sensor at the normal rate. The first three values of each reading are sent as alpha,
 * beta and gamma in a one-element JSON array through SNEngine.invokeCallback.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Orientation extends SNW3CAction implements SensorListener  {

    private final static String CALLBACK = "callback";
    private final static String TAG = Orientation.class.getSimpleName();

    private static Orientation _instance = null;
    private int _callback = -1;
    private String _source = null;
    /**
     * Set when the single instance is created, so SNEngine's root activity must already exist.
     */
    private final SensorManager _sensorManager = (SensorManager) SNEngine.sharedInstance().getRootActivity().getSystemService(Context.SENSOR_SERVICE);

    private Orientation() {

    }

    public static Orientation sharedInstance() {
        if (_instance == null) {
            _instance = new Orientation();
        }
        return _instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void watch(final String json) {
        try {
            JSONObject opts = new JSONObject(json);
            // A missing callback throws before registration, so no sensor listening starts.
            _callback = opts.getInt(CALLBACK); // not optional!
            _source = opts.optString("__source");

            // Later calls overwrite _callback and _source, so readings go to the most recent
            // watcher.
            _sensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (org.json.JSONException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only gyroscope events are reported; any other sensor type returns without a callback.
        if (sensorEvent.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            return;
        }

        float alpha = sensorEvent.values[0];
        float beta = sensorEvent.values[1];
        float gamma = sensorEvent.values[2];

        try {
            JSONStringer jsonStringer = new JSONStringer()
            .array()
                .object()
                .key("alpha").value(alpha)
                .key("beta").value(beta)
                .key("gamma").value(gamma)
            .endObject()
            .endArray();

            SNEngine.sharedInstance().invokeCallback(_callback, jsonStringer.toString(), _source);
        } catch (org.json.JSONException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * This is the SensorListener callback for the registration made in watch. For example, values
     * of 90, -10 and 5 are sent as alpha 90, beta -10 and gamma 5.
     */
    public void onSensorChanged(int sensor, float[] values) {
        float alpha = values[0];
        float beta = values[1];
        float gamma = values[2];

        try {
            JSONStringer jsonStringer = new JSONStringer()
            .array()
                .object()
                .key("alpha").value(alpha)
                .key("beta").value(beta)
                .key("gamma").value(gamma)
            .endObject()
            .endArray();

            SNEngine.sharedInstance().invokeCallback(_callback, jsonStringer.toString(), _source);
        } catch (org.json.JSONException e)
        {
            // A non-finite reading is rejected by JSONStringer, and that event is only logged.
            Log.e(TAG, e.toString());
        }
    }


    public void onAccuracyChanged(int sensor, int accuracy) {

    }
}
