// Stand-in for the Google Play billing helper's Inventory (com.android.trivialdrives.util), used in
// place of the real billing library; see IabHelper.
package com.android.trivialdrives.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases owned when an inventory query ran.
 */
public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<Purchase>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
