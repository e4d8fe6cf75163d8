/*
 * Tests IGGPayment end to end under Robolectric. Each test builds the object on a real Activity,
 * initializes it with a Recorder listener, and steers results through IabHelper's test hooks and
 * PaymentRoutes' failing switch. The Recorder stores every listener call as a named Object[] whose
 * later slots are the call's arguments, so assertions read results by position. setUp and tearDown
 * reset the shared billing and gateway switches, and tearDown destroys whatever object the payment
 * field still holds. The service and IGGSDK state are shared between tests, so order ids are made
 * unique with nanoTime.
 */
package com.syvitia.sdk.payment.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.trivialdrives.util.IabBroadcastReceiver;
import com.android.trivialdrives.util.IabHelper;
import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.IGGPaymentDeliveryState;
import com.syvitia.sdk.payment.IGGPaymentPurchaseLimitation;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.bean.IGGPaymentGatewayResult;
import com.syvitia.sdk.payment.configure.IGGPaymentConfigure;
import com.syvitia.sdk.payment.google.IGGPayment.IGGPurchaseFailureType;
import com.syvitia.sdk.payment.google.handler.GooglePaymentHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import standin.service.PaymentRoutes;
import standin.service.ServiceStandIn;

/** IGGPayment's jobs, created as the app creates it, against the billing and service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IGGPaymentTest {
    /**
     * JUnit builds a new test object for each test method, so every test starts with an empty
     * Recorder and no events carry over.
     */
    private final Recorder rec = new Recorder();
    /**
     * A "7" followed by nanoTime mod 10^8 gives each test instance a digit-only id of at most nine
     * digits; for example, nanoTime ending in 123456789 gives "723456789".
     */
    private final String iggId = "7" + System.nanoTime() % 100000000L;
    private Activity activity;
    private IGGPayment payment;

    @Before
    public void setUp() {
        // The service has to be up before any IGGPayment reaches the gateway.
        ServiceStandIn.startOnce();
        PaymentRoutes.setFailingForTest(false);
        IabHelper.resetForTest();
        // The loadItems test depends on this to see the Google Play price fields filled in from
        // the SKU details.
        IGGPaymentConfigure.sharedInstance().setGetGooglePlayPrice(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The field is null when the test destroyed its object itself, as the onActivityResult
        // test does.
        if (payment != null) {
            payment.destroy();
        }
        PaymentRoutes.setFailingForTest(false);
        IabHelper.resetForTest();
    }

    @Test
    public void initializeNeedsBillingPermissionThenSetsUpAndStartsTheQuerySchedule() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable PackageInfo is emptied of requested permissions so initialize
        // finds no billing permission. The originals are kept so they can be put back.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] permissions = info.requestedPermissions;
        int[] flags = info.requestedPermissionsFlags;
        info.requestedPermissions = new String[0];
        info.requestedPermissionsFlags = new int[0];
        try {
            new IGGPayment(activity, IGGSDK.sharedInstance().getGameId(), iggId).initialize(rec);
            fail("initialized without the billing permission");
        } catch (RuntimeException expected) {
            // The refusal has to name the billing permission in its message.
            assertTrue(expected.getMessage().contains("com.android.vending.BILLING"));
        }
        // The permissions must be restored before the starts below, or their initialize calls
        // would throw as well.
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = flags;

        // A purchase paid while the gateway is down stays held by Google Play ...
        String order = order();
        // IabHelper now reports item 1002 as paid under this order id, so the flow reaches the
        // gateway.
        IabHelper.setPaidPurchaseForTest("inapp", "1002", order);
        PaymentRoutes.setFailingForTest(true);
        IGGPayment first = start(iggId);
        first.pay("1002");
        // A failed event is {"failed", error, type, purchase}, so slot 2 is the failure type.
        assertEquals(IGGPurchaseFailureType.IGG_GATEWAY, rec.await("failed")[2]);
        first.destroy();
        // A submit the first start's own query schedule still has on its way meets the gateway down too.
        Thread.sleep(500);
        PaymentRoutes.setFailingForTest(false);

        // ... and the next start's query schedule delivers it without being asked.
        payment = new IGGPayment(activity, IGGSDK.sharedInstance().getGameId(), iggId);
        payment.initialize(rec);
        // Availability stays false from initialize until the preparing callback has run, which the
        // next two lines check.
        assertFalse(payment.isAvailable());
        // Slot 1 of a preparing event is its IGGException, and isNone means no error.
        assertTrue(((IGGException) rec.await("preparing")[1]).isNone());
        assertTrue(payment.isAvailable());
        // Slot 2 of a finished event is the Purchase and slot 3 is the gateway result.
        Object[] finished = rec.await("finished");
        assertEquals(order, ((Purchase) finished[2]).getOrderId());
        assertEquals(IGGPaymentDeliveryState.DELIVERED, ((IGGPaymentGatewayResult) finished[3]).getDeliveryState());
        // deliveredTo gives the igg id under which the gateway delivered that order.
        assertEquals(iggId, PaymentRoutes.deliveredTo(order));
    }

    @Test
    public void loadItemsComesFromTheServiceWithGooglePlayPricesAndFallsBackToTheCache() {
        // With an empty igg id, loadItems returns false. take finds the "120105" error without
        // pumping the looper, so that call arrives before loadItems returns, with no item list.
        start("");
        assertFalse(payment.loadItems(rec));
        Object[] empty = rec.take("items");
        assertEquals("120105", ((IGGException) empty[1]).getCode());
        assertNull(empty[2]);

        payment.setIggId(iggId);
        // Only SKU 1001 gets Google Play details, so item 1001 (index 1) has a Google Play price
        // while 1002 (index 2) keeps only its own price, 4.99.
        IabHelper.setSkuDetailsForTest("1001", "NT$30.00", "TWD");
        assertTrue(payment.loadItems(rec));
        // Right after loadItems returns, the limit is still the None value. It becomes 5 only once
        // the items have arrived.
        assertEquals(IGGPaymentPurchaseLimitation.IGGPaymentPurchaseLimitationNone.getValue(), payment.getPurchaseLimit());
        Object[] loaded = rec.await("items");
        assertTrue(((IGGException) loaded[1]).isNone());
        List<IGGGameItem> items = items(loaded[2]);
        assertEquals("[30010001, 1001, 1002, 1099]", ids(items));
        assertEquals("NT$30.00", items.get(1).getPurchase().getGooglePlayCurrencyPrice());
        assertEquals("TWD", items.get(1).getPurchase().getGooglePlayPriceCurrencyCode());
        assertEquals("4.99", items.get(2).getPurchase().getPrice());
        assertNull(items.get(2).getPurchase().getGooglePlayCurrencyPrice());
        assertEquals(5, payment.getPurchaseLimit());

        // With the gateway failing, loadItems still returns true and first hands back the cached
        // list. After the switch is reset, a later items call arrives with the full list of four.
        PaymentRoutes.setFailingForTest(true);
        assertTrue(payment.loadItems(rec));
        assertEquals("[30010001, 1001, 1002, 1099]", ids(items(rec.await("cache")[1])));
        PaymentRoutes.setFailingForTest(false);
        Object[] retried = rec.await("items");
        assertTrue(((IGGException) retried[1]).isNone());
        assertEquals(4, items(retried[2]).size());
        // No second cache call was made; the only one was taken above.
        assertEquals(0, rec.count("cache"));
    }

    @Test
    public void payEndsUnpaidOrIsDeliveredConsumedAndResubmittedWhenUnconsumed() {
        start(iggId);
        payment.loadItems(rec);
        rec.await("items");

        // No paid purchase is set, so the flow ends IAB_CANCELED with a null purchase in slot 3.
        payment.pay("1001");
        Object[] unpaid = rec.await("failed");
        assertEquals(IGGPurchaseFailureType.IAB_CANCELED, unpaid[2]);
        assertNull(unpaid[3]);

        String order = order();
        IabHelper.setPaidPurchaseForTest("inapp", "1001", order);
        payment.pay("1001");
        Object[] finished = rec.await("finished");
        IGGPaymentGatewayResult result = (IGGPaymentGatewayResult) finished[3];
        assertEquals(IGGPaymentDeliveryState.DELIVERED, result.getDeliveryState());
        assertEquals(Integer.valueOf(1001), result.getItem().getId());
        assertEquals(iggId, PaymentRoutes.deliveredTo(order));
        // Consumed: buying it again is an ordinary (here unpaid) flow, not "already owned".
        payment.pay("1001");
        assertEquals(IGGPurchaseFailureType.IAB_CANCELED, rec.await("failed")[2]);

        // This second paid purchase meets a failing gateway, so it is never delivered and stays
        // held.
        String held = order();
        IabHelper.setPaidPurchaseForTest("inapp", "1001", held);
        PaymentRoutes.setFailingForTest(true);
        payment.pay("1001");
        assertEquals(IGGPurchaseFailureType.IGG_GATEWAY, rec.await("failed")[2]);
        assertNull(PaymentRoutes.deliveredTo(held));
        PaymentRoutes.setFailingForTest(false);
        // A new flow would end "already owned"; the held purchase is resubmitted instead.
        payment.pay("1001");
        Object[] resubmitted = rec.await("finished");
        assertEquals(held, ((Purchase) resubmitted[2]).getOrderId());
        assertEquals(IGGPaymentDeliveryState.DELIVERED, ((IGGPaymentGatewayResult) resubmitted[3]).getDeliveryState());
        // The resubmission ends in finished only, and no failed call is recorded for it.
        assertEquals(0, rec.count("failed"));
    }

    @Test
    public void subscribeToStartsTheFlowUnlessOwnedOnGooglePlayOrActiveAtTheGateway() {
        start(iggId);
        // IabHelper now reports subscription 30010001 as paid, so subscribeTo goes straight to a
        // delivered finish.
        IabHelper.setPaidPurchaseForTest("subs", "30010001", order());
        payment.subscribeTo("30010001");
        Object[] finished = rec.await("finished");
        assertEquals("subs", ((Purchase) finished[2]).getItemType());
        assertEquals(IGGPaymentDeliveryState.DELIVERED, ((IGGPaymentGatewayResult) finished[3]).getDeliveryState());

        // For 30010002 the listener gets the recurring callback rather than a flow result.
        payment.subscribeTo("30010002");
        rec.await("recurring");

        // With the paid subscription cleared, a second subscribeTo for the delivered 30010001 is
        // refused at starting with code 120305, and no purchase failure is reported.
        IabHelper.resetForTest();
        payment.subscribeTo("30010001");
        assertEquals("120305", ((IGGException) rec.await("starting")[1]).getCode());
        assertEquals(0, rec.count("failed"));
    }

    @Test
    public void fraudPayPayloadCarriesOrderTypeFiveAndTheRmId() throws Exception {
        start(iggId);
        IabHelper.setPaidPurchaseForTest("inapp", "1002", order());
        payment.fraudPay("1002", "rm-42");
        // The finished Purchase's developer payload is parsed as JSON to read pm_type, rmid and
        // u_id.
        JSONObject payload = new JSONObject(((Purchase) rec.await("finished")[2]).getDeveloperPayload());
        assertEquals("5", payload.getString("pm_type"));
        assertEquals("rm-42", payload.getString("rmid"));
        assertEquals(iggId, payload.getString("u_id"));
        // Both sides are re-serialized through JSONObject so the check does not depend on
        // formatting, and the payload must be what the submit route last received.
        assertEquals(payload.toString(), new JSONObject(
                ServiceStandIn.lastParams(PaymentRoutes.SUBMIT_PATH).get("payload")).toString());
    }

    @Test
    public void onActivityResultBeforeAndAfterDestroyAndDestroyStopsTheReceiver() {
        start(iggId);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Initialize registers one IabBroadcastReceiver, and destroy must remove it.
        assertEquals(1, receivers(app));
        payment.pay("1001");
        // A request code other than GooglePaymentHandler.REQUEST_CODE is not handled. The matching
        // code is handled, and its canceled result is found with take, so the failure is reported
        // during onActivityResult itself.
        assertFalse(payment.onActivityResult(1, Activity.RESULT_OK, new Intent()));
        assertTrue(payment.onActivityResult(GooglePaymentHandler.REQUEST_CODE, Activity.RESULT_CANCELED, new Intent()));
        assertEquals(IGGPurchaseFailureType.IAB_CANCELED, rec.take("failed")[2]);

        payment.destroy();
        assertFalse(payment.isAvailable());
        assertNull(payment.getIABHelper());
        assertEquals(0, receivers(app));
        // After destroy, even the matching request code is no longer handled.
        assertFalse(payment.onActivityResult(GooglePaymentHandler.REQUEST_CODE, Activity.RESULT_OK, new Intent()));
        // Cleared so tearDown does not destroy the object a second time.
        payment = null;
    }

    @Test
    public void payFromThePreparingCallbackStartsTheFlow() {
        // This override replaces the recording, so no preparing event is stored. It checks that
        // pay works when called from inside the preparing callback.
        Recorder paying = new Recorder() {
            @Override
            public void onIGGPurchasePreparingFinished(IGGException result) {
                payment.pay("1001");
            }
        };
        payment = new IGGPayment(activity, IGGSDK.sharedInstance().getGameId(), iggId);
        payment.initialize(paying);
        assertEquals(IGGPurchaseFailureType.IAB_CANCELED, paying.await("failed")[2]);
    }

    /**
     * Stores the object in the field so tearDown destroys it, and returns only after a preparing
     * call with no error.
     */
    private IGGPayment start(String id) {
        payment = new IGGPayment(activity, IGGSDK.sharedInstance().getGameId(), id);
        payment.initialize(rec);
        assertTrue(((IGGException) rec.await("preparing")[1]).isNone());
        return payment;
    }

    private static String order() {
        // nanoTime keeps order ids distinct between calls and tests, so gateway delivery records
        // never match an earlier purchase.
        return "GPA.test-" + System.nanoTime();
    }

    /**
     * Counts only IabBroadcastReceiver registrations among all of the app's receivers.
     */
    private static int receivers(ShadowApplication app) {
        int n = 0;
        for (ShadowApplication.Wrapper w : app.getRegisteredReceivers()) {
            n += w.getBroadcastReceiver() instanceof IabBroadcastReceiver ? 1 : 0;
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private static List<IGGGameItem> items(Object o) {
        return (List<IGGGameItem>) o;
    }

    private static String ids(List<IGGGameItem> items) {
        List<Integer> ids = new ArrayList<Integer>();
        for (IGGGameItem item : items) {
            ids.add(item.getId());
        }
        return ids.toString();
    }

    /** Records the listener calls; await idles the main looper until one arrives. */
    private static class Recorder implements IGGPayment.IGGPurchaseListener, IGGPayment.IGGPaymentItemsListener {
        /**
         * Events are kept in arrival order. Slot 0 is the callback name, and the rest are its
         * arguments in parameter order.
         */
        private final List<Object[]> events = new ArrayList<Object[]>();

        Object[] await(String name) {
            // Each pass within the 20 s deadline idles the main looper to run posted callbacks,
            // then sleeps 10 ms so background work can post more. On timeout the error lists the
            // calls recorded so far.
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (count(name) > 0) {
                    return take(name);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            throw new AssertionError("no " + name + " call; calls: " + names());
        }

        /**
         * Removes the first match so a later await for the same name waits for a new call.
         * Removing inside the loop is safe only because the method returns at once.
         */
        Object[] take(String name) {
            for (Object[] e : events) {
                if (e[0].equals(name)) {
                    events.remove(e);
                    return e;
                }
            }
            throw new AssertionError("no " + name + " call; calls: " + names());
        }

        int count(String name) {
            int n = 0;
            for (Object[] e : events) {
                n += e[0].equals(name) ? 1 : 0;
            }
            return n;
        }

        /**
         * Each entry is name:first argument, used only in failure messages.
         */
        private List<String> names() {
            List<String> names = new ArrayList<String>();
            for (Object[] e : events) {
                names.add(e[0] + ":" + e[1]);
            }
            return names;
        }

        public void onIGGPurchaseFinished(IGGException error, Purchase purchase, IGGPaymentGatewayResult r) {
            events.add(new Object[]{"finished", error, purchase, r});
        }

        public void onIGGPurchasePreparingFinished(IGGException result) {
            events.add(new Object[]{"preparing", result});
        }

        public void onIGGPurchaseStartingFinished(IGGException error) {
            events.add(new Object[]{"starting", error});
        }

        public void onIGGSubscriptionShouldMakeRecurringPaymentsInstead(IGGGameItem subItem) {
            events.add(new Object[]{"recurring", subItem});
        }

        public void onIGGPurchaseFailed(IGGException error, IGGPurchaseFailureType type, Purchase purchase) {
            events.add(new Object[]{"failed", error, type, purchase});
        }

        public void onPaymentItemsLoadFinished(IGGException error, List<IGGGameItem> items) {
            events.add(new Object[]{"items", error, items});
        }

        public void onLoadCachePaymentItemsFinished(List<IGGGameItem> items) {
            events.add(new Object[]{"cache", items});
        }
    }
}
