/*
 * Tests verifyIfNeed and requestVerifyAccessToken against a local service. The session listener
 * stores {exception, isExpired, session}. setUp registers a global session-expired listener that
 * records the session it is given, and tearDown removes it and resets the token lifetime.
 * lastVerified back-dates the stored time of the last check, and ServiceStandIn.requestCount on
 * the verify path shows whether a request was sent. Some answers arrive synchronously and are read
 * without await; others need the looper idled.
 */
package com.syvitia.sdk.account;

import static com.syvitia.sdk.SdkTests.*;
import static org.junit.Assert.*;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.util.LocalStorage;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.service.AccountRoutes;
import standin.service.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class IGGSessionVerifyTest {
    /**
     * The service path whose requests are counted to tell whether verification contacted the
     * service.
     */
    private static final String VERIFY = "/client/access_token";
    private final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
    /**
     * Filled by the global session-expired listener registered in setUp.
     */
    private final AtomicReference<IGGSession> expired = new AtomicReference<IGGSession>();

    private final IGGSession.IGGSessionListener listener = new IGGSession.IGGSessionListener() {
        public void onSessionExpired(IGGException e, boolean isExpired, boolean isMain, IGGSession s) {
            result.set(new Object[]{e, isExpired, s});
        }
    };

    @Before
    public void setUp() {
        ServiceStandIn.startOnce();
        IGGLogin.sharedInstance().setSessionExpiredListener(new IGGLogin.IGGSessionExpiredListener() {
            public void onSessionExpired(IGGSession session) {
                expired.set(session);
            }
        });
    }

    @After
    public void tearDown() {
        IGGLogin.sharedInstance().setSessionExpiredListener(null);
        AccountRoutes.setLifecycleSeconds(AccountRoutes.DEFAULT_LIFECYCLE_SECONDS);
    }

    /**
     * Writes the storage key verifyIfNeed reads for its last check, set agoMillis before now.
     */
    private static void lastVerified(long agoMillis) {
        new LocalStorage(IGGSDK.sharedInstance().getApplication(), IGGSession.storageName)
                .writeLong("igg_last_refresh_session_timestamp", System.currentTimeMillis() - agoMillis);
    }

    @Test
    public void verifyIfNeedWithoutOrWithExpiredSession() {
        // With no stored session the answer comes back synchronously, with no error and isExpired
        // false.
        IGGSession.restoreAsCurrent().verifyIfNeed(listener);
        assertEquals(false, result.get()[1]);
        assertTrue(((IGGException) result.get()[0]).isNone());
        assertFalse(((IGGSession) result.get()[2]).isValid());

        // An expiry 1000 ms in the past is answered at once with isExpired true, an error chain
        // and situation "10", without a request.
        session("1", "key", -1000).verifyIfNeed(listener);
        assertEquals("111906<7000", codes(result.get()[0]));
        assertEquals("10", ((IGGException) result.get()[0]).getSituation());
        assertEquals(true, result.get()[1]);
    }

    @Test
    public void verifyIfNeedAsksTheServiceOnceADay() throws Exception {
        // A two-hour lifetime lets the renewed expiry be checked below.
        AccountRoutes.setLifecycleSeconds(7200);
        IGGSession s = serviceSession();
        // Last checked 1 s ago: no request is sent (the count is unchanged) and the answer is
        // synchronous.
        lastVerified(1000);
        int calls = ServiceStandIn.requestCount(VERIFY);
        s.verifyIfNeed(listener);
        assertTrue(((IGGException) result.get()[0]).isNone());
        assertEquals(calls, ServiceStandIn.requestCount(VERIFY));

        result.set(null);
        // Last checked 25 h ago, more than a day, so one request goes out. The expiry is renewed
        // to now + 7200 s, checked to within 5 s.
        lastVerified(25L * 3600 * 1000);
        s.verifyIfNeed(listener);
        Object[] r = await(result);
        assertTrue(((IGGException) r[0]).isNone());
        assertEquals(calls + 1, ServiceStandIn.requestCount(VERIFY));
        long renewedTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .parse(IGGSession.restoreAsCurrent().getTimeToVerify()).getTime();
        assertEquals(System.currentTimeMillis() + 7200 * 1000L, renewedTo, 5000);
        assertEquals(s.getIGGId(), ((IGGSession) r[2]).getIGGId());
    }

    @Test
    public void verifyIfNeedReportsARefusal() {
        IGGSession s = serviceSession();
        // Requests signed with the wrong key are refused; the refusal does not mark the session
        // expired.
        IGGSDK.sharedInstance().setSecretKey("not-the-secret");
        s.verifyIfNeed(listener);
        Object[] r = await(result);
        assertEquals("111904<" + ServiceStandIn.ERROR_BAD_SIGNATURE, codes(r[0]));
        assertEquals(false, r[1]);
    }

    @Test
    public void requestVerifyAccessToken() {
        IGGSession s = serviceSession();
        IGGSession.IGGVerifyAccessTokenListener verify = new IGGSession.IGGVerifyAccessTokenListener() {
            public void onComplete(IGGException e, boolean verified, String profile) {
                result.set(new Object[]{e, verified, profile});
            }
        };
        s.requestVerifyAccessToken(verify);
        Object[] r = await(result);
        assertEquals(true, r[1]);
        assertTrue(((String) r[2]).contains("\"iggid\":\"" + s.getIGGId() + "\""));

        // Once the service expires the token, verification fails with the token error and the
        // global listener receives this session.
        AccountRoutes.expireToken(s.getAccesskey());
        result.set(null);
        s.requestVerifyAccessToken(verify);
        r = await(result);
        assertEquals("111904<" + AccountRoutes.ERROR_TOKEN, codes(r[0]));
        assertEquals(false, r[1]);
        assertEquals(s.getIGGId(), expired.get().getIGGId());
    }
}
