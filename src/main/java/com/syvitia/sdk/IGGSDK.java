package com.syvitia.sdk;

import android.app.Application;

/**
 * The SDK's shared settings: the application, the game id and secret key the service calls sign
 * with, and the game delegate the payment payload reads. SDKMultiDexApplication fills them in at
 * start; the platform bridge may change the game id and sets the delegate.
 */
public class IGGSDK {
    private static final IGGSDK instance = new IGGSDK();

    private Application application;
    private String gameId = "";
    private String secretKey = "";
    private IGGGameDelegate gameDelegate;

    private IGGSDK() {
    }

    public static IGGSDK sharedInstance() {
        return instance;
    }

    public synchronized Application getApplication() {
        return application;
    }

    public synchronized void setApplication(Application application) {
        this.application = application;
    }

    public synchronized String getGameId() {
        return gameId;
    }

    public synchronized void setGameId(String gameId) {
        this.gameId = gameId == null ? "" : gameId;
    }

    public synchronized String getSecretKey() {
        return secretKey;
    }

    public synchronized void setSecretKey(String secretKey) {
        this.secretKey = secretKey == null ? "" : secretKey;
    }

    public synchronized IGGGameDelegate getGameDelegate() {
        return gameDelegate;
    }

    public synchronized void setGameDelegate(IGGGameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
    }
}
