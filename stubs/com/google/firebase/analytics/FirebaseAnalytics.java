// Stand-in for Firebase Analytics' FirebaseAnalytics (Firebase is not on this machine): keeps and
// logs each event it is given, as (name, copy of the params), in the public list loggedEvents.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    public static final List<Pair<String, Bundle>> loggedEvents = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseAnalytics instance;

    public static final class Param {
        public static final String SOURCE = "source";
        public static final String MEDIUM = "medium";
        public static final String TERM = "term";
        public static final String CONTENT = "content";
        public static final String CAMPAIGN = "campaign";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.initializeApp(context);
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Keeps any name unchecked, unlike Firebase Analytics, which rejects invalid event names.
     */
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        loggedEvents.add(new Pair<>(name, copy));
        Log.i("FirebaseAnalytics", "event " + name + " " + copy);
    }
}
