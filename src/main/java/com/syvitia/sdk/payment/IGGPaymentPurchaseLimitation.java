package com.syvitia.sdk.payment;

/**
 * The purchase limit the payment service gives with the cards. None means purchases are not
 * limited.
 */
public enum IGGPaymentPurchaseLimitation {
    IGGPaymentPurchaseLimitationNone(0);

    private final int value;

    IGGPaymentPurchaseLimitation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
