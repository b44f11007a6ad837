// Stand-in for Firebase's FirebaseInstanceId (Firebase is not on this machine): the push token is
// an id made on the device (a random UUID) and kept in SharedPreferences ("firebase_iid", key
// "token") once Firebase has a context (see com.google.firebase.FirebaseApp); until then it is kept
// in memory and saved when a context comes. getInstanceId() gives a completed real Task.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;
    private static String unsavedToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(token()));
    }

    private static synchronized String token() {
        Context context = FirebaseApp.applicationContext();
        if (context == null) {
            if (unsavedToken == null) {
                unsavedToken = UUID.randomUUID().toString();
            }
            return unsavedToken;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = unsavedToken != null ? unsavedToken : UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        unsavedToken = null;
        return token;
    }
}
