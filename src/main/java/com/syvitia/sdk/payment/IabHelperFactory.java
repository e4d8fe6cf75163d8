package com.syvitia.sdk.payment;

import android.content.Context;

import com.android.trivialdrives.util.IabHelper;
import com.syvitia.sdk.IGGSDKConstant;

/**
 * Builds the billing helper for a payment type. Google Play is the only type.
 */
public class IabHelperFactory {

    public static IabHelper create(Context context, IGGSDKConstant.PaymentType paymentType) {
        if (paymentType != IGGSDKConstant.PaymentType.GOOGLE_PLAY) {
            throw new IllegalArgumentException("unsupported payment type: " + paymentType);
        }
        return new IabHelper(context);
    }
}
