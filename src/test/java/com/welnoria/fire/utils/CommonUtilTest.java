/*
 * Runs four independent Robolectric tests of CommonUtil's static helpers, each comparing one
 * helper's string result. The time-zone and android-id tests first change shared state (the JVM
 * default zone and the Secure ANDROID_ID setting). The IP test has no fixed answer and accepts any
 * address that the machine's own interfaces qualify.
 */
package com.welnoria.fire.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The CommonUtil rules initSDK gives the game (time zone, android id, device IP), and the app list's packing. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void timeZoneIsTheRawOffsetInWholeHoursTowardZero() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // Minutes are dropped toward zero: Kolkata at +5:30 gives "+5" and St. John's at -3:30
            // gives "-3", not "-4". Positive hours carry a plus sign and zero has none.
            String[][] cases = {{"Asia/Kolkata", "+5"}, {"America/St_Johns", "-3"}, {"UTC", "0"}, {"Asia/Tokyo", "+9"}};
            for (String[] c : cases) {
                TimeZone.setDefault(TimeZone.getTimeZone(c[0]));
                assertEquals(c[0], c[1], CommonUtil.getTimeZone());
            }
        } finally {
            // setDefault changes the zone for the whole JVM, so the finally block restores it even
            // when an assertion fails, which keeps later tests unaffected.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void androidIdFallsBackToUnknown() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", CommonUtil.getAndroidId(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("unknown", CommonUtil.getAndroidId(context));
    }

    @Test
    public void compressStringPacksTwoUtf8BytesPerChar() {
        // "a\u00e9" is 61 C3 A9: the high byte of C3 stays clear of the sign of A9
        assertEquals("\u61c3\ua900", CommonUtil.compressString("a\u00e9"));
    }

    @Test
    public void deviceIpSkipsLoopbackAndIpv6() throws Exception {
        List<String> candidates = new ArrayList<String>();
        // The accepted set is built from the same java.net interfaces the helper can see, since
        // the answer depends on the machine running the test.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !"127.0.0.1".equals(a.getHostAddress())) {
                    candidates.add(a.getHostAddress());
                }
            }
        }
        String ip = CommonUtil.getDeviceIps();
        if (candidates.isEmpty()) {
            assertEquals("unknown", ip);
        } else {
            assertTrue(ip + " not in " + candidates, candidates.contains(ip));
        }
    }
}
