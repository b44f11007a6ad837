/*
 * Wraps a Tapjoy placement and keeps one wrapper per placement name in a static map, so repeated
 * lookups reuse the same placement. get creates a wrapper on first use, and its constructor builds
 * the placement with a listener and requests content straight away. The listener checks the
 * currency balance after a reward request or a successful content request. After the content is
 * dismissed, it requests fresh content so there is something to show next time. showContent and
 * isContentReady just pass through to the placement.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;

public class TapjoyContent {
    TJPlacement placement;
    String key;
    /**
     * Created the first time get is called and keyed by placement name, so a second get with the
     * same name returns the existing wrapper without building a new placement.
     */
    static HashMap<String, TapjoyContent> contentMap;


    private TapjoyContent() {
    }
    
    public void showContent() {
        Log.d ("WordTrip", "showing tapjoy content");
        placement.showContent();
    }

    public static TapjoyContent get(Context activity, String name) {
        if (contentMap == null)
            contentMap = new HashMap<String, TapjoyContent>();

        if (!contentMap.containsKey(name)) {
            TapjoyContent content = new TapjoyContent(activity, name);
            contentMap.put(name, content);
            content.key = name;
            // The constructor has already requested content, so this call requests again only if
            // the placement reports no content available.
            content.requestContent();
        }
        return contentMap.get(name);
    }

    public void requestContent() {
        // Skips the request when content is already loaded, so no second fetch is made.
        if (!placement.isContentAvailable()) {
            placement.requestContent();
        }
    }

    public boolean isContentReady() {
        return placement.isContentReady();
    }

    public static void checkTapjoyCash () {
        Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
    }
    
    private TapjoyContent(final Context activity, final String name) {
        TJPlacementListener listener = new TJPlacementListener() {

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest request,
                    String productId) {

            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest request,
                    String itemId, int quantity) {
                checkTapjoyCash();
            }

            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                Log.d ("WordTrip", "content available succesfull");
                checkTapjoyCash();
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError error) {
                Log.d ("WordTrip", "no content available - failure");
            }
            
            @Override
            public void onContentShow(TJPlacement placement) {

            }

            @Override
            public void onContentReady(TJPlacement placement) {
                Log.d ("WordTrip", "Tapjoy content ready ");
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                // Any exception from the new request or the balance check is logged here and does
                // not leave the callback.
                try {
                    TapjoyContent.this.placement.requestContent();
                    Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
            }

            @Override
            public void onClick(TJPlacement placement) {

                Log.i("WordTrip", "Tapjoy element clicked");
            }

        };
        placement = new TJPlacement(activity, name, listener);
        placement.requestContent();
    }
}
