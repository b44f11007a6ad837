/*
 * Tests the tracking counters under Robolectric. It covers what each entry point does when the
 * script layer is or is not ready, how fields are defaulted and cleaned, how repeats and engine
 * noise are dropped, and how entries persist in local storage. Setup starts a GameServer and
 * publishes its URL under wordtrip.server, and gives GameSpecific, User and Track the application
 * context. It also clears the cached Track, the script-ready flag and the bridge record, so no
 * test inherits state from an earlier one. Lines that reach the server are read from its
 * trackLines list.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        AlarmReceiver.setAppLive(true);
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        Context context = RuntimeEnvironment.getApplication();
        GameSpecific.setContext(context);
        GameSpecific.initLocalStorage(context);
        User.setContext(context);
        Track.setContext(context);
        // With the cached instance cleared, Track.get builds it again from local storage, as
        // entriesSurviveSaveAndLoad relies on.
        Track.track = null;
        Util.initJSComplete = false;
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The script is ready: the engine's activity runs and the script layer reported its start-up. */
    private static void scriptReady() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Util.setInitJSComplete(true);
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    private static List<String> scripts() {
        // Idling first runs any evaluation posted to the main looper; the copy keeps later changes
        // out of the returned list.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<String>(Cocos2dxJavascriptJavaBridge.evaluated);
    }

    /**
     * The game's handling of an answer is seen only through log entries tagged WordTrip that start
     * with "Got response:".
     */
    private static boolean responseReachedGame(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WordTrip")) {
            if (item.msg.startsWith("Got response:") && item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private boolean waitForLines(int count) throws InterruptedException {
        // Waits up to 100 rounds of 100 ms for both enough lines and a logged answer containing
        // "synced". Only the line count decides the result, so a missing answer just waits out the
        // limit.
        for (int i = 0; i < 100 && (server.trackLines.size() < count || !responseReachedGame("\"synced\"")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return server.trackLines.size() >= count;
    }

    @Test
    public void counterReachesTheScriptOnceItIsReady() {
        scriptReady();
        Track.trackCounter("level", "start", "w1", "", "5", "", "", "1", "");
        // When the script is ready, the counter is evaluated as a trackObj call. The nine fields
        // are joined with ':', and empty fields keep their slots.
        assertEquals("[trackObj.processNativeTracking(\"level:start:w1::5:::1:\")]", scripts().toString());
    }

    @Test
    public void counterBeforeTheScriptIsReadyGoesToTheServerAndItsAnswerToTheGame() throws Exception {
        TestGame.storeUser("r42");
        Track.trackCounterNative("level", "start", "w1", "", "5", "", "", "1", "");
        assertTrue(waitForLines(1));
        // The server line is the stored refId, the nine fields, a run of digits, then an empty
        // field, 1 and ^.
        assertTrue(server.trackLines.get(0), server.trackLines.get(0).matches("r42:level:start:w1::5:::1:\\d+::1:\\^"));
        assertTrue(responseReachedGame("{\"s\":true,\"c\":\"track\",\"a\":\"sync\",\"d\":{\"synced\":1}}"));
    }

    /**
     * Counts live Volley NetworkDispatcher threads; starting another request queue would add more
     * of them.
     */
    private static int networkThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) n++;
        }
        return n;
    }

    @Test
    public void countersSentToTheServerShareOneRequestQueue() throws Exception {
        TestGame.storeUser("r42");
        Track.trackCounterImmediate("level", "end", "q1", "", "5", "", "", "1", "");
        assertTrue(waitForLines(1));
        // Measured after the first send, once the queue exists, so the two later sends must not
        // add threads.
        int threads = networkThreads();
        Track.trackCounterImmediate("level", "end", "q2", "", "5", "", "", "1", "");
        Track.trackCounterImmediate("level", "end", "q3", "", "5", "", "", "1", "");
        assertTrue(waitForLines(3));
        assertEquals(threads, networkThreads());
    }

    @Test
    public void withoutRefIdOnlyFirstLaunchIsSent() throws Exception {
        TestGame.storeUser("");
        // With an empty refId this level line must be dropped, while first_launch is sent under
        // dummy_refid.
        Track.trackCounterImmediate("level", "start", "", "", "", "", "", "1", "");
        Track.trackCounterImmediate("first_launch", "start", "", "", "", "", "", "", "");
        assertTrue(waitForLines(1));
        // The extra wait lets a late second line arrive so the count of 1 is meaningful.
        Thread.sleep(300);
        assertEquals(1, server.trackLines.size());
        assertTrue(server.trackLines.get(0), server.trackLines.get(0).startsWith("dummy_refid:first_launch:start:"));
    }

    @Test
    public void fieldsAreDefaultedAndSanitisedAndRepeatsWithinASecondAreDropped() throws Exception {
        scriptReady();
        // Waits until the current second is in its first half, so the two identical calls fall
        // within one second and the repeat is dropped. If they started after 500 ms, the pair
        // could straddle a second boundary.
        while (System.currentTimeMillis() % 1000 > 500) {
            Thread.sleep(10);
        }
        Track.trackCounter("g", "a:b", "line\nbreak", null, null, null, null, null, null);
        Track.trackCounter("g", "a:b", "line\nbreak", null, null, null, null, null, null);
        Track.trackCounter("", "dropped", "", "", "", "", "", "", "");
        // Nulls become empty fields, the ':' in a:b becomes '-', the newline is removed, the
        // eighth field defaults to 0, and the call with an empty first field is dropped.
        assertEquals("[trackObj.processNativeTracking(\"g:a-b:linebreak:::::0:\")]", scripts().toString());
    }

    @Test
    public void engineNoiseIsDroppedAndScriptErrorsAreTracked() {
        scriptReady();
        Track.trackCounterCpp("err", "js", "DEBUG:: loading", "", "", "", "", "1", "");
        Track.trackCounterCpp("err", "js", "Response failed, error buffer: 0", "", "", "", "", "1", "");
        Track.trackCounterCpp("err", "js", "/data/app/assets/src/game.js:12:TypeError", "", "", "", "", "1", "");
        // The DEBUG:: line yields nothing, and the error-buffer line yields utilObj.stopSyncs
        // instead of a counter. The script error is cut to start at src/, with ':' turned into
        // '-', and JSON quoting escapes its slash.
        assertEquals("[utilObj.stopSyncs(\"\"), trackObj.processNativeTracking(\"err:js:src\\/game.js-12-TypeError:::::1:\")]",
                scripts().toString());
    }

    @Test
    public void entriesSurviveSaveAndLoad() throws Exception {
        // Two entries plus lastSync, origin and trackingIndex. After a save and a fresh load, the
        // stored text must come back unchanged, field order included.
        String stored = "{\"data\":[{\"tr\":\"a\"},{\"tr\":\"b\"}],\"lastSync\":1700000000,\"origin\":77,\"trackingIndex\":9}";
        GameSpecific.saveToLocalStorage("wotr_native_track.json", stored);
        Track track = Track.get();
        assertEquals(2, track.getNumEntries());
        assertTrue(track.save());
        Track.track = null;
        assertEquals(1700000000L, Track.get().getLastSync());
        assertEquals(stored, GameSpecific.loadFromLocalStorage("wotr_native_track.json"));
    }
}
