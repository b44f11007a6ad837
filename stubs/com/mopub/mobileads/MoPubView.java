// Stand-in for the MoPub SDK's MoPubView (the SDK is not on this machine): a banner view. loadAd()
// loads a blank ad (an empty child view) and reports it loaded to the BannerAdListener at once, on
// the calling thread; with no ad unit id it reports MISSING_AD_UNIT_ID.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * No destroy() or automatic refresh here, both of which MoPub's banner has.
 */
public class MoPubView extends FrameLayout {
    private String adUnitId;
    private String keywords;
    private Map<String, Object> localExtras = new HashMap<>();
    private BannerAdListener listener;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras == null ? new HashMap<>() : new HashMap<>(localExtras);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (adUnitId == null || adUnitId.isEmpty()) {
            Log.i("MoPub", "banner load failed: no ad unit id");
            if (listener != null) listener.onBannerFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
            return;
        }
        removeAllViews();
        addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Log.i("MoPub", "banner " + adUnitId + " loaded a blank ad (keywords " + keywords + ", extras " + localExtras + ")");
        if (listener != null) listener.onBannerLoaded(this);
    }
}
