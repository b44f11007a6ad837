// Stand-in for the Tapjoy SDK's TJPlacement (the SDK is not on this machine). Once Tapjoy is
// connected, requestContent() loads blank content and reports onRequestSuccess then onContentReady
// at once, on the calling thread (before connecting: onRequestFailure); showContent() reports
// onContentShow, and the content stays up until a test dismisses it.
// Test hook: dismissShown() (reports onContentDismiss).
package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * onClick, onPurchaseRequest and onRewardRequest are never reported here, unlike Tapjoy's
 * placement.
 */
public class TJPlacement {
    private static TJPlacement shown;

    private final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable;
    private boolean contentReady;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.name = placementName;
        this.listener = listener;
    }

    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            Log.i("Tapjoy", "placement " + name + ": request failed, Tapjoy is not connected");
            if (listener != null) listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
            return;
        }
        contentAvailable = true;
        Log.i("Tapjoy", "placement " + name + ": blank content loaded");
        if (listener != null) listener.onRequestSuccess(this);
        contentReady = true;
        if (listener != null) listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            Log.i("Tapjoy", "placement " + name + ": no content ready to show");
            return;
        }
        contentAvailable = false;
        contentReady = false;
        synchronized (TJPlacement.class) {
            shown = this;
        }
        Log.i("Tapjoy", "placement " + name + ": content shown");
        if (listener != null) listener.onContentShow(this);
    }

    // ---- test hook ----

    /** The user dismisses the shown content: reports onContentDismiss. False when none is shown. */
    public static boolean dismissShown() {
        TJPlacement placement;
        synchronized (TJPlacement.class) {
            placement = shown;
            shown = null;
        }
        if (placement == null) return false;
        Log.i("Tapjoy", "placement " + placement.name + ": content dismissed");
        if (placement.listener != null) placement.listener.onContentDismiss(placement);
        return true;
    }
}
