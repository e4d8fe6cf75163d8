/*
 * Launching CYSplashActivity with messageId and messageState extras must send exactly one
 * push-state report and then blank the extras. A pause/resume and an onMessageUpdateState call
 * with an empty intent must add no report. Counts are taken relative to the figure read before
 * launch, because the service and its counters are shared.
 */
package com.syvitia.sdk.push;

import static org.junit.Assert.*;

import android.content.Intent;

import com.syvitia.sdk.SdkTests;
import com.welnoria.dragon.test.CYSplashActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.service.AccountRoutes;
import standin.service.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class IGGMessageMarkerTest {

    @Test
    public void splashReportsTheMessageStateOnce() throws Exception {
        ServiceStandIn.startOnce();
        final int before = ServiceStandIn.requestCount(AccountRoutes.PUSH_STATE_PATH);
        Intent intent = new Intent().putExtra("messageId", "msg-42").putExtra("messageState", "2");
        ActivityController<CYSplashActivity> splash = Robolectric.buildActivity(CYSplashActivity.class, intent).setup();
        // Blocks until the push-state route has seen at least one more request than before launch.
        SdkTests.until(new SdkTests.Check() {
            public boolean done() {
                return ServiceStandIn.requestCount(AccountRoutes.PUSH_STATE_PATH) > before;
            }
        });
        Map<String, String> report = ServiceStandIn.lastParams(AccountRoutes.PUSH_STATE_PATH);
        assertEquals("msg-42", report.get("message_id"));
        assertEquals("2", report.get("state"));
        Intent now = splash.get().getIntent();
        // After reporting, the extras are overwritten with "" and "0" so the same message is not
        // reported again.
        assertEquals("", now.getStringExtra("messageId"));
        assertEquals("0", now.getStringExtra("messageState"));

        splash.pause().resume();
        IGGMessageMarker.onMessageUpdateState(new Intent());
        // The 300 ms pause gives any further report time to arrive before the count is checked to
        // be exactly one more.
        Thread.sleep(300);
        assertEquals(before + 1, ServiceStandIn.requestCount(AccountRoutes.PUSH_STATE_PATH));
    }
}
