package com.welnoria.fire;

import android.content.Context;

import java.io.File;

/**
 * Platform settings the game reads through MyPlatform.initSDK.
 */
public class PlatformConf {

    /** The app's external writable folder (no trailing separator); "" until init has run. */
    public static String extWritePath = "";

    /**
     * Sets extWritePath to the app's own folder on external storage, created if needed. When no
     * external storage is mounted the app's private files folder is used instead.
     */
    public static String init(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        extWritePath = dir.getAbsolutePath();
        return extWritePath;
    }
}
