package in.mellavo.common.mopub;

import android.util.Log;

import in.mellavo.Track;
import in.mellavo.Util;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSConstants;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Shared state and tracking for the banner, interstitial and rewarded video classes. psAdType 1 is
 * an interstitial, 2 a banner and 3 a rewarded video, matching the "mType" each class sends in its
 * initComplete message.
 */
public class PSMopubAds {
    /**
     * The screen and puzzle the last show or hide was asked for; every tracking call reports them.
     */
    public static String screen = "";
    /**
     * Empty until a show or hide is asked for. Null is sent as "".
     */
    public static String puzzleInfo = "";

    private static final String TRACK_VIDEO = "video";

    /**
     * Per placement name: isLoaded, loadTs, views, clicks, isClosed, toLoadCount. Sent to the
     * Flutter ads module with every status message.
     */
    private static HashMap<String, JSONObject> placementStates = new HashMap<String, JSONObject>();

    /**
     * The payload every message to the Flutter ads module starts with: the method name, the
     * current screen and puzzle, and the ad unit when one is given.
     */
    public static JSONObject getBaseParamsForDartCall(String method, AdUnit adUnit) {
        JSONObject data = new JSONObject();
        try {
            data.put("method", method);
            data.put("screen", screen == null ? "" : screen);
            data.put("puzzleInfo", puzzleInfo == null ? "" : puzzleInfo);
            // Seconds, from Util.getCurrentTimestamp.
            data.put("ts", Util.getCurrentTimestamp());
            if (adUnit != null) {
                data.put("adUnit", adUnit.getJSONObject());
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return data;
    }

    /**
     * Tracks status (a PSConstants TRACK_ word such as "request", "success", "view") for the ad
     * unit with the current screen and puzzle. An unknown ad unit is tracked as a debug entry.
     */
    public static void sendAdTrackingWithAdUnitId(AdUnit adUnit, String status) {
        if (adUnit == null) {
            Log.d("WordTrip", "mopub log: tracking " + status + " for a null ad unit");
            // status goes in a different position here than in the tracking below, and
            // "ad_unit_null" marks the entry.
            Track.trackCounter(PSConstants.TRACK_DEBUG, PSConstants.TRACK_AD_TRACKING, "", status,
                    "ad_unit_null", screen, puzzleInfo, "1", "");
            return;
        }

        // An unknown psAdType gives its number as text, which matches none of the Analytics
        // branches below.
        String type = getTrackType(adUnit);
        Track.trackCounter(PSConstants.TRACK_AD_TRACKING, type, status, adUnit.getName(),
                screen, puzzleInfo, "" + adUnit.getSequence(), "1", adUnit.getAdUnitId());

        // The counter above is already tracked, so an Analytics failure here does not undo it.
        try {
            if (PSConstants.TRACK_BANNER.equals(type)) {
                Analytics.bannerEventFor(status);
            } else if (PSConstants.TRACK_INTERSTITIAL.equals(type)) {
                Analytics.interstitialEventFor(status);
            } else if (TRACK_VIDEO.equals(type)) {
                Analytics.videoEventFor(status);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Debug tracking of a value (the callers send their pending load count) for the ad unit.
     */
    public static void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String value) {
        if (adUnit == null) {
            Track.trackCounter(PSConstants.TRACK_DEBUG, PSConstants.TRACK_AD_TRACKING, "",
                    "ad_unit_null", value, screen, puzzleInfo, "1", "");
            return;
        }
        Track.trackCounter(PSConstants.TRACK_DEBUG, PSConstants.TRACK_AD_TRACKING, getTrackType(adUnit),
                adUnit.getName(), value, screen, puzzleInfo, "1", adUnit.getAdUnitId());
    }

    /**
     * Counts a shown ad on its placement and tells the Flutter ads module.
     */
    public static void updateForAdView(AdUnit adUnit) {
        updateAndSend("adView", adUnit, "views", null);
    }

    /**
     * Counts a click on its placement and tells the Flutter ads module.
     */
    public static void updateForAdClick(AdUnit adUnit) {
        updateAndSend("adClick", adUnit, "clicks", null);
    }

    /**
     * Records whether the placement now holds a loaded ad and tells the Flutter ads module.
     */
    public static void updatePlacementLoadStatus(boolean isLoaded, AdUnit adUnit) {
        JSONObject values = new JSONObject();
        try {
            values.put("isLoaded", isLoaded);
            values.put("loadTs", Util.getCurrentTimestamp());
        } catch (Exception e) {
            Analytics.logException(e);
        }
        updateAndSend("loadStatus", adUnit, null, values);
    }

    /**
     * Called when a shown ad closes: the placement's ad is used up (no longer loaded), and
     * toLoadCount is how many ads the caller still has to load.
     */
    public static void updatePlacementStatus(boolean isClosed, int toLoadCount, AdUnit adUnit) {
        JSONObject values = new JSONObject();
        try {
            values.put("isClosed", isClosed);
            values.put("toLoadCount", toLoadCount);
            if (isClosed) {
                // A close that is false leaves isLoaded as it was.
                values.put("isLoaded", false);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        updateAndSend("placementStatus", adUnit, null, values);
    }

    /**
     * Updates the placement's state (adding 1 to counterKey, copying values) and sends the state
     * under "state" with the given method. A null ad unit keeps no state but is still reported.
     */
    private static void updateAndSend(String method, AdUnit adUnit, String counterKey, JSONObject values) {
        try {
            JSONObject data = getBaseParamsForDartCall(method, adUnit);
            if (adUnit != null) {
                JSONObject state = placementStates.get(adUnit.getName());
                if (state == null) {
                    state = new JSONObject();
                    // A new placement starts at 0 views, 0 clicks and not loaded. Other keys
                    // appear only once values set them.
                    state.put("isLoaded", false);
                    state.put("views", 0);
                    state.put("clicks", 0);
                    placementStates.put(adUnit.getName(), state);
                }
                if (counterKey != null) {
                    // Adds one to the count, for example views 2 becomes 3.
                    state.put(counterKey, state.optInt(counterKey, 0) + 1);
                }
                if (values != null) {
                    for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                        String key = it.next();
                        // Incoming values overwrite keys already held.
                        state.put(key, values.get(key));
                    }
                }
                // A copy goes in the message, so changes to data never reach the kept state.
                data.put("state", new JSONObject(state.toString()));
            } else if (values != null) {
                // Without an ad unit, values are sent as they are and nothing is kept.
                data.put("state", values);
            }
            FlutterBridge.sendDataToFlutterModule(data.toString(), false);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    private static String getTrackType(AdUnit adUnit) {
        switch (adUnit.getPsAdType()) {
            case 1:
                return PSConstants.TRACK_INTERSTITIAL;
            case 2:
                return PSConstants.TRACK_BANNER;
            case 3:
                return TRACK_VIDEO;
            default:
                // For example, psAdType 0 is tracked as "0".
                return "" + adUnit.getPsAdType();
        }
    }
}
