/*
 * Fetches the purchases the user owns through a billing helper. The helper is set up lazily on the
 * first query and reused afterwards. The querying flag lets only one query run at a time: a call
 * made while another is pending is dropped with no listener callback. The flag is cleared when the
 * query callback fires, when starting the query throws, or when setup fails, so the next call can
 * try again.
 */
package com.syvitia.sdk.payment.google;

import android.content.Context;
import android.util.Log;

import com.android.trivialdrives.util.IabHelper;
import com.android.trivialdrives.util.IabResult;
import com.android.trivialdrives.util.Inventory;
import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.IabHelperFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class InventoryQuerier {

    public interface InventoryListener {
        public void onInventoryResult(IGGException e, List<Purchase> purchase);
    }

    private static final String TAG = "InventoryQuerier";

    private Context context = null;
    private IGGSDKConstant.PaymentType paymentType = null;
    private IabHelper iabHelper = null;
    /**
     * Set only after a successful setup. While it is false, each accepted query creates a new
     * helper through the factory.
     */
    private AtomicBoolean setupDone = new AtomicBoolean(false);
    private AtomicBoolean querying = new AtomicBoolean(false);
    private IabErrorMapper errorConverter = new IabErrorMapper();


    public InventoryQuerier(Context context, IGGSDKConstant.PaymentType paymentType) {
        this.context = context;
        this.paymentType = paymentType;
    }

    public void queryPurchases(InventoryListener listener) {
        // The atomic false-to-true swap lets exactly one caller through; concurrent or overlapping
        // callers return silently.
        if (querying.compareAndSet(false, true)) {
            if (setupDone.get()) {
                queryAsync(listener);
            } else {
                setupAndQuery(listener);
            }
        }
    }


    private void queryAsync(final InventoryListener listener) {
        try {
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result != null && result.isSuccess()) {
                        // On success the listener gets every purchase in the inventory, together
                        // with a no-error exception object.
                        List<Purchase> items = inventory.getAllPurchases();
                        listener.onInventoryResult(IGGException.noneException(), items);
                    } else {
                        Log.i(TAG, "consume fail. ");
                        // A failed or null result is mapped to an IGGException, and the purchase
                        // list is null.
                        IGGException e = errorConverter.convert(result);
                        listener.onInventoryResult(e, null);
                    }
                    // The flag is released only after the listener returns, so a queryPurchases
                    // call made from inside the listener is dropped.
                    querying.compareAndSet(true, false);
                }
            });
        } catch (Exception e) {
            // If starting the query throws, the flag is cleared and the error is logged, but the
            // listener is never called.
            querying.compareAndSet(true, false);
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private void setupAndQuery(final InventoryListener listener) {
        iabHelper = IabHelperFactory.create(context, paymentType);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result != null && result.isSuccess()) {
                    setupDone.set(true);
                    queryAsync(listener);
                } else {
                    Log.i(TAG, "init IabHelper fail and retry for next request. ");
                    listener.onInventoryResult(errorConverter.convert(result), null);
                    // Release the flag so the next request can retry the setup
                    querying.compareAndSet(true, false);
                }
            }
        });
    }

    public void destroy() {
        // Disposes the helper if one was created. setupDone is not reset here.
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }
    }
}
