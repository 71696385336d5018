/*
 * Stand-in for the Facebook SDK's GraphRequest, only the "me" request: it answers later on the
 * main thread with the id of the user signed in with the given token, {"id":..., "name":...}, or
 * with a null object and an error when the token is not the current signed-in user's.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TreeSet;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() { return parameters; }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * This returns void and makes no network call, whereas the SDK queries the Graph API and
     * returns the started task.
     */
    public void executeAsync() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        JSONObject object = null;
        String error = null;
        // The token is judged only by whether it matches the current one in memory, whereas the
        // Graph API accepts any valid token.
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            error = "Invalid OAuth access token";
        } else {
            object = new JSONObject();
            try {
                object.put("id", current.getUserId());
                String fields = parameters.getString("fields");
                if (fields == null || fields.contains("name")) {
                    // The name is made up from the user id, and requested fields other than name
                    // are ignored.
                    object.put("name", "Test User " + current.getUserId());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final GraphResponse response = new GraphResponse(this, object, error);
        Log.i(TAG, "executeAsync path=me token=" + (accessToken == null ? null : accessToken.getToken())
                + " params=" + describe(parameters) + " response=" + response);
        final JSONObject answer = object;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onCompleted(answer, response);
        });
    }

    /** A Bundle's entries, keys sorted, for the stand-ins' log lines. */
    @SuppressWarnings("deprecation")
    public static String describe(Bundle b) {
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
