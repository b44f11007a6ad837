// Stand-in for the Facebook SDK's AppEventsLogger (the SDK is not on this machine): keeps and logs
// each purchase it is given, as "amount currencyCode", in the public list loggedPurchases.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> loggedPurchases = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        String entry = purchaseAmount.toPlainString() + " " + currency.getCurrencyCode();
        // Records only; nothing reaches Facebook.
        loggedPurchases.add(entry);
        Log.i("FacebookAppEvents", "purchase " + entry);
    }
}
