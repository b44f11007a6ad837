// Stand-in for the MoPub SDK's MoPubRewardedVideos (the SDK is not on this machine). A load loads a
// blank video for the ad unit and reports it at once, on the calling thread (no ad unit id:
// MISSING_AD_UNIT_ID); showing it reports it started (no video: VIDEO_NOT_AVAILABLE), and it plays
// until a test closes it.
// Test hooks: closeShown(boolean completed) (reports completed with a reward when completed, then
// closed), clickShown() (reports clicked).
package com.mopub.mobileads;

import android.util.Log;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loaded = new HashSet<>();
    private static String shown;

    private MoPubRewardedVideos() {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener videoListener) {
        listener = videoListener;
    }

    public static void loadRewardedVideo(String adUnitId) {
        loadRewardedVideo(adUnitId, null, null);
    }

    /**
     * mediationSettings is ignored, and it is one value here where MoPub's takes varargs.
     */
    public static void loadRewardedVideo(String adUnitId, MoPubRewardedVideoManager.RequestParameters requestParameters,
                                         MediationSettings mediationSettings) {
        MoPubRewardedVideoListener l = listener;
        if (adUnitId == null || adUnitId.isEmpty()) {
            Log.i("MoPub", "rewarded video load failed: no ad unit id");
            if (l != null) l.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.MISSING_AD_UNIT_ID);
            return;
        }
        synchronized (MoPubRewardedVideos.class) {
            loaded.add(adUnitId);
        }
        Log.i("MoPub", "rewarded video " + adUnitId + " loaded a blank video (keywords "
                + (requestParameters == null ? null : requestParameters.keywords) + ")");
        if (l != null) l.onRewardedVideoLoadSuccess(adUnitId);
    }

    public static synchronized boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        MoPubRewardedVideoListener l = listener;
        boolean available;
        synchronized (MoPubRewardedVideos.class) {
            available = loaded.remove(adUnitId);
            if (available) shown = adUnitId;
        }
        if (!available) {
            Log.i("MoPub", "rewarded video " + adUnitId + " not loaded, not shown");
            if (l != null) l.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
            return;
        }
        Log.i("MoPub", "rewarded video " + adUnitId + " started");
        if (l != null) l.onRewardedVideoStarted(adUnitId);
    }

    // ---- test hooks ----

    /**
     * The user closes the playing video, after watching it to the end when completed is true
     * (then completion and its reward are reported first). False when no video is playing.
     */
    public static boolean closeShown(boolean completed) {
        String adUnitId;
        synchronized (MoPubRewardedVideos.class) {
            adUnitId = shown;
            shown = null;
        }
        if (adUnitId == null) return false;
        MoPubRewardedVideoListener l = listener;
        Log.i("MoPub", "rewarded video " + adUnitId + " closed, completed: " + completed);
        if (l != null) {
            if (completed) {
                l.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward("", 0));
            }
            l.onRewardedVideoClosed(adUnitId);
        }
        return true;
    }

    /** The user taps the playing video: reports it clicked. False when no video is playing. */
    public static boolean clickShown() {
        String adUnitId;
        synchronized (MoPubRewardedVideos.class) {
            adUnitId = shown;
        }
        if (adUnitId == null) return false;
        MoPubRewardedVideoListener l = listener;
        if (l != null) l.onRewardedVideoClicked(adUnitId);
        return true;
    }
}
