// Stand-in for the Cocos2d-x engine's Lua bridge: no Lua runs here, so it keeps each Lua function's references and the strings it was called with.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {

    private static final Map<Integer, Integer> sReferences = new HashMap<Integer, Integer>();
    private static final Map<Integer, List<String>> sCalls = new HashMap<Integer, List<String>>();

    /** A Lua function handed to Java holds one reference; each retain adds one. Returns the count. */
    public static synchronized int retainLuaFunction(int luaFunctionId) {
        int count = getReferenceCount(luaFunctionId) + 1;
        sReferences.put(luaFunctionId, count);
        return count;
    }

    /** Drops one reference; at 0 the Lua function is gone. Returns the count left. */
    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        int count = Math.max(0, getReferenceCount(luaFunctionId) - 1);
        sReferences.put(luaFunctionId, count);
        return count;
    }

    /** Calls the Lua function with the string: kept, in order, for getCalls. */
    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        List<String> calls = sCalls.get(luaFunctionId);
        if (calls == null) {
            calls = new ArrayList<String>();
            sCalls.put(luaFunctionId, calls);
        }
        calls.add(value);
        return 0;
    }

    /** The strings the Lua function was called with, oldest first. */
    public static synchronized List<String> getCalls(int luaFunctionId) {
        List<String> calls = sCalls.get(luaFunctionId);
        return calls == null ? new ArrayList<String>() : new ArrayList<String>(calls);
    }

    public static synchronized int getReferenceCount(int luaFunctionId) {
        Integer count = sReferences.get(luaFunctionId);
        return count == null ? 1 : count;
    }

    /** Forgets all Lua functions and calls, as a new Lua state. */
    public static synchronized void reset() {
        sReferences.clear();
        sCalls.clear();
    }
}
