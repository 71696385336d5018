/* Stand-in for the Facebook SDK's FacebookSdk: remembers the application context and logs the initialisation. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {}

    public static synchronized void sdkInitialize(Context context) {
        // Only the context is stored, while the SDK also reads the app id and loads settings.
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        Log.i("FacebookSdk", "sdkInitialize context=" + context.getClass().getName());
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
