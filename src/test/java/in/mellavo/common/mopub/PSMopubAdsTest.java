/*
 * Feeds ad units as JSON through FlutterBridge.receiveAdUnits into the banner, interstitial and
 * rewarded-video classes. The tests then drive them with getBids and showPlacement, and act out
 * clicks and closes through the MoPub classes' clickShown and closeShown. Results are read from
 * two recordings: the scripts in Cocos2dxJavascriptJavaBridge.evaluated, which hold ad callbacks
 * and tracking lines, and the messages in FlutterModuleHost.received. Work posted to the main
 * looper runs only when a test calls idle, so the order of idle calls decides what a test can see.
 * Every test starts with a running GameServer, empty ad-unit maps, a new activity and cleared
 * recordings.
 */
package in.mellavo.common.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import gameserver.GameServer;
import in.mellavo.AlarmReceiver;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.Experiment;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterModuleHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PSMopubAdsTest {
    /**
     * These two callbacks are the possible outcomes of closing a rewarded video.
     * rewardDependsOnCompletionAndSecondsOpen expects exactly one of them after each close.
     */
    private static final String GRANT = "adsObj.grantVideoReward(\"\")";
    private static final String CLOSED = "adsObj.rewardedVideoClosed(\"\")";

    private GameServer server;
    private AppActivity activity;
    // Track drops a repeated line within a second, so every test has its own ad units
    private String tag;

    @Before
    public void setUp() throws Exception {
        // The server is started and its URL is placed in the wordtrip.server system property
        // before the activity is built.
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        AlarmReceiver.setAppLive(true);
        Util.setInitJSComplete(true);
        // The ad-unit maps are static and outlive a test. laterUnitsUpdateAndBrokenOnesAreSkipped
        // compares a key set exactly, so units left over from an earlier test would break it.
        PSMopubBanners.getAdUnitsMap().clear();
        PSMopubInterstitials.getAdUnitsMap().clear();
        PSMopubRewardedVideos.getAdUnitsMap().clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Running the activity's posted start-up work before clearing the recordings leaves each
        // test with only what its own calls produce.
        idle();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        FlutterModuleHost.received.clear();
        tag = "" + System.nanoTime();
    }

    @After
    public void tearDown() {
        // answers loads still in flight, so a failed test leaves no load counted
        idle();
        server.stop();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper. Ad callbacks and the scripts they post
        // wait until a test calls this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses each recorded Flutter message as JSON; a message that is not JSON throws. It returns
     * true on the first initComplete message with the given mType. optInt gives -1 when mType is
     * absent, which matches none of the ad types 1, 2 and 3 used here.
     */
    private static boolean flutterGotInitComplete(int mType) throws Exception {
        for (String message : FlutterModuleHost.received) {
            JSONObject json = new JSONObject(message);
            if (json.getString("method").equals("initComplete") && json.optInt("mType", -1) == mType) {
                return true;
            }
        }
        return false;
    }

    /** The statuses tracked for the ad unit, as the script received them. */
    private static Set<String> tracked(String type, String unit) {
        Set<String> statuses = new HashSet<>();
        // Example: for type banner, a script that continues after this prefix with
        // view:BANNER_7:... splits into view, BANNER_7 and so on. fields[0] is the status, and
        // fields[1] must equal the unit name exactly. A script without the prefix gives an empty
        // array and is skipped.
        String prefix = "trackObj.processNativeTracking(\"ad_tracking:" + type + ":";
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
            String[] fields = script.startsWith(prefix) ? script.substring(prefix.length()).split(":") : new String[0];
            if (fields.length > 1 && fields[1].equals(unit)) {
                statuses.add(fields[0]);
            }
        }
        return statuses;
    }

    /** An ad unit as the ads module hands it over. */
    private String unit(String name, int psAdType) throws Exception {
        // With name VIDEO and tag 123, the name becomes VIDEO_123 and the adUnitId VIDEO123. As
        // these tests use it, psAdType 1 is an interstitial, 2 a banner and 3 a rewarded video.
        return new JSONObject().put("sequence", 1).put("name", name + "_" + tag).put("mopubAdType", 0)
                .put("psAdType", psAdType).put("adUnitId", name + tag).put("trackP", "p").put("trackG", "g")
                .put("trackC", "c").toString();
    }

    /** Hands the units to FlutterBridge as JSON; returns the name of each. */
    private static String[] receive(String... units) throws Exception {
        // All units go into one JSON array and a single receiveAdUnits call. Names are read back
        // in argument order, so a unit whose other fields are broken still gives its name.
        String[] names = new String[units.length];
        JSONArray array = new JSONArray();
        for (int i = 0; i < units.length; i++) {
            array.put(new JSONObject(units[i]));
            names[i] = new JSONObject(units[i]).getString("name");
        }
        FlutterBridge.receiveAdUnits(array.toString());
        return names;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void bannerLoadsAndShowsOnScreen() throws Exception {
        String unit = receive(unit("BANNER", 2))[0];
        // Receiving banner units is answered with an initComplete message to Flutter for mType 2.
        assertTrue(flutterGotInitComplete(2));

        // getBids returns true here. It returns false in loadsInFlightHoldBackBidsOfTheirType
        // while a load of its type is still pending.
        assertTrue(PSMopubBanners.getBids(0));
        assertTrue(PSMopubBanners.showPlacement("game" + tag, "1"));
        idle();

        ViewGroup frame = activity.getFrameLayout();
        // The banner is the first child of the last view added to the activity's frame layout.
        View banner = ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(0);
        assertTrue(banner instanceof MoPubView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The set must be exactly these three statuses, since the banner is never clicked or
        // closed.
        assertEquals(set("request", "success", "view"), tracked("banner", unit));
    }

    /** Units that come later update the class; one that doesn't parse is skipped. */
    @Test
    public void laterUnitsUpdateAndBrokenOnesAreSkipped() throws Exception {
        String first = receive(unit("INTER", 1))[0];
        // Setting sequence to the string x is what makes this unit fail to parse; its name is
        // still readable.
        String broken = new JSONObject(unit("BROKEN", 1)).put("sequence", "x").toString();
        String second = receive(unit("INTER2", 1), broken)[0];

        // The first unit stays alongside the second, so each call adds to the map rather than
        // replacing it. The broken unit is left out.
        assertEquals(set(first, second), PSMopubInterstitials.getAdUnitsMap().keySet());
        // Two receive calls produce only one initComplete message.
        assertEquals(1, FlutterModuleHost.received.stream().filter(m -> m.contains("\"initComplete\"")).count());
        assertTrue(PSMopubInterstitials.getBids(1));
        // The load for the newer unit is answered only after idle, and only then does it become
        // available.
        idle();
        assertTrue(PSMopubInterstitials.isPlacementAvailable(second));
    }

    @Test
    public void interstitialShownAndDismissedReportsDismissed() throws Exception {
        String unit = receive(unit("INTER", 1))[0];
        assertTrue(flutterGotInitComplete(1));

        assertTrue(PSMopubInterstitials.getBids(1));
        assertTrue(PSMopubInterstitials.showPlacement(unit, "game", "1"));
        // These act out a click and then a close on the interstitial being shown; idle lets the
        // work posted by the close run before the checks.
        assertTrue(MoPubInterstitial.clickShown());
        assertTrue(MoPubInterstitial.closeShown());
        idle();

        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains("adsObj.interstitialAdDismissed(\"\")"));
        assertTrue(tracked("interstitial", unit).containsAll(set("request", "success", "view", "click", "close")));
    }

    @Test
    public void rewardedVideoWatchedToTheEndGrantsReward() throws Exception {
        String unit = receive(unit("VIDEO", 3))[0];
        assertTrue(flutterGotInitComplete(3));

        assertTrue(PSMopubRewardedVideos.getBids(3));
        assertTrue(PSMopubRewardedVideos.showPlacement(unit, "game", "1"));
        idle();
        // Moving the recorded start 5 seconds back makes this completed video count as open at
        // least 5 seconds. With 4 seconds, the next test expects CLOSED instead of GRANT.
        PSMopubRewardedVideos.videoStartedTime -= 5;
        assertTrue(MoPubRewardedVideos.clickShown());
        assertTrue(MoPubRewardedVideos.closeShown(true));
        idle();

        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(GRANT));
        // Once the reward is granted, the plain closed callback is not sent as well.
        assertFalse(Cocos2dxJavascriptJavaBridge.evaluated.contains(CLOSED));
        assertTrue(tracked("video", unit).containsAll(set("request", "success", "view", "click", "video_completed", "close")));
    }

    /** Reward only for a video completed after 5 seconds or left open over 15. */
    @Test
    public void rewardDependsOnCompletionAndSecondsOpen() throws Exception {
        String unit = receive(unit("VIDEO", 3))[0];
        PSMopubRewardedVideos.getBids(3);
        // Each row is {completed, seconds open, expected callback}. A completed video at 4 s gives
        // CLOSED, an uncompleted one at 6 s gives CLOSED, and an uncompleted one at 16 s, which is
        // over 15, gives GRANT.
        Object[][] cases = {{true, 4, CLOSED}, {false, 6, CLOSED}, {false, 16, GRANT}};
        for (Object[] c : cases) {
            Cocos2dxJavascriptJavaBridge.evaluated.clear();
            // each close reloads the video
            assertTrue(PSMopubRewardedVideos.showPlacement(unit, "game", "1"));
            // Setting the start relative to now makes the time open equal c[1] when the close
            // happens on the next line.
            PSMopubRewardedVideos.videoStartedTime = Util.getCurrentTimestamp() - (int) c[1];
            MoPubRewardedVideos.closeShown((boolean) c[0]);
            idle();
            // After filtering to the two reward callbacks, exactly one must remain and it must be
            // c[2]. Arrays.asList of a single Object builds a one-element list.
            assertEquals(Arrays.asList(c[2]), Cocos2dxJavascriptJavaBridge.evaluated.stream()
                    .filter(s -> s.equals(GRANT) || s.equals(CLOSED)).collect(Collectors.toList()));
        }
    }

    /** A load posted from another thread is in flight until the main thread answers it. */
    @Test
    public void loadsInFlightHoldBackBidsOfTheirType() throws Exception {
        String[] units = receive(unit("INTER", 1), unit("VIDEO", 3));
        String inter = units[0];
        String video = units[1];
        // getBids runs on another thread and the join waits for it. The loads it asks for are then
        // pending until the main looper is idled.
        Thread other = new Thread(() -> {
            PSMopubInterstitials.getBids(1);
            PSMopubRewardedVideos.getBids(3);
        });
        other.start();
        other.join();

        assertFalse(PSMopubInterstitials.getBids(1));
        // Argument 0 is refused as well, so a pending interstitial load blocks getBids for the
        // whole class whatever the argument.
        assertFalse(PSMopubInterstitials.getBids(0));
        assertFalse(PSMopubRewardedVideos.getBids(3));
        assertFalse(PSMopubInterstitials.isPlacementAvailable(inter));
        assertFalse(PSMopubRewardedVideos.isPlacementAvailable(video));
        // Idling answers the pending loads. After that both units are available and getBids
        // returns true again.
        idle();

        assertTrue(PSMopubInterstitials.isPlacementAvailable(inter));
        assertTrue(PSMopubRewardedVideos.isPlacementAvailable(video));
        assertTrue(PSMopubInterstitials.getBids(0));
        assertTrue(PSMopubRewardedVideos.getBids(3));
    }

    /** A banner unit sent again with a new ad unit id: the banner loads the new id. */
    @Test
    public void bannerSentWithNewAdUnitIdLoadsIt() throws Exception {
        receive(unit("BANNER", 2));
        // Same name, new adUnitId. The check reads the MoPub log tag for a load message naming the
        // new id.
        receive(new JSONObject(unit("BANNER", 2)).put("adUnitId", "NEW" + tag).toString());
        idle();

        assertTrue(ShadowLog.getLogsForTag("MoPub").stream()
                .anyMatch(l -> l.msg.startsWith("banner NEW" + tag + " loaded")));
    }

    /** A unit sent again while its interstitial is up: closing that is still its dismiss, and it reloads. */
    @Test
    public void unitSentAgainWhileShownStillDismissesAndReloads() throws Exception {
        String inter = unit("INTER", 1);
        String unit = receive(inter)[0];
        assertTrue(PSMopubInterstitials.getBids(1));
        assertTrue(PSMopubInterstitials.showPlacement(unit, "game", "1"));
        // The identical unit JSON arrives again while its interstitial is still on screen.
        receive(inter);
        assertTrue(MoPubInterstitial.closeShown());
        idle();

        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains("adsObj.interstitialAdDismissed(\"\")"));
        assertFalse(Cocos2dxJavascriptJavaBridge.evaluated.contains(GRANT));
        // The unit is available right after the close without another bid, which is the reload the
        // comment above describes.
        assertTrue(PSMopubInterstitials.isPlacementAvailable(unit));
    }

    /** Loads asked for before the activity is set hold back no later loads. */
    @Test
    public void loadsAskedBeforeTheActivityHoldBackNoLaterOnes() throws Exception {
        String[] units = receive(unit("INTER", 1), unit("VIDEO", 3));
        // With no activity set, these getBids calls must not leave a load counted as in flight.
        // Otherwise the getBids calls after setActivity would return false.
        PSMopubInterstitials.setActivity(null);
        PSMopubRewardedVideos.setActivity(null);
        PSMopubInterstitials.getBids(1);
        PSMopubRewardedVideos.getBids(3);
        PSMopubInterstitials.setActivity(activity);
        PSMopubRewardedVideos.setActivity(activity);

        assertTrue(PSMopubInterstitials.getBids(1));
        assertTrue(PSMopubRewardedVideos.getBids(3));
        idle();
        assertTrue(PSMopubInterstitials.isPlacementAvailable(units[0]));
        assertTrue(PSMopubRewardedVideos.isPlacementAvailable(units[1]));
    }

    /** A stored variant that is not a number counts as the default: a dismissed interstitial reloads. */
    @Test
    public void nonNumericVariantStillReloadsAfterDismiss() throws Exception {
        String unit = receive(unit("INTER", 1))[0];
        GameSpecific.saveToLocalStorage("wotr_experiments.json",
                "{\"arr\":[{\"expName\":\"psciRenderRateInterstitials\",\"chosenVariant\":\"b\"}]}");
        Experiment.get();
        try {
            assertTrue(PSMopubInterstitials.getBids(1));
            assertTrue(PSMopubInterstitials.showPlacement(unit, "game", "1"));
            assertTrue(MoPubInterstitial.closeShown());
            // No idle comes before this check, so the reload after the dismiss is visible right
            // after closeShown returns.
            assertTrue(PSMopubInterstitials.isPlacementAvailable(unit));
        } finally {
            // The experiment map outlives the test, so the entry is removed even when an assertion
            // fails.
            Experiment.getExpMap().remove("psciRenderRateInterstitials");
        }
    }
}
