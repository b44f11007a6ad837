// Stand-in for the Facebook SDK's GameRequestDialog (the SDK is not on this machine). show() opens
// the Facebook game request screen (startActivityForResult, request code 64213; the intent's
// "content" extra describes the request) and CallbackManager.onActivityResult delivers the outcome:
// "cancelled" unless a test set the next outcome first.
// Test hooks: setNextResult(GameRequestDialog.Result), setNextError(FacebookException).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 64213;
    private static Result nextResult;
    private static FacebookException nextError;

    private final Activity activity;
    private CallbackManager callbackManager;
    private FacebookCallback<Result> callback;

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = Collections.unmodifiableList(new ArrayList<>(requestRecipients));
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        final Result result;
        final FacebookException error;
        synchronized (GameRequestDialog.class) {
            result = nextResult;
            error = nextError;
            nextResult = null;
            nextError = null;
        }
        final FacebookCallback<Result> cb = callback;
        Runnable outcome = () -> {
            if (cb == null) return;
            if (result != null) cb.onSuccess(result);
            else if (error != null) cb.onError(error);
            else cb.onCancel();
        };
        if (callbackManager == null) {
            Log.w("FacebookSDK", "game request with no registered callback manager");
            return;
        }
        Intent screen = new Intent("com.facebook.GAME_REQUEST").putExtra("content", content.toString());
        callbackManager.launch(activity, screen, REQUEST_CODE, outcome);
    }

    // ---- test hooks ----

    /** The next game request succeeds with this result. */
    public static synchronized void setNextResult(Result result) {
        nextResult = result;
        nextError = null;
    }

    /** The next game request fails with this error. */
    public static synchronized void setNextError(FacebookException error) {
        nextError = error;
        nextResult = null;
    }
}
