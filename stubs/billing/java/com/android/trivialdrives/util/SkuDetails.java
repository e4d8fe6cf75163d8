// Stand-in for the Google Play billing helper's SkuDetails (com.android.trivialdrives.util), used in
// place of the real billing library; see IabHelper.
package com.android.trivialdrives.util;

/**
 * Google Play's price of one SKU.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String currencyCode;

    SkuDetails(String sku, String price, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getmCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price + " " + currencyCode;
    }
}
