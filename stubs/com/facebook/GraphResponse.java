// Stand-in for the Facebook SDK's GraphResponse (the SDK is not on this machine): the JSON a Graph
// API request answered, or its error (then getJSONObject() is null).
package com.facebook;

import org.json.JSONObject;

/**
 * No getError(), unlike the Facebook SDK.
 */
public class GraphResponse {
    private final JSONObject json;
    private final String error;

    GraphResponse(JSONObject json, String error) {
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + json + ", error: " + error + "}";
    }
}
