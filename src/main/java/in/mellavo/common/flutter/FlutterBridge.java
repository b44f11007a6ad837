package in.mellavo.common.flutter;

import android.util.Log;

import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.mopub.PSMopubBanners;
import in.mellavo.common.mopub.PSMopubInterstitials;
import in.mellavo.common.mopub.PSMopubRewardedVideos;

import org.json.JSONArray;

/**
 * Hands the ad classes' JSON messages to the Flutter ads module, and the module's (or the
 * script's) ad units to the ad classes.
 */
public class FlutterBridge {

    /**
     * data is a JSON object whose "method" names the call (see PSMopubAds.getBaseParamsForDartCall).
     * flag is passed on to the module as it is; every current caller sends false.
     */
    public static void sendDataToFlutterModule(String data, boolean flag) {
        try {
            Log.d("WordTrip", "flutter: sending to ads module: " + data);
            // Any exception is logged to Analytics and not passed back, so callers go on as if the
            // message was sent.
            FlutterModuleHost.receive(data, flag);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * adUnitsJson is a JSON array of the objects AdUnit.createFromJSONStr reads. Each unit goes to
     * the class its psAdType names (1 interstitial, 2 banner, 3 rewarded video). A class that holds
     * no units yet gets initAdUnit for each and then init(); one that does, updateAdUnit.
     */
    public static void receiveAdUnits(String adUnitsJson) {
        try {
            JSONArray units = new JSONArray(adUnitsJson);
            // Index 0 is unused so both arrays index by psAdType. first is read before any unit is
            // added, so a batch that fills an empty class still counts as its first.
            boolean[] first = {false, PSMopubInterstitials.getAdUnitsMap().isEmpty(),
                    PSMopubBanners.getAdUnitsMap().isEmpty(), PSMopubRewardedVideos.getAdUnitsMap().isEmpty()};
            boolean[] received = new boolean[4];
            for (int i = 0; i < units.length(); i++) {
                // optString gives null for an entry that is not there. Such units are caught by
                // the type check below.
                AdUnit adUnit = AdUnit.createFromJSONStr(units.optString(i, null));
                int type = adUnit.getPsAdType();
                if (type < 1 || type > 3) { // a unit that does not parse comes back with psAdType 0
                    Log.e("WordTrip", "flutter: skipping ad unit: " + units.opt(i));
                    continue;
                }
                // Only accepted units are marked, so a batch with only skipped units leaves its
                // class uninitialised.
                received[type] = true;
                if (type == 1) {
                    if (first[1]) PSMopubInterstitials.initAdUnit(adUnit); else PSMopubInterstitials.updateAdUnit(adUnit);
                } else if (type == 2) {
                    if (first[2]) PSMopubBanners.initAdUnit(adUnit); else PSMopubBanners.updateAdUnit(adUnit);
                } else {
                    if (first[3]) PSMopubRewardedVideos.initAdUnit(adUnit); else PSMopubRewardedVideos.updateAdUnit(adUnit);
                }
            }
            // init runs after all of a class's units from this batch are added, and only when the
            // class started empty and got at least one.
            if (first[1] && received[1]) PSMopubInterstitials.init();
            if (first[2] && received[2]) PSMopubBanners.init();
            if (first[3] && received[3]) PSMopubRewardedVideos.init();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
