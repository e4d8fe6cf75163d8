package com.syvitia.sdk.payment;

/**
 * What the payment gateway did with a submitted purchase.
 */
public enum IGGPaymentDeliveryState {
    /** Delivered to the game by this submit. */
    DELIVERED,
    /** The order was delivered by an earlier submit; it is not delivered twice. */
    ALREADY_DELIVERED,
    /** Not delivered (the gateway refused it or could not be reached). */
    NOT_DELIVERED;

    /** The state the service names ("delivered", "already_delivered"); anything else is NOT_DELIVERED. */
    public static IGGPaymentDeliveryState fromServiceValue(String value) {
        if ("delivered".equals(value)) {
            return DELIVERED;
        }
        if ("already_delivered".equals(value)) {
            return ALREADY_DELIVERED;
        }
        return NOT_DELIVERED;
    }
}
