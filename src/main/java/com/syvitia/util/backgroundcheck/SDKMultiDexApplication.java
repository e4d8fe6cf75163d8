package com.syvitia.util.backgroundcheck;

import android.app.Application;

import com.syvitia.sdk.IGGSDK;
import com.welnoria.fire.utils.ConfigUtils;

/**
 * The application base of SDK games: on create it gives IGGSDK the application and its settings
 * (game id and secret key from assets/cyhd_config.xml), so the SDK works as soon as the app exists.
 */
public class SDKMultiDexApplication extends Application {
    public static final String GAME_ID_KEY = "igg_game_id";
    public static final String SECRET_KEY_KEY = "igg_secret_key";

    @Override
    public void onCreate() {
        super.onCreate();
        IGGSDK sdk = IGGSDK.sharedInstance();
        sdk.setApplication(this);
        sdk.setGameId(ConfigUtils.getValueByProperty(this, GAME_ID_KEY, ""));
        sdk.setSecretKey(ConfigUtils.getValueByProperty(this, SECRET_KEY_KEY, ""));
    }
}
