/*
 * Installs one process-wide java.net CookieManager; repeated calls keep the first handler, so
 * cookies set by the server persist across requests.
 */
package com.fenranix.lib;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Prepares the process for the SDK's HTTP requests: one cookie store, so the server's session
 * cookies carry over from one request to the next.
 */
public class Launcher {

    public static synchronized void prepare() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
