// Stand-in for the Google Play billing helper IabHelper (com.android.trivialdrives.util, the project's
// extended copy of Google's sample helper). It never talks to Google Play and never takes money.
package com.android.trivialdrives.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers like a Google Play account that has paid for nothing: setup succeeds, no purchase is
 * owned, SKU details come back empty, a purchase or subscription flow ends unpaid with the
 * user-cancelled response (-1005), and consuming a purchase it does not hold fails. A flow ends
 * when the activity result reaches handleActivityResult, or else by itself right after the launch.
 * Callbacks arrive on the main thread; one operation runs at a time per helper (isAsyncInProgress).
 *
 * Only a test's own call to the static *ForTest methods changes that: setPaidPurchaseForTest makes
 * the next flow of that SKU paid, after which the purchase is owned (the inventory query sees it)
 * until it is consumed. The app, its start and its settings never call them.
 */
public class IabHelper {
    private static final String TAG = "IabHelper(stand-in)";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QuerySkuDetailsFinishedListener {
        void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetails);
    }

    // The one Google Play account all helpers share. Empty unless a test fills it.
    private static final Object ACCOUNT = new Object();
    private static final Map<String, String[]> paidForTest = new HashMap<String, String[]>();
    private static final Map<String, SkuDetails> skuDetailsForTest = new HashMap<String, SkuDetails>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean setupDone = false;
    private volatile boolean disposed = false;
    private boolean disposeAfterAsync = false;
    private String asyncOperation = null;

    // The purchase flow waiting for its activity result.
    private OnIabPurchaseFinishedListener flowListener;
    private int flowRequestCode;
    private String flowSku;
    private String flowItemType;
    private String flowPayload;

    public IabHelper(Context context) {
        this.context = context;
    }

    /** Test only: the next purchase flow of this SKU is paid and gives a purchase with this order id. */
    public static void setPaidPurchaseForTest(String itemType, String sku, String orderId) {
        synchronized (ACCOUNT) {
            paidForTest.put(sku, new String[]{itemType, orderId});
        }
    }

    /** Test only: Google Play's price of a SKU, answered by getSkuDetails. */
    public static void setSkuDetailsForTest(String sku, String price, String currencyCode) {
        synchronized (ACCOUNT) {
            skuDetailsForTest.put(sku, new SkuDetails(sku, price, currencyCode));
        }
    }

    /** Test only: back to the account that has paid for nothing. */
    public static void resetForTest() {
        synchronized (ACCOUNT) {
            paidForTest.clear();
            skuDetailsForTest.clear();
            owned.clear();
        }
    }

    /**
     * Setup here always succeeds on the next main-loop turn, while Google's sample helper binds to
     * the Google Play billing service and can report billing as unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        post(new Runnable() {
            public void run() {
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public synchronized boolean isAsyncInProgress() {
        return asyncOperation != null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        startAsync("queryInventory");
        post(new Runnable() {
            public void run() {
                List<Purchase> purchases;
                synchronized (ACCOUNT) {
                    purchases = new ArrayList<Purchase>(owned.values());
                }
                endAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory(purchases));
                disposeIfAsked();
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        startAsync("consume");
        post(new Runnable() {
            public void run() {
                boolean held;
                synchronized (ACCOUNT) {
                    // A subscription counts as not held and gets response 8, whereas Google's
                    // sample helper refuses to consume subscriptions with its own
                    // invalid-consumption error.
                    held = !ITEM_TYPE_SUBS.equals(purchase.getItemType())
                            && owned.remove(purchase.getOrderId()) != null;
                }
                endAsync();
                listener.onConsumeFinished(purchase, held
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
                disposeIfAsked();
            }
        });
    }

    public void getSkuDetails(final List<String> inAppSkus, final List<String> subSkus,
                              final QuerySkuDetailsFinishedListener listener) {
        startAsync("getSkuDetails");
        // Only prices set by setSkuDetailsForTest come back, and any other SKU is left out rather
        // than looked up on Google Play.
        post(new Runnable() {
            public void run() {
                List<SkuDetails> details = new ArrayList<SkuDetails>();
                List<String> skus = new ArrayList<String>();
                if (inAppSkus != null) skus.addAll(inAppSkus);
                if (subSkus != null) skus.addAll(subSkus);
                synchronized (ACCOUNT) {
                    for (String sku : skus) {
                        if (skuDetailsForTest.containsKey(sku)) details.add(skuDetailsForTest.get(sku));
                    }
                }
                endAsync();
                listener.onQuerySkuDetailsFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "OK"), details);
                disposeIfAsked();
            }
        });
    }

    /**
     * The activity and extraParams go unused: the library helper starts Google Play's purchase
     * screen from the activity, while this one opens nothing.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData, Bundle extraParams) {
        launchFlow(ITEM_TYPE_INAPP, sku, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData, Bundle extraParams) {
        launchFlow(ITEM_TYPE_SUBS, sku, requestCode, listener, extraData);
    }

    private void launchFlow(String itemType, String sku, final int requestCode,
                            OnIabPurchaseFinishedListener listener, String payload) {
        startAsync("launchPurchaseFlow");
        synchronized (this) {
            flowListener = listener;
            flowRequestCode = requestCode;
            flowSku = sku;
            flowItemType = itemType;
            flowPayload = payload;
        }
        Log.i(TAG, "purchase flow " + itemType + " " + sku + " (no Google Play here)");
        // No Google Play screen comes up, so when no activity result arrives first the flow ends now.
        post(new Runnable() {
            public void run() {
                finishFlow(requestCode, false);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (this) {
            if (disposed || flowListener == null || requestCode != flowRequestCode) {
                return false;
            }
        }
        // The data Intent is ignored and only RESULT_CANCELED matters. The library helper reads
        // the purchase and its signature from data and checks them, while here payment depends
        // only on setPaidPurchaseForTest and on what is already owned.
        finishFlow(requestCode, resultCode == Activity.RESULT_CANCELED);
        return true;
    }

    private void finishFlow(int requestCode, boolean cancelled) {
        OnIabPurchaseFinishedListener listener;
        String sku;
        String itemType;
        String payload;
        synchronized (this) {
            if (flowListener == null || requestCode != flowRequestCode) {
                return;
            }
            listener = flowListener;
            sku = flowSku;
            itemType = flowItemType;
            payload = flowPayload;
            flowListener = null;
        }
        IabResult result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        Purchase purchase = null;
        synchronized (ACCOUNT) {
            boolean alreadyOwned = false;
            for (Purchase p : owned.values()) {
                alreadyOwned |= p.getSku().equals(sku);
            }
            String[] paid = paidForTest.get(sku);
            if (alreadyOwned) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
            } else if (!cancelled && paid != null && paid[0].equals(itemType)) {
                paidForTest.remove(sku);
                purchase = newPurchase(itemType, sku, paid[1], payload);
                owned.put(purchase.getOrderId(), purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        }
        endAsync();
        if (!disposed) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        disposeIfAsked();
    }

    private Purchase newPurchase(String itemType, String sku, String orderId, String payload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", payload == null ? "" : payload);
            json.put("purchaseToken", "standin-token-" + orderId);
            // The signature is a fixed string rather than one produced by Google Play.
            return new Purchase(itemType, json.toString(), "standin-signature");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void disposeWhenFinished() {
        if (asyncOperation != null) {
            disposeAfterAsync = true;
        } else {
            disposed = true;
            flowListener = null;
        }
    }

    private synchronized void disposeIfAsked() {
        if (disposeAfterAsync && asyncOperation == null) {
            disposeAfterAsync = false;
            disposed = true;
            flowListener = null;
        }
    }

    private synchronized void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private synchronized void startAsync(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
