/*
 * Base for the SDK's full-screen activities: it loads the shared base layout, lets GameProxy see
 * activity results, key presses and permission results, and finishes the activity on the
 * afterCloseSDK or closeActivity broadcast. onCreate sets BaseMethod's context, calls the
 * subclass's restoreState, then builds the window and registers receivers. listenFor wraps a
 * callback in a receiver and files it by action in the receivers map, which onDestroy unregisters
 * as a whole.
 */
package com.fenranix.lib.provision;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {

    // layout related
    RelativeLayout rootView;

    // receiver bag
    Map<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    /**
     * Registers with BaseMethod's LocalBroadcastManager, so only broadcasts sent through that
     * manager arrive. The callback runs only when the intent has extras: the 'info' extra is cast
     * to String and put under 'info' in the callback's map, then run() is called.
     */
    public BroadcastReceiver listenFor(final String action, final ApiCallBack callback) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(action)) {
                    if (intent.getExtras() != null) {
                        Object responseData = intent.getExtras().get("info");
                        callback.getInfo().put("info", (String) responseData);
                        callback.run();
                    }
                }
            }
        };
        BaseMethod.getLocalBroadcastManager().registerReceiver(r, filter);
        // 註冊
        storeReceiver(action, r);
        return r;
    }

    /**
     * Uses getClass(), the runtime class, so a subclass instance builds an intent for that
     * subclass.
     */
    public Intent createIntent(Context c) {
        Intent i = new Intent(c, getClass());
        return i;
    }

    void registerReceivers() {
        // once per activity: a subclass's onCreate calls this again after BaseActivity's
        if (receivers.containsKey("afterCloseSDK"))
            return;
        // Either broadcast finishes this activity; the 'info' handed to the callback is ignored.
        listenFor("afterCloseSDK", new ApiCallBack() {
            @Override
            public void run() {

                BaseActivity.this.finish();
            }
        });

        listenFor("closeActivity", new ApiCallBack() {
            @Override
            public void run() {

                BaseActivity.this.finish();
            }
        });
    }

    /**
     * Called by onSaveInstanceState after the framework has saved its own state.
     */
    public abstract void saveState(Bundle savedInstanceState);

    /**
     * Let children store receivers, which will be removed automatically when activity destroyed.
     */
    public void storeReceiver(String key, BroadcastReceiver r) {
        if (receivers.get(key) == null)
            receivers.put(key, r);
    }

    /**
     * Called from onCreate with null on a fresh start and again from onRestoreInstanceState, so
     * implementations must accept a null bundle.
     */
    public abstract void restoreState(Bundle savedInstance);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The framework's default handling runs only when GameProxy reports the result was not its
        // own.
        boolean wasHandled = GameProxy.onActivityResult(this, requestCode, resultCode, data);

        if (!wasHandled)
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseMethod.setContext(this);

        restoreState(savedInstanceState);

        // 移除 android title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 移除 system bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The title-bar feature request above must come before setContentView; the framework
        // throws if it is requested after content is added.
        setContentView(R.layout.base);

        rootView = (RelativeLayout) findViewById(R.id.root_view);

        // Last step of setup; the call is virtual, so a subclass override runs here.
        registerReceivers();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BaseMethod.removeReceivers(receivers);

        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true whenever GameProxy consumed the key, keeping it from the default Activity
        // handling.
        boolean wasHandled = GameProxy.onKeyDown(keyCode, event);

        if (!wasHandled)
            return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // GameProxy hears of the result after the framework handler, which runs in every case.
        GameProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        // restoreState runs before super here, while saveState runs after super in
        // onSaveInstanceState.
        restoreState(savedInstance);
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        saveState(savedInstanceState);
    }

}
