/* Stand-in for Firebase's FirebaseAnalytics: each event is written as one Log.i line (tag "FirebaseAnalytics"). */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    /**
     * The context is ignored, even null, while Firebase's own getInstance uses it to set up for
     * the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent name=" + name + " params=" + describe(params));
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle b) {
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder("Bundle[{");
        String sep = "";
        for (String key : new TreeSet<>(b.keySet())) {
            sb.append(sep).append(key).append('=').append(b.get(key));
            sep = ", ";
        }
        return sb.append("}]").toString();
    }
}
