package com.syvitia.sdk.payment.google.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.payment.IGGPaymentDeliveryState;
import com.syvitia.sdk.payment.utils.IGGPaymentStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands each purchase to its own PurchaseTransactionProcessor (submit to the gateway, then
 * consume) and passes the outcomes on to the transaction listener. It keeps the purchases not yet
 * consumed, so that a new purchase of the same item resubmits the held one instead. A purchase
 * whose transaction is running is not handed over a second time, and a subscription already
 * committed to the gateway is not committed again. After stop() nothing is handed over and no
 * outcome is passed on.
 */
public class PurchaseProcessor implements PurchaseTransactionListener {
    private static final String TAG = "PurchaseProcessor";

    private final Context context;
    private final IGGSDKConstant.PaymentType paymentType;
    private final String gameId;
    private final String IGGID;
    private final IGGPaymentStorage storage;

    private final Map<String, Purchase> unconsumed = new LinkedHashMap<String, Purchase>();
    private final Set<String> running = new HashSet<String>();
    private volatile PurchaseTransactionListener listener;
    private volatile boolean stopped = false;

    public PurchaseProcessor(Context context, IGGSDKConstant.PaymentType paymentType, String gameId, String IGGID) {
        this.context = context;
        this.paymentType = paymentType;
        this.gameId = gameId;
        this.IGGID = IGGID;
        this.storage = new IGGPaymentStorage(context);
    }

    public void setTransactionListener(PurchaseTransactionListener listener) {
        this.listener = listener;
    }

    public void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            processPurchase(purchase);
        }
    }

    public void processPurchase(Purchase purchase) {
        if (stopped || purchase == null) {
            return;
        }
        boolean subscription = TextUtils.equals(purchase.getItemType(), "subs");
        if (subscription && storage.getFlag(purchase.getOrderId())) {
            Log.d(TAG, "subscription already committed: " + purchase.getOrderId());
            return;
        }
        synchronized (this) {
            if (!subscription) {
                unconsumed.put(purchase.getOrderId(), purchase);
            }
            if (!running.add(purchase.getOrderId())) {
                Log.d(TAG, "already being processed: " + purchase.getOrderId());
                return;
            }
        }
        PurchaseTransactionProcessor transaction = new PurchaseTransactionProcessor(context, paymentType, gameId, IGGID);
        transaction.setListener(this);
        transaction.handlePurchase(purchase);
    }

    public synchronized List<Purchase> getUnconsumedPurchases() {
        return new ArrayList<Purchase>(unconsumed.values());
    }

    public void stop() {
        stopped = true;
        listener = null;
    }

    private synchronized void finished(Purchase purchase, boolean consumedOrCommitted, boolean release) {
        if (purchase != null) {
            if (release) {
                running.remove(purchase.getOrderId());
            }
            if (consumedOrCommitted) {
                unconsumed.remove(purchase.getOrderId());
            }
        }
    }

    @Override
    public void onSubmitError(int errorCode) {
        PurchaseTransactionListener l = listener;
        if (l != null) {
            l.onSubmitError(errorCode);
        }
    }

    @Override
    public void onTransactionRetry(IGGPaymentTransactionHandleType handleType, Purchase purchase) {
        finished(purchase, false, true);
        PurchaseTransactionListener l = listener;
        if (l != null) {
            l.onTransactionRetry(handleType, purchase);
        }
    }

    /** The consume failed: the purchase stays held until a later try consumes it. */
    @Override
    public void onTransactionFailed(IGGPaymentTransactionHandleType handleType, Purchase purchase) {
        synchronized (this) {
            if (purchase != null) {
                running.remove(purchase.getOrderId());
                unconsumed.put(purchase.getOrderId(), purchase);
            }
        }
        PurchaseTransactionListener l = listener;
        if (l != null) {
            l.onTransactionFailed(handleType, purchase);
        }
    }

    /**
     * Delivered: an item's consume has started (a failure comes back as onTransactionFailed); the
     * item stays running meanwhile, so that a query in between does not submit it again.
     */
    @Override
    public void onTransactionDelivered(Purchase purchase, String IGGID, IGGPaymentDeliveryState deliveryState) {
        finished(purchase, true, purchase != null && TextUtils.equals(purchase.getItemType(), "subs"));
        PurchaseTransactionListener l = listener;
        if (l != null) {
            l.onTransactionDelivered(purchase, IGGID, deliveryState);
        }
    }
}
