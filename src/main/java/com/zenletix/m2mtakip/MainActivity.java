package com.zenletix.m2mtakip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sencha.nimblekit.NimbleKit;
import com.sencha.nimblekit.SNEngine;

/**
 	Launcher activity: NimbleKit loads the page into the engine's web view and makes it the content view.
*/
public class MainActivity extends Activity {
	private NimbleKit _nimbleKit = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// NimbleKit takes over the content view.
		_nimbleKit = new NimbleKit(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of activities started from the page go back through NimbleKit.
		_nimbleKit.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The activity handles back itself only when NimbleKit reports it did not use the key.
		if (!_nimbleKit.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 	Read by CommonUtilities: the app server that keeps the push registrations
	*/
	public static String getServerUrl() {
		// Works only once the engine has a root activity.
		return SNEngine.sharedInstance().getRootActivity().getString(R.string.server_url);
	}

	/**
	 	Read by CommonUtilities: the sender id registered with GCM
	*/
	public static String getSenderId() {
		return SNEngine.sharedInstance().getRootActivity().getString(R.string.sender_id);
	}
}
