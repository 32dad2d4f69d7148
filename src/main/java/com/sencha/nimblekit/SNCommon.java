package com.sencha.nimblekit;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 	Common static functionality required for NB.
*/
public class SNCommon {

        /**
         	Private constructor to prevent instantiating this class
        */
        private SNCommon() {}

        /**
         * Recursively construct an JSONArray for transfer to the WebKit.
         * Replace all HashMap in the list with a JSONObject and continues to search
         * in HashMap and replace with JSONObject as well.
         *
         * @param list(List) The List you want to convert to JSONArray
         * @return JSONArray JSONObject generate from a given list
         */
        public static JSONArray listToJSON(List list) {
                // Nested maps and lists become nested JSONObjects and JSONArrays. All other values
                // are put unchanged.
                JSONArray json = new JSONArray();

                try {
                        Iterator it = list.iterator();

                        while (it.hasNext()) {
                                Object val = it.next();
                                if (val instanceof Map) {
                                        json.put(mapToJSON((Map) val));
                                } else if (val instanceof List) {
                                        json.put(listToJSON((List) val));
                                } else {
                                        json.put(val);
                                }
                        }
                } catch (Exception e) {
                        // Any exception stops the conversion and returns the array with the
                        // elements added so far.
                        Log.e(SNCommon.class.getName(), e.toString());
                }

                return json;
        }

        /**
         * Recursively construct an JSONObject for transfer to the WebKit.
         * Replace all HashMap with a JSONObject and continues to search
         * in HashMap and Lists and replace with JSONObject as well.
         *
         * @param map(Map) Map you want to convert to JSONObject
         * @return JSONObject JSONObject generate from a given map
         */
        public static JSONObject mapToJSON(Map map)
        {
                JSONObject json = new JSONObject();

                try {
                        Iterator it = map.keySet().iterator();

                        while (it.hasNext()) {
                                // Keys must be Strings. Any other key throws ClassCastException,
                                // which ends the conversion with a partial object.
                                String key = (String) it.next();
                                Object val = map.get(key);

                                if (val instanceof Map) {
                                        json.put(key, mapToJSON((Map) val));
                                } else if (val instanceof List) {
                                        json.put(key, listToJSON((List) val));
                                } else {
                                        // A null value removes the key in JSONObject.put, so null
                                        // entries are left out.
                                        json.put(key, val);
                                }
                        }
                } catch (Exception e) {
                        Log.e(SNCommon.class.getName(), e.toString());
                }

                return json;
        }
}
