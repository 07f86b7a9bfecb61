package com.fenranix.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK keeps on the device: the saved login, the login page's flags, the floating
 * button's corner, the last function status, and purchases that the server has not yet accepted.
 */
public class AccountStore {

    /**
     * Every instance reads and writes the same private preferences file, so no state is held in
     * the object itself.
     */
    private final SharedPreferences prefs;

    private AccountStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("fenranix_account", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new store on each call. Instances differ only as objects; they share one
     * preferences file.
     */
    public static AccountStore getInstance(Context context) {
        return new AccountStore(context);
    }

    public void saveAccount(String account, String password) {
        prefs.edit().putString("account", account).putString("password", password).apply();
    }

    public String getSavedAccount() {
        return prefs.getString("account", null);
    }

    public String getSavedPassword() {
        return prefs.getString("password", null);
    }

    /**
     * True when the next login can go ahead without the login form: auto-login is on and an
     * account with a remembered password is stored.
     */
    public boolean hasSavedAccount() {
        String account = getSavedAccount();
        String password = getSavedPassword();
        // An auto-login flag that was never saved reads as null and counts as off. An empty
        // account or password also makes this false.
        return Boolean.TRUE.equals(getAutoLogin()) && account != null && account.length() > 0
                && password != null && password.length() > 0;
    }

    /** Null until the flag has been saved once. */
    public Boolean getRememberPassword() {
        // The default given to getBoolean is never reached, because contains decides first.
        return prefs.contains("remember_password") ? prefs.getBoolean("remember_password", true) : null;
    }

    public void setRememberPassword(boolean remember) {
        prefs.edit().putBoolean("remember_password", remember).apply();
    }

    /** Null until the flag has been saved once. */
    public Boolean getAutoLogin() {
        return prefs.contains("auto_login") ? prefs.getBoolean("auto_login", true) : null;
    }

    public void setAutoLogin(boolean autoLogin) {
        prefs.edit().putBoolean("auto_login", autoLogin).apply();
    }

    /** The corner (1 top left, 2 top right, 3 bottom right, 4 bottom left) of the floating button. */
    public int getFloatCorner() {
        // Stays 1 (top left) until a corner has been saved.
        return prefs.getInt("float_corner", 1);
    }

    public void setFloatCorner(int corner) {
        prefs.edit().putInt("float_corner", corner).apply();
    }

    public void saveFuncStatus(String status) {
        prefs.edit().putString("func_status", status).apply();
    }

    /** Keeps a purchase until removePurchase is called for it, stamped with the time it was kept. */
    public synchronized void savePurchase(String toAccount, String serverId, String productId, String extra,
                                          String purchaseData, String signature) {
        // A purchase with the same purchaseData and signature is already kept. Saving it again
        // changes nothing, not even its time.
        JSONArray purchases = readPurchases();
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject p = purchases.optJSONObject(i);
            if (p.optString("purchaseData").equals(purchaseData) && p.optString("signature").equals(signature)) {
                return;
            }
        }
        try {
            JSONObject p = new JSONObject();
            p.put("toAccount", toAccount);
            p.put("serverId", serverId);
            p.put("productId", productId);
            p.put("extra", extra);
            p.put("purchaseData", purchaseData);
            p.put("signature", signature);
            // Device local time in the default time zone, for example "2020-01-31 13:05:09".
            p.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            purchases.put(p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("purchases", purchases.toString()).apply();
    }

    public synchronized void removePurchase(String purchaseData, String signature) {
        JSONArray purchases = readPurchases();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject p = purchases.optJSONObject(i);
            // Drops every entry that matches both purchaseData and signature. With no match, the
            // list is written back as it was.
            if (!(p.optString("purchaseData").equals(purchaseData) && p.optString("signature").equals(signature))) {
                kept.put(p);
            }
        }
        prefs.edit().putString("purchases", kept.toString()).apply();
    }

    public synchronized List<PurchaseRecord> getPurchaseRecords() {
        JSONArray purchases = readPurchases();
        List<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject p = purchases.optJSONObject(i);
            // A field missing from the stored entry comes back as null, not as an empty string.
            records.add(new PurchaseRecord(p.optString("toAccount", null), p.optString("serverId", null),
                    p.optString("productId", null), p.optString("extra", null), p.optString("purchaseData", null),
                    p.optString("signature", null), p.optString("time", null)));
        }
        return records;
    }

    private JSONArray readPurchases() {
        try {
            // With nothing saved yet, this reads "[]". Unreadable text reads as an empty list,
            // which the next save or remove then writes over.
            return new JSONArray(prefs.getString("purchases", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
