package com.syvitia.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time conversions for stored sessions, in the form "yyyy-MM-dd HH:mm:ss".
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** A millisecond timestamp (as text) written as UTC time; "" when it is not a number. */
    public static String timestampToUTC(String timestamp) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(new Date(Long.parseLong(timestamp.trim())));
        } catch (RuntimeException e) {
            Log.w(TAG, "not a timestamp: " + timestamp);
            return "";
        }
    }

    /** A UTC time written as the device's local time; "" when it cannot be read. */
    public static String UTCTimeToLocal(String utcTime) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utc.parse(utcTime);
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(date);
        } catch (ParseException e) {
            Log.w(TAG, "not a UTC time: " + utcTime);
            return "";
        } catch (RuntimeException e) {
            Log.w(TAG, "not a UTC time: " + utcTime);
            return "";
        }
    }
}
