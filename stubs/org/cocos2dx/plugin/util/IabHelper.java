// Stand-in for the cocos2d-x billing plugin's IabHelper (the store's billing service is not on this
// machine). Set-up succeeds; the store knows no prices and nothing is owned; a purchase answers
// "user cancelled" (unpaid). Answers come through the main Looper, as the helper's async calls do
// (under Robolectric: shadowOf(Looper.getMainLooper()).idle()).
// Test hooks (static, for tests only): setNextPurchase, setOwned, setSkuDetails, getConsumed, reset.
package org.cocos2dx.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final String TAG = "IabHelper";
    // the store's raw response codes
    private static final int STORE_OK = 0;
    private static final int STORE_USER_CANCELED = 1;
    private static final int STORE_ITEM_ALREADY_OWNED = 7;
    private static final int STORE_ITEM_NOT_OWNED = 8;
    // the helper's own code for a purchase the user cancelled
    private static final int HELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // the store's side: what the user owns and the prices it knows, by sku
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private static final List<Purchase> consumed = new ArrayList<>();
    private static Purchase nextPurchase;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private int pendingRequestCode = -1;

    public IabHelper(Context context, String base64PublicKey) {
        // no store to bind to: the key is not checked
    }

    /**
     * A second call sets up again here, unlike IabHelper, which throws IllegalStateException when
     * it is already set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        Log.i(TAG, "billing set up");
        answer(() -> listener.onIabSetupFinished(new IabResult(0, STORE_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        Map<String, SkuDetails> details = new HashMap<>();
        synchronized (IabHelper.class) {
            // Only the skus in moreSkus get prices here; IabHelper also asks the store for the
            // prices of owned products.
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    if (skuDetails.containsKey(sku)) {
                        details.put(sku, skuDetails.get(sku));
                    }
                }
            }
            final Inventory inventory = new Inventory(owned, details);
            Log.i(TAG, "inventory query: " + inventory);
            answer(() -> listener.onQueryInventoryFinished(
                    new IabResult(0, STORE_OK, "Inventory refresh successful."), inventory));
        }
    }

    /**
     * There is no store screen here: the flow answers at once (through the main Looper) with the
     * purchase a test set with setNextPurchase, else "user cancelled". Its activity result stays
     * owed until handleActivityResult gets requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        // There is no check here for another async call in progress; IabHelper throws
        // IllegalStateException then.
        checkSetupDone("launchPurchaseFlow");
        pendingRequestCode = requestCode;
        final IabResult result;
        final Purchase purchase;
        synchronized (IabHelper.class) {
            Purchase bought = nextPurchase;
            nextPurchase = null;
            if (bought == null) {
                result = new IabResult(HELPER_USER_CANCELLED, STORE_USER_CANCELED, "User canceled.");
                purchase = null;
            } else if (owned.containsKey(bought.getSku())) {
                result = new IabResult(STORE_ITEM_ALREADY_OWNED, STORE_ITEM_ALREADY_OWNED, "Item Already Owned");
                purchase = null;
            } else {
                owned.put(bought.getSku(), bought);
                result = new IabResult(0, STORE_OK, "Success");
                purchase = bought;
            }
        }
        Log.i(TAG, "purchase flow for " + sku + ": " + result);
        answer(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    /** True when requestCode is the one of the purchase flow whose activity result is owed. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingRequestCode == -1 || requestCode != pendingRequestCode) {
            return false;
        }
        pendingRequestCode = -1;
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        final IabResult result;
        synchronized (IabHelper.class) {
            // Subscriptions are consumed here too; IabHelper refuses to consume items of type
            // subs.
            if (owned.remove(purchase.getSku()) != null) {
                consumed.add(purchase);
                result = new IabResult(0, STORE_OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new IabResult(STORE_ITEM_NOT_OWNED, STORE_ITEM_NOT_OWNED,
                        "Error consuming sku " + purchase.getSku() + ": not owned");
            }
        }
        Log.i(TAG, "consume: " + result);
        answer(() -> listener.onConsumeFinished(purchase, result));
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void answer(Runnable callback) {
        mainHandler.post(callback);
    }

    // ---- test hooks ----

    /** The next launchPurchaseFlow succeeds with this purchase (it is then owned until consumed). */
    public static synchronized void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** Replaces what the user owns. */
    public static synchronized void setOwned(Purchase... purchases) {
        owned.clear();
        for (Purchase p : purchases) {
            owned.put(p.getSku(), p);
        }
    }

    /** Replaces the prices the store knows. */
    public static synchronized void setSkuDetails(SkuDetails... details) {
        skuDetails.clear();
        for (SkuDetails d : details) {
            skuDetails.put(d.getSku(), d);
        }
    }

    /** The purchases consumed so far, oldest first. */
    public static synchronized List<Purchase> getConsumed() {
        return new ArrayList<>(consumed);
    }

    /** Back to the start: nothing owned, no prices, no purchase set. */
    public static synchronized void reset() {
        owned.clear();
        skuDetails.clear();
        consumed.clear();
        nextPurchase = null;
    }
}
