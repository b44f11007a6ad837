/*
 * Checks that the Analytics calls made by the script are forwarded to Firebase Analytics,
 * Crashlytics, Adjust, the Facebook app event logger and Tapjoy, by reading what each library
 * recorded in its static lists. setUp starts the activity against a local GameServer and then
 * clears those lists, so only events from the test body are asserted. A second test checks that
 * install and custom Adjust events are sent once per ref id, with a repeated call for the same ref
 * id and token dropped.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tapjoy.Tapjoy;

import gameserver.GameServer;
import in.mellavo.AlarmReceiver;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        AlarmReceiver.setAppLive(true);
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        // The activity is built before the lists are cleared, so any events from its startup are
        // dropped.
        Robolectric.buildActivity(AppActivity.class).setup();
        FirebaseAnalytics.loggedEvents.clear();
        FirebaseCrashlytics.customKeys.clear();
        FirebaseCrashlytics.logs.clear();
        Adjust.trackedEvents.clear();
        AppEventsLogger.loggedPurchases.clear();
        Tapjoy.trackedPurchases.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Flattens the Firebase events into "name key=value,...;" with keys sorted through a TreeSet,
     * so the expected string does not depend on Bundle key order.
     */
    private static String firebase() {
        StringBuilder events = new StringBuilder();
        for (Pair<String, Bundle> event : FirebaseAnalytics.loggedEvents) {
            Bundle params = event.second;
            events.append(event.first).append(' ');
            for (String key : new java.util.TreeSet<String>(params.keySet())) {
                events.append(key).append('=').append(params.get(key)).append(',');
            }
            events.append(';');
        }
        return events.toString();
    }

    @Test
    public void scriptCalledEventsReachTheAnalyticsStandIns() {
        Analytics.screenView("shop");
        Analytics.levelStart("w12", "", "");
        Analytics.levelEnd("w12", "", "", 3, true);
        Analytics.share("fb", "puzzle", "image", "w12");
        Analytics.purchase(true, 2.5f, "USD", "coins", "ok", "coins_1", "order1", "", "");
        Analytics.customEvent("cat", "act", "lbl", "", "", "", "", "t", 5, "none");

        // Only five of the six calls log a Firebase event; customEvent shows up in the Crashlytics
        // log instead, its ten fields joined by ';'. The empty strings passed to levelStart and
        // levelEnd add no keys.
        assertEquals("view_item item_name=shop,;level_start level=w12,;level_end level=w12,score=3,success=true,;"
                + "share content_type=image,item_id=w12,item_name=puzzle,method=fb,;"
                + "ecommerce_purchase currency=USD,transaction_id=order1,value=2.5,;", firebase());
        assertEquals("shop", FirebaseCrashlytics.customKeys.get("screen"));
        assertEquals("w12", FirebaseCrashlytics.customKeys.get("level_end"));
        assertEquals("[cat;act;lbl;;;;;t;5;none]", FirebaseCrashlytics.logs.toString());
        // The single purchase of 2.5 USD reaches Adjust as revenue, the Facebook logger as a
        // purchase and Tapjoy with the product id coins_1.
        assertEquals("[AdjustEvent{token=e0h1pg, revenue=2.5 USD, partner={}, callback={}}]", Adjust.trackedEvents.toString());
        assertEquals("[2.5 USD]", AppEventsLogger.loggedPurchases.toString());
        assertEquals("[coins_1 USD 2.5 null]", Tapjoy.trackedPurchases.toString());
    }

    @Test
    public void installAndCustomAdjustEventsFireOncePerRefId() {
        Analytics.installEvent("r1");
        Analytics.installEvent("r1");
        Analytics.triggerAdjustCustomEvent("r1", "wdft80", "100");
        Analytics.triggerAdjustCustomEvent("r1", "wdft80", "200");
        Analytics.installEvent("r2");

        // Both repeated calls are dropped: install for r1 once, wdft80 for r1 once and install for
        // r2 once give 3 events.
        assertEquals(3, Adjust.trackedEvents.size());
        assertEquals("AdjustEvent{token=kycrqb, partner={refid=r1, gid=9, cli=0, b=1, evty=install}, callback={}}",
                Adjust.trackedEvents.get(0).toString());
        // The value 200 from the second custom call never appears, so the first call's 100 is
        // kept; ts is sent as both a partner and a callback parameter.
        assertEquals("AdjustEvent{token=wdft80, partner={refid=r1, gid=9, cli=0, b=1, ts=100}, callback={ts=100}}",
                Adjust.trackedEvents.get(1).toString());
        assertTrue(Adjust.trackedEvents.get(2).toString().startsWith("AdjustEvent{token=kycrqb, partner={refid=r2,"));
    }
}
