// Stand-in for the Google Play in-app billing helper: setup succeeds, nothing is owned and a purchase flow ends unpaid, unless a test calls addOwned or deliverPurchase.
package android.util.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Every answer is posted to the main looper, as the real helper answers later; the purchase
 * screen answers through the activity. Inside this class
 * the simple name e is the inventory listener, so the result type is written android.util.a.e.
 */
public class d {
    static final int OK = 0;
    static final int USER_CANCELLED = -1005;
    static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, g> owned = new HashMap<>();
    private static final Map<String, String[]> paidOrders = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String key;
    private boolean debugLogging;
    private c flowListener;
    private int flowRequestCode;
    private String flowSku;
    private String flowPayload;

    public interface d_2 {
        void a(android.util.a.e result);
    }

    public interface e {
        void a(android.util.a.e result, f inventory);
    }

    public interface c {
        void a(android.util.a.e result, g purchase);
    }

    public interface a_2 {
        void a(g purchase, android.util.a.e result);
    }

    public d(Context context, String key) {
        this.key = key;
    }

    /** Test call: sku is owned from now on (every inventory holds it) until it is consumed. */
    public static void addOwned(String sku, String orderId, String token, String signature) {
        owned.put(sku, new g(sku, orderId, token, "", signature));
    }

    /** Test call: the next purchase flow for sku ends paid with this order, and sku is then owned. */
    public static void deliverPurchase(String sku, String orderId, String token, String signature) {
        paidOrders.put(sku, new String[] {orderId, token, signature});
    }

    /** Test call: nothing owned, no paid order waiting. */
    public static void reset() {
        owned.clear();
        paidOrders.clear();
    }

    public void a(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    /** Sets up; it always succeeds here. */
    public void a(final d_2 listener) {
        log("setup with key " + key);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new android.util.a.e(OK, "Setup successful."));
            }
        });
    }

    /** Sets up again with another key. */
    public void init(String key) {
        this.key = key;
        log("setup with key " + key);
    }

    /** Queries the owned purchases. */
    public void a(e listener) {
        queryInventory(listener);
    }

    public void queryInventory(final e listener) {
        final f inventory = new f(owned);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new android.util.a.e(OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void queryPurchases(e listener) {
        queryInventory(listener);
    }

    /** Consumes purchase: it is owned no more. */
    public void a(final g purchase, final a_2 listener) {
        final boolean consumed = purchase != null && owned.remove(purchase.b()) != null;
        log("consume " + purchase + ": " + consumed);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(purchase, consumed
                        ? new android.util.a.e(OK, "Successful consume of sku " + purchase.b())
                        : new android.util.a.e(ITEM_NOT_OWNED, "Item not owned."));
            }
        });
    }

    /**
     * Starts the purchase flow of sku: opens Play's purchase screen for requestCode. The screen's
     * result reaches the activity's onActivityResult, which hands it to handleActivityResult.
     */
    public void a(Activity activity, String sku, final int requestCode, c listener, String payload) {
        flowListener = listener;
        flowRequestCode = requestCode;
        flowSku = sku;
        flowPayload = payload;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku), requestCode);
    }

    /** Ends the purchase flow started with requestCode, paid only when a test queued an order for its sku; false when the result is not one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (flowListener == null || requestCode != flowRequestCode) {
            return false;
        }
        c listener = flowListener;
        flowListener = null;
        // The data intent is ignored: the flow is paid only by a queued order. The real helper
        // reads the purchase from the intent and checks its signature with the key.
        String[] order = resultCode == Activity.RESULT_OK ? paidOrders.remove(flowSku) : null;
        log("purchase flow of " + flowSku + (order == null ? " cancelled" : " paid"));
        if (order == null) {
            listener.a(new android.util.a.e(USER_CANCELLED, "User canceled."), null);
        } else {
            g purchase = new g(flowSku, order[0], order[1], flowPayload, order[2]);
            owned.put(flowSku, purchase);
            listener.a(new android.util.a.e(OK, "Success"), purchase);
        }
        return true;
    }

    /** Whether a purchase flow is under way. */
    public boolean isBusy() throws RemoteException {
        return flowListener != null;
    }

    /** Drops the flow under way; its result is then not reported. */
    public void dispose() {
        flowListener = null;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("billing", message);
        }
    }
}
