/*
 * Stand-in for the Google Play in-app billing helper (this part: the inventory a query answers).
 * Written from the callers only.
 */
package android.util.a;

import java.util.LinkedHashMap;
import java.util.Map;

/** Owned purchases by product id, as they stood when the query answered. */
public class f {
    private final Map<String, g> purchases;

    f(Map<String, g> purchases) {
        this.purchases = new LinkedHashMap<String, g>(purchases);
    }

    /** The owned purchase of productId, or null. */
    public g a(String productId) {
        return purchases.get(productId);
    }

    /** Whether productId is owned. */
    public boolean b(String productId) {
        return purchases.containsKey(productId);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases.keySet();
    }
}
