package com.sencha.nimblekit.plugins;

/**
 * Codes and states the billing service answers with.
 */
public class Consts {

    /** Response codes of a billing request, in the order of their numeric codes. */
    public enum ResponseCode {
        /**
         * Keep this order: the enum is documented as following the numeric codes, so moving or
         * inserting a constant changes that pairing.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }

    /** States a purchase report carries. */
    public enum PurchaseState {
        /**
         * Only PURCHASED adds an entry to the pending purchases in
         * ResponseHandler.purchaseResponse; the other states only reach the observer.
         */
        PURCHASED,
        CANCELED,
        REFUNDED
    }
}
