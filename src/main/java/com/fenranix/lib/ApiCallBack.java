package com.fenranix.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * A callback for broadcasts and server answers. The receiver puts the payload under "info" in
 * the callback's map, then calls run().
 */
public abstract class ApiCallBack {

    /**
     * Empty until a receiver fills it. run() reads it from here.
     */
    protected Map<String, String> info = new HashMap<String, String>();

    public Map<String, String> getInfo() {
        return info;
    }

    public abstract void run();
}
