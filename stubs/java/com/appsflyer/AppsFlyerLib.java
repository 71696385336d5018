/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib: every call is written as one Log.i line (tag
 * "AppsFlyerLib"). startTracking answers the listener given to init later on the main thread with
 * organic install conversion data, as the service would.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerConversionListener listener;
    private boolean firstLaunch = true;

    private AppsFlyerLib() {}

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        Log.i(TAG, "init devKey=" + devKey);
        return this;
    }

    public void setCurrencyCode(String currencyCode) {
        Log.i(TAG, "setCurrencyCode currency=" + currencyCode);
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId id=" + id);
    }

    public synchronized void startTracking(Application application) {
        Log.i(TAG, "startTracking");
        final AppsFlyerConversionListener target = listener;
        final Map<String, String> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", Boolean.toString(firstLaunch));
        firstLaunch = false;
        if (target != null) {
            // Unlike the SDK, which fetches conversion data from AppsFlyer's servers, this answer
            // is always organic, and is_first_launch is true only on the first call in the
            // process.
            new Handler(Looper.getMainLooper()).post(() -> target.onInstallConversionDataLoaded(data));
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent name=" + eventName + " values="
                + (eventValues == null ? null : new TreeMap<>(eventValues)));
    }
}
