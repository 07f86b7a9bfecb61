// Stand-in for the Cocos2d-x engine's host Activity: it is the engine's context, and its GL thread is the main looper here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private static Context sContext;
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }

    /** Queues the task for the engine's GL thread; with no renderer here it runs on the main looper, after the current task. */
    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
