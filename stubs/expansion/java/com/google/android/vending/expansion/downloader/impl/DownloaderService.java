// Stand-in for Google's expansion downloader library (com.google.android.vending.expansion.downloader.impl).
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/**
 * The download service. When started it asks the licence server stand-in, which always refuses,
 * so it downloads nothing and reports STATE_FAILED_UNLICENSED to its client. A client binds
 * (DownloaderClientMarshaller's stub) and hands over its Messenger through onClientUpdated;
 * the service then sends it the state it has.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String TAG = "DownloaderService";
    /** No licence answer yet: nothing to tell a client. */
    private static final int STATE_UNKNOWN = 0;

    private int mState = STATE_UNKNOWN;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                onClientUpdated((Messenger) msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER));
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!licenceServerAllows()) {
            Log.w(TAG, "licence server refused: nothing is downloaded");
            mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
            sendState();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        sendState();
    }

    /**
     * Stand-in for the Google Play licence server: it always refuses. No key is made from
     * getPublicKey() or getSALT(), and no setting or date changes the answer.
     */
    private static boolean licenceServerAllows() {
        return false;
    }

    private void sendState() {
        if (mClientMessenger == null || mState == STATE_UNKNOWN) {
            return;
        }
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            mClientMessenger = null;
        }
    }
}
