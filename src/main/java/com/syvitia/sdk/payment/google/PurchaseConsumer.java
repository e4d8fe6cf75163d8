/*
 * Consumes one purchase at a time through a billing helper, which is set up lazily on the first
 * call and reused afterwards. The consuming flag makes a call that arrives while another consume
 * is pending return with no callback. The flag is released after the consume callback, after a
 * thrown exception, for a null purchase, or after a setup failure. A null purchase and a thrown
 * exception also end without any callback.
 */
package com.syvitia.sdk.payment.google;

import android.content.Context;
import android.util.Log;

import com.android.trivialdrives.util.IabHelper;
import com.android.trivialdrives.util.IabResult;
import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.payment.IabHelperFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class PurchaseConsumer {

    public interface ConsumeListener {
        public void onConsumeResult(Purchase purchase, boolean consumeSuccess);
    }

    private static final String TAG = "PurchaseConsumer";

    private Context context = null;
    private IGGSDKConstant.PaymentType paymentType = null;
    private IabHelper iabHelper = null;
    private AtomicBoolean setupDone = new AtomicBoolean(false);
    /**
     * True from an accepted consume call until its outcome is handled; it guards the helper
     * against overlapping consumes.
     */
    private AtomicBoolean consuming = new AtomicBoolean(false);

    public PurchaseConsumer(Context context, IGGSDKConstant.PaymentType paymentType) {
        this.context = context;
        this.paymentType = paymentType;
    }

    public void consume(Purchase purchase, ConsumeListener listener) {
        if (consuming.compareAndSet(false, true)) {
            if (setupDone.get()) {
                consumeAsync(purchase, listener);
            } else {
                setupAndConsume(purchase, listener);
            }
        }
    }


    private void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        try {
            // A null purchase only releases the flag. The listener hears nothing.
            if (purchase != null) {
                iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result != null && result.isSuccess()) {
                            // The purchase passed back is the one given by the helper callback,
                            // not the captured argument.
                            listener.onConsumeResult(purchase, true);
                        } else {
                            Log.i(TAG, "consume fail. ");
                            listener.onConsumeResult(purchase, false);
                        }
                        consuming.compareAndSet(true, false);
                    }
                });
            } else {
                consuming.compareAndSet(true, false);
            }
        } catch (Exception e) {
            // An exception is logged and the flag is cleared, but the listener is not told, so the
            // caller gets no result.
            consuming.compareAndSet(true, false);
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private void setupAndConsume(final Purchase purchase, final ConsumeListener listener) {
        iabHelper = IabHelperFactory.create(context, paymentType);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result != null && result.isSuccess()) {
                    setupDone.set(true);
                    consumeAsync(purchase, listener);
                } else {
                    Log.i(TAG, "init IabHelper fail and retry for next request. ");
                    // A setup failure is reported as a failed consume of the same purchase.
                    // setupDone stays false, so the next call builds a fresh helper and tries
                    // setup again.
                    listener.onConsumeResult(purchase, false);
                    // Release the flag so the next request can retry the setup
                    consuming.compareAndSet(true, false);
                }
            }
        });
    }

    public void destroy() {
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }
    }
}
