/*
 * Checks the game's payment calls on MyPlatform against the IabHelper test hooks and the payment
 * and account routes. Most steps log in with payment first, so billing setup is done before a
 * purchase is asked for. Before each call, clear() empties pfPayResponse and pfSendCommonUIEvent,
 * and payResponse then waits for JSON whose result field names the outcome. A purchase made ready
 * with IabHelper.setPaidPurchaseForTest is delivered, with a payload built from the game's
 * common-data values. Without one, the request ends cancelled. The last test also sends an
 * activity result, a new intent and the pause-to-destroy lifecycle through the Fire controller.
 */
package com.welnoria.fire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.trivialdrives.util.IabHelper;
import com.syvitia.sdk.payment.google.handler.GooglePaymentHandler;
import com.welnoria.dragon.test.Fire;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import standin.service.AccountRoutes;
import standin.service.PaymentRoutes;
import standin.service.ServiceStandIn;

/** pfPayRequest, rechargeThird and the lifecycle forwarding, against the billing and service stand-ins. */
public class BridgePayTest extends BridgeTestBase {

    /**
     * Both keys must be null before a call, so await matches only what the next call produces, not
     * an older response holding the same result.
     */
    private static void clear() {
        set("pfPayResponse", null);
        set("pfSendCommonUIEvent", null);
    }

    @Test
    public void payRequest() throws Exception {
        clear();
        // Before any login, the request fails at once with reason not logged in.
        MyPlatform.pfPayRequest(0);
        assertEquals("not logged in", payResponse("failed").getString("reason"));

        loginWithPayment();
        set("pfGetPayId", "1001");
        clear();
        MyPlatform.pfPayRequest(0);
        // No purchase is prepared for item 1001, so the billing flow ends cancelled.
        payResponse("cancelled");

        String order = "GPA." + System.nanoTime();
        // Prepares a paid in-app purchase of item 1002 with a unique order id, which the next
        // request will find as bought.
        IabHelper.setPaidPurchaseForTest("inapp", "1002", order);
        set("pfGetPayId", "1002");
        set("pfGetAid", "7");
        set("pfGetPid", "p42");
        set("pfGetServerID", "3");
        set("pfGetUMOrderID", "um-" + order);
        // pfOperate(18) and pfOperate(10) run after the values are set and before paying. Their
        // effect is not asserted directly, only the payload that follows.
        MyPlatform.pfOperate(18);
        MyPlatform.pfOperate(10);
        clear();
        MyPlatform.pfPayRequest(0);
        JSONObject paid = payResponse("delivered");
        assertEquals(order + "|1002", paid.getString("orderId") + "|" + paid.getString("item"));
        JSONObject payload = new JSONObject(paid.getString("payload"));
        // The payload repeats two values under a second key: server_id matches serverId (3) and
        // cha_id matches pid (p42).
        assertEquals("7|p42|3|um-" + order + "|3|p42", payload.getString("aid") + "|" + payload.getString("pid")
                + "|" + payload.getString("serverId") + "|" + payload.getString("orderId")
                + "|" + payload.getString("server_id") + "|" + payload.getString("cha_id"));
        // The payment routes recorded a delivery for this order id.
        assertNotNull(PaymentRoutes.deliveredTo(order));
    }

    @Test
    public void rechargeThirdEachType() throws Exception {
        loginWithPayment();
        clear();
        // Type 0 for item 1001, with no purchase prepared, ends cancelled.
        MyPlatform.rechargeThird(0, "<igg><item_id>1001</item_id></igg>");
        payResponse("cancelled");

        String order = "GPA." + System.nanoTime();
        IabHelper.setPaidPurchaseForTest("subs", "30010001", order);
        // Counted first, so the assertion below shows the subscription purchase made exactly one
        // status check.
        int checks = ServiceStandIn.requestCount(PaymentRoutes.SUBSCRIPTION_STATUS_PATH);
        clear();
        MyPlatform.rechargeThird(1, "<igg><item_id>30010001</item_id></igg>");
        assertEquals(order, payResponse("delivered").getString("orderId"));
        assertEquals(checks + 1, ServiceStandIn.requestCount(PaymentRoutes.SUBSCRIPTION_STATUS_PATH));
        clear();
        // Asking again for the same subscription answers recurring instead of delivering it a
        // second time.
        MyPlatform.rechargeThird(1, "<igg><item_id>30010001</item_id></igg>");
        assertEquals("30010001", payResponse("recurring").getString("item"));

        IabHelper.setPaidPurchaseForTest("inapp", "1001", order + "-2");
        clear();
        // Type 2 adds pm_type 5 to the payload and copies the rm_id element into rmid.
        MyPlatform.rechargeThird(2, "<igg><item_id>1001</item_id><rm_id>rm-9</rm_id></igg>");
        JSONObject payload = new JSONObject(payResponse("delivered").getString("payload"));
        assertEquals("5|rm-9", payload.getString("pm_type") + "|" + payload.getString("rmid"));

        clear();
        MyPlatform.rechargeThird(2, "<igg><item_id>1001</item_id></igg>");
        // Type 2 without rm_id is answered by a rechargeThird event carrying a reason, not by a
        // pay response.
        assertEquals("missing rm_id", event("rechargeThird").getString("reason"));
    }

    @Test
    public void lifecycleReachesPaymentAndPushMarker() throws Exception {
        loginWithPayment();
        IabHelper.setPaidPurchaseForTest("inapp", "1001", "GPA." + System.nanoTime());
        set("pfGetPayId", "1001");
        clear();
        MyPlatform.pfPayRequest(0);
        // onActivityResult is protected on Activity, so reflection with setAccessible calls it the
        // way the system would after the billing screen.
        Method result = Fire.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // A cancelled result with the payment handler's request code and no data ends the pending
        // payment as cancelled.
        result.invoke(fire, GooglePaymentHandler.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        payResponse("cancelled");

        int pushes = ServiceStandIn.requestCount(AccountRoutes.PUSH_STATE_PATH);
        // A new intent carrying messageId and messageState is expected to send the state to the
        // push path. The loop polls up to 500 times, 10 ms each, for that request count to change.
        controller.newIntent(new Intent().putExtra("messageId", "m-1").putExtra("messageState", "opened"));
        for (int i = 0; i < 500 && ServiceStandIn.requestCount(AccountRoutes.PUSH_STATE_PATH) == pushes; i++) {
            Thread.sleep(10);
        }
        assertEquals("opened", ServiceStandIn.lastParams(AccountRoutes.PUSH_STATE_PATH).get("state"));

        // The billing purchases-updated receiver is registered while the activity is alive, and
        // gone once it is destroyed.
        assertTrue(billingReceiverRegistered());
        controller.pause().stop().destroy();
        assertFalse(billingReceiverRegistered());
    }

    /**
     * Scans the application's registered receivers for an intent filter with the billing
     * purchases-updated action.
     */
    private boolean billingReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(fire.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("com.android.vending.billing.PURCHASES_UPDATED")) return true;
        }
        return false;
    }
}
