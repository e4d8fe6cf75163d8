/*
 * Exercises the game-side jobs MyPlatform offers on a Fire built by Robolectric. They cover voice
 * recording and playback, unzipping, library and apk updates, URL and crash-report operations,
 * video, clipboard, battery, wifi, picture picking and timer notifications. Each test calls a
 * MyPlatform method, runs the main looper with idle, and for work on other threads polls with
 * await until the game's common-data key is set. Results are read back from that common data or
 * from Robolectric shadows of toasts, dialogs, media, packages, notifications and alarms.
 */
package com.welnoria.fire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.database.*;
import android.media.MediaPlayer;
import android.net.*;
import android.os.*;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.welnoria.dragon.test.*;
import com.welnoria.fire.receiver.TimerNotificationReceiver;
import com.welnoria.fire.utils.*;

import io.sigpipe.jbsdiff.Diff;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import standin.service.CrashReportRoutes;
import standin.service.ServiceStandIn;

/** The game-side jobs through MyPlatform on a Fire the app created; the game is the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    private Fire fire;
    private Application app;

    @Before
    public void setUp() {
        fire = Robolectric.buildActivity(Fire.class).setup().get();
        app = fire.getApplication();
    }

    /**
     * Reads the value the game last received under key.
     */
    private static String got(String key) {
        return MyPlatform.pfGetCommonDataString(key);
    }

    /**
     * Nulling the keys lets a later await or assertNull see only values set after this point.
     */
    private static void clear(String... keys) {
        for (String k : keys) MyPlatform.pfSetCommonDataString(k, null);
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs the messages that become due, so
        // delayed posts fire. idle(0) runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles while worker threads run until the game has key. */
    private static String await(String key) throws InterruptedException {
        // Up to 300 rounds of 10 ms looper time plus a 10 ms sleep, about 6 s. Returns null if the
        // key never appears.
        for (int i = 0; i < 300 && got(key) == null; i++) { idle(10); Thread.sleep(10); }
        return got(key);
    }

    private static void write(File f, byte[] data) throws IOException {
        // Parent folders are created first, because Files.write does not create them.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** A loadable library for the update (not the game stand-in, whose natives MyPlatform binds). */
    private static byte[] aLibrary() throws IOException {
        // Takes real library bytes from the running Java installation, so no library needs
        // building.
        return Files.readAllBytes(new File(System.getProperty("java.home"), "lib/libjaas.so").toPath());
    }

    @Test
    public void voice() throws Exception {
        idle(1000); // initSDK's record check ends
        assertFalse(MyPlatform.isPermissionRecord()); // the test device has no light sensor
        MyPlatform.pfSetCommonDataString("pfGetPid", "1001");
        clear("pfPostSound", "pfNoticeVoicePlayOver");
        // Recording and then stopping with pfStopRecord sends nothing to pfPostSound.
        MyPlatform.pfRecordsound();
        idle(0);
        MyPlatform.pfStopRecord();
        assertNull(got("pfPostSound"));
        MyPlatform.pfRecordsound();
        idle(0);
        MyPlatform.pfsendVoice();
        // pfsendVoice sends name|path: the name is the pid 1001, a dash, ten digits and .amr, and
        // the path ends with tmpVoice and that name.
        String[] sent = got("pfPostSound").split("\\|");
        assertTrue(sent[0], sent[0].matches("1001-\\d{10}\\.amr"));
        assertTrue(sent[1], sent[1].endsWith("/tmpVoice/" + sent[0]));

        MyPlatform.pfPlaysound("missing.amr");
        // A missing file still reports play-over with its name, and a toast is shown.
        assertEquals("missing.amr", await("pfNoticeVoicePlayOver"));
        idle(0);
        assertNotNull(ShadowToast.getLatestToast());

        clear("pfNoticeVoicePlayOver");
        // Removing the name from the sent path gives the tmpVoice folder, so there.amr sits where
        // pfPlaysound looks.
        File there = new File(sent[1].substring(0, sent[1].length() - sent[0].length()), "there.amr");
        write(there, new byte[16]);
        // Gives the shadow player a 300 ms duration for this file, so playback can finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(there.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));
        MyPlatform.pfPlaysound("there.amr");
        Thread.sleep(700);
        // Sleeping does not advance the main looper, so the 300 ms clip has not ended until await
        // idles it.
        assertNull(got("pfNoticeVoicePlayOver")); // still playing
        assertEquals("there.amr", await("pfNoticeVoicePlayOver"));

        File longer = new File(there.getParentFile(), "long.amr");
        write(longer, new byte[16]);
        // long.amr lasts 5000 ms, long enough to still be playing when there.amr starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(longer.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MyPlatform.pfPlaysound("long.amr");
        Thread.sleep(700);
        MyPlatform.pfPlaysound("there.amr"); // cuts long.amr short
        Thread.sleep(300);
        // Starting there.amr sends long.amr's play-over notice right away, while pfsetsound stays
        // true for the new clip.
        assertEquals("long.amr", got("pfNoticeVoicePlayOver"));
        assertEquals("true", got("pfsetsound")); // there.amr plays on
        clear("pfNoticeVoicePlayOver");
        assertEquals("there.amr", await("pfNoticeVoicePlayOver"));
    }

    /**
     * Returns the last pfHandleMessageUnZipFinish value: 0 after a full extraction, 1 after a
     * failure, as the test below expects.
     */
    private static String unzip(File zip) throws Exception {
        clear("pfHandleMessageUnZipFinish");
        MyPlatform.pfUnZipFile(zip.getPath());
        await("pfHandleMessageUnZipFinish");
        idle(100); // a failure's code follows 10 ms later
        return got("pfHandleMessageUnZipFinish");
    }

    private static File zip(File zip, String... names) throws IOException {
        zip.getParentFile().mkdirs();
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
        // Each entry holds its own name as content, so an extracted file can be checked by reading
        // it back.
        for (String n : names) { z.putNextEntry(new ZipEntry(n)); z.write(n.getBytes()); }
        z.close();
        return zip;
    }

    @Test
    public void unzip() throws Exception {
        File dir = new File(fire.getFilesDir(), "dl");
        // Entries under data-a/map make map folders m1 and m2; x lies outside any map folder.
        File ok = zip(new File(dir, "maps.zip"), "data-a/map/m1/a", "data-a/map/m1/b", "data-a/map/m2/c", "x");
        assertEquals("0", unzip(ok));
        assertEquals("100", got("pfHandleMessageUnZipProgress"));
        // m2, the last map folder in the archive, is reported as the map path name.
        assertEquals("m2", got("pfHandleMessageUnzipMapPathName"));
        assertEquals("data-a/map/m1/b", new String(Files.readAllBytes(new File(dir, "data-a/map/m1/b").toPath())));
        clear("pfHandleMessageUnZipFinish");
        // For a missing archive nothing is reported after 300 ms of sleep and an idle of due
        // messages. Code 1 appears only after another 100 ms of looper time.
        MyPlatform.pfUnZipFile(new File(dir, "none.zip").getPath());
        Thread.sleep(300);
        idle(0);
        assertNull(got("pfHandleMessageUnZipFinish")); // no success ahead of the failure
        idle(100);
        assertEquals("1", got("pfHandleMessageUnZipFinish"));
        // An entry named ../evil ends with code 1, and no file is written outside dl.
        assertEquals("1", unzip(zip(new File(dir, "evil.zip"), "../evil")));
        assertFalse(new File(fire.getFilesDir(), "evil").exists());
    }

    @Test
    public void libraryUpdate() throws Exception {
        File src = new File(fire.getCacheDir(), "so/libceapon.so");
        write(src, aLibrary());
        // The update folder is passed with a trailing slash.
        MyPlatform.pfOnUpdateSoSuccess(src.getParent() + "/");
        AlertDialog dialog = null;
        // Polls for the restart dialog like await does, since the copy is made off the main
        // thread.
        for (int i = 0; i < 300 && dialog == null; i++) { idle(10); Thread.sleep(10); dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
        File copy = new File(fire.getDir("libs", Context.MODE_PRIVATE), "libceapon.so");
        // The library was moved: a copy now exists in the private libs folder and the source is
        // gone.
        assertTrue(copy.isFile());
        assertFalse(src.exists());
        assertEquals(fire.getString(R.string.cyhd_restart_dialog_title), shadowOf(dialog).getTitle());
        // The dialog's positive button starts CYSplashActivity and kills this process.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(CYSplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        ShadowAlertDialog.reset();
        // A second call, with the source already moved, shows no dialog.
        MyPlatform.pfOnUpdateSoSuccess(src.getParent() + "/");
        Thread.sleep(200);
        idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After an app update the packaged library is copied to the private folder and loaded.
        File packaged = new File(fire.getCacheDir(), "apk-libs/libceapon.so");
        write(packaged, aLibrary());
        String libDir = app.getApplicationInfo().nativeLibraryDir;
        // Points nativeLibraryDir at the packaged copy so the version check finds it; the old
        // value is put back at the end.
        app.getApplicationInfo().nativeLibraryDir = packaged.getParent();
        copy.delete();
        // A stored versionCode of 0 differs from the app's, so initApplication copies the library
        // and stores the current versionCode, 1 here.
        SharedPreferencesUtil.setDataSharedPrefences(app, "versionCode", 0);
        Cocos2dxUtil.initApplication(app);
        assertTrue(copy.isFile());
        assertEquals(1, SharedPreferencesUtil.getSharedPrefencesData(app, "versionCode", 0));
        copy.delete();
        SharedPreferencesUtil.setDataSharedPrefences(app, "versionCode", 0);
        ((MainApplication) app).loadLibrary();
        assertTrue(copy.isFile());
        app.getApplicationInfo().nativeLibraryDir = libDir;
    }

    @Test
    public void apk() throws Exception {
        byte[] old = "the installed apk, version 1".getBytes(), neu = "the installed apk, version 2 (patched)".getBytes();
        File installed = new File(fire.getCacheDir(), "base.apk");
        write(installed, old);
        String sourceDir = fire.getApplicationInfo().sourceDir; // Robolectric's resource table
        // getAPKPath runs while sourceDir names the version-1 file, and sourceDir is restored
        // right after.
        fire.getApplicationInfo().sourceDir = installed.getPath();
        PhoneHelper.getAPKPath(fire); // as initSDK does
        fire.getApplicationInfo().sourceDir = sourceDir;
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // Makes a bsdiff-format patch with jbsdiff that turns the old bytes into the new ones.
        Diff.diff(old, neu, patch);
        write(new File(fire.getFilesDir(), "update.patch"), patch.toByteArray());
        final List<Boolean> finished = new ArrayList<Boolean>();
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) { }
            public void onBadgingChanged(int id) { }
            public void onActiveChanged(int id, boolean active) { }
            public void onProgressChanged(int id, float progress) { }
            // Records each install session's success, in order.
            public void onFinished(int id, boolean success) { finished.add(success); }
        }, new Handler(Looper.getMainLooper()));

        MyPlatform.pfSetCommonDataString("pfGetPatchFileName", "update.patch");
        // pfOperate(8) applies update.patch to the recorded apk, writes update.apk, and one
        // install session finishes successfully.
        MyPlatform.pfOperate(8);
        for (int i = 0; i < 300 && finished.isEmpty(); i++) { idle(10); Thread.sleep(10); }
        assertEquals(Arrays.asList(true), finished);
        assertArrayEquals(neu, Files.readAllBytes(new File(fire.getFilesDir(), "update.apk").toPath()));

        MyPlatform.pfnoticeinstallapk("missing.apk");
        // With the named apk missing, pfOperate(9) starts no session, so the count stays 1.
        MyPlatform.pfOperate(9);
        Thread.sleep(200);
        idle(0);
        assertEquals(1, finished.size());
        MyPlatform.pfnoticeinstallapk("update.apk");
        // With update.apk present, pfOperate(9) finishes a second session successfully.
        MyPlatform.pfOperate(9);
        for (int i = 0; i < 300 && finished.size() < 2; i++) { idle(10); Thread.sleep(10); }
        assertEquals(Arrays.asList(true, true), finished);
    }

    @Test
    public void operateOpensUrlAndSendsCrashReport() throws Exception {
        MyPlatform.pfSetCommonDataString("pfGetUrl", "http://127.0.0.1/download");
        clear("pfExit");
        // no stock browser here: another app that views links opens it
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so this
        // viewer entry lets the view intent resolve.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/download")), viewer);
        // pfOperate(6) opens the URL in a view activity and does not exit.
        MyPlatform.pfOperate(6);
        idle(0);
        Intent view = shadowOf(fire).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/download", view.getDataString());
        assertNull(got("pfExit"));
        // pfOperate(1) opens the same URL and then notifies pfExit.
        MyPlatform.pfOperate(1);
        idle(0);
        assertEquals("http://127.0.0.1/download", shadowOf(fire).getNextStartedActivity().getDataString());
        assertNotNull(got("pfExit"));

        // Started here because this class does not extend BridgeTestBase.
        ServiceStandIn.startOnce();
        int before = ServiceStandIn.requestCount(CrashReportRoutes.PATH);
        // pfOperate(5) has sent its report by the time it returns, and the report text carries
        // ;model= followed by Build.MODEL and ;.
        MyPlatform.pfOperate(5);
        assertEquals(before + 1, ServiceStandIn.requestCount(CrashReportRoutes.PATH));
        assertTrue(CrashReportRoutes.lastReport(), CrashReportRoutes.lastReport().contains(";model=" + Build.MODEL + ";"));
    }

    @Test
    public void playVideo() {
        ViewGroup content = fire.findViewById(android.R.id.content);
        // Runs once completing and once failing; either way the VideoView leaves the content view
        // and pfVideoFinish is set.
        for (boolean fails : new boolean[] {false, true}) {
            clear("pfVideoFinish");
            MyPlatform.playVideo("/sdcard/intro.mp4");
            idle(0);
            // The player is taken as the last child added to the content view.
            VideoView video = (VideoView) content.getChildAt(content.getChildCount() - 1);
            assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());
            assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
            if (fails) shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            else shadowOf(video).getOnCompletionListener().onCompletion(null);
            idle(0);
            assertNull(video.getParent());
            assertNotNull(got("pfVideoFinish"));
        }
    }

    @Test
    public void deviceFacts() {
        MyPlatform.copyToClipboard("guild 7");
        idle(0);
        ClipboardManager clip = (ClipboardManager) fire.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("guild 7", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // level 45 of scale 100 gives 45 / 100 = 0.45.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100);
        fire.sendBroadcast(battery.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        idle(0);
        assertEquals(0.45f, MyPlatform.getBatteryInfo(), 1e-6);
        assertTrue(MyPlatform.isBatteryCharging());
        // A full status counts as not charging.
        fire.sendBroadcast(battery.putExtra("status", BatteryManager.BATTERY_STATUS_FULL));
        idle(0);
        assertFalse(MyPlatform.isBatteryCharging());

        ConnectivityManager cm = (ConnectivityManager) fire.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (boolean on : new boolean[] {true, false}) {
            // Sets Wi-Fi connected and then disconnected; isWifiConnected follows each state.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                    ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
            assertEquals(on, MyPlatform.isWifiConnected());
        }
        // pfConvert removes ordinary, no-break and ideographic spaces; null becomes an empty
        // string.
        assertEquals("ab", MyPlatform.pfConvert(" a\u00a0\u3000b "));
        assertEquals("", MyPlatform.pfConvert(null));
    }

    /** The gallery's provider: one picked image. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns one row for any query. The row has one value, so the caller's projection must
         * have exactly one column.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {"/sdcard/DCIM/p1.png"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void picture() {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        clear("pfSendPicPath");
        MyPlatform.getSendPicPath();
        // getSendPicPath starts an ACTION_PICK activity for result with request code 99.
        ShadowActivity.IntentForResult pick = shadowOf(fire).getNextStartedActivityForResult();
        assertEquals(99, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A URI with no provider behind it shows a toast and sends no path, even after 2 s.
        shadowOf(fire).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        idle(2000);
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(got("pfSendPicPath"));

        shadowOf(fire).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        // A resolvable pick sends its path only after 900 to 1000 ms of looper time.
        idle(900);
        assertNull(got("pfSendPicPath"));
        idle(100);
        assertEquals("/sdcard/DCIM/p1.png", got("pfSendPicPath"));
    }

    @Test
    public void timerNotification() {
        String ids = TimerNotificationReceiver.ALARM_ID_IN_SHARE;
        // Stored ids 3,7,9; firing alarm 7 posts notification 7 and leaves 3,9.
        SharedPreferencesUtil.setDataSharedPrefences(app, ids, "3,7,9");
        app.sendBroadcast(new Intent(app, TimerNotificationReceiver.class).putExtra(TimerNotificationReceiver.ALARM_ID, 7)
                .putExtra(TimerNotificationReceiver.TITLE, "Dragon").putExtra(TimerNotificationReceiver.MESSAGE, "Your troops are ready"));
        idle(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Dragon", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("3,9", SharedPreferencesUtil.getSharedPrefencesData(app, ids, ""));

        // A looping alarm 3 notifies and reschedules for Monday 20:30, keeping its id in the list.
        app.sendBroadcast(new Intent(app, TimerNotificationReceiver.class).putExtra(TimerNotificationReceiver.ALARM_ID, 3)
                .putExtra(TimerNotificationReceiver.IS_LOOP, true).putExtra(TimerNotificationReceiver.TITLE, "Weekly")
                .putExtra(TimerNotificationReceiver.NEXT_TRIGGER_DAY_OF_WEEK, Calendar.MONDAY)
                .putExtra(TimerNotificationReceiver.NEXT_TRIGGER_HOUR, 20).putExtra(TimerNotificationReceiver.NEXT_TRIGGER_MINUTE, 30));
        idle(0);
        assertNotNull(shadowOf(nm).getNotification(3));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        long now = System.currentTimeMillis();
        // The next trigger must lie within one week, 604800000 ms, from now.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 7 * 24 * 3600 * 1000L);
        assertEquals(Arrays.asList(Calendar.MONDAY, 20, 30), Arrays.asList(at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        // The rescheduled PendingIntent keeps the alarm's extras, so the next firing has the same
        // title.
        assertEquals("Weekly", shadowOf(alarm.operation).getSavedIntent().getStringExtra(TimerNotificationReceiver.TITLE));
        assertEquals("3,9", SharedPreferencesUtil.getSharedPrefencesData(app, ids, ""));
    }
}
