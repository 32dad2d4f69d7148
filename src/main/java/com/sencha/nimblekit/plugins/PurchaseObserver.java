/*
 * Abstract receiver of billing answers. Subclasses implement the four callbacks. ResponseHandler
 * never calls them directly: it wraps each call in a Runnable and hands it to post, so the
 * callbacks run on the thread of the Handler given at construction.
 */
package com.sencha.nimblekit.plugins;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing service's answers, which ResponseHandler hands on through the Handler given
 * here.
 */
public abstract class PurchaseObserver {

    private final Handler _handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        _handler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    void post(Runnable answer) {
        _handler.post(answer);
    }
}
