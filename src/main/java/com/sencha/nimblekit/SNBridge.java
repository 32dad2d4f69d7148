package com.sencha.nimblekit;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.sencha.nimblekit.plugins.SNW3CAction;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 	A bridge inside the WebKit to pass request from the client to the
	native side and vice versa.
*/
public class SNBridge {
        // log tag (class name)
        private static final String TAG = SNBridge.class.getSimpleName();

        /**
         	Execution thread pool for executing commands from this bridge
        */
        private ExecutorService _executor = null;

        /**
         	Constant for synchronous JSON attribute
        */
        private static final String SYNC = "sync";
        
        /**
         	Creates the thread pool
        */
        public SNBridge() 
        {
		// A cached pool creates threads on demand, so each asynchronous command starts without
		// waiting for earlier ones.
		_executor = Executors.newCachedThreadPool();
        }
        
        /**
	 	Invokes the action (bridge) based on JSON object. It uses reflection to execute
		the selector requested from the class named in the bridge passed in JSON. The
		JSON being passed is made up of the bridge's value and the name of the command
		to execute. The plugin is executed synchronous or asynchronous, based on
		"sync" key, and returns a JSON string which gets passed back to the
		requesting client.
		@param args JSON string object being passed from the calling web core
		@return JSON containing the result of the executed action, null if nothing
		is requested.
        */
        @JavascriptInterface
        public String action (String args)
        {
                try {
                        JSONObject jsonObject = new JSONObject (args);
                        // The command has the form "X#y": class X in the plugins package and its
                        // method y(String). With fewer than two parts the method returns null, and
                        // parts after the second are ignored.
                        String[] commands = jsonObject.getString("command").split("#");
                        if (commands.length >= 2) {
                                String className = getClass().getPackage().getName() + ".plugins." + commands[0];
                                Class<?> classObject = Class.forName(className);
                                if (classObject != null) {
                                        // call sharedInstance for plugin
                                        Method sharedInstance = classObject.getDeclaredMethod ("sharedInstance");
                                        // The plugin must declare a static no-argument
                                        // sharedInstance() on its own class that returns an
                                        // SNW3CAction. Otherwise the lookup or the cast throws and
                                        // null is returned.
                                        SNW3CAction action = (SNW3CAction) sharedInstance.invoke (null);

                                        // get the actual method
                                        final Method method = action.getClass().getDeclaredMethod(commands[1], String.class);
                                        if (method != null) {
                                                // The instance is shared across calls, so the result
                                                // of an earlier call is cleared first. In the
                                                // asynchronous path the result is read right after
                                                // submit, so it is usually still null and "" is
                                                // returned.
                                                action.result = null;

                                                // A missing "sync" key counts as false, so commands
                                                // run asynchronously by default. Either way the
                                                // method gets the whole JSON string as its argument.
                                                if (jsonObject.optBoolean(SYNC))
                                                {
							// execute selector for plugin synchronous
                                                        method.invoke(action, args);
                                                }
                                                else
                                                {
							// execute selector for plugin asynchronous
                                                        _executor.submit (new Runnable () {
                                                                public void run()
                                                                {
                                                                        try
                                                                        {
                                                                                method.invoke(action, args);
                                                                        }
                                                                        catch (Exception ex)
                                                                        {
                                                                                // Errors in background commands are only logged. The
                                                                                // web side gets no error.
                                                                                Log.e (TAG, ex.toString() + '\n' + ex.getCause());
                                                                        }
                                                                }
                                                        });
                                                }

						// if plugin returned a result, return it to the webkit
                                                return (action.result != null ? action.result : "");
                                        }
                                }
                        }
                } catch (Exception ex) {
                        Log.e(TAG, ex.toString() + '\n' + ex.getCause());
                }

                // null means the command was malformed, not found, or threw during lookup or a
                // synchronous call. "" means it ran but set no result.
                return null;
        }
}
