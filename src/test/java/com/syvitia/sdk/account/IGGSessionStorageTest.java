/*
 * Checks that a session is kept in LocalStorage and read back. quickCreate stores the session,
 * writing the expiry under "timetoverify" as UTC text, while getTimeToVerify shows the same
 * instant in the default time zone. The test restores the session, persists extra data,
 * invalidates the session and then checks the restored copy, in that order.
 */
package com.syvitia.sdk.account;

import static org.junit.Assert.*;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.util.LocalStorage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IGGSessionStorageTest {

    @Test
    public void sessionIsKeptOnTheDevice() throws Exception {
        // With nothing stored yet, restoring gives a session that is not valid.
        assertFalse(IGGSession.restoreAsCurrent().isValid());
        TimeZone saved = TimeZone.getDefault();
        // A non-UTC default zone makes the UTC and local text differ. The zone is restored in
        // finally so other tests see the usual default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // Rounded down to whole seconds to match the text format's second precision. For
            // example, at 1,000,500 ms this gives (1000 + 3600) s = 4,600,000 ms, which makes the
            // round trip through text exact.
            long expiry = (System.currentTimeMillis() / 1000 + 3600) * 1000;
            IGGSession s = IGGSession.quickCreate(IGGSDKConstant.IGGLoginType.FACEBOOK, "7", "key", true,
                    "" + expiry, "fb-token", "facebook:1");
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            LocalStorage stored = new LocalStorage(IGGSDK.sharedInstance().getApplication(), IGGSession.storageName);
            assertEquals(utc.format(new Date(expiry)), stored.readString("timetoverify"));

            IGGSession r = IGGSession.restoreAsCurrent();
            assertSame(r, IGGSession.currentSession);
            // Unlike the stored value, the getter formats the expiry in the default zone.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(expiry)), s.getTimeToVerify());
            assertEquals(IGGSDKConstant.IGGLoginType.FACEBOOK, r.getLoginType());
            assertEquals("7|key|true|fb-token|facebook:1", r.getIGGId() + "|" + r.getAccesskey() + "|" + r.isHasBind()
                    + "|" + r.getThirdPlatformAccessKey() + "|" + r.getThirdPlatformId());
            assertTrue(r.isValid());
            assertFalse(r.isSessionExpired());

            r.setExtra(Collections.singletonMap("server", "s1"));
            assertEquals(Collections.singletonMap("server", "s1"), IGGSession.restoreAsCurrent().getExtra());

            // Invalidating returns null but leaves the session stored: it still restores as valid,
            // yet expired, under the same id.
            assertNull(IGGSession.invalidateCurrentSession());
            IGGSession expired = IGGSession.restoreAsCurrent();
            assertTrue(expired.isValid());
            assertTrue(expired.isSessionExpired());
            assertEquals("7", expired.getIGGId());
            // An empty expiry text makes a session invalid.
            assertFalse(IGGSession.quickCreate(IGGSDKConstant.IGGLoginType.GUEST, "8", "", false, "", "", "").isValid());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
