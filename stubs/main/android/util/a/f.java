// Stand-in for the Google Play billing helper's inventory: the purchases owned when it was queried; see d.
package android.util.a;

import java.util.HashMap;
import java.util.Map;

public class f {
    private final Map<String, g> purchases;

    f(Map<String, g> owned) {
        purchases = new HashMap<>(owned);
    }

    /** The owned purchase of sku, or null. */
    public g a(String sku) {
        return purchases.get(sku);
    }

    /** Whether sku is owned. */
    public boolean b(String sku) {
        return purchases.containsKey(sku);
    }
}
