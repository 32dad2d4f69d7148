package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sencha.nimblekit.plugins.OpenURL;

/**
 	NimbleKit is the main driving class
*/
public class NimbleKit {

	/**
	 	Initialize NimbleKit by passing the calling Activity as reference
	 	@param activity Calling Activity
	*/
        public NimbleKit(Activity activity) 
        {
		// The activity must be registered first, because loadRequiredEngine reads it from
		// SNActivityManager to list the assets and to set the content view.
		SNActivityManager.instance().setActivity(activity);
		SNEngine.sharedInstance().loadRequiredEngine();

		// When the app is opened with a URL, for example on intent like
		// mypackage://mygroup?param=value, open this URL
                Uri openUri = activity.getIntent().getData();
		if (openUri != null)
		{
                	// This runs only after the activity is registered and the engine is loaded.
                	OpenURL.sharedInstance().openUri (openUri);
		}
        }

	/**
	 	The back button is not handled here.
	 	@return Always false
	*/
	public boolean onBackPressed ()
	{
		// Returning false leaves the back key to the host activity.
		return false;
	}

	/**
	 	Catching all called back activity results, sending the results to SNActivityManager
	 	to pass it to the plugin which called startActivityForResult()
	*/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SNActivityManager.instance().onActivityResult (requestCode, resultCode, data);
	}
}
