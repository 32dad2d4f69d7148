/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt. It takes the requests
 * Purchase makes and answers each one later through ResponseHandler, as the store would. It
 * answers unpaid: a purchase request gets RESULT_USER_CANCELED. Only a test's own call to
 * setPaid(true) makes it answer RESULT_OK followed by a PURCHASED state change.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingService {

    private static boolean _paid = false;
    // the purchases made for this app, kept as the store keeps them: product id, order id, time
    private static final List<Object[]> _purchases = new ArrayList<Object[]>();

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Context _context = null;

    public class RequestPurchase {
        public final String productId;
        public final String itemType;
        public final String developerPayload;

        RequestPurchase(String productId, String itemType, String developerPayload) {
            this.productId = productId;
            this.itemType = itemType;
            this.developerPayload = developerPayload;
        }
    }

    public class RestoreTransactions {
    }

    /** For tests only: whether purchase requests are paid. */
    public static void setPaid(boolean paid) {
        _paid = paid;
    }

    public void setContext(Context context) {
        _context = context;
    }

    public boolean checkBillingSupported(final String type) {
        _handler.post(new Runnable() {
            public void run() {
                ResponseHandler.checkBillingSupportedResponse("inapp".equals(type) || "subs".equals(type), type);
            }
        });
        return true;
    }

    public boolean requestPurchase(String productId, String type, String payload) {
        final RequestPurchase request = new RequestPurchase(productId, type, payload);
        _handler.post(new Runnable() {
            public void run() {
                if (!_paid) {
                    ResponseHandler.responseCodeReceived(_context, request, Consts.ResponseCode.RESULT_USER_CANCELED);
                    return;
                }
                long purchaseTime = System.currentTimeMillis();
                String orderId = request.productId + "." + purchaseTime + "." + _purchases.size();
                _purchases.add(new Object[] { request.productId, orderId, purchaseTime });
                ResponseHandler.responseCodeReceived(_context, request, Consts.ResponseCode.RESULT_OK);
                ResponseHandler.purchaseResponse(_context, Consts.PurchaseState.PURCHASED, request.productId, orderId, purchaseTime, request.developerPayload);
            }
        });
        return true;
    }

    public boolean restoreTransactions() {
        final RestoreTransactions request = new RestoreTransactions();
        _handler.post(new Runnable() {
            public void run() {
                ResponseHandler.responseCodeReceived(_context, request, Consts.ResponseCode.RESULT_OK);
                for (Object[] purchase : _purchases) {
                    ResponseHandler.purchaseResponse(_context, Consts.PurchaseState.PURCHASED, (String) purchase[0], (String) purchase[1], (Long) purchase[2], null);
                }
            }
        });
        return true;
    }
}
