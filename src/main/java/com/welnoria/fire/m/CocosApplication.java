/*
 * Starts native library setup through CocosManager as soon as the app process is created.
 */
package com.welnoria.fire.m;

import android.app.Application;

public class CocosApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        CocosManager.getInstance().initGame(this);
    }

}
