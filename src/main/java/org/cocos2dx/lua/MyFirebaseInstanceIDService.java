package org.cocos2dx.lua;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Despite its name this extends FirebaseMessagingService, which is where onNewToken is delivered.
 * The token is only written to the debug log.
 */
public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyInstanceIDService";

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Currently does nothing with the token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
