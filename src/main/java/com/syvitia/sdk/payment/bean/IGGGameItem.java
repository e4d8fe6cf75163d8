/*
 * Holds one item of the payment service's cards: its id, category, type, title and associated
 * subscription, plus a purchase part with prices. All of the item's own fields are final. In the
 * purchase part, the service's price and currency are also fixed, and only the Google Play price
 * and currency code can change, filled in later through their setters.
 */
package com.syvitia.sdk.payment.bean;

/**
 * One item of the game's payment cards, as the payment service lists it. Its purchase part holds
 * the service's price and, once composed, Google Play's price and currency.
 */
public class IGGGameItem {
    /**
     * Boxed so that a missing id can be null; the same holds for associatedSubscriptionItemId.
     */
    private final Integer id;
    private final int category;
    private final int type;
    private final String title;
    private final Integer associatedSubscriptionItemId;
    private final IGGGameItemPurchase purchase;

    public IGGGameItem(Integer id, int category, int type, String title,
                       Integer associatedSubscriptionItemId, String price, String currency) {
        this.id = id;
        this.category = category;
        this.type = type;
        this.title = title;
        this.associatedSubscriptionItemId = associatedSubscriptionItemId;
        // The purchase part is made once here, and getPurchase returns this same object, so
        // setting Google Play values through it changes this item.
        this.purchase = new IGGGameItemPurchase(price, currency);
    }

    public Integer getId() {
        return id;
    }

    public int getCategory() {
        return category;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The subscription an in-app item of category 99, type 1 belongs to; null when none. */
    public Integer getAssociatedSubscriptionItemId() {
        return associatedSubscriptionItemId;
    }

    public IGGGameItemPurchase getPurchase() {
        return purchase;
    }

    @Override
    public String toString() {
        // The Google Play values print as "null" until they are set.
        return "IGGGameItem[" + id + " " + title + " " + purchase.getPrice() + " " + purchase.getCurrency()
                + " gp:" + purchase.getGooglePlayCurrencyPrice() + " " + purchase.getGooglePlayPriceCurrencyCode() + "]";
    }

    public static class IGGGameItemPurchase {
        private final String price;
        private final String currency;
        /**
         * Null from construction until setGooglePlayCurrencyPrice is called; the same holds for
         * the currency code below.
         */
        private String googlePlayCurrencyPrice;
        private String googlePlayPriceCurrencyCode;

        /**
         * Package-private, so purchase parts are made only by the constructor of IGGGameItem or by
         * other classes of this package.
         */
        IGGGameItemPurchase(String price, String currency) {
            this.price = price;
            this.currency = currency;
        }

        /** The service's price, e.g. "0.99". */
        public String getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

        /** Google Play's formatted price; null until composed. */
        public String getGooglePlayCurrencyPrice() {
            return googlePlayCurrencyPrice;
        }

        public void setGooglePlayCurrencyPrice(String googlePlayCurrencyPrice) {
            this.googlePlayCurrencyPrice = googlePlayCurrencyPrice;
        }

        public String getGooglePlayPriceCurrencyCode() {
            return googlePlayPriceCurrencyCode;
        }

        public void setGooglePlayPriceCurrencyCode(String googlePlayPriceCurrencyCode) {
            this.googlePlayPriceCurrencyCode = googlePlayPriceCurrencyCode;
        }
    }
}
