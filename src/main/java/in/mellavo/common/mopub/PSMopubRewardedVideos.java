/*
 * Manages MoPub rewarded video ads for a set of AdUnit objects. It keeps them in a registry keyed
 * by name and in a reverse map from MoPub ad unit id to name, and drives loading and showing
 * through MoPubRewardedVideos. setActivity and initAdUnit must come before init, which installs
 * the listener, builds the reverse map and tells Flutter that init is complete. The listener
 * reports load, view, click and close events to PSMopubAds and decides at close whether to grant
 * the reward. A pending-load counter and a playing flag keep new loads from starting, and each
 * close starts a new load round for the closed unit's ad type.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import in.mellavo.AdsGameSpecific;
import in.mellavo.User;
import in.mellavo.Util;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PSMopubRewardedVideos {
    /**
     * Maps MoPub ad unit id to the name key of adUnitsMap; filled only by init and updateAdUnit,
     * so a unit added through initAdUnit after init has no entry here.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<String, String>();
    private static boolean isInitDone=false;
    /**
     * Set true on start and false on close; checkAndLoad refuses to request any video while it is
     * true.
     */
    private static boolean isPlacementPlaying=false;
    /**
     * Set by the completed callback and read at close to decide the reward; cleared on start and
     * after a reward is granted.
     */
    public static boolean videoSeenCompletely = false;
    /**
     * Taken from Util.getCurrentTimestamp at start; the close check compares the difference
     * against 5 and 15 as seconds.
     */
    public static long videoStartedTime;
    private static Activity activity;
    /**
     * Raised once per queued request in checkAndLoad and lowered by each load success or failure
     * callback and by a load exception; load and getBids do nothing while it is above zero.
     */
    private static int loadInProgressCount= 0;
    private static MoPubRewardedVideoListener rewardedVideoListener;

    /**
     * Keyed by AdUnit name (the placement); registering a second unit with the same name replaces
     * the first.
     */
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();
    /**
     * When non-null, loads send it as RequestParameters together with mediationSettings; when
     * null, the plain load call is used and mediationSettings is not passed.
     */
    private static String keywords = null;
    private static MediationSettings mediationSettings;

    public static void setActivity(Activity activity) {
        PSMopubRewardedVideos.activity = activity;
    }

    /**
     * Adds only to adUnitsMap; the id-to-name entry is created later by init, so units must be
     * registered before init or added with updateAdUnit afterwards.
     */
    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Calling this again replaces the listener with a new one and re-adds the id entries for all
     * registered units.
     */
    public static void init() {
        rewardedVideoListener = new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                // The counter drops before the in-use check, so answers for ids no longer
                // registered still release their pending load.
                loadInProgressCount--;
                if (!isAdUnitInUse(adUnitId)) {
                    Log.d("WordTrip", "mopub log: video: load success - of invalid adUnit - " + adUnitId);
                    return;
                }
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                // A success callback is checked again with hasRewardedVideo; when no video is
                // actually cached, the unit is reported as "load_s_fail" and marked not loaded.
                boolean isSuccess = MoPubRewardedVideos.hasRewardedVideo(adUnitId);
                String status = "success";
                if (!isSuccess) {
                    status = "load_s_fail";
                    Log.d("WordTrip", "mopub log: video: load success - resetting to default - " + adUnitId);
                }
                Log.d("WordTrip", "mopub log: video: load success - " + adUnitId + " is available " + isSuccess);
                PSMopubAds.updatePlacementLoadStatus(isSuccess, adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, status);
            }

            @Override
            public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                loadInProgressCount--;
                if (!isAdUnitInUse(adUnitId)) {
                    Log.d("WordTrip", "mopub log: video: load failure - of invalid adUnit - " + adUnitId);
                    return;
                }
                Log.d("WordTrip", "mopub log: video: load failure - " + adUnitId + " - " + errorCode.toString());

                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail");
                PSMopubAds.updatePlacementLoadStatus(false, adUnit);

            }

            @Override
            public void onRewardedVideoStarted(@NonNull String adUnitId) {
                videoSeenCompletely=false;
                videoStartedTime = Util.getCurrentTimestamp();
                isPlacementPlaying = true;
                // Needs setActivity to have run; the stored false flag is overwritten only by code
                // outside this class, since nothing here writes true.
                SharedPreferences videoGrantPrefs = activity.getSharedPreferences("videoGrantPrefs", Context.MODE_PRIVATE);
                videoGrantPrefs.edit().putBoolean("video_completely_watched", false).apply();
                Log.d("WordTrip", "mopub log: video: started, video seen completely: " + videoSeenCompletely);
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view");
                PSMopubAds.updateForAdView(adUnit);

            }

            @Override
            public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                Log.d("WordTrip", "mopub log: video: playback error,"+adUnitId + errorCode.toString());
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view_fail");
            }

            @Override
            public void onRewardedVideoClosed(@NonNull String adUnitId) {
                // Elapsed seconds since onRewardedVideoStarted; if no start was seen,
                // videoStartedTime is still its old value or 0.
                long timeDiffVideoClosedAndStarted = Util.getCurrentTimestamp() - videoStartedTime;
                Log.d("WordTrip", "mopub log: video: video closed, " + timeDiffVideoClosedAndStarted);
                // Reward if completed after at least 5 seconds, or if open for more than 15 seconds
                if ((videoSeenCompletely && (timeDiffVideoClosedAndStarted >= 5)) || timeDiffVideoClosedAndStarted > 15) {
                    Log.d("WordTrip", "mopub log: video: video seen completely, so granting reward");
                    videoSeenCompletely = false;
                    // Restarting the clock means a further close with no new start is measured
                    // from this moment and cannot pass the 15-second branch at once.
                    videoStartedTime = Util.getCurrentTimestamp();
                    AdsGameSpecific.grantVideoReward();
                } else {
                    AdsGameSpecific.rewardedVideoClosed();
                }

                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                // Passes how many registered units have no cached video, which now includes the
                // unit just shown.
                PSMopubAds.updatePlacementStatus(true, checkVideosToLoadCount(), adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "close");
                isPlacementPlaying = false;
                // Starts a new load round for the closed unit's ad type; getBids skips it while
                // loads are pending.
                getBids(adUnit.getPsAdType());
            }


            @Override
            public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                videoSeenCompletely = true;
                Log.d("WordTrip", "mopub log: video: video completed, video seen completely: " + videoSeenCompletely);
                // One completion can name several ad unit ids, and each is tracked separately.
                for (String adUnitId : adUnitIds) {
                    AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                    PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "video_completed");
                }
            }

            public void onRewardedVideoClicked(@NonNull String adUnitId) {
                Log.d("WordTrip", "mopub log: video: clicked");
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.updateForAdClick(adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
            }
        };
        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
        // Builds the reverse map only from the units registered so far.
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }

        isInitDone = true;

        JSONObject adsInitData = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            // Errors here are ignored, so Flutter still receives initComplete, possibly without
            // these fields.
            adsInitData.put("mType", 3);
            adsInitData.put("isPayer", User.get().getIsPayer());
            adsInitData.put("variant", 0);
        } catch (Exception e) {

        }

        FlutterBridge.sendDataToFlutterModule(adsInitData.toString(), false);
    }

    /**
     * Scans adUnitsMap by id value instead of using the reverse map, so it also sees units that
     * have no reverse entry.
     */
    public static boolean isAdUnitInUse(String adUnitId) {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            if (adUnitId.equals(entry.getValue().getAdUnitId())) return true;
        }
        return false;
    }

    /**
     * An unknown id gives a null placement, and HashMap.get(null) returns null here rather than
     * throwing, so callers receive null.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId){
        try {
            String placement = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placement);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true once a request is queued; the load and its "request" tracking event run later
     * on the UI thread.
     */
    public static boolean checkAndLoad(final AdUnit adUnit){
        try {
            // Skips the unit while any video is playing or when a video for it is already cached.
            if (!getIsPlacementPlaying() && !MoPubRewardedVideos.hasRewardedVideo(adUnit.getAdUnitId())) {
                loadInProgressCount++;
                PSMopubAds.sendDebugAdTrackingWithAdUnitId(adUnit, "" + loadInProgressCount);
                activity.runOnUiThread(() -> {
                    if (keywords != null) {
                        MoPubRewardedVideos.loadRewardedVideo(adUnit.getAdUnitId(), new MoPubRewardedVideoManager.RequestParameters(keywords), mediationSettings);
                    } else {
                        MoPubRewardedVideos.loadRewardedVideo(adUnit.getAdUnitId());
                    }

                    Log.d("WordTrip", "mopub log: video: loading rewarded video for " + adUnit.getAdUnitId());
                    PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");

                });
                return true;
            } else {
                Log.d("WordTrip", "mopub log: video: rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + getIsPlacementPlaying());
                return false;
            }
        }
        catch (Exception e){
            Log.d("WordTrip", "mopub log: video: exception when loading video " + adUnit.getAdUnitId());
            loadInProgressCount--; // the load was counted, but no callback will answer it
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any pending load cancels the whole round before a single unit is checked.
     */
    public static void load(int psAdType) {  // psAdType 0 loads all ad units
        if(loadInProgressCount > 0) {
            Log.i("WordTrip", "mopub log: video: in load fn - load already in progress:" + loadInProgressCount);
            return;
        }
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            // A nonzero type keeps only units whose getPsAdType matches; each remaining unit goes
            // through checkAndLoad's own skip rules.
            if(psAdType != 0){
                if(adUnit.getPsAdType() != psAdType) continue;
            }
            checkAndLoad(adUnit);
        }
    }

    /**
     * Counts every registered unit without a cached video, including units whose load is still
     * pending.
     */
    public static int checkVideosToLoadCount(){
        int count = 0;
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            if (!MoPubRewardedVideos.hasRewardedVideo(entry.getValue().getAdUnitId())) count++;
        }

        Log.d("WordTrip", "mopub log: video: checkVideosToLoadCount: " + count);
        return count;
    }

    /**
     * An unknown placement gives a null adUnit, and the NullPointerException it causes is caught,
     * so the result is false after tracking is sent with a null unit.
     */
    public static boolean isPlacementAvailable(String placement){
        AdUnit adUnit = adUnitsMap.get(placement);
        try {
            return MoPubRewardedVideos.hasRewardedVideo(adUnit.getAdUnitId());
        } catch (Exception e) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            Log.d("WordTrip", "mopub log: video: is video available exception " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * screen and puzzleInfo are stored on PSMopubAds before showing, so tracking calls
     * made later report them.
     */
    public static boolean showPlacement(final String placement, final String screen, final String puzzleInfo) {

        // Stored before the availability check, so they stay set even when no video is shown.
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;

        final AdUnit adUnit = adUnitsMap.get(placement);

        try {
            // Returns true as soon as the show is posted; a failure inside the UI-thread task is
            // only logged, and the caller still sees true.
            if(isPlacementAvailable(placement)) {
                Log.d("WordTrip", "mopub log: video: showing rewarded video for " + placement);
                activity.runOnUiThread(() -> {
                    try {
                        MoPubRewardedVideos.showRewardedVideo(adUnit.getAdUnitId());
                    } catch (Exception e){
                        Log.d("WordTrip", "mopub log: exception when showing video, " + e.getMessage());
                        e.printStackTrace();
                    }
                });
                return true;
            } else {
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view_error");
            }
        } catch (Exception e) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            Log.d("WordTrip", "mopub log: video: exception when showing rewarded video -> "  + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Ignored before init; afterwards both maps are updated, and an entry for a previous id of the
     * same unit stays in the reverse map.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        if(!isInitDone) {
            return;
        }
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Returns the live registry, so changes made by callers alter this class's state.
     */
    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Repeats load's pending-load check so the caller can tell when nothing started; true means
     * load ran, even if no unit needed a request.
     */
    public static boolean getBids(int psAdType) {
        if(loadInProgressCount > 0) {
            Log.i("WordTrip", "mopub log: video: load already in progress:" + loadInProgressCount);
            return false;
        }
        load(psAdType);
        return true;
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    public static void setKeywords(String keywords) {
        PSMopubRewardedVideos.keywords = keywords;
    }

    /**
     * Used only by loads made while keywords are set.
     */
    public static void setMediationSettings(MediationSettings mediationSettings) {
        PSMopubRewardedVideos.mediationSettings = mediationSettings;
    }
}
