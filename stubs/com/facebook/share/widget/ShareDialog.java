// Stand-in for the Facebook SDK's ShareDialog (the SDK is not on this machine). show() opens the
// Facebook share screen (startActivityForResult, request code 64207; the intent's "content" extra
// describes what is shared) and CallbackManager.onActivityResult delivers the outcome: "cancelled"
// unless a test set the next outcome first. A photo with no picture cannot be shared (show throws).
// Test hooks: setNextResult(Sharer.Result), setNextError(FacebookException).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;

public class ShareDialog {
    private static final int REQUEST_CODE = 64207;
    private static Sharer.Result nextResult;
    private static FacebookException nextError;

    private final Activity activity;
    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public static boolean canShow(Class<?> contentType) {
        // Only these two types give true; the Facebook SDK covers more content types.
        return contentType == ShareLinkContent.class || contentType == ShareMediaContent.class;
    }

    public void show(ShareLinkContent content) {
        open(content);
    }

    public void show(ShareMediaContent content) {
        for (Object medium : content.getMedia()) {
            if (medium instanceof SharePhoto && !((SharePhoto) medium).hasBitmap()) {
                throw new FacebookException("Cannot share a photo with no bitmap");
            }
        }
        open(content);
    }

    private void open(Object content) {
        final Sharer.Result result;
        final FacebookException error;
        synchronized (ShareDialog.class) {
            result = nextResult;
            error = nextError;
            nextResult = null;
            nextError = null;
        }
        final FacebookCallback<Sharer.Result> cb = callback;
        Runnable outcome = () -> {
            if (cb == null) return;
            if (result != null) cb.onSuccess(result);
            else if (error != null) cb.onError(error);
            else cb.onCancel();
        };
        if (callbackManager == null) {
            Log.w("FacebookSDK", "share with no registered callback manager");
            return;
        }
        Intent screen = new Intent("com.facebook.SHARE").putExtra("content", content.toString());
        callbackManager.launch(activity, screen, REQUEST_CODE, outcome);
    }

    // ---- test hooks ----

    /** The next share succeeds with this result. */
    public static synchronized void setNextResult(Sharer.Result result) {
        nextResult = result;
        nextError = null;
    }

    /** The next share fails with this error. */
    public static synchronized void setNextError(FacebookException error) {
        nextError = error;
        nextResult = null;
    }
}
