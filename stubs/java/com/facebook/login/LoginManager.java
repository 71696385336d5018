/*
 * Stand-in for the Facebook SDK's LoginManager: a sign-in always succeeds with a new user (a fresh
 * token string and a random numeric user id). The result is delivered later on the main thread to
 * the callback registered (at delivery time) on the CallbackManager last passed to registerCallback,
 * and the user becomes the current AccessToken until logOut.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static final LoginManager INSTANCE = new LoginManager();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CallbackManager callbackManager;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        if (callbackManager != null) callbackManager.setLoginCallback(callback);
        Log.i(TAG, "registerCallback");
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // No login screen is shown and every requested permission is granted, whereas the SDK
        // starts a login activity whose result reaches the callback through
        // CallbackManager.onActivityResult.
        long id = 100000000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 900000000000000L;
        final AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), Long.toString(id));
        final Set<String> granted = new LinkedHashSet<>(permissions);
        Log.i(TAG, "logInWithReadPermissions activity=" + (activity == null ? null : activity.getClass().getName())
                + " permissions=" + permissions + " -> userId=" + token.getUserId() + " token=" + token.getToken());
        new Handler(Looper.getMainLooper()).post(() -> deliver(new LoginResult(token, granted)));
    }

    private void deliver(LoginResult result) {
        CallbackManager manager;
        synchronized (this) {
            manager = callbackManager;
        }
        FacebookCallback<LoginResult> callback = manager == null ? null : manager.getLoginCallback();
        AccessToken.setCurrentAccessToken(result.getAccessToken());
        Log.i(TAG, "onSuccess " + result + (callback == null ? " (no callback registered)" : ""));
        if (callback != null) callback.onSuccess(result);
    }

    public void logOut() {
        // Only the token is cleared, while the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
        Log.i(TAG, "logOut");
    }
}
