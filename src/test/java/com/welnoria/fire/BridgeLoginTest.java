/*
 * Drives the game's login calls on MyPlatform and checks what the game receives, while
 * AccountRoutes shapes the account service's answers. Each test clears a common-data key and makes
 * a call. It then waits, through the base's await, until the key holds a '|'-joined login string
 * or a JSON event. The tests rely on account state the service keeps across new Fire activities: a
 * stored session is reused, a refused or expired token leads to a new access key, and a platform
 * token once bound stays tied to its account.
 */
package com.welnoria.fire;

import static org.junit.Assert.*;

import com.welnoria.dragon.test.Fire;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.service.AccountRoutes;
import standin.service.ServiceStandIn;

/** pfLoginRequest, loginThird and bindThird through MyPlatform against the account stand-in. */
public class BridgeLoginTest extends BridgeTestBase {

    @Test
    public void guestThenStoredSessionThenExpiredOne() throws Exception {
        // A first login with nothing stored is expected to come back as type 1, with fields 0 and
        // 1 holding the same value.
        String[] first = login();
        assertEquals("1", first[3]);
        assertEquals(first[0], first[1]);

        // Builds a fresh Fire, so the next login runs after a new activity setup and has to come
        // from what the earlier one stored.
        Robolectric.buildActivity(Fire.class).setup();
        // Read before the login, so the assertion below shows that exactly one access_token
        // verification was made for the stored session.
        int verified = ServiceStandIn.requestCount("/client/access_token");
        String[] next = login();
        // Joining fields 0 and 2 checks in one assertion that the account and its access key both
        // survived the new activity.
        assertEquals(first[0] + first[2], next[0] + next[2]);
        assertEquals(verified + 1, ServiceStandIn.requestCount("/client/access_token"));

        int logouts = count("pfLogout");
        // pfOperate(17) is expected to make the game's pfLogout count read one more than before;
        // count() parses that stored count, or 0 if it is unset.
        MyPlatform.pfOperate(17);
        assertEquals(logouts + 1, count("pfLogout"));
        // After the logout the same account (field 0) comes back, but with a newly issued access
        // key (field 2).
        String[] again = login();
        assertEquals(first[0], again[0]);
        assertNotEquals(first[2], again[2]);
    }

    @Test
    public void refusedTokenReachesLoginExpiredAndEndsPayment() throws Exception {
        // Logging in with payment also waits for loadItems, so billing is ready before the token
        // is refused.
        String[] first = loginWithPayment();
        // Marks the current access key as expired on the account routes, so the next
        // pfLoginRequest gets it refused.
        AccountRoutes.expireToken(first[2]);
        int expired = count("pfSetLoginExpired");
        MyPlatform.pfLoginRequest();
        // Waits until the pfSetLoginExpired count holds the old count plus one, for example 3
        // after 2.
        await("pfSetLoginExpired", "" + (expired + 1));
        set("pfGetPayId", "1001");
        set("pfPayResponse", null);
        // Paying right after the refusal fails with reason not logged in, so the expiry also ended
        // the payment's login.
        MyPlatform.pfPayRequest(0);
        assertEquals("not logged in", payResponse("failed").getString("reason"));
        // The next login then yields a different access key.
        assertNotEquals(first[2], login()[2]);
    }

    @Test
    public void expiredThirdPartySessionLogsInWithItsPlatform() throws Exception {
        // nanoTime makes the token unique, so no account on the service is already bound to it.
        String token = "e" + System.nanoTime();
        set("pfLoginRequest", null);
        // With a lifecycle of 0 seconds the session issued here is already expired. The finally
        // restores the default even if the wait fails, so later tests get normal sessions.
        AccountRoutes.setLifecycleSeconds(0);
        try {
            MyPlatform.loginThird("<igg><platform>google_play</platform><token>" + token + "</token></igg>");
            await("pfLoginRequest", "|");
        } finally {
            AccountRoutes.setLifecycleSeconds(AccountRoutes.DEFAULT_LIFECYCLE_SECONDS);
        }
        // The first '|' field of the game's login string is the account id.
        String iggId = got("pfLoginRequest").split("\\|")[0];
        Robolectric.buildActivity(Fire.class).setup();
        // After a new activity, the expired third-party session is expected to log in again with
        // its platform, not as a guest: same account, field 1 as platform:token, and type 2.
        String[] again = login();
        assertEquals(iggId + "|google_play:" + token + "|2", again[0] + "|" + again[1] + "|" + again[3]);
    }

    @Test
    public void loginThirdAndBindThird() throws Exception {
        String token = "g" + System.nanoTime();
        set("pfLoginRequest", null);
        MyPlatform.loginThird("<igg><platform>google_play</platform><token>" + token + "</token></igg>");
        // A third-party login reports field 1 as platform:token and field 3 as login type 2.
        String[] login = await("pfLoginRequest", "|").split("\\|");
        assertEquals("google_play:" + token, login[1]);
        assertEquals("2", login[3]);

        set("pfSendCommonUIEvent", null);
        MyPlatform.bindThird("<igg><platform>facebook</platform><token>f" + token + "</token></igg>");
        // Binding a second platform's token to the logged-in account reports code 0.
        assertEquals("0", event("bindThird").getString("code"));

        String other = AccountRoutes.createAccount();
        // The x-prefixed token is bound to another account first, so the bind below is refused.
        // Its event carries the expected code and cause values, and names that account in
        // boundIggId.
        AccountRoutes.bindPlatform(other, "facebook", "x" + token);
        set("pfSendCommonUIEvent", null);
        MyPlatform.bindThird("<igg><platform>facebook</platform><token>x" + token + "</token></igg>");
        JSONObject elsewhere = event("bindThird");
        assertEquals("111411|12204|" + other, elsewhere.getString("code") + "|"
                + elsewhere.getString("cause") + "|" + elsewhere.getString("boundIggId"));

        set("pfSendCommonUIEvent", null);
        // An email-and-password bind is reported back with the email, and the account routes
        // record it for the logged-in account (login[0]).
        MyPlatform.bindThird("<igg><email>" + token + "@example.com</email><password>pw</password></igg>");
        assertEquals(token + "@example.com", event("bindThird").getString("email"));
        assertEquals(token + "@example.com", AccountRoutes.emailOf(login[0]));

        set("pfSendCommonUIEvent", null);
        MyPlatform.loginThird("<igg><platform>google_play</platform></igg>");
        // A platform given without a token element is answered by a loginThird event with reason
        // missing token, not by a login.
        assertEquals("missing token", event("loginThird").getString("reason"));
    }
}
