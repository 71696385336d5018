/* Stand-in for the Facebook SDK's GraphResponse: the answer object (or an error message) of a Graph request. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(GraphRequest request, JSONObject jsonObject, String error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public GraphRequest getRequest() { return request; }

    public JSONObject getJSONObject() { return jsonObject; }

    /** Error message, or null on success (the real SDK returns a FacebookRequestError). */
    public String getError() { return error; }

    @Override
    public String toString() {
        return "GraphResponse{" + (error == null ? String.valueOf(jsonObject) : "error=" + error) + "}";
    }
}
