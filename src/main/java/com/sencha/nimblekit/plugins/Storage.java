/*
 * Keeps two purchase lists as strings in one private SharedPreferences file through a single
 * shared instance that holds no state of its own, so every call must pass a Context. Each save
 * replaces the whole stored string for its key, and each read returns "[]" when nothing is stored.
 * getDumpSharedPrefs renders every entry in that file as one map string.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    private static final String KEY = "sencha_purchase_plugin_prefs";
    private static final String KEY_PENDING_PURCHASES = "key_pending_purchases";
    private static final String KEY_COMPLETE_PURCHASES = "key_complete_purchases";
    private static final Storage INSTANCE = new Storage();
    
    public static String getDumpSharedPrefs(Context context){
    	SharedPreferences sharedPref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    	return sharedPref.getAll().toString();
    }

    public static Storage getInstance() {
        return INSTANCE;
    }

    private Storage() {
    }

    public void savePurchases(Context context, String purchases) {
        SharedPreferences sharedPref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes synchronously before returning, and the new string fully replaces the
        // previous pending list.
        editor.putString(KEY_PENDING_PURCHASES, purchases);
        editor.commit();
    }

    public String getPurchases(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Returns "[]" when nothing has been saved yet.
        return sharedPref.getString(KEY_PENDING_PURCHASES, "[]");
    }

    public void saveCompletePurchases(Context context, String purchases) {
        SharedPreferences sharedPref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_COMPLETE_PURCHASES, purchases);
        editor.commit();
    }

    public String getCompletedPurchases(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Defaults to "[]" like the pending list, so callers always get text to parse.
        return sharedPref.getString(KEY_COMPLETE_PURCHASES, "[]");
    }

}
