package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;

import com.sencha.nimblekit.plugins.SNW3CAction;

import java.util.HashMap;

/**
 	Since many controls require a rootview when created, and we need to support
	multiple rootviews to support one rootview for "Live Page" webview and multiple rootviews
	for the remaining actions, we need to manage currently active views.
*/
public class SNActivityManager {
        // static instance object
        private volatile static SNActivityManager _instance = null;

        // member vars
        private int _requestCode = 0;
        private Activity _currentActivity = null;
        private HashMap<Integer, SNW3CAction> _pendingIntents = null;

        /**
         	Private constructor to prevent instantiation of SNActivityManager instances
        */
        private SNActivityManager()
        {
                _pendingIntents = new HashMap<Integer, SNW3CAction>();
        }

        /**
         	Returns the class instance (singleton)
         	@return Singleton of SNActivityManager class
        */
        public static SNActivityManager instance()
        {
                // Double-checked locking. The volatile field makes the second check see a fully
                // built instance that another thread created.
                if (_instance == null) {
                        synchronized (SNActivityManager.class) {
                                if (_instance == null) {
                                        _instance = new SNActivityManager();
                                }
                        }
                }
                return _instance;
        }
        
        /**
         	Returns the currently active Activity managed by SNActivityManager
		@return Cached activity handed over by NimbleKit (top activity)
        */
        public Activity getActivity() 
        {
		return _currentActivity;
        }

        /**
         	Sets the currently active Activity managed by SNActivityManager
		@param activity The new active Activity to cache
        */
        public void setActivity(Activity activity)
        {
		// This replaces the previous activity. With null, startActivityForResult does nothing.
		_currentActivity = activity;
        }
        
        /**
         	Takes an action plugin to callback for an activity result and an intent to
		excute, caches the plugin and calls startActivityForResult() with the given
		intent keyed by a generated request code.
		@param action The SNW3CAction to call back for an activity result
		@param intent The Intent to execute
        */
        public void startActivityForResult (SNW3CAction action, Intent intent)
        {
		// Without an activity, nothing is started or cached, so the action never gets a callback.
		if (_currentActivity != null)
		{
        		// The pre-increment makes the first code 1, then 2, 3 and so on, so 0 never names
        		// a pending request. The next line reads the same incremented value.
        		_pendingIntents.put (new Integer (++_requestCode), action);
			_currentActivity.startActivityForResult (intent, _requestCode);
		}
        }
        
        /**
	 	Catch-all call for all activity results, used by the parent activity
		to pass activity results back to the plugin that requested the action
		via SNActivityManager.instance().startActivityForResult().
		@param requestCode Number as passed to the parent activity's startActivityForResult
		that initiated this Intent
		@param resultCode Result code as passed by the parent activity's onActivityResult
		@param data Data as passed by the parent activity's onActivityResult
        */
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                // lookup plugin with request code
                SNW3CAction action = _pendingIntents.get (new Integer (requestCode));

                // results for request codes not issued here are ignored
                if (action != null)
                {
                	// The entry is removed only after the callback returns. If the callback
                	// throws, the entry stays cached.
                	action.onActivityResult(requestCode, resultCode, data);

			// and finally remove the cached plugin
                	_pendingIntents.remove (new Integer (requestCode));                                
		}
	}
}
