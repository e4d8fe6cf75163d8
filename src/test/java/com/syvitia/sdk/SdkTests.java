package com.syvitia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvitia.sdk.account.IGGSession;
import com.syvitia.sdk.error.IGGException;

import java.util.concurrent.atomic.AtomicReference;

import standin.service.AccountRoutes;

/** Shared by the SDK tests: waiting for service answers (main looper is paused) and sessions. */
public final class SdkTests {
    public interface Check {
        boolean done();
    }

    /** Idles the main looper until the check holds (10 s at most). */
    public static void until(Check check) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Object[] await(final AtomicReference<Object[]> result) {
        until(new Check() {
            public boolean done() {
                return result.get() != null;
            }
        });
        return result.get();
    }

    /** The exception's code and its underlying codes, e.g. "111411<12204". */
    public static String codes(Object exception) {
        StringBuilder sb = new StringBuilder();
        for (IGGException e = (IGGException) exception; e != null; e = e.getUnderlyingException()) {
            sb.append(sb.length() > 0 ? "<" : "").append(e.getCode());
        }
        return sb.toString();
    }

    /** Stores and returns a guest session with the given token, valid for validMillis. */
    public static IGGSession session(String iggId, String token, long validMillis) {
        return IGGSession.quickCreate(IGGSDKConstant.IGGLoginType.GUEST, iggId, token, false,
                "" + (System.currentTimeMillis() + validMillis), "", "");
    }

    /** A stored session of a new account of the service stand-in, valid for an hour. */
    public static IGGSession serviceSession() {
        String iggId = AccountRoutes.createAccount();
        return session(iggId, AccountRoutes.issueToken(iggId), 3600000L);
    }
}
