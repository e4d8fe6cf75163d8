package com.syvitia.sdk.payment.google.handler;

import android.app.Activity;
import android.content.Intent;

import com.android.trivialdrives.util.IabBroadcastReceiver;
import com.android.trivialdrives.util.IabHelper;
import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.payment.google.IGGPayment;
import com.syvitia.sdk.payment.google.processing.IGGPaymentTransactionHandleType;

/**
 * What IGGPayment drives: one payment channel's purchases. It also hears the billing setup, the
 * purchase flows and Google Play's purchases-changed broadcast.
 */
public interface PaymentHandler extends IabHelper.OnIabSetupFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener, IabBroadcastReceiver.IabBroadcastListener {

    void initialize(IGGPayment.IGGPurchaseListener listener);

    void destroy();

    void pay(String itemId);

    void fraudPay(String itemId, String payload);

    void subscribeTo(String subscriptionItemId);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Next purchase query after delaySeconds, then every delaySeconds. */
    void resetQuerySchedule(int delaySeconds);

    void onTransactionHandled(IGGPaymentTransactionHandleType type, Purchase purchase);

    IGGSDKConstant.PaymentType getPaymentType();

    Activity getActivity();

    String getGameId();

    void setGameId(String gameId);

    String getIggId();

    void setIggId(String iggId);

    boolean isAvailable();

    IabHelper getIABHelper();
}
