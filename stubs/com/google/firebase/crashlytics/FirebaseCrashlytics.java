// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (Firebase is not on this machine): keeps
// and logs what it is given, in the public collections recordedExceptions, customKeys, logs and
// userIds (each setUserId call, in order).
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    public static final List<Throwable> recordedExceptions = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, String> customKeys = Collections.synchronizedMap(new LinkedHashMap<>());
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> userIds = Collections.synchronizedList(new ArrayList<>());
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * A null throwable is kept here; Crashlytics ignores it with a warning.
     */
    public void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
        Log.i("FirebaseCrashlytics", "exception recorded", throwable);
    }

    public void setUserId(String identifier) {
        userIds.add(identifier);
        Log.i("FirebaseCrashlytics", "user id " + identifier);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i("FirebaseCrashlytics", "key " + key + " = " + value);
    }

    public void log(String message) {
        logs.add(message);
        Log.i("FirebaseCrashlytics", message);
    }
}
