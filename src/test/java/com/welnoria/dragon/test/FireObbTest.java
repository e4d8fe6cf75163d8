/*
 * Tests Fire's OBB handling. downloadObb returns "1" and sets Cocos2dxHelper's main OBB path when
 * main.10.<package>.obb has exactly SIZE bytes in the shared obb folder or in the app's own obb
 * dir. Otherwise it returns "0", leaves the path null and starts ObbDownloadService. Permission
 * results and the alarm broadcast are also checked for starting that service. setUp clears the
 * path and drains services already started, so each test sees only what it causes.
 */
package com.welnoria.dragon.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.welnoria.fire.receiver.AlarmReceiver;
import com.welnoria.fire.service.ObbDownloadService;

import java.io.File;
import java.io.RandomAccessFile;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FireObbTest {
    /**
     * This is the exact byte length accepted, and a file one byte shorter is rejected.
     */
    private static final long SIZE = 382865160L;
    private Fire fire;
    private Application app;
    private File shared;
    private File own;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard"); // a storage volume, so getObbDir() has a place
        fire = Robolectric.buildActivity(Fire.class).setup().get();
        app = fire.getApplication();
        // Both expected locations use this same file name.
        String name = "main.10." + app.getPackageName() + ".obb";
        shared = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/" + name);
        own = new File(app.getObbDir(), name);
        Cocos2dxHelper.setMainObbPath(null);
        // Drains every service Fire started during setup, leaving the queue empty for
        // startedService.
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    private static void write(File f, long size) throws Exception {
        f.getParentFile().mkdirs();
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        // setLength gives the file its size without writing any content.
        r.setLength(size);
        r.close();
    }

    private String startedService() {
        Intent i = shadowOf(app).getNextStartedService();
        // Returns null when no service start is queued.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void fileInEitherFolderWithTheRightSizeGivesItsPath() throws Exception {
        write(shared, SIZE);
        assertEquals("1", fire.downloadObb());
        assertEquals(shared.getPath(), Cocos2dxHelper.getMainObbPath());

        shared.delete();
        write(own, SIZE);
        // A new Fire runs the check again with the file now only in its own obb dir.
        Fire next = Robolectric.buildActivity(Fire.class).setup().get();
        assertEquals("1", next.downloadObb());
        assertEquals(own.getPath(), Cocos2dxHelper.getMainObbPath());

        // The file is one byte short and the path is reset first, so a null afterwards shows
        // nothing was set.
        write(own, SIZE - 1);
        Cocos2dxHelper.setMainObbPath(null);
        assertEquals("0", Robolectric.buildActivity(Fire.class).setup().get().downloadObb());
        assertNull(Cocos2dxHelper.getMainObbPath());
    }

    @Test
    public void missingFileStartsTheServiceAndTheLicenceRefusalArrives() {
        ObbDownloadService service = Robolectric.setupService(ObbDownloadService.class);
        // Binding to ObbDownloadService hands back this instance's binder, so Fire's client
        // connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObbDownloadService.class), service.onBind(null));
        ShadowLog.clear();

        assertEquals("0", fire.downloadObb());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloadService.class.getName(), started.getComponent().getClassName());
        // The started service's onStartCommand is run by hand with the queued intent.
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("download data file", shadowOf(dialog).getTitle().toString());
        boolean refused = false;
        // The licence refusal shows up as a log line under "obb download" naming
        // STATE_FAILED_UNLICENSED.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("obb download")) {
            refused |= item.msg.equals("mDownloaderClientStub state = " + IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        assertTrue(refused);
        assertNull(Cocos2dxHelper.getMainObbPath());
    }

    @Test
    public void onlyAGrantedFirstPermissionStartsTheCheck() {
        // This is the permission request Fire made during setup.
        ShadowActivity.PermissionsRequest asked = shadowOf(fire).getLastRequestedPermission();
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Only the first result counts: denied first with the rest granted starts nothing, while
        // granted first with the rest denied starts the service.
        fire.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, granted, granted});
        assertNull(startedService());
        fire.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{granted, denied, denied});
        assertEquals(ObbDownloadService.class.getName(), startedService());
    }

    @Test
    public void alarmBroadcastAsksForTheServiceAgain() {
        // An explicit broadcast to AlarmReceiver, run once the looper idles.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ObbDownloadService.class.getName(), startedService());
    }
}
