/*
 * Checks the float forms of SharedPreferencesUtil: "scale" reads as the caller's default 1.5 until
 * a value is stored, then as the stored 2.5 although the read still passes 1.5. A zero delta
 * demands exact equality.
 */
package com.welnoria.fire.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest {
    @Test
    public void floatKeepsTheCallersDefaultUntilStored() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1.5f, SharedPreferencesUtil.getSharedPrefencesData(context, "scale", 1.5f), 0f);
        SharedPreferencesUtil.setDataSharedPrefences(context, "scale", 2.5f);
        assertEquals(2.5f, SharedPreferencesUtil.getSharedPrefencesData(context, "scale", 1.5f), 0f);
    }
}
