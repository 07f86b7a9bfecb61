package com.fenranix.lib;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * One-time setup of the HTTP stack before the first request: the platform's cookies are kept for
 * the requests that follow.
 */
public class HttpSetup {

    public static synchronized void ensureInitialized() {
        // A handler that is already installed is kept. Repeat calls therefore change nothing.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
