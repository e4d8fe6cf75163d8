/*
 * Checks ConfigUtils.getValueByProperty against the test app's configuration, which must hold
 * CHANNEL_ID as "1001". The second call passes only if BUGLY_ID is absent there or is itself "0",
 * because "0" is also the default.
 */
package com.welnoria.fire.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {
    @Test
    public void readsAPropertyAndFallsBackToTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1001", ConfigUtils.getValueByProperty(context, ConfigUtils.ConfigKey.CHANNEL_ID, "0"));
        assertEquals("0", ConfigUtils.getValueByProperty(context, ConfigUtils.ConfigKey.BUGLY_ID, "0"));
    }
}
