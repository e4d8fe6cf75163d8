/*
 * Drives MyPlatform's bridge calls and checks what reaches the game and the service: initSDK
 * values, operation codes, the game id, URL opening, and the config, agreement, translate, ad
 * event and chat routes. Values are seeded with set and read back through got, count and event
 * from BridgeTestBase. fire and login also come from that base class.
 */
package com.welnoria.fire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.syvitia.sdk.IGGGameDelegate;
import com.syvitia.sdk.IGGSDK;
import com.welnoria.dragon.test.Fire;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.service.GameRoutes;

/** initSDK, pfOperate, setIGGGameID, openURLThird and the service calls through MyPlatform. */
public class BridgeCallsTest extends BridgeTestBase {

    @Test
    public void initSdkTellsTheGame() {
        String[] keys = {"pfSetChannelId", "pfSetPlatformId", "pfSetExtWritePath", "pfSetPackageName",
                "pfSetDeviceId", "pfSetPhoneInfo", "pfSetAndroidId", "pfSetNetworkIp", "pfSetTimeZone"};
        for (String k : keys) set(k, null);
        Robolectric.buildActivity(Fire.class).setup();
        // Expected joined values are channel 1001, platform 1, the extWritePath, the package name
        // and device id android-0.
        assertEquals("1001|1|" + PlatformConf.extWritePath + "|com.welnoria.dragon.test|android-0",
                got(keys[0]) + "|" + got(keys[1]) + "|" + got(keys[2]) + "|" + got(keys[3]) + "|" + got(keys[4]));
        assertTrue(PlatformConf.extWritePath.length() > 0);
        for (String k : keys) assertNotNull(k, got(k));
    }

    @Test
    public void operations() throws Exception {
        IGGGameDelegate game = IGGSDK.sharedInstance().getGameDelegate();
        // Pairs of operation code and value. For the first two pairs (i 0 and 2, codes 18 and 4)
        // the value is seeded as pfGetServerID and shows up as the server id. For codes 10, 12 and
        // 22 it is seeded as pfGetPid and shows up as the character id.
        String[] ops = {"18", "5", "4", "6", "10", "r1", "12", "r2", "22", "r3"};
        for (int i = 0; i < ops.length; i += 2) {
            set(i < 4 ? "pfGetServerID" : "pfGetPid", ops[i + 1]);
            MyPlatform.pfOperate(Integer.parseInt(ops[i]));
            assertEquals(ops[i + 1], i < 4 ? game.getServerInfo().getServerId() : game.getCharacter().getCharId());
        }

        int exits = count("pfExit");
        // Operation 2 shows the exit dialog. Clicking the button found by the resource name
        // cyhd_positiveButton adds one pfExit.
        MyPlatform.pfOperate(2);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(fire.getResources().getIdentifier("cyhd_positiveButton", "id", fire.getPackageName())).performClick();
        assertEquals(exits + 1, count("pfExit"));

        login();
        int logouts = count("pfLogout");
        // After login, operations 17 and 34 each add one pfLogout.
        MyPlatform.pfOperate(17);
        MyPlatform.pfOperate(34);
        assertEquals(logouts + 2, count("pfLogout"));

        set("pfSendCommonUIEvent", null);
        // Operation 3 with value "x" sends no UI event, even after the looper has run.
        MyPlatform.pfOperateWithValue(3, "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got("pfSendCommonUIEvent"));
    }

    @Test
    public void gameIdAndOpenUrl() throws Exception {
        set("igg_game_id", "10010199");
        set("pfSendCommonUIEvent", null);
        // setIGGGameID reports the seeded igg_game_id and also sets it in IGGSDK. With the value
        // cleared, it reports "failed" instead.
        MyPlatform.setIGGGameID();
        assertEquals("10010199", event("setIGGGameID").getString("gameId"));
        assertEquals("10010199", IGGSDK.sharedInstance().getGameId());
        set("igg_game_id", null);
        MyPlatform.setIGGGameID();
        assertEquals("failed", event("setIGGGameID").getString("result"));

        // The URL inside the url element is opened with ACTION_VIEW, and an empty element is
        // reported as "missing url".
        MyPlatform.openURLThird("<igg><url>https://example.com/news</url></igg>");
        Intent view = shadowOf(fire).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/news", view.getAction() + " " + view.getDataString());
        set("pfSendCommonUIEvent", null);
        MyPlatform.openURLThird("<igg><url></url></igg>");
        assertEquals("missing url", event("openURLThird").getString("reason"));
    }

    @Test
    public void serviceCalls() throws Exception {
        set("pfSendCommonUIEvent", null);
        MyPlatform.requestAppConfig();
        assertEquals("10010101", event("requestAppConfig").getJSONObject("config").getString("game_id"));

        int panels = count("pfOpenPolicyPanel");
        // One pending term opens the policy panel once. With no pending terms, the result is an
        // empty list and no further panel opens. The single term is restored afterwards.
        MyPlatform.requestAgreement();
        assertEquals(1, event("requestAgreement").getJSONArray("terms").length());
        assertEquals(panels + 1, count("pfOpenPolicyPanel"));
        GameRoutes.setPendingTerms();
        set("pfSendCommonUIEvent", null);
        MyPlatform.requestAgreement();
        assertEquals(0, event("requestAgreement").getJSONArray("terms").length());
        assertEquals(panels + 1, count("pfOpenPolicyPanel"));
        GameRoutes.setPendingTerms("Terms of Service");

        MyPlatform.translate("Bonjour tout le monde", "en");
        assertEquals("Bonjour tout le monde|en", event("translate").getString("text") + "|" + event("translate").getString("language"));

        // A nanoTime suffix keeps the name from matching an ad event recorded by an earlier run.
        String name = "tutorial_done_" + System.nanoTime();
        MyPlatform.sendAdCustomEvent(name);
        assertEquals("ok", event("sendAdCustomEvent").getString("result"));
        assertTrue(GameRoutes.adEvents().contains(name));

        set("pfGetChatMsg", "hello " + name);
        set("pfGetChatTargetData", "world:1");
        // The service records the chat message and its target joined with "|".
        MyPlatform.pfSendMessageToSDK();
        assertEquals("ok", event("pfSendMessageToSDK").getString("result"));
        assertTrue(GameRoutes.chatMessages().contains("hello " + name + "|world:1"));
    }
}
