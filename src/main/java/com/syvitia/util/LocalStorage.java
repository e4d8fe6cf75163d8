/*
 * Wraps one private SharedPreferences file, opened by name in the constructor. Each read returns a
 * fixed default for an absent key, each write is a one-key edit, and getAll hands out the map of
 * the whole file.
 */
package com.syvitia.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named SharedPreferences file. Absent values read as "", false and 0.
 */
public class LocalStorage {
    private final SharedPreferences preferences;

    public LocalStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String readString(String key) {
        return preferences.getString(key, "");
    }

    public void writeString(String key, String value) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // following read sees the value but a failed write is not reported.
        preferences.edit().putString(key, value).apply();
    }

    public boolean readBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long readLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void writeLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }
}
