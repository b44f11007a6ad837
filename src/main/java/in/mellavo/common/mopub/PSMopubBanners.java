/*
 * Manages a single MoPub banner view and reports its load, view, hide, click and failure events
 * through PSMopubAds tracking. The view sits in a 50 dp high RelativeLayout at the top or bottom
 * of the game's frame layout. Ad units are registered with initAdUnit before init, which picks the
 * banner unit, builds the view and tells the Flutter side that setup finished. Loads go through
 * getBids or load, and the SDK callbacks onLoaded and onFailed clear loadInProgress. A
 * showPlacement call made before a load completes leaves shouldShow set, so onLoaded shows the
 * banner then. All state is static, and setActivity must run before init because the view and
 * layout are built from that activity.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import in.mellavo.AdsGameSpecific;
import in.mellavo.User;
import in.mellavo.common.AdUnit;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PSMopubBanners {
    private static MoPubView moPubView;
    /**
     * isInitDone gates updateAdUnit. isBannerLoaded decides whether showPlacement shows the banner
     * or requests a load. loadInProgress is set on the UI thread in load and cleared by onLoaded
     * or onFailed. shouldShow keeps the last show or hide request so a later load result knows
     * whether to display.
     */
    private static boolean isInitDone, isBannerLoaded, loadInProgress, shouldShow;
    private static Activity activity;
    /**
     * Id of the selected banner unit, used by every lookup and tracking call; it stays empty until
     * init or updateAdUnit runs updateBannerPlacement.
     */
    private static String bannerAdUnitId = "";
    /**
     * Reverse index from ad unit id to unit name; together with adUnitsMap it resolves
     * bannerAdUnitId back to its AdUnit.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<String, String>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<String, AdUnit>();
    /**
     * Keywords and local extras set before the view exists are held here and applied on each load;
     * once the view exists, the setters apply them directly and null these.
     */
    private static String keywords = null;
    private static Map<String, Object> localExtras = null;

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static void initAdUnit(AdUnit adUnit) {

        // Keyed by name, so registering a second unit with the same name replaces the first.
        adUnitsMap.put(adUnit.getName(), adUnit);

    }

    public static void init() {
        // Must run before setAdUnitId below, since it fills bannerAdUnitId from the registered
        // units.
        updateBannerPlacement();

        moPubView = new MoPubView(activity);
        RelativeLayout layout = new RelativeLayout(activity);
        AdsGameSpecific.getFrameLayout().addView(layout);
        // 50 dp converted to pixels for the current display density, e.g. 100 px at a density
        // factor of 2.0.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()));
        if (AdsGameSpecific.getIsBannerAtTop()) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(moPubView, layoutParams);
        Log.i("WordTrip", "mopub log: banner: calling to load banner " + bannerAdUnitId);
        moPubView.setAdUnitId(bannerAdUnitId);

        // Attaching the listener to this view is left to the game-specific class.
        AdsGameSpecific.setBannerAdListener(moPubView);
        isInitDone = true;
        // The banner init sends mType 2 where the interstitial class sends 1, and variant is fixed
        // at 0 for banners. A failure while adding fields is ignored, so the message is still
        // sent.
        JSONObject data = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            data.put("mType", 2);
            data.put("isPayer", User.get().getIsPayer());
            data.put("variant", 0);
        } catch (Exception e) {
        }

        FlutterBridge.sendDataToFlutterModule(data.toString(), false);
    }

    private static void updateBannerPlacement() {
        // Picks the id of the first unit, in HashMap iteration order, whose name starts with
        // BANNER; if none does, bannerAdUnitId is set to the empty string. The loop records
        // id-to-name pairs only for the units it reaches before that match.
        String placement = "";

        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            if (adUnit.getName().startsWith("BANNER")) {
                placement = adUnit.getAdUnitId();
                break;
            }
        }

        bannerAdUnitId = placement;
    }


    /**
     * Two-step lookup, id to name and then name to unit. It returns null for an unknown id,
     * because HashMap.get yields null for a missing or null key rather than throwing.
     */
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


    public static boolean load() {
        Log.d("WordTrip", "mopub log: banner: calling to load banner");
        // Resolved before the null check so that request_fail can still be tracked for the unit.
        AdUnit adUnit = getAdUnitForAdUnitId(bannerAdUnitId);
        MoPubView bannerView = moPubView;
        if (bannerView == null) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail");
            Log.d("WordTrip", "mopub log: banner: mopub view is null, so not loading");
            return false;
        }

        // The view is touched only on the UI thread. loadInProgress is set there too, so it
        // becomes true after load returns, not before.
        activity.runOnUiThread(() -> {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
            loadInProgress = true;
            if (keywords != null) {
                bannerView.setKeywords(keywords);
            }
            if (localExtras != null) {
                bannerView.setLocalExtras(localExtras);
            }

            bannerView.loadAd();
            // A load started while no show is requested keeps the view hidden; onLoaded shows it
            // later if showPlacement is called in the meantime.
            if (!shouldShow) {
                bannerView.setVisibility(View.GONE);
            }
        });

        return true;
    }

    /**
     * Replaces or adds the unit, reselects the banner placement, points the view at it, and
     * reloads.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        // Before init there is no view to re-point, so updates are dropped; units added then have
        // to go through initAdUnit.
        if (!isInitDone) {
            return;
        }


        // Recorded directly because updateBannerPlacement may stop its loop before reaching this
        // unit.
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
        updateBannerPlacement();
        moPubView.setAdUnitId(bannerAdUnitId);

        Log.d("WordTrip", "mopub log: banner: update ad unit");
        load();
    }

    public static void setShouldShowPlacement(boolean shouldShowVal) {
        shouldShow = shouldShowVal;
    }

    public static boolean showPlacement(String screen, String puzzleInfo) {
        Log.d("WordTrip", "mopub log: banner: coming here to show banner ad");
        // Captured before it is overwritten so the UI-thread task below can compare it with the
        // new screen.
        String previousScreen = PSMopubAds.screen;
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;

        // Set first, so even a refused call keeps the request, and onLoaded shows the banner when
        // the pending load completes.
        setShouldShowPlacement(true);
        if (loadInProgress) {
            Log.i("WordTrip", "mopub log: banner: load already in progress");
            return false;
        }

        if (moPubView == null) {
            Log.i("WordTrip", "mopub log: banner: banner view is null");
            return false;
        }

        // With nothing loaded yet, a load is started and true is returned once it is issued; the
        // banner becomes visible later through onLoaded.
        if (!isBannerLoaded) {
            return getBids(0);
        }

        if (moPubView != null) {
            activity.runOnUiThread(() -> {
                moPubView.setVisibility(View.VISIBLE);
                // a view is only tracked when the screen changes
                if (!previousScreen.equals(screen)) {
                    PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(bannerAdUnitId), "view");
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Both paths return true; the view is hidden and "hidden" is tracked only when the view
     * exists.
     */
    public static boolean hidePlacement(String screen, String puzzleInfo) {
        Log.d("WordTrip", "mopub log: banner: coming here to hide banner ad");
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(false);
        if (moPubView != null) {
            activity.runOnUiThread(() -> {
                moPubView.setVisibility(View.GONE);
                PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(bannerAdUnitId), "hidden");
            });
            return true;
        }

        return true;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * psAdType is ignored for banners. Before each load the view is re-pointed at the current
     * placement, so updateAdUnit changes take effect.
     */
    public static boolean getBids(int psAdType) {
        // Returns false only when init has not built the view; otherwise it calls load and returns
        // true.
        if (moPubView == null) {
            Log.i("WordTrip", "mopub log: banner: banner view is null");
            return false;
        }

        if (moPubView != null) {
            moPubView.setAdUnitId(bannerAdUnitId);
        }
        load();
        return true;
    }

    public static void onLoaded(MoPubView moPubView) {
        Log.d("WordTrip", "mopub log: banner: banner loaded: id " + bannerAdUnitId);
        // Clearing loadInProgress here lets the showPlacement call below pass its in-progress
        // check and reach the branch that makes the view visible.
        loadInProgress = false;
        isBannerLoaded = true;
        AdUnit adUnit = getAdUnitForAdUnitId(bannerAdUnitId);
        PSMopubAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "success");
        if (shouldShow) {
            Log.d("WordTrip", "mopub log: banner loaded - and being shown: " + bannerAdUnitId);
            showPlacement(PSMopubAds.screen, PSMopubAds.puzzleInfo);
        }
    }

    public static void onFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        Log.d("WordTrip", "mopub log: banner: banner failed, " + moPubErrorCode.toString() + " - " + bannerAdUnitId);
        loadInProgress = false;
        // With isBannerLoaded false, the next showPlacement starts a new load instead of showing
        // the banner.
        isBannerLoaded = false;

        AdUnit adUnit = getAdUnitForAdUnitId(bannerAdUnitId);

        PSMopubAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "fail");
    }

    public static void onClicked(MoPubView moPubView) {
        Log.d("WordTrip", "mopub log: banner: banner clicked");
        AdUnit adUnit = getAdUnitForAdUnitId(bannerAdUnitId);
        PSMopubAds.updateForAdClick(adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
    }

    public static void onExpanded(MoPubView moPubView) {
        Log.d("WordTrip", "mopub log: banner: banner expanded");
    }

    public static void onCollapsed(MoPubView moPubView) {
        Log.d("WordTrip", "mopub log: banner: banner collapsed");
    }

    public static void setKeywords(String newKeywords) {
        // With a live view, the keywords are applied now and the cache is cleared, so load does
        // not apply them again; the log then prints null followed by the new value.
        if (moPubView != null) {
            moPubView.setKeywords(newKeywords);
            keywords = null;
        } else {
            keywords = newKeywords;
        }
        Log.d("WordTrip", "mopub log: banner: setting keywords - " + keywords + " - " + newKeywords);
    }

    public static void setLocalExtras(Map<String, Object> newLocalExtras) {
        if (moPubView != null) {
            moPubView.setLocalExtras(newLocalExtras);
            localExtras = null;
        } else {
            localExtras = newLocalExtras;
        }
        Log.d("WordTrip", "mopub log: banner: setting local extras - " + localExtras + " - " + newLocalExtras);
    }
}
