// Stand-in for Google Analytics' CampaignTrackingReceiver (the SDK is not on this machine): keeps
// and logs the install referrer of each broadcast it is given, in the public list referrers.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final List<String> referrers = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        referrers.add(referrer);
        Log.i("GoogleAnalytics", "campaign referrer: " + referrer);
    }
}
