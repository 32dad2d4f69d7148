/*
 * Static relay from the billing service to a single registered PurchaseObserver. Each entry point
 * reads the current observer and, if one is set, posts a Runnable that calls the matching callback
 * on the observer's Handler thread; with no observer the answer is dropped. A purchase in the
 * PURCHASED state is first appended to the pending-purchase list in Storage, so it is recorded
 * even when no observer is registered.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the billing service's answers to the registered PurchaseObserver on the observer's
 * Handler. A purchase is first kept in Storage's pending purchases.
 */
public class ResponseHandler {

    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * The one observer shared by all entry points; null until register is called.
     */
    private static PurchaseObserver _purchaseObserver = null;

    /**
     * Replaces any earlier observer; registering null makes later answers be dropped.
     */
    public static synchronized void register(PurchaseObserver observer) {
        _purchaseObserver = observer;
    }

    public static void checkBillingSupportedResponse(final boolean supported, final String type) {
        // Reading the field once into a final local means the Runnable uses the same observer that
        // was checked for null, even if register runs in between.
        final PurchaseObserver observer = _purchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported, type);
                }
            });
        }
    }

    public static void responseCodeReceived(Context context, final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = _purchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    public static void responseCodeReceived(Context context, final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = _purchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }

    public static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState, final String productId,
            String orderId, final long purchaseTime, final String developerPayload) {
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            // The stored list is read, extended and written back; holding the class lock stops two
            // purchases arriving together from overwriting each other's entry.
            synchronized (ResponseHandler.class) {
                try {
                    JSONArray purchases = new JSONArray(Storage.getInstance().getPurchases(context));
                    JSONObject purchase = new JSONObject();
                    purchase.put(Purchase.PRODUCT_IDENTIFIER, productId);
                    purchase.put(Purchase.TRANSACTION_IDENTIFIER, orderId);
                    purchases.put(purchase);
                    Storage.getInstance().savePurchases(context, purchases.toString());
                } catch (JSONException ex) {
                    // On a JSON error the purchase is only logged and not stored, but the observer
                    // is still told below.
                    Log.e(TAG, ex.toString());
                }
            }
        }
        final PurchaseObserver observer = _purchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    // Quantity is always reported as 1.
                    observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
                }
            });
        }
    }
}
