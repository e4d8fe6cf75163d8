/*
 * Runs the app from CYSplashActivity to Fire, asks for login through MyPlatform, and prints each
 * value the game side holds under the RECEIVED keys. Only the platform id "1" and the presence of
 * a login value are asserted, and the rest is printed output.
 */
package com.welnoria.dragon.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welnoria.fire.MyPlatform;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.service.ServiceStandIn;

/**
 * The start (README): runs the app as Android would and prints what the game received.
 * mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * These are the keys printed at the end, read back through pfGetCommonDataString.
     */
    private static final String[] RECEIVED = {"pfSetChannelId", "pfSetPlatformId", "pfSetPackageName",
            "pfSetDeviceId", "pfSetPhoneInfo", "pfSetAndroidId", "pfSetTimeZone", "pfLoginRequest"};

    @Test
    public void appStartsAndTheGameReceivesItsValues() throws Exception {
        ServiceStandIn.startOnce();
        CYSplashActivity splash = Robolectric.buildActivity(CYSplashActivity.class).setup().get();
        System.out.println("shown: " + splash.getClass().getSimpleName());
        Intent next = null;
        // Each of up to 60 passes advances the looper clock 100 ms and sleeps 50 ms. That gives
        // the splash about 6 s of looper time to start its next activity.
        for (int i = 0; i < 60 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertTrue(splash.isFinishing());
        // Fire is launched with the intent the splash started.
        ActivityController<Fire> controller = Robolectric.buildActivity(Fire.class, next).setup();
        System.out.println("shown: " + controller.get().getClass().getSimpleName());
        // The game asks for its login as soon as it is running.
        MyPlatform.pfLoginRequest();
        // Waits up to 100 passes of 50 ms for the login request value to appear.
        for (int i = 0; i < 100 && MyPlatform.pfGetCommonDataString("pfLoginRequest") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (String name : RECEIVED) {
            System.out.println("game received " + name + ": " + MyPlatform.pfGetCommonDataString(name));
        }
        assertEquals("1", MyPlatform.pfGetCommonDataString("pfSetPlatformId"));
        assertTrue(MyPlatform.pfGetCommonDataString("pfLoginRequest") != null);
    }
}
