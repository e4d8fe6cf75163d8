package com.syvitia.sdk.payment.configure;

/**
 * Payment settings of the app. Google Play prices are looked up unless the app turns that off.
 */
public class IGGPaymentConfigure {
    private static final IGGPaymentConfigure instance = new IGGPaymentConfigure();

    private volatile boolean getGooglePlayPrice = true;

    public static IGGPaymentConfigure sharedInstance() {
        return instance;
    }

    public boolean isGetGooglePlayPrice() {
        return getGooglePlayPrice;
    }

    public void setGetGooglePlayPrice(boolean getGooglePlayPrice) {
        this.getGooglePlayPrice = getGooglePlayPrice;
    }
}
