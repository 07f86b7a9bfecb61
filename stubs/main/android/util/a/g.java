// Stand-in for the Google Play billing helper's purchase: sku, purchase data (JSON) and signature; see d.
package android.util.a;

import org.json.JSONException;
import org.json.JSONObject;

public class g {
    private final String sku;
    private final String data;
    private final String signature;

    g(String sku, String orderId, String token, String payload, String signature) {
        this.sku = sku;
        this.signature = signature;
        try {
            data = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("purchaseToken", token).put("developerPayload", payload).toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The sku. */
    public String b() {
        return sku;
    }

    /** The purchase data, a JSON object with orderId, productId, purchaseToken and developerPayload. */
    public String d() {
        return data;
    }

    /** The signature of the purchase data. */
    public String e() {
        return signature;
    }

    @Override
    public String toString() {
        return "purchase " + data;
    }
}
