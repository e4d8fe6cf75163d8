package com.syvitia.sdk.payment.google;

import com.syvitia.sdk.error.IGGException;

/**
 * Whether Google Play holds a subscription of the same group (same first seven characters).
 */
public interface IGGSubscriptionStateListener {
    void onGetSubscriptionState(IGGException exception, boolean hasSubscribed);
}
