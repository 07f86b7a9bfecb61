/*
 * Opens the account-binding screen through GameProxy.openBind when created. It passes the noBack
 * and bind-request flags only when the launching intent or the saved state marks
 * withNoBackProperty as true. createIntent, saveState and restoreState use the same three keys.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 *  用來開啟綁定帳號的畫面
 */
public class BindingAct extends BaseActivity {
    Boolean withNoBackValue;
    Boolean noBackValue;
    Boolean callFromBindRequestValue;

    /**
     * Uses getClass(), so the intent targets this instance's runtime class. withNoBackProperty is
     * always true, so the two-argument openBind is chosen.
     */
    public Intent createIntent(Context context, boolean noBack, boolean callFromBindRequest) {
        Intent newIntent = new Intent(context, getClass());
        newIntent.putExtra("withNoBackProperty", true);
        newIntent.putExtra("noBack", noBack);
        newIntent.putExtra("isCallFromBindRequest", callFromBindRequest);
        return newIntent;
    }

    @Override
    void registerReceivers() {
        super.registerReceivers();
    }

    @Override
    public void saveState(Bundle outState) {
        // Null fields are skipped; on restore, Bundle.getBoolean reads a missing key as false.
        if (withNoBackValue != null)
            outState.putBoolean("withNoBackProperty", withNoBackValue);
        if (noBackValue != null)
            outState.putBoolean("noBack", noBackValue);
        if (callFromBindRequestValue != null)
            outState.putBoolean("isCallFromBindRequest", callFromBindRequestValue);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            withNoBackValue = savedInstanceState.getBoolean("withNoBackProperty");
            noBackValue = savedInstanceState.getBoolean("noBack");
            callFromBindRequestValue = savedInstanceState.getBoolean("isCallFromBindRequest");
        } else {
            withNoBackValue = getIntent().getBooleanExtra("withNoBackProperty", false);
            noBackValue = getIntent().getBooleanExtra("noBack", false);
            callFromBindRequestValue = getIntent().getBooleanExtra("isCallFromBindRequest", false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two-argument form runs only when withNoBackValue is true; null or false uses the
        // plain form. For example, createIntent(ctx, true, false) leads to openBind(true, false).
        if (withNoBackValue != null && withNoBackValue) {
            GameProxy.openBind(noBackValue, callFromBindRequestValue);
        } else {
            GameProxy.openBind();
        }

        registerReceivers();
    }
}
