// Stand-in for the Facebook SDK's GraphRequest (the SDK is not on this machine). There is no Graph
// API server here: executeAsync answers (at once, on the calling thread) with an error when no
// valid token is given, with the JSON a test set for the path, or else with an error.
// Test hooks: setResponse(graphPath, json), clearResponses().
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static final Map<String, String> answers = new HashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        GraphResponse response;
        String answer;
        synchronized (answers) {
            answer = answers.get(graphPath);
        }
        if (accessToken == null || accessToken.isExpired()) {
            response = new GraphResponse(null, "An active access token must be used to query the Graph API");
        } else if (answer == null) {
            response = new GraphResponse(null, "No answer for " + httpMethod + " " + graphPath);
        } else {
            try {
                response = new GraphResponse(new JSONObject(answer), null);
            } catch (JSONException e) {
                response = new GraphResponse(null, e.getMessage());
            }
        }
        Log.i("FacebookSDK", httpMethod + " " + graphPath + " " + parameters + " -> " + response);
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    // ---- test hooks ----

    /** The JSON answered for graphPath (each request gets its own copy). */
    public static void setResponse(String graphPath, JSONObject json) {
        synchronized (answers) {
            answers.put(graphPath, json.toString());
        }
    }

    public static void clearResponses() {
        synchronized (answers) {
            answers.clear();
        }
    }
}
