/*
 * Bridges JavaScript calls to Android in-app billing. Each public method parses a JSON argument
 * string, reads numeric callback ids and a "__source" value, and answers through
 * SNEngine.invokeCallback with either a one-element JSON array or null. One shared instance owns a
 * BillingService and an inner observer registered with ResponseHandler. canMakePayments and
 * purchase keep their callback ids in fields so the observer's later, asynchronous responses reach
 * the same JavaScript caller. Pending and completed purchases are stored in Storage as JSON
 * arrays, and complete moves one entry from the pending list to the completed list. A successful
 * transaction restore is recorded in activity preferences, so a restore is requested only until
 * one succeeds.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sencha.nimblekit.SNCommon;
import com.sencha.nimblekit.SNEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Purchase extends SNW3CAction {

	private static final String TAG = Purchase.class.getSimpleName();
	
	public static final String PRODUCT_IDENTIFIER = "productIdentifier";
	public static final String TRANSACTION_IDENTIFIER = "transactionIdentifier";

	/**
	 * Created lazily by sharedInstance, and the constructor reads SNEngine's root activity, so
	 * that activity must exist before the first call.
	 */
	private static Purchase _instance = null;
	/**
	 * Kept in fields because the supported case is answered later by onBillingSupported, which
	 * reads them. Both stay at -1 and null until canMakePayments runs.
	 */
	private int _canMakePaymentsCallback = -1;
	private String _canMakePaymentsSource = null;
	// callbacks
	private int _purchaseSuccess = -1;
	/**
	 * Set by each purchase call and read by onRequestPurchaseResponse, so a response is always
	 * sent to the ids of the most recent purchase call.
	 */
	private int _purchaseFailure = -1;
	private String _purchaseSource = null;
	// for IAB support
	private SenchaPurchaseObserver	_purchaseObserver;
	private BillingService			_billingService;

	// helpers
	private enum Managed { MANAGED, UNMANAGED, SUBSCRIPTION };
	
	// in-app products json object keys
	private static final String IDENTIFIER			= "identifier";
	private static final String SUCCESS				= "success";
	private static final String FAILURE				= "failure";
	private static final String CALLBACK			= "callback";
	private static final String PURCHASE_TYPE		= "purchaseType";
	private static final String LOCALIZED_TITLE		= "localizedTitle";
	private static final String PRICE				= "price";
	private static final String LOCALIZED_DESCRIPTION = "localizedDescription";
	private static final String PRODUCT_INFOS = "productInfos";
	/**
	 * A preferences key, not a JSON key: it marks that a transaction restore has succeeded.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	
	private Purchase() {
		// A main-looper handler, so the observer's callbacks run on the UI thread.
		_purchaseObserver = new SenchaPurchaseObserver(new Handler(Looper.getMainLooper()));
		_billingService = new BillingService();
		_billingService.setContext(SNEngine.sharedInstance().getRootActivity());
		// Registering lets ResponseHandler route billing responses to the observer defined below.
		ResponseHandler.register(_purchaseObserver);
	}
	
	public static Purchase sharedInstance() {
		if (_instance == null)
			_instance = new Purchase();
		
		return _instance;
	}
	
	public void canMakePayments(String argsJSON) {
		try {
			JSONObject args = new JSONObject(argsJSON);
			_canMakePaymentsCallback = args.getInt(CALLBACK);
			_canMakePaymentsSource = args.optString("__source");
			
			// The callback is sent here only when either check returns false. When both return
			// true, nothing is sent here, and onBillingSupported later delivers the answer using
			// the stored id.
			if (!_billingService.checkBillingSupported("inapp") || !_billingService.checkBillingSupported("subs")) {
				JSONStringer jsonStr = new JSONStringer();
				jsonStr.array().value(false).endArray();
				SNEngine.sharedInstance().invokeCallback(_canMakePaymentsCallback, jsonStr.toString(), _canMakePaymentsSource);
			}
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * No store query is made: the products come entirely from the caller's productInfos. Each
	 * entry's id is rewritten as purchaseType:identifier, so type "MANAGED" with id "gold" gives
	 * "MANAGED:gold", the form that purchase splits apart again.
	 */
	public void getProducts(String argsJSON) {
		try {
			JSONObject args = new JSONObject(argsJSON);
			
			int success = args.getInt(SUCCESS);
	        int failure = args.getInt(FAILURE);
	        String sourceId = args.optString("__source");
	        
	        ArrayList<HashMap<String, String>> productInfos = null;
	        
	        try {
	        	// A missing or malformed list, or an entry that lacks one of the four keys, ends
	        	// parsing in the inner catch. Entries read before that point are still sent.
	        	JSONArray success_data = new JSONArray(args.getString(PRODUCT_INFOS));
	        	
	            productInfos = new ArrayList<HashMap<String, String>>();
	            
	            for (int i = 0; i < success_data.length(); ++i) {
	            	JSONObject jsonObj = success_data.getJSONObject(i);
	            	
					HashMap<String, String> resultObj = new HashMap<String, String>();
					
					resultObj.put(PRODUCT_IDENTIFIER,
							jsonObj.getString(PURCHASE_TYPE) + ":" + jsonObj.getString(IDENTIFIER));
					resultObj.put(LOCALIZED_TITLE, jsonObj.getString(LOCALIZED_TITLE));
					resultObj.put(PRICE, jsonObj.getString(PRICE));
					resultObj.put(LOCALIZED_DESCRIPTION, jsonObj.getString(LOCALIZED_DESCRIPTION));
					
					productInfos.add(resultObj);
	            }
	        } catch (JSONException ex) {
	        	
	        }
	        
	        // An empty list and a list that could not be parsed both reach the failure callback
	        // with the same message.
	        if (productInfos != null && productInfos.size() > 0) {
	        	JSONStringer jsonStr = new JSONStringer();
	        	// The product list is placed in the array as a JSON string, so the receiver has to
	        	// parse it a second time.
	        	jsonStr.array()
	        		.value(SNCommon.listToJSON(productInfos).toString())
	        		.endArray();
	        	SNEngine.sharedInstance().invokeCallback(success, jsonStr.toString(), sourceId);
	        } else {
	        	JSONStringer jsonStr = new JSONStringer();
	        	jsonStr.array()
	        		.value("No product identifiers specified")
	        		.endArray();
	            SNEngine.sharedInstance().invokeCallback(failure, jsonStr.toString(), sourceId);
	        }
			
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	/**
	 * Reports each stored completed purchase with only its productIdentifier and
	 * transactionIdentifier. If parsing fails, the entries read so far are sent, possibly none,
	 * and the single callback is still invoked.
	 */
	public void getCompletedPurchases(String argsJSON) {
		try {
			JSONObject args = new JSONObject(argsJSON);
			
			int callback = args.getInt(CALLBACK);
	        String sourceId = args.optString("__source");
	        
	        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
	        try {
	        	JSONArray completedPurchases = new JSONArray(Storage.getInstance().getCompletedPurchases(SNEngine.sharedInstance().getRootActivity()));
	        	for (int i = 0; i < completedPurchases.length(); ++i) {
	        		JSONObject completedPurchase = completedPurchases.getJSONObject(i);
	        		
	        		HashMap<String, String> obj = new HashMap<String, String>();
	        		obj.put(PRODUCT_IDENTIFIER, completedPurchase.getString(PRODUCT_IDENTIFIER));
	        		obj.put(TRANSACTION_IDENTIFIER, completedPurchase.getString(TRANSACTION_IDENTIFIER));
	        		result.add(obj);
	        	}
	        } catch (JSONException ex) {
	        	
	        }
	        
	        JSONStringer jsonStr = new JSONStringer();
	        jsonStr.array()
	        	.value(SNCommon.listToJSON(result).toString())
	        	.endArray();
	        SNEngine.sharedInstance().invokeCallback(callback, jsonStr.toString(), sourceId);
			
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	/**
	 * Same shape as getCompletedPurchases, but reads the pending list, which holds purchases that
	 * complete has not yet moved.
	 */
	public void getPurchases(String argsJSON) {
		try {
			JSONObject args = new JSONObject(argsJSON);
			
			int callback = args.getInt(CALLBACK);
	        String sourceId = args.optString("__source");
	        
	        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
	        try {
	        	JSONArray purchases = new JSONArray(Storage.getInstance().getPurchases(SNEngine.sharedInstance().getRootActivity()));
	        	for (int i = 0; i < purchases.length(); ++i) {
	        		JSONObject completedPurchase = purchases.getJSONObject(i);
	        		
	        		HashMap<String, String> obj = new HashMap<String, String>();
	        		obj.put(PRODUCT_IDENTIFIER, completedPurchase.getString(PRODUCT_IDENTIFIER));
	        		obj.put(TRANSACTION_IDENTIFIER, completedPurchase.getString(TRANSACTION_IDENTIFIER));
	        		result.add(obj);
	        	}
	        } catch (JSONException ex) {
	        	
	        }
	        
	        JSONStringer jsonStr = new JSONStringer();
	        jsonStr.array()
	        	.value(SNCommon.listToJSON(result).toString())
	        	.endArray();
	        SNEngine.sharedInstance().invokeCallback(callback, jsonStr.toString(), sourceId);
			
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	/**
	 * Only immediate refusals are answered here. Success and the other outcomes arrive later
	 * through onRequestPurchaseResponse, which uses the ids stored in the fields.
	 */
	public void purchase(String argsJSON) {
		try {
			JSONObject args = new JSONObject(argsJSON);
			String identifier = args.getString(IDENTIFIER);
			_purchaseSuccess = args.getInt(SUCCESS);
	        _purchaseFailure = args.getInt(FAILURE);
	        _purchaseSource = args.optString("__source");
	        
	        // For example, "MANAGED:gold:coins" gives type MANAGED and product id "goldcoins",
	        // because the later parts are joined without colons. An unknown type name makes
	        // valueOf throw, and that exception is caught below. A bare "MANAGED" leaves the id
	        // empty. Both cases take the wrong-identifier path.
	        String[] idMatch = identifier.split(":");
	        Managed type = null;
	        String productIdentifier = "";
	        
	        try {
	        	type = Managed.valueOf(idMatch[0]);
	        	for (int i = 1; i < idMatch.length; ++i)
	        		productIdentifier += idMatch[i];
	        } catch (Exception ex) {
	        	type = null;
	        }
	        
	        if (type == null || productIdentifier.length() <= 0) {
	        	JSONStringer jsonStr = new JSONStringer();
	            jsonStr.array().value("wrong product identifier").endArray();
	            SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
	        } else {
	        	// no developer payload is sent with the request
	        	String payload = null;
	        	
	        	// MANAGED and UNMANAGED are both requested as "inapp", and only SUBSCRIPTION uses
	        	// "subs". The type tests ensure that at most one requestPurchase call runs.
	        	if (type != Managed.SUBSCRIPTION && _billingService.requestPurchase(productIdentifier, "inapp", payload) == false) {
	        		JSONStringer jsonStr = new JSONStringer();
		            jsonStr.array()
		            	.value("The Market billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.")
		            	.endArray();
		            SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
	        	} else if (type == Managed.SUBSCRIPTION && _billingService.requestPurchase(productIdentifier, "subs", payload) == false) {
	        		JSONStringer jsonStr = new JSONStringer();
		            jsonStr.array()
		            	.value("The Market billing service on this device does not support subscriptions at this time.")
		            	.endArray();
		            SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
	        	}
	        }
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	/**
	 * Finds a pending purchase by transactionIdentifier and moves it to the completed list. An
	 * unknown id gets the failure callback. JSON errors are only logged, including a stored entry
	 * with no transactionIdentifier, and in that case no callback is sent.
	 */
	public void complete(String argsJSON) {
		try {
			JSONObject args = new JSONObject(argsJSON);
			String identifier = args.getString(IDENTIFIER);
			int success = args.getInt(SUCCESS);
	        int failure = args.getInt(FAILURE);
	        String sourceId = args.optString("__source");
	        
	        JSONObject incompletePurchase = null;
	        JSONArray purchases = new JSONArray(Storage.getInstance().getPurchases(SNEngine.sharedInstance().getRootActivity()));
	        for (int i = 0; i < purchases.length(); ++i) {
	        	JSONObject obj = purchases.getJSONObject(i);

	        	// The first match wins, so any later entry with the same transaction id stays
	        	// pending.
	        	if (obj.getString(TRANSACTION_IDENTIFIER).compareTo(identifier) == 0) {
	        		incompletePurchase = obj;
	        		break;
	        	}
	        }
	        
	        if (incompletePurchase != null) {
	        	JSONArray restPurchases = new JSONArray();
	        	
	        	for (int i = 0; i < purchases.length(); ++i) {
		        	JSONObject obj = purchases.getJSONObject(i);

		        	// The comparison is against the object found above, which came from this same
		        	// array, so only that entry is left out and the rest keep their order.
		        	if (obj.equals(incompletePurchase) == false)
		        		restPurchases.put(obj);
		        }
	        	
	        	// The pending list is rewritten first; the completed list is read, appended to and
	        	// saved afterwards.
	        	Storage.getInstance().savePurchases(SNEngine.sharedInstance().getRootActivity(), restPurchases.toString());
	        	
	        	JSONArray completedPurchases = new JSONArray(Storage.getInstance().getCompletedPurchases(SNEngine.sharedInstance().getRootActivity()));
	        	completedPurchases.put(incompletePurchase);
	        	
	        	Storage.getInstance().saveCompletePurchases(SNEngine.sharedInstance().getRootActivity(), completedPurchases.toString());

	        	// Success carries no payload.
	        	SNEngine.sharedInstance().invokeCallback(success, null, sourceId);
	        } else {
	        	JSONStringer jsonStr = new JSONStringer();
	            jsonStr.array()
	            	.value("No purchase with specified transaction identifier")
	            	.endArray();
	            SNEngine.sharedInstance().invokeCallback(failure, jsonStr.toString(), sourceId);
	        }
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	
	/**
	 * Receives billing responses on the main-thread handler and turns them into JavaScript
	 * callbacks, using the ids stored by canMakePayments and purchase.
	 */
	private class SenchaPurchaseObserver extends PurchaseObserver {
		public SenchaPurchaseObserver(Handler handler) {
			super(SNEngine.sharedInstance().getRootActivity(), handler);
		}
		
		@Override
		public void onBillingSupported(boolean supported, String type) {
			// A null type is treated like "inapp". Only a supported in-app answer can trigger
			// restoreDatabase, but the callback below is sent for every type.
			if (type == null || type.equals("inapp")) {
				if (supported)
					restoreDatabase();
			}
			try {
				JSONStringer jsonStr = new JSONStringer();
	            jsonStr.array().value(supported).endArray();
	            SNEngine.sharedInstance().invokeCallback(_canMakePaymentsCallback, jsonStr.toString(), _canMakePaymentsSource);
			} catch (JSONException ex) {
				Log.e(TAG, ex.toString());
			}
		}
		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
		}
		
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			try {
				// RESULT_OK sits outside the else-if chain below and fires only the success
				// callback. Response codes not listed send nothing.
				if (responseCode == Consts.ResponseCode.RESULT_OK) {
					SNEngine.sharedInstance().invokeCallback(_purchaseSuccess, null, _purchaseSource);
				}
			
				if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
					JSONStringer jsonStr = new JSONStringer();
					jsonStr.array().value("billing unavailable").endArray();
					SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
				} else if (responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {
					JSONStringer jsonStr = new JSONStringer();
					jsonStr.array().value("developer error").endArray();
					SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
				} else if (responseCode == Consts.ResponseCode.RESULT_ERROR) {
					JSONStringer jsonStr = new JSONStringer();
					jsonStr.array().value("error").endArray();
					SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
				} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
					JSONStringer jsonStr = new JSONStringer();
					jsonStr.array().value("purchase canceled by user").endArray();
					SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
				} else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
					JSONStringer jsonStr = new JSONStringer();
					jsonStr.array().value("service unavailable").endArray();
					SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
				} else if (responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE) {
					JSONStringer jsonStr = new JSONStringer();
					jsonStr.array().value("item unavailable").endArray();
					SNEngine.sharedInstance().invokeCallback(_purchaseFailure, jsonStr.toString(), _purchaseSource);
				}
			} catch (JSONException ex) {
				Log.e(TAG, ex.toString());
			}
		}
		
		@Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // Only success sets the flag. After a failed restore the flag stays false, so
            // restoreDatabase requests a restore again on the next supported in-app answer.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Record the fact that a successful restore occurred.
                SharedPreferences prefs = SNEngine.sharedInstance().getRootActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        }
	}
	
	/**
	 * Requests a transaction restore only while the DB_INITIALIZED flag is false. The flag is read
	 * from the root activity's private preferences, the same store onRestoreTransactionsResponse
	 * writes to.
	 */
	private void restoreDatabase() {
		SharedPreferences prefs = SNEngine.sharedInstance().getRootActivity().getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            _billingService.restoreTransactions();
            Toast.makeText(SNEngine.sharedInstance().getRootActivity(), "restoring_transactions", Toast.LENGTH_LONG).show();
        }
	}
}
