package com.syvitia.sdk.payment;

import com.syvitia.sdk.error.IGGException;

/**
 * The payment gateway's subscription side: commit a Google Play subscription purchase, and ask
 * whether an account already has an active subscription.
 */
public interface IGGNewPaymentGateway {

    void submit(String IGGID, String extra, String gameId, String purchaseData, String signature,
                String orderId, String payload, PurchaseSubmitListener listener);

    void checkSubscriptionStatus(String IGGID, String gameId, String subscriptionItemId,
                                 SubscriptionStatusListener listener);

    interface PurchaseSubmitListener {
        /** result and detail are null when error is not none. */
        void onPurchaseSubmitFinished(IGGException error, SubmitResult result, SubmitDetail detail);
    }

    interface SubscriptionStatusListener {
        /** active is false (and status null) when the gateway could not tell. */
        void onSubscriptionStatusChecked(IGGException exception, boolean active, SubscriptionStatus status);
    }

    class SubmitResult {
        private final boolean success;
        /** The account the gateway delivered to. */
        public final String IGGID;

        public SubmitResult(boolean success, String IGGID) {
            this.success = success;
            this.IGGID = IGGID;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    class SubmitDetail {
        private final String orderId;
        private final IGGPaymentDeliveryState deliveryState;

        public SubmitDetail(String orderId, IGGPaymentDeliveryState deliveryState) {
            this.orderId = orderId;
            this.deliveryState = deliveryState;
        }

        public String getOrderId() {
            return orderId;
        }

        public IGGPaymentDeliveryState getDeliveryState() {
            return deliveryState;
        }
    }

    class SubscriptionStatus {
        private final String subscriptionItemId;
        private final String expireAt;

        public SubscriptionStatus(String subscriptionItemId, String expireAt) {
            this.subscriptionItemId = subscriptionItemId;
            this.expireAt = expireAt;
        }

        public String getSubscriptionItemId() {
            return subscriptionItemId;
        }

        /** "yyyy-MM-dd HH:mm:ss" UTC, as the gateway gives it. */
        public String getExpireAt() {
            return expireAt;
        }
    }
}
