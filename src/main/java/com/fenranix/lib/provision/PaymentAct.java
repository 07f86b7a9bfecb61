/*
 * Runs one in-app purchase screen: it takes the paying account, recipient account, product, server
 * id and an extra string, keeps them across recreation, starts the payment through GameProxy and
 * closes when a purchase outcome is broadcast. BaseActivity.onCreate calls restoreState first, so
 * the fields are filled before GameProxy.openPayment reads them. Billing is set up only for the
 * default payment channel. afterPurchase, afterCancelPurchase and afterFailedPurchase take the
 * same path: dispose the billing helper if billing exists, close GameProxy, then finish 300 ms
 * later on the main UI handler.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

public class PaymentAct extends BaseActivity {

    String account;
    String serverId;
    String productId;
    String toAccount;
    String extra;

    /**
     * Extras use the keys restoreState reads; the target is this instance's runtime class, as in
     * createIntent.
     */
    public Intent buildIntent(Context c, String account, String toAccount, String productId,
                              String serverId, String extra) {
        Intent i = new Intent(c, getClass());
        i.putExtra("account", account);
        i.putExtra("toAccount", toAccount);
        i.putExtra("productId", productId);
        i.putExtra("serverId", serverId);
        i.putExtra("extra", extra);
        return i;
    }

    /**
     * Keeps the base close listeners and adds the three purchase-outcome listeners.
     */
    @Override
    void registerReceivers() {
        super.registerReceivers();

        listenFor("afterPurchase", new ApiCallBack() {
            @Override
            public void run() {


                // Billing exists only when the default channel was chosen and the store app was
                // found in onCreate, so it can be null here.
                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingHelper().dispose();

                GameProxy.close();

                // finish is posted to the main UI handler 300 ms after dispose and close, not
                // called straight from the receiver.
                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        PaymentAct.this.finish();
                    }
                }, 300);
            }
        });

        listenFor("afterCancelPurchase", new ApiCallBack() {
            @Override
            public void run() {


                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingHelper().dispose();

                GameProxy.close();

                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        PaymentAct.this.finish();
                    }
                }, 300);
            }
        });

        listenFor("afterFailedPurchase", new ApiCallBack() {
            @Override
            public void run() {


                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingHelper().dispose();

                GameProxy.close();

                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        PaymentAct.this.finish();
                    }
                }, 300);
            }
        });

    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // Null fields are skipped; Bundle.getString returns null for a missing key, so such a
        // field comes back as null on restore.
        if (account != null)
            savedInstanceState.putString("account", account);
        if (toAccount != null)
            savedInstanceState.putString("toAccount", toAccount);
        if (productId != null)
            savedInstanceState.putString("productId", productId);
        if (serverId != null)
            savedInstanceState.putString("serverId", serverId);
        if (extra != null)
            savedInstanceState.putString("extra", extra);
    }

    @Override
    public void restoreState(Bundle savedInstance) {
        // A saved bundle takes priority, so the launching intent's extras are read only on a fresh
        // start.
        if (savedInstance != null) {
            account = savedInstance.getString("account");
            toAccount = savedInstance.getString("toAccount");
            productId = savedInstance.getString("productId");
            serverId = savedInstance.getString("serverId");
            extra = savedInstance.getString("extra");
        } else {
            account = getIntent().getStringExtra("account");
            toAccount = getIntent().getStringExtra("toAccount");
            productId = getIntent().getStringExtra("productId");
            serverId = getIntent().getStringExtra("serverId");
            extra = getIntent().getStringExtra("extra");

        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // By now restoreState and the base registerReceivers have run.
        super.onCreate(savedInstanceState);

        // 僅在預設支付通道時，初始化InAppBilling
        if (GameProxy.createExtra.getPaymentChannel().equals(OnCreateExtra.PaymentProvider.PROVIDER_DEFAULT)) {
            // Without the store app, billing is not set up and only an error is logged; the
            // payment is still opened below.
            if (BaseMethod.isGooglePlayInstalled(this)) {
                Log.w("info", "== InAppBilling initializing");
                BaseMethod.initInAppBilling();
            } else {
                Log.e("error", "google play store was not installed");
            }
        }

        // Any field the intent lacked is passed through as null.
        GameProxy.openPayment(account, toAccount, productId, serverId, extra);

        registerReceivers();
    }

}
