/*
 * Passes MoPub's banner and interstitial callbacks on to PSMopubBanners and PSMopubInterstitials,
 * using one shared listener object per ad kind that the two setters attach to each MoPubView or
 * MoPubInterstitial. Rewarded video results and interstitial dismissal go the other way, to the
 * script layer. They are sent as adsObj calls through Util.sendJSCallBack with an empty string
 * argument. getFrameLayout takes the banner's host layout from GameSpecific's activity.
 */
package in.mellavo;

import android.util.Log;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import in.mellavo.common.Analytics;
import in.mellavo.common.mopub.PSMopubBanners;
import in.mellavo.common.mopub.PSMopubInterstitials;

import org.cocos2dx.javascript.AppActivity;

/**
 * Game side of the MoPub ads: the listeners that route the SDK's callbacks to PSMopubBanners and
 * PSMopubInterstitials, where the banner goes, and the callbacks to the script's adsObj.
 */
public class AdsGameSpecific {
    private static boolean isBannerAtTop = false;

    /**
     * One stateless instance serves every banner view; each callback passes its MoPubView, and the
     * error code where there is one, on unchanged.
     */
    private static final MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {
        @Override
        public void onBannerLoaded(MoPubView banner) {
            PSMopubBanners.onLoaded(banner);
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            PSMopubBanners.onFailed(banner, errorCode);
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            PSMopubBanners.onClicked(banner);
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            PSMopubBanners.onExpanded(banner);
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            PSMopubBanners.onCollapsed(banner);
        }
    };

    /**
     * Follows the banner listener: each interstitial callback forwards its MoPubInterstitial
     * unchanged, so one instance serves every interstitial.
     */
    private static final MoPubInterstitial.InterstitialAdListener interstitialAdListener = new MoPubInterstitial.InterstitialAdListener() {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            PSMopubInterstitials.onLoaded(interstitial);
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            PSMopubInterstitials.onFailed(interstitial, errorCode);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            PSMopubInterstitials.onShown(interstitial);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            PSMopubInterstitials.onClicked(interstitial);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            PSMopubInterstitials.onDismissed(interstitial);
        }
    };

    /**
     * A view that never gets this listener sends none of its callbacks to PSMopubBanners.
     */
    public static void setBannerAdListener(MoPubView moPubView) {
        moPubView.setBannerAdListener(bannerAdListener);
    }

    public static void setInterstitialAdListener(MoPubInterstitial moPubInterstitial) {
        moPubInterstitial.setInterstitialAdListener(interstitialAdListener);
    }

    /**
     * The engine activity's frame layout, which the banner's container is added to; null before
     * GameSpecific has the activity.
     */
    public static FrameLayout getFrameLayout() {
        AppActivity activity = GameSpecific.getActivity();
        // A null result means there is nowhere yet to add the banner's container, so the caller
        // gets nothing to attach to.
        if (activity == null) {
            Log.i("WordTrip", "mopub log: no activity for the banner's frame layout");
            return null;
        }
        return activity.getFrameLayout();
    }

    public static boolean getIsBannerAtTop() {
        return isBannerAtTop;
    }

    public static void grantVideoReward() {
        try {
            Log.d("WordTrip", "mopub log: granting video reward");
            // The script receives adsObj.grantVideoReward(""). If no engine activity is running,
            // sendJSCallBack only logs and returns false, and that result is ignored here, so the
            // call is lost.
            Util.sendJSCallBack("adsObj.grantVideoReward", "");
        } catch (Exception e) {
            // Any exception goes to Analytics and goes no further, so the SDK callback that led
            // here returns normally.
            Analytics.logException(e);
        }
    }

    public static void rewardedVideoClosed() {
        try {
            Log.d("WordTrip", "mopub log: rewarded video closed without reward");
            Util.sendJSCallBack("adsObj.rewardedVideoClosed", "");
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void interstitialAdDismiss() {
        try {
            Log.d("WordTrip", "mopub log: interstitial dismissed");
            // Gets the same empty string argument and the same lost-call behaviour as
            // grantVideoReward.
            Util.sendJSCallBack("adsObj.interstitialAdDismissed", "");
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
