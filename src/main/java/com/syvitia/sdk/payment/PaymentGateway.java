/*
 * Submits Google Play subscription purchases to the payment gateway and asks whether an account
 * holds an active subscription. Both calls go through PaymentServiceCall, signed with the game id
 * and secret key fixed when the gateway is built. Each method builds a parameter map, passes its
 * own error code and turns the answer's data into the listener's result.
 */
package com.syvitia.sdk.payment;

import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.utils.PaymentServiceCall;
import com.syvitia.sdk.service.request.IGGServiceRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The gateway's subscription calls, signed with the game id and secret key it is built with.
 */
public class PaymentGateway implements IGGNewPaymentGateway {
    public static final String SUBMIT_PATH = "/payment/google/subscription/submit";
    public static final String STATUS_PATH = "/payment/subscription/status";
    static final String SUBMIT_ERROR = "120202";
    static final String STATUS_ERROR = "120203";

    /**
     * Fixed for this gateway's lifetime; every call made by this object signs with these two
     * fields.
     */
    private final String gameId;
    private final String secretKey;

    public PaymentGateway(String gameId, String secretKey) {
        this.gameId = gameId;
        this.secretKey = secretKey;
    }

    @Override
    public void submit(String IGGID, String extra, String gameId, String purchaseData, String signature,
                       final String orderId, String payload, final PurchaseSubmitListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("igg_id", IGGID);
        params.put("order_id", orderId);
        // The product id is taken from the purchase JSON's "productId"; unreadable JSON gives ""
        // rather than stopping the submit.
        params.put("product_id", productIdOf(purchaseData));
        params.put("purchase_data", purchaseData);
        params.put("signature", signature);
        params.put("payload", payload);
        // Both null and "" leave the extra parameter out.
        if (extra != null && extra.length() > 0) {
            params.put("extra", extra);
        }
        PaymentServiceCall.call(SUBMIT_PATH, IGGServiceRequest.RequestMethod.POST, params, this.gameId, secretKey,
                SUBMIT_ERROR, new PaymentServiceCall.Listener() {
                    public void onAnswer(IGGException error, JSONObject data) {
                        if (error.isOccurred()) {
                            // On failure, result and detail are null, as the listener's contract
                            // states.
                            listener.onPurchaseSubmitFinished(error, null, null);
                            return;
                        }
                        IGGPaymentDeliveryState state = IGGPaymentDeliveryState.fromServiceValue(data.optString("state"));
                        // Delivered now and already delivered both count as success. The account
                        // is the igg_id the gateway answered with, or "" when absent, while the
                        // order id is the caller's own.
                        listener.onPurchaseSubmitFinished(error,
                                new SubmitResult(state != IGGPaymentDeliveryState.NOT_DELIVERED, data.optString("igg_id")),
                                new SubmitDetail(orderId, state));
                    }
                });
    }

    @Override
    public void checkSubscriptionStatus(String IGGID, String gameId, final String subscriptionItemId,
                                        final SubscriptionStatusListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("igg_id", IGGID);
        params.put("item_id", subscriptionItemId);
        PaymentServiceCall.call(STATUS_PATH, IGGServiceRequest.RequestMethod.GET, params, this.gameId, secretKey,
                STATUS_ERROR, new PaymentServiceCall.Listener() {
                    public void onAnswer(IGGException error, JSONObject data) {
                        // A missing "active" reads as false, so a failure and an inactive
                        // subscription both give false with a null status; when merely inactive,
                        // the error passed on is the none exception.
                        if (error.isOccurred() || !data.optBoolean("active")) {
                            listener.onSubscriptionStatusChecked(error, false, null);
                        } else {
                            listener.onSubscriptionStatusChecked(error, true,
                                    new SubscriptionStatus(subscriptionItemId, data.optString("expire_at")));
                        }
                    }
                });
    }

    private static String productIdOf(String purchaseData) {
        try {
            // A valid JSON without "productId" also gives "".
            return new JSONObject(purchaseData).optString("productId");
        } catch (Exception e) {
            return "";
        }
    }
}
