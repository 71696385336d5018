/*
 * Stand-in for the Google Play in-app billing helper (this part: the inventory a query answers).
 * Written from the callers only.
 */
package billing;

import java.util.LinkedHashMap;
import java.util.Map;

/** Owned purchases by product id, as they stood when the query answered. */
public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = new LinkedHashMap<String, Purchase>(purchases);
    }

    /** The owned purchase of productId, or null. */
    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }

    /** Whether productId is owned. */
    public boolean hasPurchase(String productId) {
        return purchases.containsKey(productId);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases.keySet();
    }
}
