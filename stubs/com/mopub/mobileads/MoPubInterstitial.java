// Stand-in for the MoPub SDK's MoPubInterstitial (the SDK is not on this machine). load() loads a
// blank ad and reports it loaded at once, on the calling thread (no ad unit id: MISSING_AD_UNIT_ID);
// show() reports it shown, and the shown ad stays up until a test closes it.
// Test hooks: closeShown() (reports dismissed), clickShown() (reports clicked).
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MoPubInterstitial {
    private static MoPubInterstitial shown;

    private final String adUnitId;
    private InterstitialAdListener listener;
    private String keywords;
    private Map<String, Object> localExtras = new HashMap<>();
    private boolean ready;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    /**
     * The activity is ignored here, and there is no destroy(), which MoPub's interstitial has.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras == null ? new HashMap<>() : new HashMap<>(localExtras);
    }

    public void load() {
        if (adUnitId == null || adUnitId.isEmpty()) {
            Log.i("MoPub", "interstitial load failed: no ad unit id");
            if (listener != null) listener.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
            return;
        }
        ready = true;
        Log.i("MoPub", "interstitial " + adUnitId + " loaded a blank ad (keywords " + keywords + ", extras " + localExtras + ")");
        if (listener != null) listener.onInterstitialLoaded(this);
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows the loaded ad; false when none is loaded. */
    public boolean show() {
        if (!ready) {
            Log.i("MoPub", "interstitial " + adUnitId + " not ready, not shown");
            return false;
        }
        ready = false;
        synchronized (MoPubInterstitial.class) {
            shown = this;
        }
        Log.i("MoPub", "interstitial " + adUnitId + " shown");
        if (listener != null) listener.onInterstitialShown(this);
        return true;
    }

    // ---- test hooks ----

    /** The user closes the shown interstitial: reports it dismissed. False when none is shown. */
    public static boolean closeShown() {
        MoPubInterstitial ad;
        synchronized (MoPubInterstitial.class) {
            ad = shown;
            shown = null;
        }
        if (ad == null) return false;
        Log.i("MoPub", "interstitial " + ad.adUnitId + " closed");
        if (ad.listener != null) ad.listener.onInterstitialDismissed(ad);
        return true;
    }

    /** The user taps the shown interstitial: reports it clicked. False when none is shown. */
    public static boolean clickShown() {
        MoPubInterstitial ad;
        synchronized (MoPubInterstitial.class) {
            ad = shown;
        }
        if (ad == null) return false;
        if (ad.listener != null) ad.listener.onInterstitialClicked(ad);
        return true;
    }
}
