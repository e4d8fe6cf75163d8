/*
 * Provides typed read and write helpers over one private preferences file named "cygame". Each
 * setter commits its single value synchronously, and each getter returns the caller's default when
 * the key is absent. Reading a key as a type other than the one it was stored with throws
 * ClassCastException.
 */
package com.welnoria.fire.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String spName = "cygame";

    public static void setDataSharedPrefences(Context context, String key, int value) {
        // commit writes to disk on the calling thread; its boolean success result is discarded
        // here.
        getShardPreferences(context).edit().putInt(key, value).commit();
    }

    public static void setDataSharedPrefences(Context context, String key, String value) {
        getShardPreferences(context).edit().putString(key, value).commit();
    }

    public static void setDataSharedPrefences(Context context, String key, boolean value) {
        getShardPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void setDataSharedPrefences(Context context, String key, Float value) {
        // The boxed Float is unboxed for putFloat, so a null value throws NullPointerException;
        // the same applies to the Long setter below.
        getShardPreferences(context).edit().putFloat(key, value).commit();
    }

    public static void setDataSharedPrefences(Context context, String key, Long value) {
        getShardPreferences(context).edit().putLong(key, value).commit();
    }

    public static String getSharedPrefencesData(Context mContext, String key, String def) {
        return getShardPreferences(mContext).getString(key, def);
    }

    public static int getSharedPrefencesData(Context mContext, String key, int def) {
        return getShardPreferences(mContext).getInt(key, def);
    }
    
    public static Long getSharedPrefencesData(Context mContext, String key, Long def) {
        // The Long default is unboxed before the lookup, so a null default throws even when the
        // key exists.
        return getShardPreferences(mContext).getLong(key, def);
    }

    public static Float getSharedPrefencesData(Context mContext, String key, Float def) {
        return getShardPreferences(mContext).getFloat(key, def);
    }

    public static boolean getSharedPrefencesData(Context mContext, String key, boolean def) {
        return getShardPreferences(mContext).getBoolean(key, def);
    }

    private static SharedPreferences getShardPreferences(Context mContext) {
        // The platform returns the same preferences instance for a given name within the process,
        // so calling this on every access does not create separate stores.
        return mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

}
