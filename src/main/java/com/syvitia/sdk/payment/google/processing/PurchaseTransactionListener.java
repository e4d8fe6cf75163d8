package com.syvitia.sdk.payment.google.processing;

import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.payment.IGGPaymentDeliveryState;

/**
 * The outcomes of handing a purchase to the gateway and consuming it.
 */
public interface PurchaseTransactionListener {

    /** The gateway answered with an error code (the purchase is retried). */
    void onSubmitError(int errorCode);

    /** The purchase was not delivered; it is to be tried again later. */
    void onTransactionRetry(IGGPaymentTransactionHandleType handleType, Purchase purchase);

    /** Delivered but not consumed. */
    void onTransactionFailed(IGGPaymentTransactionHandleType handleType, Purchase purchase);

    void onTransactionDelivered(Purchase purchase, String IGGID, IGGPaymentDeliveryState deliveryState);
}
