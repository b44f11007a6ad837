// Stand-in for the Facebook SDK's CallbackManager (the SDK is not on this machine): a login or
// dialog opens its Facebook screen with startActivityForResult and leaves its outcome pending here;
// onActivityResult with that request code delivers it (login 64206, share 64207, game request 64213).
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {
    private final Map<Integer, Runnable> pending = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Delivers the outcome pending for requestCode; false when none is. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Runnable outcome;
        synchronized (pending) {
            outcome = pending.remove(requestCode);
        }
        if (outcome == null) {
            return false;
        }
        // resultCode and data are ignored here; the Facebook SDK reads the outcome from them.
        outcome.run();
        return true;
    }

    /**
     * For the stand-in's login and dialogs: keeps the outcome pending for requestCode and opens
     * the Facebook screen (an activity for result, which nothing here answers by itself).
     */
    public void launch(Activity activity, Intent screen, int requestCode, Runnable outcome) {
        synchronized (pending) {
            pending.put(requestCode, outcome);
        }
        try {
            activity.startActivityForResult(screen, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w("FacebookSDK", "No Facebook screen to open for " + screen.getAction());
        }
    }
}
