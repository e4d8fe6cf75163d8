/*
 * Fetches the game's payment catalogue with one GET through PaymentServiceCall, then turns the
 * answer's data object into a Result of two item lists and a purchase limit. Each answer leads to
 * exactly one listener call: the service call's own failure as it came, a parse failure under
 * LOAD_ERROR, or the none exception with a filled Result. Only the region and game id fixed at
 * construction are kept, so one loader can run several loads.
 */
package com.syvitia.sdk.payment.google.composing;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.IGGPaymentPurchaseLimitation;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.utils.PaymentServiceCall;
import com.syvitia.sdk.service.request.IGGServiceRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the game's payment cards from the payment service: the in-app items, the subscription
 * items and the purchase limit. The call is signed with the SDK's game id; region and the loader's
 * game id go along as "region" and "app_id".
 */
public class IGGPaymentCardsLoader {
    public static final String CARDS_PATH = "/payment/cards";
    /**
     * The job code PaymentServiceCall puts on every failure of this call, and the code this loader
     * uses for its own parse failure.
     */
    static final String LOAD_ERROR = "120101";

    public interface IGGPaymentCardsLoadedListener {
        /** result is null when error is not none. */
        void onPaymentCardsLoaded(IGGException error, Result result);
    }

    /**
     * The getters hand out the very lists built in items(), so a caller that changes a list
     * changes it inside the Result too.
     */
    public static class Result {
        private final ArrayList<IGGGameItem> items;
        private final ArrayList<IGGGameItem> subItems;
        private final int purchaseLimit;

        Result(ArrayList<IGGGameItem> items, ArrayList<IGGGameItem> subItems, int purchaseLimit) {
            this.items = items;
            this.subItems = subItems;
            this.purchaseLimit = purchaseLimit;
        }

        public ArrayList<IGGGameItem> getIGGGameItems() {
            return items;
        }

        public ArrayList<IGGGameItem> getIGGGameSubItems() {
            return subItems;
        }

        public int getPurchaseLimit() {
            return purchaseLimit;
        }
    }

    private final String region;
    private final String gameId;

    public IGGPaymentCardsLoader(String region, String gameId) {
        this.region = region;
        this.gameId = gameId;
    }

    /**
     * Returns at once; the outcome arrives later through the listener.
     */
    public void loadItems(final IGGPaymentCardsLoadedListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("region", region);
        params.put("app_id", gameId);
        PaymentServiceCall.call(CARDS_PATH, IGGServiceRequest.RequestMethod.GET, params,
                IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey(), LOAD_ERROR,
                new PaymentServiceCall.Listener() {
                    public void onAnswer(IGGException error, JSONObject data) {
                        // This error already carries LOAD_ERROR as its job code, so it is passed
                        // on unchanged.
                        if (error.isOccurred()) {
                            listener.onPaymentCardsLoaded(error, null);
                            return;
                        }
                        Result result;
                        try {
                            // A missing "items" or "subscriptions" array gives an empty list, and
                            // a missing purchase_limit falls back to the value of
                            // IGGPaymentPurchaseLimitationNone.
                            result = new Result(items(data.optJSONArray("items")),
                                    items(data.optJSONArray("subscriptions")),
                                    data.optInt("purchase_limit",
                                            IGGPaymentPurchaseLimitation.IGGPaymentPurchaseLimitationNone.getValue()));
                        } catch (JSONException e) {
                            // Reached when an entry is not an object, has no integer "id", or has
                            // an associated subscription id that is not an integer; the error has
                            // the same shape PaymentServiceCall gives an unreadable answer.
                            listener.onPaymentCardsLoaded(IGGException.exception(LOAD_ERROR, "10")
                                    .underlyingException(IGGException.exception("5001")), null);
                            return;
                        }
                        // Here error is the none exception.
                        listener.onPaymentCardsLoaded(error, result);
                    }
                });
    }

    /**
     * Only "id" is required; the other fields fall back to 0 or "". An absent or JSON-null
     * associated_subscription_item_id gives null. For example,
     * {"id":5,"associated_subscription_item_id":null} yields id 5, category 0, type 0, title "",
     * association null.
     */
    private static ArrayList<IGGGameItem> items(JSONArray array) throws JSONException {
        ArrayList<IGGGameItem> items = new ArrayList<IGGGameItem>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            items.add(new IGGGameItem(o.getInt("id"), o.optInt("category"), o.optInt("type"), o.optString("title"),
                    o.isNull("associated_subscription_item_id") ? null : Integer.valueOf(o.getInt("associated_subscription_item_id")),
                    o.optString("price"), o.optString("currency")));
        }
        return items;
    }
}
