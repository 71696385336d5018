/*
 * Reads the advertising id through the Play services client, a blocking call that may throw, and
 * returns null when the user has limited ad tracking. One instance per process keeps the
 * application context.
 */
package com.fenranix.lib;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising id. Blocking: call it off the main thread.
 */
public class AdvertisingIdHelper {

    private static AdvertisingIdHelper instance;
    private final Context context;

    private AdvertisingIdHelper(Context context) {
        // The application context is kept so that the singleton does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized AdvertisingIdHelper getInstance(Context context) {
        if (instance == null) instance = new AdvertisingIdHelper(context);
        return instance;
    }

    /**
     * Null when the user has limited ad tracking.
     */
    public String getAdvertisingId() throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        return info.isLimitAdTrackingEnabled() ? null : info.getId();
    }
}
