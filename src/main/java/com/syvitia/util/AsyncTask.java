package com.syvitia.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's AsyncTask: execute() runs doInBackground on a background thread and hands its result
 * to onPostExecute on the main thread, through the Handler made when this class loads
 * (MainApplication loads it on the main thread).
 */
public abstract class AsyncTask<Result> {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncTask");
            t.setDaemon(true);
            return t;
        }
    });

    protected abstract Result doInBackground();

    protected void onPostExecute(Result result) {
    }

    public final void execute() {
        executor.execute(new Runnable() {
            public void run() {
                final Result result = doInBackground();
                handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
