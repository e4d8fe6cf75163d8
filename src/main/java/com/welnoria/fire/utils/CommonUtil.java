/*
 * Collects device, network, app and locale facts as plain strings, and most probes return
 * "unknown" (or 0, null or an empty string) instead of throwing when a service, permission or
 * value is missing. Several probes first pass through checkPermissions, which reports whether this
 * app's own package holds a permission. The class keeps static state: a cached device ID, the last
 * GetLong result, and a "netflow" preferences file whose stored counters tie the three netflow
 * methods together, so getNetflowWifi reads values written by getNetflow and getNetflowMobile. The
 * installed-app listing builds a delimited text and then packs it with compressString.
 */
package com.welnoria.fire.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {
    /**
     * 1000 * 60 is 60,000 ms, or one minute; the next constant, 1000 * 300, is 300,000 ms, or five
     * minutes.
     */
    private static final long BATTERY_INTERVAL = 1000 * 60;
    private static final long BATTERY_UPLOAD_INTERVAL = 1000 * 300;

    private static JSONArray sBatteryData;
    private static float sBatteryPercents = 0;
    private static long sBatteryStartTime;
    /**
     * Static, so it holds the result of the most recent GetLong call, whichever file and key that
     * call read.
     */
    private static long RLong;
    private static SensorManager sSensorManager;
    private static final String TAG = "reyunsdk";
    /**
     * Filled by getDeviceID. A cached "unknown" is not reused, so the lookup runs again on the
     * next call.
     */
    private static String sDeviceID;

    /**
     * Returns true only when the package manager reports the permission as granted to this app's
     * package. A null context, a null manager or any exception gives false.
     */
    public static boolean checkPermissions(Context context, String permission) {
        if (null == context) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (null == pm) {
            return false;
        }
        try {
            return (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {

            return false;
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTime(long time) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // zone is fixed whatever the device zone is: a time of 0 formats as "1970-01-01 08:00:00".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return formatter.format(time);
    }

    /**
     * Reads a long from the named private preferences file. A missing key or a stored 0 gives the
     * current time, which is not written back, and any exception gives 0.
     */
    public static long GetLong(Context context, String FileName, String keyData) {
        try {
            RLong = context.getSharedPreferences(FileName, Context.MODE_PRIVATE).getLong(keyData, 0);
            if (RLong == 0) {
                RLong = System.currentTimeMillis();
            }
        } catch (Exception e) {
            return 0;
        }
        return RLong;

    }

    public static String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // The raw offset leaves out daylight saving, and integer division truncates toward zero.
        // So +5:30 (19,800,000 ms) gives 5 and "+5", -3:30 gives -3 and "-3", and UTC gives "0"
        // with no sign.
        int offset = tz.getRawOffset() / 1000 / 3600;

        String timezone = "";
        if (offset > 0) {
            timezone = "+" + offset;
        } else {
            timezone = offset + "";
        }
        return timezone;
    }

    /**
     * "unknown" is returned only for a null context; otherwise the platform package name is
     * returned as is.
     */
    public static String getPackageName(Context context) {
        String packageName = "unknown";
        if (context == null) {
            return packageName;
        }
        packageName = context.getPackageName();
        return packageName;
    }

    public static String getDeviceID(Context context) {
        if (sDeviceID != null && !"unknown".equals(sDeviceID)) {
            return sDeviceID;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null result is cached as null, so the next call tries again. Without
            // READ_PHONE_STATE this call throws SecurityException, and the catch falls back to the
            // Android ID.
            sDeviceID = tm.getDeviceId();
            return sDeviceID;
        } catch (Exception e) {
            sDeviceID = getAndroidId(context);
            return sDeviceID;
        }
    }

    public static String getAndroidId(Context context) {
        String ret = "unknown";
        try {
            ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty setting, or an exception while reading it, becomes "unknown".
        return (null == ret || ret.length() == 0) ? "unknown" : ret;
    }

    public static String getOperatorName(Context context) {
        // The SIM operator name is read only when READ_PHONE_STATE is granted. A null or empty
        // name becomes "unknown".
        if (checkPermissions(context, "android.permission.READ_PHONE_STATE")) {
            String result = "unknown";
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getSimOperatorName();
            if (null != result) {
                result = result.equals("") ? "unknown" : result;
            } else {
                result = "unknown";
            }
            return result;
        }
        return "unknown";
    }

    public static String getPhoneResolution(Context context) {
        String resolution = "unknown";
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // Gives width and height in pixels, for example "1080*1920". Any exception gives
            // "unknown".
            resolution = dm.widthPixels + "*" + dm.heightPixels;
        } catch (Exception e) {
            resolution = "unknown";
        }
        return resolution;
    }

    /**
     * Makes the same READ_PHONE_STATE check as checkPermissions but has no null guard or catch, so
     * a null context throws.
     */
    public static boolean checkPhoneState(Context context) {
        PackageManager pm = context.getPackageManager();
        int permission = pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps telephony network codes to labels. Codes not listed here, such as 1xRTT, keep
     * "unknown", while the explicit unknown code yields its own uppercase label.
     */
    private static String getNetworkType(Context context) {
        String strNetworkType = "unknown";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = tm.getNetworkType();
        if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
            strNetworkType = "2G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
            strNetworkType = "2G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
            strNetworkType = "3G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
            strNetworkType = "3G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
            strNetworkType = "2G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            strNetworkType = "3G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPA) {
            strNetworkType = "HSPA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
            strNetworkType = "HSUPA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            strNetworkType = "3G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            strNetworkType = "4G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            strNetworkType = "UNKOWN";
        }

        return strNetworkType;
    }

    public static String getConnectType(Context context) {
        String connection = "unknown";
        try {
            // Without the INTERNET permission the method returns "unknown" without asking the
            // connectivity service.
            if (!checkPermissions(context, "android.permission.INTERNET")) {
                return connection;
            }
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi is tested first, so when Wi-Fi and mobile are both connected the result is
            // "WIFI". Mobile alone is resolved to a generation label by getNetworkType.
            if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {
                connection = "WIFI";
            } else if (gprs != null && gprs.isAvailable() && gprs.isConnected()) {
                connection = getNetworkType(context);
            } else {
                connection = "unknown";
            }
        } catch (Exception e) {
            connection = "unknown";
        }
        return connection;
    }

    public static String getVersion(Context context) {
        String version = "unknown";
        try {
            PackageManager manager = context.getPackageManager();
            // Reads versionName for this app's own package. A null or empty name, or a lookup
            // exception, leaves "unknown".
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            if (null != version && version.length() > 0) {
                return version;
            } else {
                version = "unknown";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static boolean checkAppid(String value) {
        // True when the value has any character other than whitespace.
        return !isNullOrEmpty(value);
    }

    public static boolean isTablet(Context context) {
        // True for the large and xlarge screen-size buckets, since the masked size is compared
        // with >=. A null context gives false.
        return context != null && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNullOrEmpty(String value) {
        // Whitespace-only input counts as empty: "  " gives true.
        return null == value || value.trim().length() == 0;
    }

    /**
     * A blank value is replaced by the default. The warning fires whenever the result equals the
     * default, even if the caller passed the default explicitly. A null defaultValue throws
     * NullPointerException.
     */
    public static String checkStringValue(String value, String defaultValue, String paramDesc) {
        if (isNullOrEmpty(value)) {
            value = defaultValue;
        }
        if (defaultValue.equals(value)) {
            printWarningLog(TAG, paramDesc);
        }
        return value;
    }

    public static void SetSdkNameAndVer(String sdkName, String sdkVersion) {

    }

    public static String getLocalMacAddress(Context context) {
        String macAddress = "unknown";
        try {
            // Without ACCESS_WIFI_STATE it writes a warning through LoggerTool and returns
            // "unknown". Exceptions are swallowed and also leave "unknown". A non-null connection
            // info may still yield a null address.
            if (!checkPermissions(context, "android.permission.ACCESS_WIFI_STATE")) {
                LoggerTool.w(TAG, "!!!MISSING permission [" + "android.permission.ACCESS_WIFI_STATE" + "]");
                return macAddress;
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            macAddress = (null == info) ? "unknown" : info.getMacAddress();
        } catch (Exception e) {
        }
        return macAddress;
    }

    public static String getInstalledApplications(Context context) {

        PackageManager pm = context.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists apps that were removed but kept their data. Apps
        // with FLAG_SYSTEM are skipped.
        List<ApplicationInfo> allPkgsList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        StringBuffer strApp = new StringBuffer();
        int size = allPkgsList.size();
        for (int i = 0; i < size; i++) {
            ApplicationInfo applicationInfo = allPkgsList.get(i);
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Each record holds five fields separated by '\5': package, label, first time,
                // usage time and launch count. Records end with '\6'. Two apps give
                // "a\5A\5unknown\5unknown\50\6b\5B\5unknown\5unknown\53\6". The first-time and
                // usage-time fields here are always "unknown".
                strApp.append(CommonUtil.getAppPackageName(applicationInfo));
                strApp.append('\5');
                strApp.append(CommonUtil.getAppLabelName(pm, applicationInfo));
                strApp.append('\5');
                strApp.append(CommonUtil.getAppFirstTime(applicationInfo));
                strApp.append('\5');
                strApp.append(CommonUtil.getAppUsageTime(applicationInfo));
                strApp.append('\5');
                strApp.append(CommonUtil.getAppUsageCount(context, applicationInfo));
                strApp.append('\6');
            }
        }
        if (strApp.length() > 0) {
            // Drops the final '\6', so records are separated but not terminated. An empty list
            // leaves "", and compressString then returns "".
            strApp.deleteCharAt(strApp.length() - 1);
        }
        String info = strApp.toString();
        CommonUtil.printLog(TAG, "pkglist before compress:" + info);
        return CommonUtil.compressString(info);
    }

    private static String getAppPackageName(ApplicationInfo applicationInfo) {
        return applicationInfo.packageName;
    }

    private static String getAppLabelName(PackageManager pm, ApplicationInfo applicationInfo) {
        return (String) pm.getApplicationLabel(applicationInfo);
    }

    private static String getAppFirstTime(ApplicationInfo applicationInfo) {
        return "unknown";
    }

    private static String getAppUsageTime(ApplicationInfo applicationInfo) {
        return "unknown";
    }

    private static String getAppUsageCount(Context context, ApplicationInfo applicationInfo) {
        // The count comes from the "luanchCount" preferences, keyed by package name.
        return String.valueOf(getLuanchCountOfApp(context, applicationInfo));
    }

    /**
     * Packs each pair of UTF-8 bytes into one char, high byte first, so the output has half as
     * many chars as there are bytes, rounded up. "AB" (0x41, 0x42) gives 0x4142, and "ABC" gives
     * 0x4142 and 0x4300, the odd last byte padded with 0. If encoding fails, data stays null and
     * the result is "".
     */
    public final static String compressString(String src) {
        StringBuffer bbs = new StringBuffer();
        byte[] data = null;
        try {
            data = src.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (data != null) {
            int sz = data.length;
            // packs two bytes into one char
            for (int i = 0; i < sz; i += 2) {
                // Casting data[i] << 8 to char drops the sign-extended upper bits: byte 0xE4 (-28)
                // becomes 0xE400. The low byte is masked with 0xff so it adds 0 to 255, and the
                // sum never exceeds 0xFFFF.
                bbs.append((char) (((char) (data[i] << 8)) + (i + 1 < sz ? (data[i + 1] & 0xff) : 0)));
            }
        }
        return bbs.toString();
    }

    public static String getDeviceGps(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider's last known fix is read; no new fix is requested. The
            // result is "lat|lng", for example "31.2|121.5". A null location, or a missing
            // location permission that throws SecurityException, gives "unknown".
            String provider = LocationManager.NETWORK_PROVIDER;
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                return latitude + "|" + longitude;
            } else {
                printLog(TAG, "Get deivce gps failed!");
                return "unknown";
            }
        } catch (Exception e) {
            printLog(TAG, "Get deivce gps failed!" + e.getMessage());
            return "unknown";
        }
    }

    public static String getDeviceIps() {
        String ipv4 = "unknown";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enIp = networkInterface.getInetAddresses(); enIp.hasMoreElements();) {
                    InetAddress inet = enIp.nextElement();
                    if (inet instanceof Inet6Address) {
                        continue;
                    }
                    if ("127.0.0.1".equals(inet.getHostAddress())) {
                        continue;
                    }
                    ipv4 = inet.getHostAddress();
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipv4;
    }

    /**
     * This and the next three log methods have empty bodies, so messages passed to them are
     * discarded.
     */
    public static void printLog(String tag, String logContent) {
    }

    public static void printErrLog(String tag, String logContent) {
    }

    public static void printWarningLog(String tag, String logContent) {
    }

    public static void logi(String tag, String logContent) {
    }

    public static String getNetflow(Context context) {
        SharedPreferences sp = context.getSharedPreferences("netflow", Context.MODE_PRIVATE);
        // TrafficStats counts bytes received plus sent since boot.
        long total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        String flow = "0";
        {
            // Stores the new total and returns growth since the previous call. Stored 1000 and now
            // 1500 gives "500" and stores 1500. After a reboot the counter drops, say to 200, so
            // the stored 1500 is returned unchanged. The first call, with 0 stored, returns the
            // whole total.
            long setTotal = sp.getLong("netflow_total", 0);
            flow = String.valueOf(setTotal);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("netflow_total", total);
            editor.commit();
            if (setTotal < total) {
                flow = String.valueOf(total - setTotal);
            }
        }
        return flow;
    }

    public static String getNetflowWifi(Context context) {
        SharedPreferences sp = context.getSharedPreferences("netflow", Context.MODE_PRIVATE);
        String flow = "0";
        // Uses no TrafficStats call. Wi-Fi traffic is the stored netflow_total minus the stored
        // netflow_mobile, so the result depends on getNetflow and getNetflowMobile having already
        // written their values.
        long total = sp.getLong("netflow_total", 0);
        long mobile = sp.getLong("netflow_mobile", 0);
        total = (total - mobile);
        long setTotal = sp.getLong("netflow_wifi", 0);
        flow = String.valueOf(setTotal);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("netflow_wifi", total);
        editor.commit();
        // Same delta rule as getNetflow: stored wifi 300 and a new difference of 450 gives "150".
        // If the difference shrank, the old stored value is returned.
        if (setTotal < total) {
            flow = String.valueOf(total - setTotal);
        }
        return flow;
    }

    public static String getNetflowMobile(Context context) {
        SharedPreferences sp = context.getSharedPreferences("netflow", Context.MODE_PRIVATE);
        // Mobile bytes received plus sent since boot, kept under netflow_mobile with the same
        // delta-or-previous rule as getNetflow.
        long total = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        String flow = "0";
        long setTotal = sp.getLong("netflow_mobile", 0);
        flow = String.valueOf(setTotal);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("netflow_mobile", total);
        editor.commit();
        if (setTotal < total) {
            flow = String.valueOf(total - setTotal);
        }
        return flow;
    }

    public static String getLocalMacAddressForAndroid6() {
        // Tries the interface walk first, then the wlan0 lookup, then the sysfs read, and a blank
        // result counts as failure at each step. Only the last step can return "unknown".
        String mac = getMacAddress1();
        if (!isNullOrEmpty(mac)) {
            return mac;
        }
        mac = getMacAddress3();
        if (isNullOrEmpty(mac)) {
            return CommonUtil.getMacAddress2();
        } else {
            return mac;
        }
    }

    public static String getMacAddress3() {
        try {
            NetworkInterface aInterface = NetworkInterface.getByName("wlan0");
            if (aInterface != null) {
                // A null hardware address makes the formatter throw in its loop, and the catch
                // turns that into a null return.
                byte[] macBytes = aInterface.getHardwareAddress();
                return ConvertMacAddressBytesToString(macBytes);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Formats the raw bytes as "AA:BB:CC:DD:EE:FF" in uppercase; no bytes give "".
     */
    private static String ConvertMacAddressBytesToString(byte[] macBytes) {
        StringBuilder buf = new StringBuilder();
        for (byte b : macBytes) {
            // Formatter treats a Byte as unsigned 8-bit for %X, so -1 prints as "FF".
            buf.append(String.format("%02X:", b));
        }
        // Removes the trailing colon: [0x0A, 0xFF] gives "0A:FF".
        return buf.length() > 0 ? buf.substring(0, buf.length() - 1) : "";
    }

    /**
     * Walks every interface, skips those with no hardware address, and keeps the one named wlan0.
     * An exception partway through returns any wlan0 value already found, otherwise null.
     */
    public static String getMacAddress1() {
        String strMac = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface segment = interfaces.nextElement();
                if (segment == null) {
                    continue;
                }
                byte[] mac = segment.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                String result = ConvertMacAddressBytesToString(mac);
                String interName = segment.getName();
                if (interName.equals("wlan0")) {
                    strMac = result;
                }

            }
        } catch (Exception e) {

        }
        return strMac;

    }

    public static String getMacAddress2() {
        String macSerial = "";
        String str = "";
        Process pp = null;
        try {
            // Runs cat on the wlan0 sysfs address file and keeps only the first line, trimmed. The
            // finally block destroys the process whether or not the read succeeded.
            pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // If the output is empty, the first readLine returns null, the loop ends, and
            // macSerial stays "".
            for (; null != str;) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去掉空格
                    break;
                }
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pp != null) {
                pp.destroy();
            }
        }
        if (null == macSerial || "".equals(macSerial)) {
            try {
                String path = "/sys/class/net/eth0/address";
                // Falls back to the eth0 address file, uppercased and cut to 17 chars, the length
                // of "XX:XX:XX:XX:XX:XX". A missing or shorter file throws, and the method goes on
                // to return "unknown".
                return loadFileAsString(path).toUpperCase(Locale.getDefault()).substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        macSerial = (null == macSerial || "".equals(macSerial)) ? "unknown" : macSerial;
        return macSerial;
    }

    public static String loadFileAsString(String fileName) throws Exception {
        FileReader reader = new FileReader(fileName);
        String text = loadReaderAsString(reader);
        reader.close();
        return text;
    }

    /**
     * Appends 4096-char chunks until read returns -1, so the whole stream is read into memory.
     */
    public static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int readLength = reader.read(buffer);
        while (readLength >= 0) {
            builder.append(buffer, 0, readLength);
            readLength = reader.read(buffer);
        }
        return builder.toString();
    }

    public static void AddMapToJSONObject(Map<String, Object> property, JSONObject obj) {
        try {
            if (null != property) {
                // getJSONObject throws when "context" is missing or is not an object. The catch
                // then ends the method, and entries already copied stay in place. A null obj is
                // caught the same way.
                JSONObject context = obj.getJSONObject("context");
                if (context != null) {
                    Iterator<String> it = property.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        Object obj_value = property.get(key);
                        if (null != key && null != obj_value) {
                            // Entries with a null key or null value are skipped. Values are stored
                            // by toString, so the number 5 becomes "5", and an existing key is
                            // overwritten.
                            context.put(key, obj_value.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static int getLuanchCountOfApp(Context context, ApplicationInfo applicationInfo) {
        if (null == context) {
            return 0;
        }
        int res = 0;
        SharedPreferences sp = context.getSharedPreferences("luanchCount", Context.MODE_PRIVATE);
        if (null != sp) {
            // Reads an int keyed by package name from the "luanchCount" file. A null context or an
            // absent key gives 0.
            res = sp.getInt(applicationInfo.packageName, 0);
        }
        CommonUtil.printLog(TAG, applicationInfo.packageName + " luanched " + res);
        return res;
    }

    /**
     * Returns the first key that is not an identifier, meaning one that does not start with a
     * letter or underscore followed by letters, digits or underscores. A null key gives the text
     * "null". It returns null when every key passes or the map is null. "_a1" passes and "1abc" is
     * returned. Which bad key is found first depends on the map's iteration order.
     */
    public static String checkMapsKey(Map<String, Object> property) {
        if (null == property) {
            return null;
        }
        Iterator<String> it = property.keySet().iterator();
        String key;
        while (it.hasNext()) {
            key = it.next();
            if (null == key) {
                return "null";
            }
            if (!key.matches("^[A-Za-z_][a-zA-Z0-9_]*$")) {
                return key;
            }
        }
        return null;
    }

    public static String encryptMD5(byte[] data) {
        try {
            if (data == null) {
                // This exception is caught below and wrapped again, so callers receive a
                // RuntimeException whose cause is this one. An algorithm lookup failure is wrapped
                // the same way.
                throw new RuntimeException("数据不能为NULL");
            } else {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(data);
                // The 16-byte digest becomes 32 lowercase hex characters.
                return fromBytesToHex(md5.digest());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String fromBytesToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns -1 into 255, giving "ff". A single-digit value gets a
            // leading zero: 0x0A gives "0a".
            if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                buf.append("0").append(Integer.toHexString(0xFF & bytes[i]));
            } else {
                buf.append(Integer.toHexString(0xFF & bytes[i]));
            }
        }
        return buf.toString();
    }

    public static synchronized String getAppName(Context context) {
        String value = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // labelRes is 0 when the label is a literal string rather than a resource.
            // getString(0) then throws Resources.NotFoundException and the method returns "". It
            // is synchronized on the CommonUtil class.
            int appLabelRes = info.applicationInfo.labelRes;
            return context.getResources().getString(appLabelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    public static String getActions() {
        // Always returns the constant "unknown".
        return "unknown";
    }
}
