package com.syvitia.sdk;

/**
 * Constants shared by the SDK's account and payment parts.
 */
public class IGGSDKConstant {

    /** How a session was logged in; NONE means no stored session. */
    public enum IGGLoginType {
        NONE, GUEST, GOOGLE_PLAY, FACEBOOK
    }

    public enum PaymentType {
        GOOGLE_PLAY
    }

    /** NORMAL purchases go out as order type "1", FRAUD_REPAY as "5" (see IGGPaymentPayload). */
    public enum OrderType {
        NORMAL, FRAUD_REPAY
    }
}
