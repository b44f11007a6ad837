// Stand-in for the Adjust SDK's Adjust class (the SDK is not on this machine): keeps and logs each
// event it is given, in the public list trackedEvents.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Adjust {
    public static final List<AdjustEvent> trackedEvents = Collections.synchronizedList(new ArrayList<>());

    private Adjust() {
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.i("Adjust", "event " + event);
    }
}
