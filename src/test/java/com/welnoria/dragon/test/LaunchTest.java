/*
 * Covers the launch path. The application start logs "apk 有更新", makes MyPlatform's table answer,
 * and stores the app's version code and name. A second initGame then logs "apk 没有更新". The splash
 * shows a bitmap, ignores back, and within a few seconds starts Fire and finishes.
 */
package com.welnoria.dragon.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welnoria.fire.MyPlatform;
import com.welnoria.fire.m.CocosManager;
import com.welnoria.fire.utils.PhoneHelper;
import com.welnoria.fire.utils.SharedPreferencesUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void applicationStartLoadsTheGameAndStoresTheVersion() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // On this first start the log must carry "apk 有更新".
        assertTrue(ShadowLog.getLogsForTag("CYSDK").toString().contains("apk 有更新"));
        // The native library is loaded: its table answers.
        MyPlatform.pfSetCommonDataString("launch", "ok");
        assertEquals("ok", MyPlatform.pfGetCommonDataString("launch"));
        // The stored version code and name must equal the app's own, which is why the later
        // initGame logs "apk 没有更新".
        assertEquals(PhoneHelper.getAppVersionCode(app), SharedPreferencesUtil.getSharedPrefencesData(app, "versionCode", 0));
        assertEquals(PhoneHelper.getAppVersionName(app), SharedPreferencesUtil.getSharedPrefencesData(app, "versionName", ""));

        ShadowLog.clear();
        CocosManager.getInstance().initGame(app);
        assertTrue(ShadowLog.getLogsForTag("CYSDK").toString().contains("apk 没有更新"));
    }

    @Test
    public void splashShowsTheImageThenStartsFireAndFinishes() throws Exception {
        CYSplashActivity splash = Robolectric.buildActivity(CYSplashActivity.class).setup().get();
        // The splash image is the first child of the content view.
        ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(image.getBackground() instanceof BitmapDrawable);
        // Back is ignored: the splash neither finishes nor starts another activity.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        Intent next = null;
        // Up to 60 passes of 100 ms of looper time plus a 50 ms sleep give the splash about 6 s to
        // start Fire.
        for (int i = 0; i < 60 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(Fire.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
