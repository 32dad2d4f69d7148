/*
 * Implements W3C-style geolocation for the JavaScript bridge. One shared instance registers a
 * listener on the network and GPS providers and keeps the best fix seen so far in savedLocation.
 * getCurrentPosition and watchPosition are answered by polling that field from background threads.
 * Results go back through SNEngine.invokeCallback as a JSON array wrapping a position object, or
 * as an array holding an error string when listening cannot start or no fix arrives within about
 * 22 seconds. watchPosition repeats the poll on a Timer at the requested frequency, and both entry
 * points first make sure listening has started.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Geolocation extends SNW3CAction {

    private final static String FREQUENCY = "frequency";
    private final static String SUCCESS = "success";
    private final static String FAILURE = "failure";
    private static final String TAG = Geolocation.class.getSimpleName();

    /** The singleton instance. */
    private static Geolocation _instance = null;
    private boolean         _isListening = false;
    /**
     * Marked volatile so the polling threads in waitForLocationUpdate see fixes written by the
     * listener. It is never cleared, so once it is set every later request is answered at once
     * with the latest best fix.
     */
    public  volatile Location savedLocation = null; // last saved location
    private LocationManager _locationManager = null;
    private Timer           _timer = null;

    /**
     * Equals 120000 milliseconds, the window isBetterLocation uses to judge a fix significantly
     * newer or older.
     */
    private final static int TWO_MINUTES = 1000 * 60 * 2;

    /** Private accessor. */
    private Geolocation(){
        // SNEngine's root activity must exist before the first sharedInstance call.
        _locationManager = (LocationManager) SNEngine.sharedInstance().getRootActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** @return the single instance of this class. */
    public static Geolocation sharedInstance() {
        if (null == _instance) {
            _instance = new Geolocation();
        }
        return _instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Example: a fix 60 s newer than the current one (timeDelta 60000, inside the window) with
        // 30 m accuracy against 10 m gives accuracyDelta 20, so it is less accurate. It is
        // accepted only by the last rule, that is when both fixes share a provider; a GPS fix
        // compared with a network fix returns false.
        boolean ret = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            ret = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                ret = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                ret = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    ret = true;
                } else if (isNewer && !isLessAccurate) {
                    ret = true;
                } else if (isNewer && !isSignificantlyLessAccurate
                                   && isFromSameProvider) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Two null providers count as equal; a null provider against a non-null one counts as
     * different.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private boolean StartListeningGeolocation() {

        // Once the listeners are registered, later calls reuse them.
        if (_isListening == true) return true;

        // A single listener serves both providers, so network and GPS fixes compete through
        // isBetterLocation for savedLocation.
        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if ( Geolocation.this.isBetterLocation(location, savedLocation) ) {
                    savedLocation = location;
                }
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        boolean ret = false;

        try {
            // A minimum time and distance of zero ask for every update the provider produces.
            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            ret = true;
            _isListening = true;
        } catch (Exception e) {
            // If either request throws, _isListening stays false, so the next call tries to
            // register again.
            ret = false;
        }

        return ret;
    }

    public String JSONFromLocation(Location location) {
        String ret = "";

        try {
            JSONStringer jsonStringer = new JSONStringer()
                .array()
                    .object()
                    .key("coords")
                    .object()
                        .key("latitude").value(location.getLatitude())
                        .key("longitude").value(location.getLongitude())
                        .key("altitude").value(location.getAltitude())
                        .key("accuracy").value(location.getAccuracy())
                        .key("altitudeAccuracy").value(0) // not used...
                        .key("speed").value(location.getSpeed())
                        .key("heading").value(location.getBearing())
                    .endObject()
                    .key("timestamp").value(location.getTime())
                .endObject()
            .endArray();
            ret = jsonStringer.toString();

        } catch (org.json.JSONException e)
        {
            // On a JSONException, for instance a non-finite value rejected by JSONStringer, the
            // empty string is returned instead.
            Log.e(TAG, e.toString());
        }

        return ret;
    }

    public void waitForLocationUpdate(final int success, final int failure, String source) {
        // wait until we get location or timout is passed
        int retry = 0;
        // Polls every 2 seconds and counts a retry after each sleep, so retry reaches 11 after the
        // eleventh sleep and failure is reported after about 22 seconds without a fix. An
        // interrupt only cuts a sleep short and still counts as a retry.
        while (savedLocation == null) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            retry++;
            if ( retry > 10 ) { // timeout expired
                try {
                    JSONStringer jsonStringer = new JSONStringer()
                    .array()
                        .value("Could not retrieve location")
                    .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, jsonStringer.toString(), source);
                } catch (org.json.JSONException e)
                {
                    Log.e(TAG, e.toString());
                }
                return;
            }
        }
        // we have location here
        SNEngine.sharedInstance().invokeCallback(success, JSONFromLocation(savedLocation), source);
    }

    public void watchPosition(String json) {

        try {
            JSONObject opts = new JSONObject(json);
            // getInt throws when frequency is missing or not numeric, which ends in the catch
            // below with nothing scheduled. Success and failure default to 0 when they are absent.
            final int frequency = opts.getInt(FREQUENCY); // not optional!
            final int success = opts.optInt(SUCCESS);
            final int failure = opts.optInt(FAILURE);
            final String source = opts.optString("__source");

            boolean res = StartListeningGeolocation();
            if ( res == false) {
                try {

                    JSONStringer jsonStringer = new JSONStringer()
                    .array()
                        .value("Could not start geolocation services")
                    .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, jsonStringer.toString(), source);
                } catch (org.json.JSONException e)
                {
                    Log.e(TAG, e.toString());
                }
            }

            // Cancelling the earlier timer keeps one watch per instance, and a new watchPosition
            // call replaces the earlier callback ids.
            if ( _timer != null )
                _timer.cancel();

            _timer = new Timer();
            // Runs at once and then every frequency milliseconds; a zero or negative frequency
            // makes Timer.schedule throw IllegalArgumentException, which is not caught here. Each
            // tick starts a fresh thread so the timer thread never blocks in the polling loop.
            // Before the first fix, ticks spaced closer than the 22-second wait leave several
            // threads polling at once.
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run()
                        {
                            waitForLocationUpdate(success, failure, source);
                        }
                    }).start();
                }
            }, 0L, frequency);
        }  catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void getCurrentPosition(String json) {

        try {
            JSONObject opts = new JSONObject(json);
            final int success = opts.optInt(SUCCESS);
            final int failure = opts.optInt(FAILURE);
            final String source = opts.optString("__source");

            // After a failed start the failure callback fires here, and the waiting thread below
            // still runs; with no fix it reports failure again after its timeout.
            if ( !_isListening ) { // if locationListener is not running, start it!
                boolean res = StartListeningGeolocation();
                if ( res == false) {
                    try {
                        JSONStringer jsonStringer = new JSONStringer()
                        .array()
                            .value("Could not start geolocation services")
                        .endArray();

                        SNEngine.sharedInstance().invokeCallback(failure, jsonStringer.toString(), source);
                    } catch (org.json.JSONException e)
                    {
                        Log.e(TAG, e.toString());
                    }
                }
            }

            // a running listener is waited on as well
            new Thread(new Runnable() {
                public void run()
                {
                    waitForLocationUpdate(success, failure, source);
                }
            }).start();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}
