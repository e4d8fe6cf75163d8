/*
 * Facade over a Google Play billing handler and a loader for payment items. After construction,
 * initialize must run before pay, fraudPay, subscribeTo, onActivityResult or any forwarding getter
 * or setter, because the handler field is only assigned there; calling them earlier throws
 * NullPointerException. loadItems reads the IGG id through the handler, so it has the same
 * requirement. It keeps one item loader per IGG id and replaces it when the id changes. destroy
 * releases the handler and cancels the loader.
 */
package com.syvitia.sdk.payment.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.trivialdrives.util.IabHelper;
import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.error.utils.IGGExceptionUtils;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.bean.IGGPaymentGatewayResult;
import com.syvitia.sdk.payment.configure.IGGPaymentConfigure;
import com.syvitia.sdk.payment.google.handler.PaymentHandler;
import com.syvitia.sdk.payment.google.handler.GooglePaymentHandler;
import com.syvitia.sdk.payment.google.composing.PaymentItemsLoadingManager;
import com.syvitia.util.PermissionsChecker;

import java.util.List;

public class IGGPayment {

    private static final String TAG = "IGGPayment";

    /**
     * Records the IGG id that the current itemsLoader was built for. It starts as "", so the first
     * non-empty id always causes a loader to be built.
     */
    private String lastIggId = "";
    private Activity activity = null;
    private IGGSDKConstant.PaymentType paymentType = null;
    private String gameId = null;
    /**
     * Used only to construct the handler. Later getIggId/setIggId calls go to the handler, not to
     * this field.
     */
    private String IGGID = null;
    private PaymentHandler payment;
    private PaymentItemsLoadingManager itemsLoader;

    public static enum IGGPurchaseFailureType {
        IAB_SETUP,
        IAB_PURCHASE,
        IGG_GATEWAY,
        IAB_CANCELED
    }

    public static interface IGGPaymentItemsListener {
        void onPaymentItemsLoadFinished(IGGException error, List<IGGGameItem> items);

        void onLoadCachePaymentItemsFinished(List<IGGGameItem> items);
    }

    public static interface IGGPurchaseListener {

        void onIGGPurchaseFinished(IGGException error, Purchase purchase,
                                   IGGPaymentGatewayResult igpgr);

        void onIGGPurchasePreparingFinished(IGGException result);

        void onIGGPurchaseStartingFinished(IGGException error);

        void onIGGSubscriptionShouldMakeRecurringPaymentsInstead(IGGGameItem subItem);

        void onIGGPurchaseFailed(IGGException error, IGGPurchaseFailureType type, Purchase purchase);
    }

    public IGGPayment(Activity act, IGGSDKConstant.PaymentType paymentType, String gameId, String IGGID) {
        activity = act;
        this.paymentType = paymentType;
        this.gameId = gameId;
        this.IGGID = IGGID;
        Log.i(TAG, "activity:" + activity);
        Log.i(TAG, "paymentType:" + paymentType);
        Log.i(TAG, "gameId:" + gameId);
        Log.i(TAG, "IGGID:" + IGGID);
    }

    public IGGPayment(Activity act, String gameId, String IGGID) {
        // Defaults the payment type to GOOGLE_PLAY.
        this(act, IGGSDKConstant.PaymentType.GOOGLE_PLAY, gameId, IGGID);
    }

    public void initialize(IGGPurchaseListener listener) {
        // Throws a RuntimeException before any handler exists if the billing permission is
        // missing, so the handler field stays null.
        if (PermissionsChecker.lacksPermissions(activity, "com.android.vending.BILLING")) {
            throw new RuntimeException("need permission com.android.vending.BILLING");
        }
        Log.i(TAG, "Get permission com.android.vending.BILLING");
        payment = new GooglePaymentHandler(activity, paymentType, gameId, IGGID);
        payment.initialize(listener);
    }

    public void destroy() {
        if (payment != null) {
            payment.destroy();
        }
        if (itemsLoader != null) {
            itemsLoader.cancel();
        }
    }

    public boolean loadItems(IGGPaymentItemsListener itemsListener) {
        // Uses "android" as the app id.
        return loadItems("android", itemsListener);
    }

    /**
     * 异步获取商品信息
     */
    public boolean loadItems(String appId, IGGPaymentItemsListener itemsListener) {
        String iggId = getIggId();
        // An empty or null id is reported to the listener synchronously as a fixed error code and
        // returns false without loading anything.
        if (TextUtils.isEmpty(iggId)) {
            IGGException e = IGGExceptionUtils.instantiatedIGGException("120105", "10");
            itemsListener.onPaymentItemsLoadFinished(e, null);
            return false;
        }

        // The loader is rebuilt only when the id changes, and the previous loader is cancelled
        // first. For example, ids A, A, B build a loader on the first and third calls, and the
        // second call reuses the first loader.
        if (!lastIggId.equals(getIggId())) {
            lastIggId = getIggId();
            if (itemsLoader != null) {
                itemsLoader.cancel();
            }
            itemsLoader = new PaymentItemsLoadingManager(activity,
                    paymentType,appId,
                    IGGPaymentConfigure.sharedInstance().isGetGooglePlayPrice());
            // The appId passed here, not the constructor's gameId, becomes the loader's game id.
            itemsLoader.setGameId(appId);
        }
        return itemsLoader.loadItems(getIggId(), itemsListener);
    }

    public void fraudPay(String itemId, String rmId) {
        payment.fraudPay(itemId, rmId);
    }

    public void pay(String itemId) {
        payment.pay(itemId);
    }

    public void subscribeTo(String itemId) {
        payment.subscribeTo(itemId);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return payment.onActivityResult(requestCode, resultCode, data);
    }

    public IGGSDKConstant.PaymentType getPaymentType() {
        return payment.getPaymentType();
    }

    public Activity getActivity() {
        return payment.getActivity();
    }

    public String getGameId() {
        return payment.getGameId();
    }

    public void setGameId(String appId) {
        payment.setGameId(appId);
    }

    public String getIggId() {
        return payment.getIggId();
    }

    public void setIggId(String iggId) {
        payment.setIggId(iggId);
    }

    public int getPurchaseLimit() {
        // itemsLoader stays null until loadItems succeeds with a non-empty id, so calling this
        // earlier throws NullPointerException.
        return itemsLoader.getPurchaseLimit();
    }

    public boolean isAvailable() {
        return payment.isAvailable();
    }

    public IabHelper getIABHelper() {
        return payment.getIABHelper();
    }

}
