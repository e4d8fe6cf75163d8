/*
 * Sends a completed Google Play purchase to the server and reports the outcome as
 * PurchaseTransactionListener events. handlePurchase sends purchases whose item type is "subs" to
 * PaymentGateway and all others to IGGPaymentGateway. A successful in-app submission is reported
 * as delivered and then consumed with PurchaseConsumer. A subscription's result is recorded in
 * IGGPaymentStorage under its order id, and subscriptions are not consumed. Rejected submissions
 * are reported for retry and a failed consume is reported as failed. The class implements the
 * interface it reports to, and each callback forwards to the listener from setListener, dropping
 * the event when none is set.
 */
package com.syvitia.sdk.payment.google.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.IGGNewPaymentGateway;
import com.syvitia.sdk.payment.IGGPaymentDeliveryState;
import com.syvitia.sdk.payment.IGGPaymentGateway;
import com.syvitia.sdk.payment.PaymentGateway;
import com.syvitia.sdk.payment.bean.IGGPaymentPayload;
import com.syvitia.sdk.payment.google.PurchaseConsumer;
import com.syvitia.sdk.payment.utils.IGGPaymentStorage;

/**
 * Purchase transaction processor.
 */
class PurchaseTransactionProcessor implements PurchaseTransactionListener {
    private static final String TAG = "TransactionProcessor";

    private IGGSDKConstant.PaymentType paymentType;
    /**
     * Purchase consumer
     */
    private PurchaseConsumer purchaseConsumer;
    /**
     * iGG payment gateway
     */
    private IGGPaymentGateway gateway;
    /**
     * Handles subscription submissions; it is built from the game id and the SDK's secret key.
     */
    private PaymentGateway submitter;

    /**
     * Game ID that payment for.
     */
    private String gameId;
    /**
     * Game user's ID
     */
    private String IGGID;
    /**
     * Payment flags storage
     */
    private IGGPaymentStorage storage;
    /**
     * Transaction listener
     */
    private PurchaseTransactionListener listener;

    /**
     * Every collaborator is built here from the same context and payment type; gameId and IGGID
     * stay fixed for this processor's life.
     */
    public PurchaseTransactionProcessor(Context context, IGGSDKConstant.PaymentType paymentType,
                                        String gameId, String IGGID) {
        this.paymentType = paymentType;

        this.gameId = gameId;
        this.IGGID = IGGID;

        purchaseConsumer = new PurchaseConsumer(context, paymentType);
        gateway = new IGGPaymentGateway();
        submitter = new PaymentGateway(this.gameId, IGGSDK.sharedInstance().getSecretKey());

        storage = new IGGPaymentStorage(context);
    }

    /**
     * Events raised while no listener is set are dropped, so set it before the first
     * handlePurchase call.
     */
    public void setListener(PurchaseTransactionListener listener) {
        this.listener = listener;
    }

    /**
     * Process purchase
     * @param purchase Purchase
     */
    public void handlePurchase(Purchase purchase) {
        processPurchase(purchase);
    }

    private void processPurchase(Purchase gPurchase) {
        try {
            if (gPurchase != null) {
                // Only the exact item type "subs" counts as a subscription; any other type, null
                // included, goes to the in-app path.
                if (TextUtils.equals(gPurchase.getItemType(), "subs")) {
                    /**
                     * Subs 订单提交
                     */
                    commitSubscription(gPurchase);
                } else {
                    /**
                     * items 订单提交
                     */
                    submitPurchase(gPurchase);
                }
                // Returning skips the retry below. The retry is reached only when the purchase is
                // null or starting a submission throws.
                return;
            } else {
                Log.d(TAG, "commit gateway purchase is null!");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        // The purchase passed here may be null.
        onTransactionRetry(IGGPaymentTransactionHandleType.Processor, gPurchase);
    }

    /**
     * Commit purchase of subs
     * @param purchase Purchase
     */
    private void commitSubscription(final Purchase purchase) {
        // Submits the purchase's original JSON, signature and order id, with a subscription
        // payload built from IGGID and gameId.
        submitter.submit(IGGID, "", gameId, purchase.getOriginalJson(), purchase.getSignature(),
                purchase.getOrderId(), IGGPaymentPayload.generateSubItemPayload(IGGID, gameId), new IGGNewPaymentGateway.PurchaseSubmitListener() {
                    @Override
                    public void onPurchaseSubmitFinished(IGGException error, IGGNewPaymentGateway.SubmitResult result, IGGNewPaymentGateway.SubmitDetail ds) {
                        // Success needs no error, a non-null result and result.isSuccess(); the
                        // storage flag for this order id then records true.
                        if (error.isNone() && result != null &&
                                result.isSuccess()) {
                            storage.setFlag(purchase.getOrderId(), true);
                            Log.d(TAG, purchase.getSku() + " commit gateway successfully!");
                            // Passes on the IGGID that the server returned in its result, not this
                            // processor's own field.
                            onTransactionDelivered(purchase, result.IGGID, IGGPaymentDeliveryState.DELIVERED);
                        } else {
                            // The order's flag records false before the retry is requested.
                            storage.setFlag(purchase.getOrderId(), false);

                            Log.d(TAG, "onIGGPurchaseSubmittalFinished success:" + false + " isLocked" + false);
                            onTransactionRetry(IGGPaymentTransactionHandleType.Processor, purchase);
                        }
                    }
                });
    }

    /**
     * Commit purchase of items
     * @param purchase Purchase
     */
    private void submitPurchase(final Purchase purchase) {
        gateway.submit(paymentType, purchase, gameId, IGGID, new IGGPaymentGateway.SubmitListener() {
            @Override
            public void onSubmitFinished(boolean success, IGGPaymentDeliveryState state, Purchase pPurchase, int errorcode) {
                // 错误处理
                if (errorcode != 0) {
                    // Any non-zero code is reported by itself, apart from the success branch, so
                    // one callback can raise onSubmitError together with a delivery or a retry.
                    onSubmitError(errorcode);
                }
                if (success) {
                    Log.d(TAG, "IABHandler.sendMessage PURCHASE_START_CONSUME");
                    // Delivery is reported before consuming, with a null iggid and the gateway's
                    // state. From here on the purchase handed back by the callback is used, not
                    // the one submitted.
                    onTransactionDelivered(pPurchase, null, state);

                    consumePurchase(pPurchase);
                } else {
                    Log.d(TAG, "onIGGPurchaseSubmittalFinished success:" + false + " isLocked" + false);
                    // A failed in-app submission is handed back for retry, carrying the purchase
                    // from the callback.
                    onTransactionRetry(IGGPaymentTransactionHandleType.Processor, pPurchase);
                }
            }
        });
    }

    /**
     * Consume purchase
     * @param purchase Purchase
     */
    private void consumePurchase(final Purchase purchase) {
        // A consume failure, whether reported by the callback or thrown at once, is reported as
        // failed rather than retried.
        try {
            purchaseConsumer.consume(purchase, new PurchaseConsumer.ConsumeListener() {
                @Override
                public void onConsumeResult(Purchase purchase, boolean success) {
                    if (success) {
                        Log.d(TAG, "Consume successful.");
                    } else {
                        Log.d(TAG, "Consume failed");
                        onTransactionFailed(IGGPaymentTransactionHandleType.Processor, purchase);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Consume failed(Exception)");
            onTransactionFailed(IGGPaymentTransactionHandleType.Processor, purchase);
        }
    }

    /**
     * Submit errors
     * @param errorCode Error code
     */
    @Override
    public void onSubmitError(int errorCode) {
        // Forwards only when a listener is set.
        if (listener != null) {
            listener.onSubmitError(errorCode);
        }
    }

    @Override
    public void onTransactionRetry(IGGPaymentTransactionHandleType handleType, Purchase gPurchase) {
        // Forwards only when a listener is set; the purchase passed on may be null.
        if (listener != null) {
            listener.onTransactionRetry(handleType, gPurchase);
        }
    }

    @Override
    public void onTransactionFailed(IGGPaymentTransactionHandleType handleType, Purchase gPurchase) {
        if (listener != null) {
            listener.onTransactionFailed(handleType, gPurchase);
        }
    }

    /**
     * Transaction delivered
     * @param gPurchase Purchase
     * @param iggid IGGID
     * @param deliveryState Delivery state
     */
    @Override
    public void onTransactionDelivered(Purchase gPurchase, String iggid, IGGPaymentDeliveryState deliveryState) {
        // The iggid passed on is null for in-app purchases and the server's value for
        // subscriptions.
        if (listener != null) {
            listener.onTransactionDelivered(gPurchase, iggid, deliveryState);
        }
    }

}
