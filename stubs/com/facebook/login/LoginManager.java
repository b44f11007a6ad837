// Stand-in for the Facebook SDK's LoginManager (the SDK is not on this machine). A login opens the
// Facebook login screen (startActivityForResult, request code 64206) and its outcome is delivered
// by CallbackManager.onActivityResult: "cancelled" unless a test set the next outcome first. A
// success makes its token the current one; logOut clears it.
// Test hooks: setNextResult(LoginResult), setNextError(FacebookException).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static LoginManager instance;
    private static LoginResult nextResult;
    private static FacebookException nextError;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "read");
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "publish");
    }

    public void logOut() {
        // Only clears the token; the Facebook SDK also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
        Log.i("FacebookSDK", "logged out");
    }

    private void logIn(Activity activity, Collection<String> permissions, String kind) {
        final LoginResult result;
        final FacebookException error;
        synchronized (LoginManager.class) {
            result = nextResult;
            error = nextError;
            nextResult = null;
            nextError = null;
        }
        final FacebookCallback<LoginResult> cb = callback;
        Runnable outcome = () -> {
            if (result != null) {
                AccessToken.setCurrentAccessToken(result.getAccessToken());
                if (cb != null) cb.onSuccess(result);
            } else if (error != null) {
                if (cb != null) cb.onError(error);
            } else {
                if (cb != null) cb.onCancel();
            }
        };
        if (callbackManager == null) {
            Log.w("FacebookSDK", "login with no registered callback manager");
            return;
        }
        Intent screen = new Intent("com.facebook.LOGIN")
                .putExtra("permissions", new ArrayList<>(permissions))
                .putExtra("permission_kind", kind);
        callbackManager.launch(activity, screen, REQUEST_CODE, outcome);
    }

    // ---- test hooks ----

    /** The next login succeeds with this result. */
    public static synchronized void setNextResult(LoginResult result) {
        nextResult = result;
        nextError = null;
    }

    /** The next login fails with this error. */
    public static synchronized void setNextError(FacebookException error) {
        nextError = error;
        nextResult = null;
    }
}
