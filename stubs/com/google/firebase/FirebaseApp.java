// Stand-in for Firebase's FirebaseApp (Firebase is not on this machine): the application context
// that the Firebase stand-ins share. It is set when a Firebase part is given a context
// (FirebaseAnalytics.getInstance, a FirebaseMessagingService starting).
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static Context applicationContext;

    private FirebaseApp() {
    }

    /**
     * Returns void here; Firebase's initializeApp returns the FirebaseApp.
     */
    public static synchronized void initializeApp(Context context) {
        if (applicationContext == null && context != null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
        }
    }

    /** The shared application context, or null when no Firebase part has been given one yet. */
    public static synchronized Context applicationContext() {
        return applicationContext;
    }
}
