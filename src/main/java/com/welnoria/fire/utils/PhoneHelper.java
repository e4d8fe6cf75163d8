package com.welnoria.fire.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.welnoria.fire.MyPlatform;
import com.welnoria.fire.PlatformConf;

import org.cocos2dx.lib.Cocos2dxHelper;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Device facts, file copy, version, restart and APK update helpers for the game side.
 */
public class PhoneHelper {

    private static final String TAG = "PhoneHelper";
    /** Appended to the package name to make the action of the install status broadcast. */
    private static final String INSTALL_STATUS_ACTION = ".INSTALL_STATUS";

    /** The installed APK, kept by getAPKPath as the base that patches apply to. */
    private static String apkPath;
    /** The context the install status receiver is registered on (once per application). */
    private static Context statusReceiverContext;

    public static String getAPKPath(Activity activity) {
        apkPath = activity.getApplicationInfo().sourceDir;
        LoggerTool.i(TAG, "apk path: " + apkPath);
        return apkPath;
    }

    /** One line of device facts, e.g. "manufacturer=X;model=Y;android=15;sdk=35;resolution=1080*1920;network=WIFI;app=1.0(10)". */
    public static String getPhoneInfo(Context context) {
        return "manufacturer=" + Build.MANUFACTURER
                + ";model=" + Build.MODEL
                + ";android=" + Build.VERSION.RELEASE
                + ";sdk=" + Build.VERSION.SDK_INT
                + ";resolution=" + CommonUtil.getPhoneResolution(context)
                + ";network=" + CommonUtil.getConnectType(context)
                + ";app=" + getAppVersionName(context) + "(" + getAppVersionCode(context) + ")";
    }

    public static boolean copyFile(String src, String dst) {
        return copyFile2(src, dst, null);
    }

    /**
     * Copies src over dst, creating dst's folder. buffer is the copy buffer to use, null for a new
     * one. Returns false when src is not a file or the copy fails (a partial dst is removed).
     */
    public static boolean copyFile2(String src, String dst, byte[] buffer) {
        File from = new File(src);
        if (!from.isFile()) {
            LoggerTool.e(TAG, "copyFile: no file " + src);
            return false;
        }
        File to = new File(dst);
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            copy(in, out, buffer);
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            LoggerTool.e(TAG, "copyFile failed: " + e);
            closeQuietly(out);
            out = null;
            to.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** The installed versionName, "" when unknown. */
    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The installed versionCode, 0 when unknown. */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** After delay ms, starts the launcher activity in a new task and ends this process. */
    public static void restartAPP(final Context context, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(launch);
                } else {
                    LoggerTool.e(TAG, "restartAPP: no launcher activity");
                }
                Process.killProcess(Process.myPid());
            }
        }, delay);
    }

    /**
     * Applies the bsdiff patch the game names (pfGetPatchFileName) to the installed APK, writes the
     * result beside the patch as &lt;patch name without extension&gt;.apk and installs it. Runs on
     * a worker thread; a missing or bad patch is logged and nothing is installed.
     */
    public static void patchAndInstallAPK(final Activity activity) {
        final File patch = gameFile(MyPlatform.pfGetPatchFileName());
        final String base = apkPath != null ? apkPath : activity.getApplicationInfo().sourceDir;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (patch == null || !patch.isFile()) {
                    LoggerTool.e(TAG, "patchAndInstallAPK: no patch file " + patch);
                    return;
                }
                String name = patch.getName();
                int dot = name.lastIndexOf('.');
                File apk = new File(patch.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".apk");
                try {
                    FileOutputStream out = new FileOutputStream(apk);
                    try {
                        Patch.patch(readAll(new File(base)), readAll(patch), out);
                    } finally {
                        out.close();
                    }
                    LoggerTool.i(TAG, "patched " + base + " into " + apk);
                    installAPK(activity, apk);
                } catch (Exception e) {
                    LoggerTool.e(TAG, "patchAndInstallAPK failed: " + e);
                    apk.delete();
                }
            }
        }).start();
    }

    /** Installs the APK recorded by MyPlatform.pfnoticeinstallapk when that file is there. */
    public static void installAPKIfNeeded(final Activity activity) {
        final File apk = gameFile(MyPlatform.installapkname);
        if (apk == null || !apk.isFile()) {
            LoggerTool.i(TAG, "installAPKIfNeeded: no apk " + apk);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    installAPK(activity, apk);
                } catch (IOException e) {
                    LoggerTool.e(TAG, "install failed: " + e);
                }
            }
        }).start();
    }

    /**
     * A file the game names: an absolute path as it is, otherwise relative to the writable path
     * (or the external one, when it is there only); null for no name.
     */
    private static File gameFile(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        File f = new File(name);
        if (f.isAbsolute()) {
            return f;
        }
        f = new File(Cocos2dxHelper.getCocos2dxWritablePath(), name);
        File ext = new File(PlatformConf.extWritePath, name);
        return !f.exists() && PlatformConf.extWritePath.length() > 0 && ext.exists() ? ext : f;
    }

    /** Hands the APK to the system installer in a PackageInstaller session. */
    private static void installAPK(Context context, File apk) throws IOException {
        Context app = context.getApplicationContext();
        registerStatusReceiver(app);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            InputStream in = new FileInputStream(apk);
            OutputStream out = session.openWrite("base.apk", 0, apk.length());
            try {
                copy(in, out, null);
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            Intent status = new Intent(app.getPackageName() + INSTALL_STATUS_ACTION).setPackage(app.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(app, sessionId, status, flags).getIntentSender());
            LoggerTool.i(TAG, "install session " + sessionId + " committed: " + apk);
        } catch (IOException e) {
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    /** The installer's answer: the user's confirmation screen is shown when it asks for one. */
    private static synchronized void registerStatusReceiver(Context app) {
        if (statusReceiverContext == app) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(confirm);
                    }
                } else {
                    LoggerTool.i(TAG, "install status " + status + ": "
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
            }
        };
        IntentFilter filter = new IntentFilter(app.getPackageName() + INSTALL_STATUS_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        statusReceiverContext = app;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LoggerTool.e(TAG, "no package info: " + e);
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        byte[] buf = buffer != null && buffer.length > 0 ? buffer : new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
            copy(in, out, null);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
