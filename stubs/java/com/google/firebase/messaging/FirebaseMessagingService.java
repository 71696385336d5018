/* Stand-in for Firebase's FirebaseMessagingService: a plain Service whose onNewToken subclasses override. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * No message ever arrives and there is no onMessageReceived to override, unlike Firebase's own
 * service.
 */
public class FirebaseMessagingService extends Service {
    /** Called when a new registration token is made; the default only logs it. */
    public void onNewToken(String token) {
        Log.i("FirebaseMessaging", "onNewToken token=" + token);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
