package com.welnoria.fire;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.trivialdrives.util.IabHelper;
import com.welnoria.dragon.test.Fire;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.service.ServiceStandIn;

/** Shared by the bridge tests: a Fire the app created, the game's table (native stand-in), waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected ActivityController<Fire> controller;
    protected Fire fire;

    @BeforeClass
    public static void service() {
        ServiceStandIn.startOnce();
    }

    @Before
    public void startFire() {
        IabHelper.resetForTest();
        controller = Robolectric.buildActivity(Fire.class).setup();
        fire = controller.get();
    }

    static String got(String key) {
        return MyPlatform.pfGetCommonDataString(key);
    }

    static void set(String key, String value) {
        MyPlatform.pfSetCommonDataString(key, value);
    }

    /** Calls of a native without arguments so far. */
    static int count(String key) {
        return got(key) == null ? 0 : Integer.parseInt(got(key));
    }

    /** Idles the main looper until the game's key holds part (10 s at most). */
    static String await(String key, String part) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (got(key) != null && got(key).contains(part)) return got(key);
        }
        fail("game got no " + key + " with " + part + ", has " + got(key));
        return null;
    }

    /** The game's next pfSendCommonUIEvent of that call. */
    static JSONObject event(String call) throws Exception {
        return new JSONObject(await("pfSendCommonUIEvent", "\"call\":\"" + call + "\""));
    }

    static JSONObject payResponse(String result) throws Exception {
        return new JSONObject(await("pfPayResponse", "\"result\":\"" + result + "\""));
    }

    /** Asks for the login as the game does; returns iggId, userId, accessKey, loginType. */
    static String[] login() throws Exception {
        set("pfLoginRequest", null);
        MyPlatform.pfLoginRequest();
        return await("pfLoginRequest", "|").split("\\|", -1);
    }

    /** Login, then waits for the payment's items (its billing setup is done by then). */
    static String[] loginWithPayment() throws Exception {
        set("pfSendCommonUIEvent", null);
        String[] login = login();
        event("loadItems");
        return login;
    }
}
