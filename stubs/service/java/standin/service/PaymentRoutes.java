/*
 * Stand-in for the payment service of the game's SDK: routes of ServiceStandIn, answering as
 * com.syvitia.sdk.payment (IGGPaymentCardsLoader, IGGPaymentGateway, PaymentGateway) parse them.
 * Not project code. It takes no money: it only records the orders the client submits.
 *
 * - /payment/cards: the game's cards: in-app items, subscription items, purchase limit.
 * - /payment/google/submit and /payment/google/subscription/submit: delivers an order once per
 *   order id ("delivered"); a later submit of the same order answers "already_delivered". A
 *   delivered subscription is active for its IGG id for 30 days.
 * - /payment/subscription/status: whether the IGG id has that subscription active.
 * Test helpers (static): setFailingForTest (every payment route answers ERROR_UNAVAILABLE),
 * deliveredTo(orderId); the last request of a path is ServiceStandIn.lastParams(path).
 */
package standin.service;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class PaymentRoutes {
    public static final String CARDS_PATH = "/payment/cards";
    public static final String SUBMIT_PATH = "/payment/google/submit";
    public static final String SUBSCRIPTION_SUBMIT_PATH = "/payment/google/subscription/submit";
    public static final String SUBSCRIPTION_STATUS_PATH = "/payment/subscription/status";
    public static final int ERROR_UNAVAILABLE = 503;
    public static final int RETRY_INTERVAL_SECONDS = 30;
    private static final long SUBSCRIPTION_MILLIS = 30L * 24 * 3600 * 1000;

    /** order id -> IGG id it was delivered to */
    private static final Map<String, String> delivered = new HashMap<String, String>();
    /** "iggId|itemId" -> expiry millis */
    private static final Map<String, Long> subscriptions = new HashMap<String, Long>();
    private static boolean failing;

    static void register() {
        ServiceStandIn.register(CARDS_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                checkAvailable();
                return ServiceStandIn.obj(
                        "items", Arrays.asList(
                                item(1001, 1, 0, "60 Gems", "0.99", null),
                                item(1002, 1, 0, "330 Gems", "4.99", null),
                                item(1099, 99, 1, "Monthly card gems", "0.99", 30010001)),
                        "subscriptions", Arrays.asList(
                                item(30010001, 2, 0, "Monthly card", "4.99", null)),
                        "purchase_limit", 5);
            }
        });
        ServiceStandIn.register(SUBMIT_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                return submit(p, false);
            }
        });
        ServiceStandIn.register(SUBSCRIPTION_SUBMIT_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                return submit(p, true);
            }
        });
        ServiceStandIn.register(SUBSCRIPTION_STATUS_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                checkAvailable();
                String itemId = ServiceStandIn.require(p, "item_id");
                Long expiry = subscriptions.get(ServiceStandIn.require(p, "igg_id") + "|" + itemId);
                boolean active = expiry != null && expiry > System.currentTimeMillis();
                return ServiceStandIn.obj("item_id", itemId, "active", active,
                        "expire_at", active ? utc(expiry) : null);
            }
        });
    }

    private static Object submit(Map<String, String> p, boolean subscription) throws ServiceStandIn.Failure {
        checkAvailable();
        String iggId = ServiceStandIn.require(p, "igg_id");
        String orderId = ServiceStandIn.require(p, "order_id");
        String productId = ServiceStandIn.require(p, "product_id");
        ServiceStandIn.require(p, "purchase_data");
        ServiceStandIn.require(p, "signature");
        String state = "already_delivered";
        if (!delivered.containsKey(orderId)) {
            delivered.put(orderId, iggId);
            state = "delivered";
            if (subscription) {
                subscriptions.put(iggId + "|" + productId, System.currentTimeMillis() + SUBSCRIPTION_MILLIS);
            }
        }
        return ServiceStandIn.obj("state", state, "igg_id", delivered.get(orderId), "order_id", orderId,
                "retry_interval", RETRY_INTERVAL_SECONDS);
    }

    private static void checkAvailable() throws ServiceStandIn.Failure {
        if (failing) {
            throw new ServiceStandIn.Failure(ERROR_UNAVAILABLE);
        }
    }

    private static Map<String, Object> item(int id, int category, int type, String title, String price,
                                            Integer associatedSubscription) {
        return ServiceStandIn.obj("id", id, "category", category, "type", type, "title", title,
                "price", price, "currency", "USD", "associated_subscription_item_id", associatedSubscription);
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Test helper: while true, every payment route answers ERROR_UNAVAILABLE. */
    public static void setFailingForTest(boolean fail) {
        synchronized (ServiceStandIn.LOCK) {
            failing = fail;
        }
    }

    /** Test helper: the IGG id the order was delivered to, or null. */
    public static String deliveredTo(String orderId) {
        synchronized (ServiceStandIn.LOCK) {
            return delivered.get(orderId);
        }
    }
}
