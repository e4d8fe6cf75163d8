package com.syvitia.sdk.payment.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Payment state kept on the device: the retry interval the payment service asked for, and a flag
 * per order id (true once the order was committed to the gateway).
 */
public class IGGPaymentStorage {
    private static final String PREFS = "igg_payment";
    private static final String RETRY_INTERVAL = "retry_interval";
    private static final String FLAG_PREFIX = "order_flag_";

    private final SharedPreferences prefs;

    public IGGPaymentStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** In seconds; 0 when none is stored. */
    public int currentRetryInterval() {
        return prefs.getInt(RETRY_INTERVAL, 0);
    }

    public void setRetryInterval(int seconds) {
        prefs.edit().putInt(RETRY_INTERVAL, seconds).apply();
    }

    public void setFlag(String orderId, boolean flag) {
        prefs.edit().putBoolean(FLAG_PREFIX + orderId, flag).apply();
    }

    public boolean getFlag(String orderId) {
        return prefs.getBoolean(FLAG_PREFIX + orderId, false);
    }
}
