/*
 * Polls the user's owned purchases on a Timer and forwards each inventory result to the listener
 * given to start. start runs the first query at once and then repeats at the stored retry
 * interval. reset restarts the schedule with a new interval, tryQuery runs one extra query, and
 * stop cancels the timer and disposes the querier. Every path goes through a single
 * InventoryQuerier, so a tick that overlaps a pending query is skipped.
 */
package com.syvitia.sdk.payment.google;

import android.content.Context;
import android.util.Log;

import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.utils.IGGPaymentStorage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QueryPurchasesSchedule implements InventoryQuerier.InventoryListener {

    public static interface QueryResultListener {
        void onPurchasesQueried(IGGException e, List<Purchase> purchases);
    }

    private static final String TAG = "QueryPurchasesSchedule";

    private Context context;
    private Timer queryTimer;
    private TimerTask queryTask;
    private QueryResultListener listener;
    private InventoryQuerier querier;

    public QueryPurchasesSchedule(Context context, IGGSDKConstant.PaymentType paymentType) {
        this.context = context;
        this.querier = new InventoryQuerier(context, paymentType);
    }

    public void start(QueryResultListener listener) {
        IGGPaymentStorage storage = new IGGPaymentStorage(context);
        int retryInterval = storage.currentRetryInterval();
        // A stored interval of 0 falls back to 30 seconds, which gives schedule(task, 0, 30000):
        // the first query runs immediately and then repeats every 30 s.
        if (retryInterval == 0) retryInterval = 30;
        this.listener = listener;
        queryTask = new QueryTask();
        queryTimer = new Timer();
        queryTimer.schedule(queryTask, 0, retryInterval * 1000);
    }

    public void reset(int retryInterval) {
        // Does nothing unless start has run. The new schedule waits a full interval before its
        // first query; for example, reset(60) first queries after 60000 ms. An interval of zero or
        // less makes Timer.schedule throw.
        if (queryTask != null && queryTimer != null) {
            queryTask.cancel();
            queryTimer.cancel();
            Log.i(TAG, "retryInterval:" + retryInterval);
            queryTask = new QueryTask();
            queryTimer = new Timer();
            queryTimer.schedule(queryTask, retryInterval * 1000, retryInterval * 1000);
        }
    }

    public void tryQuery() {
        try {
            Log.d(TAG, "tryQuery");
            querier.queryPurchases(QueryPurchasesSchedule.this);
        } catch (Exception e) {
            Log.d(TAG, "occur exception when tryQuery!");
            e.printStackTrace();
        }
    }

    public void stop() {
        if (queryTask != null) queryTask.cancel();
        if (queryTimer != null) queryTimer.cancel();
        queryTask = null;
        queryTimer = null;
        // Disposes the querier's helper as well, although the querier object itself is kept.
        querier.destroy();
    }

    @Override
    public void onInventoryResult(IGGException e, List<Purchase> purchases) {
        if (listener != null) {
            listener.onPurchasesQueried(e, purchases);
        }
    }

    private class QueryTask extends TimerTask {
        @Override
        public void run() {
            // Exceptions are caught because an uncaught exception in a TimerTask ends the Timer
            // thread and stops all later polling.
            try {
                Log.d(TAG, "QueryInventory");
                querier.queryPurchases(QueryPurchasesSchedule.this);
            } catch (Exception e) {
                Log.d(TAG, "occur exception when QueryInventory!");
                e.printStackTrace();
            }
        }
    }
}
