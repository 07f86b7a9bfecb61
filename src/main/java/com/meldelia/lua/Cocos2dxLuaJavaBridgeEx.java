package com.meldelia.lua;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 * Hands a JSON answer to a Lua function as its JSON text. The caller retains the function before
 * each call; the call releases it once Lua has been called.
 */
public class Cocos2dxLuaJavaBridgeEx {

    /** Calls the Lua function on the engine's GL thread, where Lua runs. */
    public static void callLuaFunctionOnGLThread(final int luaFunctionId, final JSONObject json) {
        // The context must be the Cocos2dxActivity; any other context makes this cast throw.
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                callLuaFunction(luaFunctionId, json);
            }
        });
    }

    /** Calls the Lua function on the current thread, which must be the GL thread. */
    public static void callLuaFunction(int luaFunctionId, JSONObject json) {
        // Each id is released after one call. Calling again with the same id needs a fresh retain
        // first.
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, json.toString());
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
    }
}
