/*
 * Starts the game as the engine's activity and passes each lifecycle event, new intent and
 * activity result on to YouAiSDKHelper.
 */
package com.fenranix.rise;

import android.content.Intent;
import android.os.Bundle;

import com.meldelia.sdk.YouAiSDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's start: the engine's activity, handing its lifecycle to the SDK bridge.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper gets the activity right after the engine is created, before onStart or any
        // other callback reaches it.
        YouAiSDKHelper.setActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        YouAiSDKHelper.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        YouAiSDKHelper.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        YouAiSDKHelper.onResume();
    }

    @Override
    protected void onPause() {
        // On the way down (pause, stop, destroy) the helper hears first and the engine's own
        // handling comes after, the reverse of the startup callbacks, where the engine goes first.
        YouAiSDKHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        YouAiSDKHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        YouAiSDKHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YouAiSDKHelper.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the helper after the engine has seen it, whatever the request code.
        YouAiSDKHelper.onActivityResult(requestCode, resultCode, data);
    }
}
