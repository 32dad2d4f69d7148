/*
 * Resolves two configuration strings once, when the class is first loaded, by reflectively calling
 * the static no-argument methods getServerUrl and getSenderId on the root activity's class. Any
 * failure in the lookup is logged, and the constant is left null. Because these are static final
 * initializers, SNEngine's root activity must already exist when the class is first used, and the
 * values never refresh.
 */
package com.sencha.nimblekit.plugins;

import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import java.lang.reflect.Method;

public final class CommonUtilities {
    
	static final String TAG = CommonUtilities.class.getSimpleName();
	
    /**
     * Null if the reflective lookup below failed.
     */
    public static final String SERVER_URL = getServerUrl();
    public static final String SENDER_ID = getSenderId();

    public static final String EXTRA_MESSAGE = "message";
    
    /**
     * Reads the server URL from a static getServerUrl() method of the root activity's class.
     */
    private static String getServerUrl() {
    	String url = null;
    	try {
    	    // The class is found by name from the root activity's ComponentName, so the method
    	    // must be on that exact activity class.
    	    Class theClass = Class.forName(SNEngine.sharedInstance().getRootActivity().getComponentName().getClassName());
    	    if (theClass != null) {
    	        // getDeclaredMethod sees only methods declared directly on this class, not
    	        // inherited ones; invoke(null) needs a static method, and any other failure falls
    	        // into the generic catch.
    	        Method theMethod = theClass.getDeclaredMethod("getServerUrl");
    	        url = (String)theMethod.invoke(null);
    	    }
    	} catch (ClassNotFoundException e) {
            Log.e(TAG, "root activity not found.");
    	} catch (NoSuchMethodException e) {
            Log.e(TAG, "root activity's method getServerUrl() not found.");
    	} catch (Exception e) {
            Log.e(TAG, e.toString());
    	}
    	// Null whenever any step above threw.
    	return url;
    }
    
    /**
     * Reads the sender id from a static getSenderId() method of the root activity's class.
     */
    private static String getSenderId() {
    	String senderId = null;
    	try {
    	    Class theClass = Class.forName(SNEngine.sharedInstance().getRootActivity().getComponentName().getClassName());
    	    if (theClass != null) {
    	        Method theMethod = theClass.getDeclaredMethod("getSenderId");
    	        // Same lookup as getServerUrl, including the static and declared-on-this-class
    	        // requirements.
    	        senderId = (String)theMethod.invoke(null);
    	    }
    	} catch (ClassNotFoundException e) {
            Log.e(TAG, "root activity not found.");
    	} catch (NoSuchMethodException e) {
            Log.e(TAG, "root activity's method getSenderId() not found.");
    	} catch (Exception e) {
            Log.e(TAG, e.toString());
    	}
    	return senderId;
    }
}
