/*
 * Stand-in for Google Play services' AdvertisingIdClient: the device's advertising id is a random
 * UUID made on first use and kept in the app's SharedPreferences file "ad_id", so the same device
 * keeps the same id. Ad tracking is never limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private AdvertisingIdClient() {}

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() { return id; }

        public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }

        @Override
        public String toString() { return "Info{id=" + id + ", limitAdTracking=" + limitAdTracking + "}"; }
    }

    /**
     * Calling this on the main thread works here, though Play services throws
     * IllegalStateException there; Play services' other failures, such as being unavailable,
     * cannot occur.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        if (context == null) throw new IOException("no context");
        SharedPreferences prefs = context.getSharedPreferences("ad_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString("id", id).commit()) throw new IOException("cannot store advertising id");
        }
        return new Info(id, false);
    }
}
