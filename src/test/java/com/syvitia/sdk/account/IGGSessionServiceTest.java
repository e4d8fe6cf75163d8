/*
 * Tests logins and session requests against a local service that setUp starts. Each request is
 * asynchronous: its listener stores {exception, value} in the shared result, and next waits for
 * that answer and then clears it. Accounts, tokens and bindings are created directly through
 * AccountRoutes, so each assertion shows what the session read from or wrote to the service. Error
 * chains are compared as strings built by SdkTests.codes.
 */
package com.syvitia.sdk.account;

import static com.syvitia.sdk.SdkTests.*;
import static org.junit.Assert.*;

import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.service.AccountRoutes;
import standin.service.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class IGGSessionServiceTest {
    /**
     * Shared answer slot: every listener writes a two-element array here, and null means no answer
     * has arrived yet.
     */
    private final AtomicReference<Object[]> result = new AtomicReference<Object[]>();

    private final IGGSession.IGGAccountInfoListener info = new IGGSession.IGGAccountInfoListener() {
        public void onComplete(IGGException e, String accountInfo) {
            result.set(new Object[]{e, accountInfo});
        }
    };
    private final IGGSession.CheckBoundResultListener bindings = new IGGSession.CheckBoundResultListener() {
        public void onComplete(IGGException e, List<String> list) {
            result.set(new Object[]{e, list});
        }
    };
    private final IGGSession.IGGBindThirdPartyAccountListener bindThird = new IGGSession.IGGBindThirdPartyAccountListener() {
        public void onComplete(IGGException e, String iggId) {
            result.set(new Object[]{e, iggId});
        }
    };
    private final IGGSession.IGGBindEmailListener bindEmail = new IGGSession.IGGBindEmailListener() {
        public void onBind(IGGException e, boolean bound, String email) {
            result.set(new Object[]{e, email});
        }
    };
    private final IGGLogin.IGGLoginListener login = new IGGLogin.IGGLoginListener() {
        public void onLoginFinished(IGGException e, IGGSession session) {
            result.set(new Object[]{e, session});
        }
    };

    @Before
    public void setUp() {
        ServiceStandIn.startOnce();
    }

    /**
     * await idles the paused main looper until an answer arrives, for at most 10 s. The slot is
     * then reset so the following request cannot return this stale answer.
     */
    private Object[] next() {
        Object[] r = await(result);
        result.set(null);
        return r;
    }

    @Test
    public void logins() {
        IGGLogin.sharedInstance().loginAsGuest(login);
        IGGSession guest = (IGGSession) next()[1];
        // A finished login becomes the current session.
        assertSame(IGGSession.currentSession, guest);
        assertEquals(IGGSDKConstant.IGGLoginType.GUEST, guest.getLoginType());
        IGGLogin.sharedInstance().loginAsGuest(login);
        // A second guest login gives back the same account id rather than a new account.
        assertEquals(guest.getIGGId(), ((IGGSession) next()[1]).getIGGId());

        IGGThirdPartyAuthorizationProfile gp = new IGGThirdPartyAuthorizationProfile(
                IGGThirdPartyAuthorizationProfile.PLATFORM_GOOGLE_PLAY, "gp-login");
        IGGLogin.sharedInstance().loginWithThirdPartyAccount(gp, login);
        IGGSession third = (IGGSession) next()[1];
        assertEquals(IGGSDKConstant.IGGLoginType.GOOGLE_PLAY, third.getLoginType());
        // A third-party login gives a bound, valid and unexpired session that carries the access
        // key it was given.
        assertTrue(third.isHasBind() && third.isValid() && !third.isSessionExpired());
        assertEquals("gp-login", third.getThirdPlatformAccessKey());
        assertNotEquals(guest.getIGGId(), third.getIGGId());
    }

    @Test
    public void accountInfoAndBindingProfile() {
        IGGSession s = serviceSession();
        // The binding exists only on the service, so the profile below has to come from a service
        // request.
        AccountRoutes.bindPlatform(s.getIGGId(), "google_play", "gp-1");
        s.requestAccountInfo(info);
        assertTrue(((String) next()[1]).contains("\"iggid\":\"" + s.getIGGId() + "\""));

        // A null platform lists every binding, one "platform:id" entry each. Asking for a platform
        // with no binding gives an empty list, not an error.
        s.requestBindingProfile(null, bindings);
        List<?> all = (List<?>) next()[1];
        assertEquals(1, all.size());
        assertTrue(all.get(0).toString().contains("google_play:gp-1"));
        s.requestBindingProfile("facebook", bindings);
        assertEquals(0, ((List<?>) next()[1]).size());
    }

    @Test
    public void bindToThirdPartyAccount() {
        IGGSession s = serviceSession();
        s.bindToThirdPartyAccount(new IGGThirdPartyAuthorizationProfile("facebook", "fb-1"), bindThird);
        Object[] r = next();
        // A successful bind still reports an exception object, one whose isNone is true.
        assertTrue(((IGGException) r[0]).isNone());
        assertEquals("0", r[1]);

        // This platform id is bound to another account first, so the bind by a second account has
        // to fail.
        String other = AccountRoutes.createAccount();
        AccountRoutes.bindPlatform(other, "facebook", "fb-2");
        IGGSession mine = serviceSession();
        mine.bindToThirdPartyAccount(new IGGThirdPartyAuthorizationProfile("facebook", "fb-2"), bindThird);
        r = next();
        // The failure gives an outer code chained to an underlying one. The value returned is the
        // id of the account that already holds the binding.
        assertEquals("111411<12204", codes(r[0]));
        assertEquals(other, r[1]);
    }

    @Test
    public void bindToEmail() {
        IGGSession s = serviceSession();
        // Binding without a verification code: the service stores the MD5 of the password, not the
        // password itself.
        s.bindToEmail("a@example.com", "secret", bindEmail);
        assertEquals("a@example.com", next()[1]);
        assertEquals(ServiceStandIn.md5("secret"), AccountRoutes.emailPasswordOf("a@example.com"));

        IGGSession t = serviceSession();
        // A wrong code fails with the service's verification error as the underlying code. A code
        // issued for that address then binds it to the account.
        t.bindToEmail("b@example.com", "pw", "000000x", bindEmail);
        assertEquals("111613<" + AccountRoutes.ERROR_VERIFICATION_CODE, codes(next()[0]));
        t.bindToEmail("b@example.com", "pw", AccountRoutes.issueVerificationCode("b@example.com"), bindEmail);
        assertEquals("b@example.com", next()[1]);
        assertEquals("b@example.com", AccountRoutes.emailOf(t.getIGGId()));
    }

    @Test
    public void unreachableService() {
        IGGSession s = serviceSession();
        // With the service stopped, both requests fail. The finally block restarts the service so
        // later tests find it running.
        ServiceStandIn.stop();
        try {
            s.requestAccountInfo(info);
            // Both failures share the same underlying code, while the outer code differs per
            // operation.
            assertEquals("112102<3000", codes(next()[0]));
            s.bindToEmail("c@example.com", "pw", bindEmail);
            assertEquals("111606<3000", codes(next()[0]));
        } finally {
            ServiceStandIn.startOnce();
        }
    }
}
