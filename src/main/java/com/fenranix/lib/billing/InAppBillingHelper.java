/*
 * Wraps one billing helper object per instance, drives an automatic consume of owned items and a
 * purchase-then-consume flow, and reports each step through PlatformApi and BaseMethod
 * notifications. The constructor registers a callback with billingHelper that fires a setup
 * notification and then runs the inventory query. The query result goes to queryListener, which
 * consumes each owned Session entry through consumeListener. purchaseProduct starts a purchase,
 * stores the result in pendingPurchase and consumes it, retrying up to two more times. The
 * callbacks share billingHelper, inventory, ownedSkus and pendingPurchase.
 */
package com.fenranix.lib.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.a.d;
import android.util.a.e;
import android.util.a.f;
import android.util.a.g;
import android.view.WindowManager;

import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;

public class InAppBillingHelper {
    /**
     * Static, so it is shared by all instances; it is set to true only in the setup callback's
     * success branch and never reset here.
     */
    public static Boolean setupDone = false;
    private Context context;
    private d billingHelper;
    private final String logTag = "inAppBilling";
    /**
     * Set when a purchase succeeds and cleared when one fails; each consume retry reads it again
     * when it runs rather than keeping its own copy.
     */
    private g pendingPurchase;//進行中的交易物件
    public static boolean initialized = false;
    /**
     * Holds the last successful query result; a failed query sets it back to null.
     */
    private f inventory;//裝產品及購買資料的容器
    /**
     * Only appended to by queryListener and never cleared, so a SKU found owned by two separate
     * queries is listed twice.
     */
    private ArrayList<String> ownedSkus = new ArrayList<>();
    /**
     * The same token handed to the billing helper's constructor.
     */
    public String _appKey;//初始化 billing helper 的 key

    /**
     * Inventory callback: on success, every SKU in Session.getEntries() that the inventory
     * reports owned is recorded and consumed.
     */
    public d.e queryListener = new d.e() {
        @Override
        public void a(e result, f inventory) {
            // Is it a failure?
            if (result.d()) {
                // Taken when result.d() is true: the stored inventory is dropped, a dialog is
                // shown and afterFailedQueryPurchase is fired with no payload.
                Log.d(logTag, "Error query bought product: " + result);
                InAppBillingHelper.this.inventory  = null;
                BaseMethod.newAlertDialog("錯誤", "查詢商品發生異常，請稍後再試");
                BaseMethod.fireNotification("afterFailedQueryPurchase", null);
                return;
            } else {
                InAppBillingHelper.this.inventory = inventory;
                if (InAppBillingHelper.this.inventory != null) {
                    // Sent once per successful query, before the loop, even when no entry turns
                    // out to be owned.
                    com.fenranix.lib.provision.PlatformApi.reportOwnedSkus();
                    // Walks Session.getEntries() in order. For each entry where inventory.b(sku)
                    // is true it records the SKU, shows the payment loading state, reports the
                    // consume and passes inventory.a(sku) to billingHelper with consumeListener.
                    // For example, entries [A, B, C] with only B matching give ownedSkus [B] and
                    // one consume call.
                    for (int i = 0; i < com.fenranix.lib.provision.Session.getEntries().size(); i++) {
                        if (inventory.b(com.fenranix.lib.provision.Session.getEntries().get(i))) {
                            ownedSkus.add(com.fenranix.lib.provision.Session.getEntries().get(i));
                            BaseMethod.paymentLoading();
                            com.fenranix.lib.provision.PlatformApi.reportConsume(com.fenranix.lib.provision.Session.getEntries().get(i));
                            billingHelper.a(inventory.a(com.fenranix.lib.provision.Session.getEntries().get(i)),
                                    consumeListener);
                        }
                    }
                }
                // Fired after the loop whether zero or several entries matched.
                BaseMethod.fireNotification("afterQueryPurchase", null);
                return;
            }
        }
    };
    /**
     * Finishes consumes started by the inventory query. This path has no user, server, role or
     * product ids, so verifyPurchase receives nulls for them, with only purchase.d() and
     * purchase.e() filled.
     */
    d.a_2 consumeListener = new d.a_2() {
        @Override
        public void a(g purchase, e result) {
            Log.d(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (billingHelper == null) return;

            if (result.c()) {
                com.fenranix.lib.provision.PlatformApi.reportConsumeResult(purchase.b(), "success");
                com.fenranix.lib.provision.PlatformApi.reportVerify(purchase.b());
                com.fenranix.lib.provision.PlatformApi.verifyPurchase(null, null, null, purchase.d(), purchase.e(), null);
                Log.d(logTag, "Consumption successful. Provisioning.");
            }
            else {
                // On failure the report carries "failure:" plus result.b() and an error dialog is
                // shown. Unlike purchaseProduct, this path makes no retry.
                com.fenranix.lib.provision.PlatformApi.reportConsumeResult(purchase.b(), "failure:" + result.b());
                logAndShowError("Error while consuming: " + result);
            }
            Log.d(logTag, "End consumption flow.");
        }
    };

    /**
     * Returns the field itself, so callers see later additions, and their changes affect this
     * instance.
     */
    public ArrayList<String> getOwnedSkus() {
        return ownedSkus;
    }

    /**
     * Building an instance starts the billing helper at once. Its callback then queries the
     * inventory, so owned entries are consumed without any further call from the caller.
     */
    public InAppBillingHelper(Context context, String token){
        this.context = context;
        this._appKey = token;
        if (this.billingHelper == null) {
            billingHelper = new d(context, token);
            billingHelper.a(true);
            billingHelper.a(new d.d_2() {
                @Override
                public void a(e result) {
                    if (!result.c()) {
                        //IAP Issue setup
                        Log.e(logTag, "Problem setting up In-app Billing: " + result);
                        BaseMethod.fireNotification("inAppBilling_startSetupFailed", null);
                    } else {
                        BaseMethod.fireNotification("inAppBilling_startSetupSuccess", null);
                        // Only the success branch sets this; a failed setup leaves setupDone as it
                        // was.
                        setupDone = true;
                    }
                    Log.d(logTag, "Setup successful. Querying inventory.");
                    // The query is attempted after both branches. A RuntimeException from it is
                    // printed and shown as a toast instead of escaping the callback.
                    try {
                        billingHelper.a(queryListener);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        BaseMethod.toast("IAP初始失敗");
                    }
                }
            });
        }
    }

    /**
     * Logs at error level and shows the same message in a dialog with an "Error: " prefix.
     */
    void logAndShowError(String message) {
        Log.e(logTag, "**** TrivialDrive Error: " + message);
        showAlertDialog("Error: " + message);
    }
    /**
     * The context must be an Activity, because the cast that reads its decor view throws
     * ClassCastException otherwise.
     */
    void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        Log.d(logTag, "Showing alert dialog: " + message);
        AlertDialog dialog = builder.create();
        // The window is non-focusable when shown and takes the activity's system UI visibility
        // flags. Only then is it made focusable again, so it adopts the activity's bar settings
        // before it can take focus.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * userId, serverId and roleId are not needed to start the purchase; they are used only for
     * verification after a successful consume.
     */
    public void purchaseProduct(final String productId, final String extraInfo, final String userId, final String serverId, final String roleId) {
        d.c productListener = new d.c() {
            @Override
            public void a(e result, g purchase) {
                if (billingHelper == null) return;
                // Failure branch: the failure is reported and pendingPurchase is cleared before
                // the result code is checked below.
                if (result.d()) {
                    com.fenranix.lib.provision.PlatformApi.reportPayFor(productId, "failure:" + result.b());
                    Log.d(logTag, "Error purchasing: " + result);
                    pendingPurchase = null;
                    Log.e("IcanSDK", "============error code: " + result.a());
                    // 交易失敗
                    if (result.a() == -1005 || result.a() == 1)
                        return;
                    // Codes -1005 and 1 return before this line, so only other codes fire
                    // purchaseFailed. For example, code 7 fires it with extraInfo as the payload,
                    // while code 1 fires nothing.
                    BaseMethod.fireNotification("inAppBilling_purchaseFailed", extraInfo);
                } else {
                    com.fenranix.lib.provision.PlatformApi.reportPayFor(productId, "success");
                    // Stored before consuming because every consume attempt below reads it back
                    // through getPendingPurchase().
                    pendingPurchase = purchase;

                    BaseMethod.paymentLoading();
                    com.fenranix.lib.provision.PlatformApi.reportConsume(productId);

                    // The helper and the purchase are fetched through
                    // BaseMethod.getInAppBilling(), so the consume acts on whatever instance that
                    // returns. It consumes the purchase stored just above only when that instance
                    // is this one.
                    BaseMethod.getInAppBilling().getBillingHelper().a(BaseMethod.getInAppBilling().getPendingPurchase(),
                            new d.a_2() {
                                @Override
                                public void a(g purchase, e result) {
                                    // 消耗階段
                                    if (result.c()) {
                                        com.fenranix.lib.provision.PlatformApi.reportConsumeResult(productId, "success");
                                        com.fenranix.lib.provision.PlatformApi.reportVerify(productId);
                                        // A successful consume sends the product id and the
                                        // caller's user, server and role ids, together with
                                        // purchase.d() and purchase.e(), for verification.
                                        com.fenranix.lib.provision.PlatformApi.verifyPurchase(userId, serverId, roleId, purchase.d(), purchase.e(), productId);
                                        Log.d(logTag, "Consumption successful. Provisioning.");
                                    } else {
                                        com.fenranix.lib.provision.PlatformApi.reportConsumeResult(productId, "failure:" + result.b());
                                        logAndShowError("Error while consuming: " + result);
                                        // 消耗失敗時延遲後再重試，最多再試兩次
                                        final Handler wait = new Handler();
                                        wait.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                BaseMethod.getInAppBilling().getBillingHelper().a(BaseMethod.getInAppBilling().getPendingPurchase(),
                                                        new d.a_2() {
                                                            @Override
                                                            public void a(g purchase, e result) {
                                                                if (result.c()) {
                                                                    com.fenranix.lib.provision.PlatformApi.reportConsumeResult(productId, "success");
                                                                    com.fenranix.lib.provision.PlatformApi.reportVerify(productId);
                                                                    com.fenranix.lib.provision.PlatformApi.verifyPurchase(userId, serverId, roleId, purchase.d(), purchase.e(), productId);
                                                                } else {
                                                                    com.fenranix.lib.provision.PlatformApi.reportConsumeResult(productId, "failure:" + result.b());
                                                                    // The second failure schedules a last attempt 3000
                                                                    // ms later, making three consume calls in all.
                                                                    final Handler wait = new Handler();
                                                                    wait.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            BaseMethod.getInAppBilling().getBillingHelper().a(BaseMethod.getInAppBilling().getPendingPurchase(),
                                                                                    new d.a_2(){
                                                                                        @Override
                                                                                        public void a(g purchase, e result) {
                                                                                            if (result.c()) {
                                                                                                com.fenranix.lib.provision.PlatformApi.reportConsumeResult(productId, "success");
                                                                                                com.fenranix.lib.provision.PlatformApi.reportVerify(productId);
                                                                                                com.fenranix.lib.provision.PlatformApi.verifyPurchase(userId, serverId, roleId, purchase.d(), purchase.e(), productId);
                                                                                            } else {
                                                                                                com.fenranix.lib.provision.PlatformApi.reportConsumeResult(productId, "failure:" + result.b());
                                                                                                // consume_failed_3times is fired only after the
                                                                                                // third failed attempt; each failure has already
                                                                                                // been reported with its own result text.
                                                                                                BaseMethod.fireNotification("consume_failed_3times", null);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                            );
                                                                        }
                                                                    }, 3000);
                                                                }
                                                            }
                                                        }
                                                );
                                            }
                                        }, 1000);
                                    }
                                }}
                    );

                }
            }
        };

        // Casts context to Activity, so an instance built with a non-Activity context throws
        // ClassCastException here; 10001 is the request code passed along.
        this.billingHelper.a((Activity)context, productId, 10001, productListener, extraInfo);
    }

    /**
     * Null until a purchase succeeds, and null again after any failed purchase.
     */
    public g getPendingPurchase() {
        return pendingPurchase;
    }

    public d getBillingHelper() {
        return billingHelper;
    }
}
