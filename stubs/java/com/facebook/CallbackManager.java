/*
 * Stand-in for the Facebook SDK's CallbackManager: holds the login callback registered on it
 * (LoginManager.registerCallback replaces it), to which the stand-in LoginManager delivers results.
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    CallbackManager() {}

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** The login result arrives straight from the stand-in LoginManager, so nothing is handled here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CallbackManager", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // This always returns false, whereas the SDK's manager returns true when the request code
        // belongs to a registered callback.
        return false;
    }

    /** Used by the stand-in LoginManager. */
    public synchronized void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /** Used by the stand-in LoginManager. */
    public synchronized FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }
}
