/*
 * Keeps one MoPub interstitial object per ad unit id, and loads, shows and tracks them in groups
 * set by a numeric psAdType. Units are registered with initAdUnit. init then creates an object for
 * each unit, records the id-to-name index and reports completion, with the chosen experiment
 * variant, to the Flutter side. getBids and load start requests per type and count pending loads
 * in loadInProgressCount. The SDK callbacks onLoaded and onFailed map their object back to its
 * unit and decrement that count. onShown and onDismissed track whether an ad is playing, and a
 * dismissal grants a reward or signals the game depending on type, then may request a refill.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import in.mellavo.AdsGameSpecific;
import in.mellavo.Track;
import in.mellavo.User;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Experiment;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PSMopubInterstitials {

    private static boolean isInitDone;
    // pending loads, indexed by psAdType
    private static int[] loadInProgressCount = new int[4];
    /**
     * Keyed by ad unit id; callbacks find their unit by scanning this map for the matching object.
     */
    private static HashMap<String, MoPubInterstitial> mopubInterstitials = new HashMap<String, MoPubInterstitial>();
    private static HashMap<String, Boolean> updateInterstitials = new HashMap<String, Boolean>();
    private static HashMap<String, String> adUnitToPlacement = new HashMap<String, String>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<String, AdUnit>();
    private static Activity activity;
    /**
     * Set by onShown and cleared by onDismissed; while it is true, checkAndLoad refuses every
     * load.
     */
    private static boolean isPlacementPlaying = false;
    private static String keywords = null;
    private static Map<String, Object> localExtras = null;

    public static void setActivity(Activity act) {
        activity = act;
    }


    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public static void init() {

        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }

        isInitDone = true;
        JSONObject data = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            data.put("mType", 1);
            data.put("isPayer", User.get().getIsPayer());
            // A variant that is not an integer throws here, which skips the rest of the try block,
            // but the message is still sent with mType and isPayer.
            data.put("variant", Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials")));
        } catch (Exception e) {
        }

        FlutterBridge.sendDataToFlutterModule(data.toString(), false);

    }

    private static void initAdUnitHelper(AdUnit adUnit) {

        // Replaces any earlier object for the same id in the map, so callbacks from a replaced
        // object no longer resolve to a unit.
        MoPubInterstitial mopubInterstitial = new MoPubInterstitial(activity, adUnit.getAdUnitId());
        AdsGameSpecific.setInterstitialAdListener(mopubInterstitial);
        mopubInterstitials.put(adUnit.getAdUnitId(), mopubInterstitial);
        updateInterstitials.put(adUnit.getName(), false);
    }

    public static boolean checkAndLoad(AdUnit adUnit) {
        Log.d("WordTrip", "mopub log: interstitial: is loading " + adUnit.getAdUnitId());
        MoPubInterstitial mopubInterstitial = mopubInterstitials.get(adUnit.getAdUnitId());

        // An object that is already ready is not reloaded, and nothing loads while an ad is on
        // screen; neither case changes the pending count.
        if (getIsPlacementPlaying() || mopubInterstitial.isReady()) {
            Log.d("WordTrip", "mopub log: interstitial: not loading - playing or present:" + adUnit + " - " + getIsPlacementPlaying());
            return false;
        } else if (activity == null) {
            // No activity to post the load to yet; a load counted here would never be answered.
            return false;
        } else {
            // The count rises before the UI-thread task runs and falls in onLoaded or onFailed, so
            // getBids sees the load as pending at once. For example, two type-1 units loaded
            // together bring loadInProgressCount[1] to 2, and it returns to 0 only after both
            // callbacks.
            loadInProgressCount[adUnit.getPsAdType()] = loadInProgressCount[adUnit.getPsAdType()] + 1;
            PSMopubAds.sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount[adUnit.getPsAdType()] + "");
            activity.runOnUiThread(() -> {

                String placementName = adUnit.getName();
                // Nothing sets these flags true, so in practice the object is not rebuilt
                // here.
                if (updateInterstitials.containsKey(placementName) && updateInterstitials.get(placementName)) {
                    initAdUnitHelper(adUnit);
                }

                // Fetched again inside the task because initAdUnitHelper above may have replaced
                // the object.
                MoPubInterstitial adInterstitial = mopubInterstitials.get(adUnit.getAdUnitId());

                if (keywords != null) {
                    adInterstitial.setKeywords(keywords);
                }

                if (localExtras != null) {
                    adInterstitial.setLocalExtras(localExtras);
                }

                adInterstitial.load();

                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
            });
            return true;
        }
    }

    public static void load(int psAdType) {
        // Refused while this type has pending loads. For psAdType 0 this checks only index 0,
        // while getBids has already checked the total across all types.
        if (loadInProgressCount[psAdType] > 0) {
            Log.i("WordTrip", "mopub log: interstitial: in load fn - load already in progress:" + loadInProgressCount[psAdType]);
            return;
        }

        // psAdType 0 loads every ad type
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            // Otherwise only units of the requested type are considered, and checkAndLoad skips
            // the ones that are already ready.
            if (psAdType != 0 && adUnit.getPsAdType() != psAdType) {
                continue;
            }

            checkAndLoad(adUnit);
        }
    }

    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            AdUnit adUnit = adUnitsMap.get(placementName);
            return adUnit;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans every object and compares with equals. Returns null when the object is no longer in
     * the map, which the load callbacks track as ad_unit_null.
     */
    private static AdUnit getAdUnitForInterstitial(MoPubInterstitial moPubInterstitial) {
        try {

            for (Map.Entry<String, MoPubInterstitial> entry : mopubInterstitials.entrySet()) {

                if (entry.getValue().equals(moPubInterstitial)) {
                    return getAdUnitForAdUnitId(entry.getKey());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An unknown name leaves adUnit null, and the exception this causes is caught, so the method
     * returns null.
     */
    private static MoPubInterstitial getObjectForPlacementName(String placementName) {
        try {
            AdUnit adUnit = adUnitsMap.get(placementName);
            MoPubInterstitial moPubInterstitial = mopubInterstitials.get(adUnit.getAdUnitId());
            return moPubInterstitial;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isPlacementAvailable(String placementName) {
        MoPubInterstitial moPubInterstitial = getObjectForPlacementName(placementName);
        if (moPubInterstitial != null) {
            return moPubInterstitial.isReady();
        }
        return false;
    }

    /**
     * Readiness is checked on the calling thread, but show runs later on the UI thread and looks
     * the object up again by name.
     */
    public static boolean showPlacement(String placementName, String screen, String puzzleInfo) {
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;

        if (isPlacementAvailable(placementName)) {
            Log.d("WordTrip", "mopub log: interstitial is ready and is shown");
            activity.runOnUiThread(() -> getObjectForPlacementName(placementName).show());
            return true;
        } else {
            Log.d("WordTrip", "mopub log: interstitial is not ready and not shown");
            return false;
        }
    }

    public static void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) {
            return;
        }

        // An id that already has an object keeps it, so callbacks of its pending load or shown ad
        // still map to the unit.
        if (!mopubInterstitials.containsKey(adUnit.getAdUnitId())) {
            initAdUnitHelper(adUnit);
        }


        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Sum over all four type slots; getBids uses it to refuse an all-types request while anything
     * is pending.
     */
    private static int getTotalLoadInProgress() {
        int sum = 0;
        for (int i = 0; i < loadInProgressCount.length; i++) {
            sum = sum + loadInProgressCount[i];
        }
        return sum;
    }

    public static boolean getBids(int psAdType) {
        int sum = getTotalLoadInProgress();
        // psAdType 0 means all types, so it is refused while any type has a pending load. Any
        // other type is refused only while its own type is pending.
        if (psAdType == 0 && sum > 0) {
            Log.i("WordTrip", "mopub log: interstitial: load already in progress:" + sum);
            return false;
        }


        // Example with counts {0, 1, 0, 0}: getBids(3) passes both checks and loads type 3,
        // getBids(1) is refused here, and getBids(0) was already refused above because the sum is
        // 1.
        if (loadInProgressCount[psAdType] > 0) {
            Log.i("WordTrip", "mopub log: interstitial: load already in progress - for psAdType:" + psAdType + " - " + loadInProgressCount[psAdType]);
            return false;
        } else {
            load(psAdType);
        }

        return true;
    }

    public static void onLoaded(MoPubInterstitial moPubInterstitial) {
        AdUnit adUnit = getAdUnitForInterstitial(moPubInterstitial);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial",
                    "loaded", "ad_unit_null", "", "", "", "");
        } else {
            // The pending count drops on every load callback, whether or not the ad ended up
            // ready.
            loadInProgressCount[adUnit.getPsAdType()] = loadInProgressCount[adUnit.getPsAdType()] - 1;
            Log.i("WordTrip", "mopub log: interstitial is loaded:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + adUnit.getAdUnitId());

            // The loaded callback is checked against isReady. An object that reports loaded but is
            // not ready is tracked as load_s_fail and reported as not loaded.
            boolean isReady = moPubInterstitial.isReady();
            String status = isReady ? "success" : "load_s_fail";

            PSMopubAds.updatePlacementLoadStatus(isReady, adUnit);
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, status);
        }
    }

    public static void onFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
        AdUnit adUnit = getAdUnitForInterstitial(moPubInterstitial);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial",
                    "fail", "ad_unit_null", "", "", "", "");
        } else {
            loadInProgressCount[adUnit.getPsAdType()] = loadInProgressCount[adUnit.getPsAdType()] - 1;
            Log.i("WordTrip", "mopub log: interstitial failed to load:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + moPubErrorCode);
            PSMopubAds.updatePlacementLoadStatus(false, adUnit);
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail");
        }
    }

    public static void onShown(MoPubInterstitial moPubInterstitial) {

        // Set before tracking so that no load starts while the ad is visible.
        isPlacementPlaying = true;
        AdUnit adUnit = getAdUnitForInterstitial(moPubInterstitial);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view");
        PSMopubAds.updateForAdView(adUnit);
    }

    public static void onClicked(MoPubInterstitial moPubInterstitial) {
        AdUnit adUnit = getAdUnitForInterstitial(moPubInterstitial);
        PSMopubAds.updateForAdClick(adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");

    }

    public static void onDismissed(MoPubInterstitial moPubInterstitial) {
        AdUnit adUnit = getAdUnitForInterstitial(moPubInterstitial);
        // Sent before the null check, so this status is reported even for an object that maps to
        // no unit.
        PSMopubAds.updatePlacementStatus(true, 1, adUnit);
        isPlacementPlaying = false;
        // An unknown unit grants the reward and returns early, which skips close tracking and the
        // refill below. Type 3 grants a reward, type 1 notifies the game, and any other type gets
        // neither.
        if (adUnit == null) {
            AdsGameSpecific.grantVideoReward();
            return;
        } else if (adUnit.getPsAdType() == 3) {
            AdsGameSpecific.grantVideoReward();
        } else if (adUnit.getPsAdType() == 1) {
            AdsGameSpecific.interstitialAdDismiss();
        }
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "close");
        // Variant 0 refills the same ad type immediately after close. A non-numeric variant counts
        // as the default, 0.
        int variant = 0;
        try {
            variant = Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials"));
        } catch (NumberFormatException e) {
        }
        if (variant == 0) {
            getBids(adUnit.getPsAdType());
        }
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    /**
     * Stored and applied to the object on each later checkAndLoad; unlike the banner setter, it
     * does not push the value to existing objects right away.
     */
    public static void setKeywords(String newKeywords) {
        keywords = newKeywords;
    }

    public static void setLocalExtras(Map<String, Object> newLocalExtras) {
        localExtras = newLocalExtras;
    }


}
