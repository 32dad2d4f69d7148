/*
 * Reports network status to the script side. watch stores a callback id and a source tag, then
 * registers a connectivity-change broadcast receiver on the root activity. Each broadcast reads
 * the active network and sends a one-element JSON array holding an object with "online" and
 * "type". getConnectionInfo and getType map a NetworkInfo to WIFI, CELL_2G, CELL_3G, CELL_4G, NONE
 * or unknown. The single shared instance holds the receiver, so a repeated watch unregisters the
 * old receiver before registering a new one, and it replaces the callback.
 */
package com.sencha.nimblekit.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Connection extends SNW3CAction {

	private static final String TAG = Connection.class.getSimpleName();
	
    private static Connection _instance = null;

    public static int NOT_REACHABLE = 0;
    public static int REACHABLE_VIA_CARRIER_DATA_NETWORK = 1;
    public static int REACHABLE_VIA_WIFI_NETWORK = 2;

    /**
     * Set by watch and read by each broadcast, so all reports go to the most recent watch's
     * callback.
     */
    private int _callback = -1;
    private String _source = null;
    private BroadcastReceiver _receiver = null;
    private ConnectivityManager _connManager = null;
    
    private Connection() {}

    public static Connection sharedInstance() {
        if (_instance == null) {
            _instance = new Connection();
        }
        return _instance;
    }

	private static final String TYPE_UNKNOWN = "unknown";
    private static final String TYPE_WIFI = "WIFI";
    private static final String TYPE_2G = "CELL_2G";
    private static final String TYPE_3G = "CELL_3G";
    private static final String TYPE_4G = "CELL_4G";
    private static final String TYPE_NONE = "NONE";
	
    private static final String GSM = "gsm";
    private static final String GPRS = "gprs";
    private static final String EDGE = "edge";
    private static final String CDMA = "cdma";
    private static final String UMTS = "umts";
    private static final String WIFI = "wifi";
    private static final String MOBILE = "mobile";
    private static final String ONEXRTT = "1xrtt";
    private static final String EHRPD = "ehrpd";
    private static final String HSUPA = "hsupa";
    private static final String HSDPA = "hsdpa";
    private static final String HSPA =  "hspa";
    private static final String HSPA_PLUS =  "hspa+";
    private static final String LTE =  "lte";
    private static final String UMB =  "umb";
    
    
    private static final String CALLBACK = "callback";

    /**
     * Names are lowercased before comparison. A mobile subtype "HSPA+" becomes "hspa+", which does
     * not match "hspa" but does match HSPA_PLUS, giving CELL_4G. Any subtype starting with "cdma"
     * gives CELL_3G, and an unrecognized mobile subtype stays "unknown".
     */
    private String getType(NetworkInfo info) {
		String type = TYPE_UNKNOWN;
	    if (info != null) {
	        String name = info.getTypeName();
	        if (name.toLowerCase().equals(WIFI)) {
	        	type = TYPE_WIFI;
	        } else if (name.toLowerCase().equals(MOBILE)) {
						name = info.getSubtypeName();
						if (name.toLowerCase().equals(GSM) ||
								name.toLowerCase().equals(GPRS) ||
								name.toLowerCase().equals(EDGE)) {
		        	type = TYPE_2G;
		        } else if (name.toLowerCase().startsWith(CDMA) ||
		        		name.toLowerCase().equals(UMTS) ||
		        		name.toLowerCase().equals(ONEXRTT) ||
		        		name.toLowerCase().equals(EHRPD) ||
		        		name.toLowerCase().equals(HSUPA) ||
		        		name.toLowerCase().equals(HSDPA) ||
		        		name.toLowerCase().equals(HSPA)) {
		        	type = TYPE_3G;
			      } else if (name.toLowerCase().equals(LTE) ||
			    		  name.toLowerCase().equals(UMB) ||
			    		  name.toLowerCase().equals(HSPA_PLUS)) {
			    	  type = TYPE_4G;
			      }
			    }
			  } else {
			    // Any network type that is neither wifi nor mobile is reported as NONE.
			    type = TYPE_NONE;
			  }
			
			return type;
			
    }

    private void setContext(Context ctx) {
    	// Must be set before the receiver is registered, because onReceive reads _connManager.
    	_connManager = (ConnectivityManager) 
		    			ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		if (_receiver != null) {
	        // Unregistering a receiver that this context does not hold throws
	        // IllegalArgumentException, which is ignored here so the new registration still
	        // happens.
	        try {
	        	ctx.unregisterReceiver(_receiver);
	        } catch (IllegalArgumentException e) {
	    	}    			
	        _receiver = null;
		}
		
		if (_receiver == null) {
	    	_receiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	// The broadcast tells of the network that changed, which may not be the active
	            	// one. No active network (null) is offline, "NONE".
	            	NetworkInfo info = _connManager.getActiveNetworkInfo();
	            	updateConnectionInfo(info);
	            }
	        };
	        
	        try {
	        	ctx.registerReceiver(_receiver, intentFilter);
	        } catch (Exception e) {
	        	// Cleared so the next watch does not try to unregister a receiver that was never
	        	// registered; no reports arrive until watch succeeds.
	        	_receiver = null;	        			
	        	Log.e(TAG, "Failed to registed receiver");
	        }
		}
    }
    
    private String getConnectionInfo(NetworkInfo info) {

		// A null or disconnected network is NONE; only a connected one is classified by getType.
		String connection = TYPE_NONE;
		if (info != null) { 
			if (!info.isConnected()) { 
				connection = TYPE_NONE;
			} else {
				connection = getType(info);
			}
		}
		
		return connection;
    }
    
    private void updateConnectionInfo(NetworkInfo info) {
    	try {
    		// Online is true only for a non-null, available and connected network. Example:
    		// connected wifi gives [{"online":true,"type":"WIFI"}], and no active network gives
    		// [{"online":false,"type":"NONE"}].
    		JSONStringer jsonStringer = new JSONStringer().array().object()
    			.key("online").value(info != null && info.isAvailable() && info.isConnected())
    			.key("type").value(getConnectionInfo(info))
    			.endObject().endArray();
            SNEngine.sharedInstance().invokeCallback(_callback, jsonStringer.toString(), _source);
    	} catch (JSONException e) {
    		Log.e(TAG, e.toString());
    	}
	}
    
    public void watch(String args) {
    	try {
        	JSONObject jsonObject = new JSONObject(args);
        	// getInt throws when "callback" is missing; the catch below then skips setContext, so
        	// the previous callback and receiver stay in place.
        	_callback = jsonObject.getInt(CALLBACK);
            _source = jsonObject.optString("__source");
            setContext(SNEngine.sharedInstance().getRootActivity());
    	} catch (Exception e) {
    		Log.e(TAG, e.toString());
    	}
    }

	/**
	 * This action starts no activities, so results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

}
