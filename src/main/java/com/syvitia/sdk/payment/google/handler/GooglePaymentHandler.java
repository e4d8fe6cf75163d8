/*
 * Connects the Google in-app billing helper to the game's purchase listener and to the game
 * server's payment gateway. initialize builds the inventory querier and the gateway and then
 * starts billing setup. onIabSetupFinished marks the handler available, registers a
 * purchases-updated broadcast receiver, and creates the PurchaseProcessor and the
 * QueryPurchasesSchedule. pay, fraudPay and subscribeTo go through subscription checks to
 * launchPurchase, which either resubmits an unconsumed purchase or opens the billing UI. Purchases
 * from finished flows and from scheduled queries go to the processor, whose callbacks are
 * forwarded to the listener until destroy clears it.
 */
package com.syvitia.sdk.payment.google.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.trivialdrives.util.IabBroadcastReceiver;
import com.android.trivialdrives.util.IabHelper;
import com.android.trivialdrives.util.IabResult;
import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.error.utils.IGGExceptionUtils;
import com.syvitia.sdk.payment.IGGNewPaymentGateway;
import com.syvitia.sdk.payment.IGGPaymentDeliveryState;
import com.syvitia.sdk.payment.IabHelperFactory;
import com.syvitia.sdk.payment.PaymentGateway;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.bean.IGGPaymentGatewayResult;
import com.syvitia.sdk.payment.bean.IGGPaymentPayload;
import com.syvitia.sdk.payment.google.IGGPayment;
import com.syvitia.sdk.payment.google.IGGSubscriptionStateListener;
import com.syvitia.sdk.payment.google.IabErrorMapper;
import com.syvitia.sdk.payment.google.InventoryQuerier;
import com.syvitia.sdk.payment.google.QueryPurchasesSchedule;
import com.syvitia.sdk.payment.google.cache.CacheLoadingManager;
import com.syvitia.sdk.payment.google.processing.IGGPaymentTransactionHandleType;
import com.syvitia.sdk.payment.google.processing.PurchaseProcessor;
import com.syvitia.sdk.payment.google.processing.PurchaseTransactionListener;
import com.syvitia.sdk.payment.utils.IGGPaymentStorage;
import com.syvitia.util.MD5;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class implements the same listener interface it reports to, so every outcome passes through
 * the forwarding methods below, which drop events once destroy has nulled purchaseListener.
 */
public class GooglePaymentHandler implements IGGPayment.IGGPurchaseListener
        ,PaymentHandler , QueryPurchasesSchedule.QueryResultListener

        ,PurchaseTransactionListener
{

    private static final String TAG = "IGGPaymentNew";

    /**
     * This is passed to both launch flows, and onActivityResult hands results to the helper so it
     * can match them.
     */
    public static final int REQUEST_CODE = 53714;

    public static final String CHANNEL_CODE = "5";

    public static final String CHANNEL_VERSION = "1";

    private Activity activity = null;

    private IabHelper iabHelper = null;

    /**
     * Set to true only after a successful setup and back to false in destroy; launchPurchase,
     * destroy and onActivityResult all check it.
     */
    private AtomicBoolean available = new AtomicBoolean(false);

    private String gameId;

    private String IGGID;

    private IGGSDKConstant.PaymentType paymentType;

    private IGGPayment.IGGPurchaseListener purchaseListener;

    /**
     * Set by destroy so that a setup callback arriving afterwards does nothing.
     */
    private boolean destroyed = false;

    private IabErrorMapper resultConverter = new IabErrorMapper();

    //balance check mechanism
    private InventoryQuerier queryHelper;

    //broadcast
    private IabBroadcastReceiver broadcastReceiver;

    //iggx
    private PurchaseProcessor purchaseProcessor;

    //purchase state checker
    private QueryPurchasesSchedule purchaseStateChecker;

    private PaymentGateway paymentGateway;

    /**
     * iggx use
     */
    private String developerPayload;
    /**
     * pay and fraudPay set this and developerPayload just before launching, and launchPurchase
     * reads both to build the in-app payload, so each call overwrites what the previous one left.
     */
    private IGGSDKConstant.OrderType orderType;


    /**
     * Only stores the arguments; nothing can be used until initialize runs.
     */
    public GooglePaymentHandler(Activity activity,IGGSDKConstant.PaymentType paymentType,String gameId,String IGGID){
        this.gameId = gameId;
        this.IGGID = IGGID;
        this.paymentType = paymentType;
        this.activity = activity;
    }

    /**
     * The listener is stored first so that a setup failure can be reported. queryHelper is created
     * here because destroy calls it unconditionally, which makes initialize a precondition for
     * destroy.
     */
    @Override
    public void initialize(IGGPayment.IGGPurchaseListener listener) {
        this.purchaseListener = listener;
        queryHelper = new InventoryQuerier(activity, paymentType);
        paymentGateway = new PaymentGateway(gameId, IGGSDK.sharedInstance().getSecretKey());
        setupIab();
    }

    /**
     * A failure while creating or starting the helper is reported at once as a preparing failure;
     * a successful start reports later through onIabSetupFinished.
     */
    private void setupIab() {

        try {

            iabHelper = IabHelperFactory.create(activity, paymentType);

            /**
             * set up success will post set up callback on onIabSetupFinished(IabResult result)
             */
            iabHelper.startSetup(this);

        }catch(Exception ex){

            ex.printStackTrace();

            // The failure code passed here is the ordinal of IAB_SETUP.
            onIGGPurchasePreparingFinished(
                    IGGExceptionUtils.instantiatedIGGException(
                            "120303"
                            ,
                            "10",
                            IGGPayment.IGGPurchaseFailureType.IAB_SETUP.ordinal()));
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        // Ignores a setup that finishes after destroy, so no receiver or schedule is created for a
        // handler that has already been torn down.
        if(destroyed){
            return;
        }

        // On failure available stays false, so later pay calls report an initialization error
        // instead of launching.
        if (result.isFailure()) {

            Log.e(TAG, "Problem setting up in-app billing(instance of QueryHelper): " + result);

            // Oh noes, there was a problem.
            onIGGPurchasePreparingFinished(resultConverter.convert(result));

            return;
        }

        Log.i(TAG, "QueryHelper startSetup Success");

        available.set(true);

        //broadcast register
        if(broadcastReceiver==null){

            // The null check stops a second setup from registering another receiver. Registration
            // uses the application context, which is the same object destroy unregisters from.
            Log.e(TAG, "iabBroadcastReceiver register");
            //listen whether sub state changed
            broadcastReceiver = new IabBroadcastReceiver(this);
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            IGGSDK.sharedInstance().getApplication().registerReceiver(broadcastReceiver, broadcastFilter);
        }

        //purchase processor
        purchaseProcessor = new PurchaseProcessor(this.activity,paymentType, gameId,IGGID);
        // The processor reports back through the onTransaction and onSubmitError methods of this
        // class.
        purchaseProcessor.setTransactionListener(this);

        //query balance by queryPurchase
        purchaseStateChecker = new QueryPurchasesSchedule(activity,paymentType);

        // The schedule delivers its results to onPurchasesQueried.
        purchaseStateChecker.start(this);

        // Told last, so a listener may pay or destroy from this callback.
        onIGGPurchasePreparingFinished(IGGException.noneException());
    }

    /**
     * IGGPayment's destroy interface request
     * follow interface must be call in follow order
     */
    @Override
    public void destroy(){
        // destroyed is set and the listener cleared first, so asynchronous callbacks during
        // teardown are ignored. The receiver, schedule and processor exist only after a successful
        // setup, which is why isAvailable guards them. The helper is disposed last.
        Log.d(TAG, "destroy.");

        destroyed = true;

        purchaseListener = null;

        if(isAvailable()){

            unregisterBroadcastReceiver();

            purchaseStateChecker.stop();

            purchaseProcessor.stop();
        }

        queryHelper.destroy();

        disposeHelper();

        available.set(false);
    }

    /**
     * Any exception from unregisterReceiver is caught and printed, so destroy continues.
     */
    private void unregisterBroadcastReceiver() {

        //broadcast unregister
        try {
            if(broadcastReceiver != null){
                IGGSDK.sharedInstance().getApplication().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * disposeWhenFinished lets an operation already in progress complete. After the field is
     * nulled, onActivityResult returns false and launchPurchase reports an initialization failure.
     */
    private void disposeHelper() {

        Log.d(TAG, "Destroying helper.");

        if (iabHelper != null) {

            iabHelper.disposeWhenFinished();

            iabHelper = null;
        }
    }

    /**
     * Reports subscribed when any purchase of type subs shares its first seven characters with the
     * requested id; for example, "1234567A" matches "1234567B". Both strings must be longer than
     * seven characters, which keeps substring from throwing.
     */
    private void querySubscriptionState(final String subscriptionItemId, final IGGSubscriptionStateListener listener){

        queryHelper.queryPurchases(new InventoryQuerier.InventoryListener() {

            @Override
            public void onInventoryResult(IGGException exception, List<Purchase> purchaseList) {

                boolean hasSubscribed = false;

                if(purchaseList != null && purchaseList.size() > 0){

                    for(Purchase purchase : purchaseList){

                        if(TextUtils.equals(purchase.getItemType(), "subs")

                                &&

                                purchase.getSku().length() > 7
                                &&
                                subscriptionItemId.length() > 7
                                &&
                                // iggx 支持组合销售。同一个订阅项目下，product id 前7位相同，即可判定已经购买
                                TextUtils.equals(purchase.getSku().substring(0, 7), subscriptionItemId.substring(0, 7)))
                        {
                            //has subscription
                            hasSubscribed = true;
                            break;
                        }
                    }
                }

                // The query's exception is passed through unchanged; a null or empty list yields
                // false whether or not an error occurred.
                listener.onGetSubscriptionState(exception, hasSubscribed);
            }
        });
    }

    /**
     * Always takes the in-app flow and skips the subscription and gateway checks; the caller's
     * payload is placed in the purchase payload.
     */
    @Override
    public void fraudPay(String itemId,String payload) {

        orderType = IGGSDKConstant.OrderType.FRAUD_REPAY;

        developerPayload = payload;

        launchPurchase(itemId, false);
    }

    /**
     * A normal order carries an empty developer payload. If the cached in-app item is tied to a
     * subscription, the gateway is checked first; otherwise the purchase launches directly.
     */
    @Override
    public void pay(final String itemId){

        orderType = IGGSDKConstant.OrderType.NORMAL;
        developerPayload = "";

      Pair<Boolean, String> pair = findSubscriptionItemId(itemId);

      // A matching item with no associated subscription id returns (true, ""), so it falls through
      // to a direct launch.
      if(pair.first && !TextUtils.isEmpty(pair.second)){

          checkGatewayAndPay(itemId, pair.second, true);

      }else{

          launchPurchase(itemId, false);
      }
    }

    /**
     * The store is asked first. If the user already holds a matching subscription there, the
     * listener is told to renew instead, and the item may be null when it is not in the
     * subscription cache. Otherwise the gateway is checked using the same id.
     */
    @Override
    public void subscribeTo(final String subscriptionItemId){

        querySubscriptionState(subscriptionItemId, new IGGSubscriptionStateListener() {

            @Override
            public void onGetSubscriptionState(IGGException exception, boolean hasSubscribed) {

                Log.i(TAG, "hasSubscribed:" + hasSubscribed);

                if(hasSubscribed){


                    onIGGSubscriptionShouldMakeRecurringPaymentsInstead(findSubscriptionItem(subscriptionItemId));

                }else{

                    // Passing false here makes checkGatewayAndPay launch the subscription flow.
                    checkGatewayAndPay(subscriptionItemId, subscriptionItemId, false);
                }
            }
        });
    }

    /**
     * hasSubscription is inverted into launchPurchase's subscription flag. From pay (true), itemId
     * is bought through the in-app flow; from subscribeTo (false), the subscription flow is used.
     * A true gateway status blocks the purchase with a starting error, and the exception parameter
     * is not read.
     */
    private void checkGatewayAndPay(final String itemId,final String subscriptionItemId,final boolean hasSubscription){

        paymentGateway.checkSubscriptionStatus(IGGID, gameId, subscriptionItemId,new IGGNewPaymentGateway.SubscriptionStatusListener() {
            @Override
            public void onSubscriptionStatusChecked(IGGException exception, boolean iggSubscriptionStatus, IGGNewPaymentGateway.SubscriptionStatus status) {

                if(!iggSubscriptionStatus){

                    launchPurchase(itemId, !hasSubscription);

                }else{
                    onIGGPurchaseStartingFinished(IGGExceptionUtils.instantiatedIGGException(
                            "120305",
                            "10",
                            101));
                }
            }
        });
    }

    /**
     * The checks run in order: the handler must be available, then any unconsumed purchase of the
     * same item is resubmitted, then the helper must exist and be idle before the UI opens.
     */
    private void launchPurchase(String itemId, boolean subscription) {

        if (!available.get()) {
            onIGGPurchaseStartingFinished(
                    IGGExceptionUtils.instantiatedIGGException(
                            "120303",
                            "10",
                            101));
            return;
        }

        boolean haveUnConsumeItem = false;

        Purchase purchase=null;
        
        // Only in-app items are checked against unconsumed purchases; subscriptions skip this
        // step.
        if (!subscription) {

           // The first unconsumed purchase whose SKU equals itemId is sent to the processor again
           // instead of being bought a second time.
           List<Purchase> purchaseList = purchaseProcessor.getUnconsumedPurchases();
           if(purchaseList != null){

            for(Purchase uncomsumedPurchase : purchaseList){

                Log.e(TAG, "The last  unconsumed product ID:" + uncomsumedPurchase.getSku());

                if(uncomsumedPurchase.getSku().equals(itemId)){

                    purchase = uncomsumedPurchase;
                    haveUnConsumeItem = true;
                    break;
                }
            }
           }
        }

        if (haveUnConsumeItem){

            Log.d(TAG, "you have by the item just post to igg:" + itemId);
            purchaseProcessor.processPurchase(purchase);

        }else{

            Log.d(TAG, "try to buy flow " + itemId);

            if (iabHelper != null) {

                // While another asynchronous helper operation is running, the caller gets a
                // starting error instead of a second flow.
                if (iabHelper.isAsyncInProgress()) {

                    Log.e(TAG, "There is  reasons: Last orders are consuming,please wait retry");

                    onIGGPurchaseStartingFinished(IGGExceptionUtils.instantiatedIGGException(
                            "120304",
                            "10",
                            101));
                    return;

                } else {

                    // Start the purchase UI flow.
                    // The onIabPurchaseFinished will be called when the purchase completes.

                    try {

                        Bundle extraInfo = new Bundle();

                        // The account id in the extras is the MD5 of "IGGID:" followed by the id,
                        // so the raw id is not put in the bundle.
                        extraInfo.putString("accountId", new MD5().getMD5ofStr("IGGID:"+IGGID));

                        if (subscription) {

                            // The subscription payload is built from IGGID and gameId; the in-app
                            // payload below is built from IGGID, orderType and developerPayload.
                            iabHelper.launchSubscriptionPurchaseFlow(
                                    activity,
                                    itemId,
                                    REQUEST_CODE,
                                    this,
                                    IGGPaymentPayload.generateSubItemPayload(IGGID, gameId),
                                    extraInfo);

                        } else {

                            String payload = IGGPaymentPayload.generateInAppItemPayload(this.IGGID,orderType,developerPayload);

                            iabHelper.launchPurchaseFlow(
                                    activity,
                                    itemId,
                                    REQUEST_CODE,
                                    this,
                                    payload,
                                    extraInfo);
                        }

                    }  catch (Exception e) {

                        // A launch exception is reported as an IAB_PURCHASE failure with no
                        // purchase attached.
                        e.printStackTrace();

                        Log.e(TAG, "Error launching purchase flow. Another async operation in progress.");

                        onIGGPurchaseFailed(
                                IGGExceptionUtils.instantiatedIGGException(
                                        "120304",
                                        "10",
                                        301),
                                IGGPayment.IGGPurchaseFailureType.IAB_PURCHASE, null);
                    }
                }

            } else {
                Log.e(TAG, "There is reasons: Payment initialization failed");
                onIGGPurchaseStartingFinished(
                        IGGExceptionUtils.instantiatedIGGException(
                                "120303",
                                "10",
                                101));
            }
        }

        // This is reached on every path except the two early returns.
        Log.d(TAG, "out pay");
    }

    /**
     * @param inAppItemId
     * @return Pair<Boolean, String> ,boolean indicates whether subscription,string indicates subscription id.
     */
    private Pair<Boolean, String> findSubscriptionItemId(String inAppItemId){

        // Matches the id as a string, with category 99 and type 1, and returns at the first match;
        // if the cache is empty or nothing matches, the result is (false, "").
        List<IGGGameItem> inAppItems = CacheLoadingManager.getInstance().getInAppItems();
        String subscriptionItemId = "";
        if(inAppItems != null && inAppItems.size() > 0){
            for (IGGGameItem item : inAppItems){
                if(TextUtils.equals(item.getId().toString(), inAppItemId)
                        && item.getCategory() == 99
                        && item.getType() ==1){
                    subscriptionItemId = item.getAssociatedSubscriptionItemId() != null ? item.getAssociatedSubscriptionItemId() .toString(): "";
                    return new Pair<Boolean, String>(true, subscriptionItemId);
                }
            }
        }
        return new Pair<Boolean, String>(false, "");
    }

    /**
     * @param subscriptionItemId
     * @return IGGGameItem
     */
    private IGGGameItem findSubscriptionItem(String subscriptionItemId){

        // Looks only in the subscription cache and returns null when that cache is empty or no id
        // matches.
        List<IGGGameItem> inAppItems = CacheLoadingManager.getInstance().getSubsItems();
        if(inAppItems != null && inAppItems.size() > 0){
            for (IGGGameItem item : inAppItems){
                if(TextUtils.equals(item.getId().toString(), subscriptionItemId)){
                    return item;
                }
            }
        }
        return null;
    }

    // Callback for when a purchase is finished
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

        // On success the purchase goes to the processor, and its delivery result comes back
        // through onTransactionDelivered.
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        if (result.isFailure()) {

            Log.e(TAG, "Error purchasing: " + result);

            // A cancel by the user is reported as IAB_CANCELED, and every other failure as IAB_PURCHASE.
            if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){

                onIGGPurchaseFailed(resultConverter.convert(result), IGGPayment.IGGPurchaseFailureType.IAB_CANCELED, purchase);

            } else{

                onIGGPurchaseFailed(resultConverter.convert(result), IGGPayment.IGGPurchaseFailureType.IAB_PURCHASE, purchase);
            }

            return;
        }

        Log.d(TAG, "Purchase successful try to post to igg");

        purchaseProcessor.processPurchase(purchase);

        Log.d(TAG, "out OnIabPurchaseFinishedListener");
    }

    /**
     * Always reports a none exception. An item is attached only when state is non-null and an
     * in-app item's id equals the SKU parsed as an int; for example, SKU "1001" matches item 1001.
     * A non-numeric SKU leaves key at 0, so only an item with id 0 could match. Subscription items
     * are not looked up here.
     */
    private void notifyPurchaseResult(Purchase purchase, String accountID, IGGPaymentDeliveryState state){

        IGGPaymentGatewayResult result = new IGGPaymentGatewayResult();

        result.setDeliveryState(state);

        result.setIGGID(accountID);

        if(state != null){

            Log.d(TAG,"item purchase state:" + state);

            List<IGGGameItem> items = CacheLoadingManager.getInstance().getInAppItems();

            if(items != null && items.size() != 0){

                int key = 0;

                try{
                    key = Integer.parseInt(purchase.getSku());
                }catch(Exception e){
                    e.printStackTrace();
                }

                Log.d(TAG,"itemId:" + key);

                for(IGGGameItem item : items){

                    if(item.getId() == key){

                        Log.d(TAG,"item type:" + item.getType());

                        result.setItem(item);

                        break;
                    }
                }
            }
        }

        onIGGPurchaseFinished(IGGException.noneException(), purchase, result);
    }

    /**
     * This and the forwarders below pass each event to purchaseListener and drop it silently once
     * destroy has set the listener to null.
     */
    @Override
    public void onIGGPurchasePreparingFinished(IGGException exception){

        if(purchaseListener != null){
            purchaseListener.onIGGPurchasePreparingFinished(exception);
        }
    }

    @Override
    public void onIGGPurchaseStartingFinished(IGGException exception){

        if(purchaseListener != null){
            purchaseListener.onIGGPurchaseStartingFinished(exception);
        }
    }

    @Override
    public void onIGGSubscriptionShouldMakeRecurringPaymentsInstead(IGGGameItem subsmptionItem){

        if(purchaseListener != null){
            purchaseListener.onIGGSubscriptionShouldMakeRecurringPaymentsInstead(subsmptionItem);
        }
    }

    @Override
    public void onIGGPurchaseFinished(IGGException exception,Purchase detail,IGGPaymentGatewayResult result){

        if(purchaseListener != null){
            purchaseListener.onIGGPurchaseFinished(exception,detail,result);
        }
    }

    @Override
    public void onIGGPurchaseFailed(IGGException exception,IGGPayment.IGGPurchaseFailureType type,Purchase purchase){

        if(purchaseListener != null){
            purchaseListener.onIGGPurchaseFailed(exception,type,purchase);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returns false when the helper is gone or setup has not succeeded, leaving the result to
        // the caller; otherwise the helper decides whether the request is its own.
        Log.d("PayActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + (data != null ? data.getExtras() : null));

        if (iabHelper == null) {

            return false;
        }

        if(isAvailable()){
            return iabHelper.handleActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * triggered by IabBroadcastReceiver's receivedBroadcast
     */
    @Override
    public void receivedBroadcast() {

        // A store purchases-updated broadcast makes the schedule query now rather than wait for
        // its next tick.
        purchaseStateChecker.tryQuery();
    }

    @Override
    public void resetQuerySchedule(int delaySeconds) {

        // The null check is needed because the schedule exists only after a successful setup.
        if(purchaseStateChecker != null){

            purchaseStateChecker.reset(delaySeconds);
        }
    }

    @Override
    public void onTransactionHandled(IGGPaymentTransactionHandleType type, Purchase purchase) {

    }

    @Override
    public void onSubmitError(int errorCode) {
        // The purchase itself comes back through onTransactionRetry.
        onIGGPurchaseFailed(IGGException.exception("" + IGGPayment.IGGPurchaseFailureType.IGG_GATEWAY.ordinal())
                .underlyingException(IGGException.exception("" + errorCode)), IGGPayment.IGGPurchaseFailureType.IGG_GATEWAY, null);
    }

    @Override
    public void onTransactionRetry(IGGPaymentTransactionHandleType type, Purchase purchase) {
        // Same default as the schedule's start: 0 stored means 30 seconds.
        int retryInterval = new IGGPaymentStorage(activity).currentRetryInterval();
        // Instead of retrying directly, this pushes the next scheduled query out; for example, a
        // stored value of 60 waits 60 seconds, and that query's results go to processPurchases
        // again.
        resetQuerySchedule(retryInterval > 0 ? retryInterval : 30);
    }

    @Override
    public void onTransactionFailed(IGGPaymentTransactionHandleType type, Purchase purchase) {
        // Unlike onSubmitError, this failure carries the purchase.
        onIGGPurchaseFailed(IGGException.exception("" + IGGPayment.IGGPurchaseFailureType.IGG_GATEWAY.ordinal()), IGGPayment.IGGPurchaseFailureType.IGG_GATEWAY, purchase);
    }

    /**
     *  receive transaction result
     */
    @Override
    public void onTransactionDelivered(Purchase purchase, String iggId, IGGPaymentDeliveryState reachResult) {

        // The delivery state and account id from the processor become the gateway result sent to
        // the listener.
        notifyPurchaseResult(purchase, iggId, reachResult);
    }

    /**
     *  query purchase list
     *  queried purchases are handed to the purchase processor
     */
    @Override
    public void onPurchasesQueried(IGGException exception, List<Purchase> purchaseList) {

        // Errors and null or empty lists are ignored, and the schedule continues on its own.
        if(purchaseList != null && purchaseList.size() > 0){

            purchaseProcessor.processPurchases(purchaseList);
        }
    }

    @Override
    public IGGSDKConstant.PaymentType getPaymentType() {
        return paymentType;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public String getGameId() {
        return gameId;
    }

    @Override
    public void setGameId(String gameId) {
        // Later payloads and gateway checks read this field, but the objects built during
        // initialize and setup received the value that was current at that time.
        this.gameId = gameId;
    }

    @Override
    public String getIggId() {
        return IGGID;
    }

    @Override
    public void setIggId(String iggId) {
        this.IGGID = iggId;
    }

    @Override
    public boolean isAvailable() {
        return available.get();
    }

    @Override
    public IabHelper getIABHelper() {
        // This is null before initialize and after destroy.
        return iabHelper;
    }
}
