/* Stand-in for the Facebook SDK's AppEventsLogger: each app event is written as one Log.i line (tag "AppEventsLogger"). */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {}

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        // The event is only logged, while the SDK queues events and sends them to Facebook.
        Log.i(TAG, "logEvent name=" + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent name=" + eventName + " params=" + GraphRequest.describe(parameters));
    }
}
