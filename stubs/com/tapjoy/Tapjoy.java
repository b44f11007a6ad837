// Stand-in for the Tapjoy SDK's Tapjoy class (the SDK is not on this machine). connect() succeeds
// at once, on the calling thread; the currency balance is kept here and starts at 0 (reported only
// once connected); user tags are kept; trackPurchase keeps and logs each purchase in the public list
// trackedPurchases ("productId currency price campaignId").
// Test hooks: addCurrency(int amount), reset().
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Tapjoy {
    private static final String CURRENCY_NAME = "coins";
    public static final List<String> trackedPurchases = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> userTags = new LinkedHashSet<>();
    private static boolean connected;
    private static int balance;

    private Tapjoy() {
    }

    public static void setDebugEnabled(boolean enabled) {
        Log.i("Tapjoy", "debug " + enabled);
    }

    /**
     * The key and context are ignored and onConnectFailure never comes here; the Tapjoy SDK
     * connects to its servers and can fail.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags,
                               TJConnectListener listener) {
        synchronized (Tapjoy.class) {
            connected = true;
        }
        Log.i("Tapjoy", "connected (flags " + connectFlags + ")");
        if (listener != null) listener.onConnectSuccess();
    }

    static synchronized boolean isConnected() {
        return connected;
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        boolean isConnected;
        int amount;
        synchronized (Tapjoy.class) {
            isConnected = connected;
            amount = balance;
        }
        if (listener == null) return;
        if (!isConnected) {
            listener.onGetCurrencyBalanceResponseFailure("Tapjoy is not connected");
        } else {
            listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, amount);
        }
    }

    public static synchronized Set<String> getUserTags() {
        return new LinkedHashSet<>(userTags);
    }

    public static synchronized void clearUserTags() {
        userTags.clear();
    }

    public static synchronized void addUserTag(String tag) {
        userTags.add(tag);
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        String entry = productId + " " + currencyCode + " " + price + " " + campaignId;
        trackedPurchases.add(entry);
        Log.i("Tapjoy", "purchase " + entry);
    }

    // ---- test hooks ----

    /** The user earns amount of the currency (e.g. from an offer). */
    public static synchronized void addCurrency(int amount) {
        balance += amount;
    }

    /** Back to the start: not connected, balance 0, no tags, no tracked purchases. */
    public static synchronized void reset() {
        connected = false;
        balance = 0;
        userTags.clear();
        trackedPurchases.clear();
    }
}
