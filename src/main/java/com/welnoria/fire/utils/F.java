/*
 * Writes debug and error messages to logcat under one fixed tag, but only while the static debug
 * flag is true; no method here changes that flag.
 */
package com.welnoria.fire.utils;

import android.util.Log;

public class F {
    private static boolean debug = true;
    private static final String TAG = "CYSDK";
    public static void d(String value) {
        if(debug){
            Log.d(TAG, value);
        }
    }
    public static void d(int value) {
        if(debug){
            Log.d(TAG, String.valueOf(value));
        }
    }
    public static void e(String value) {
        if(debug){
            Log.e(TAG, value);
        }
    }
}
