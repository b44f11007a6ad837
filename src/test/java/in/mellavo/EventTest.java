/*
 * Checks that Event.refreshLeaderboard sends the stored event and user to a local GameServer and
 * that the reply updates the new rank, group score and group target, while the stored rank and end
 * time stay as loaded. The reply arrives asynchronously, so the test polls the main looper until
 * the new rank changes.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import gameserver.GameServer;
import in.mellavo.common.Controller;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        Context context = RuntimeEnvironment.getApplication();
        GameSpecific.initLocalStorage(context);
        User.setContext(context);
        Controller.setContext(context);
        // Zeroes the ranks left by earlier tests, so the poll below, which waits while the new
        // rank is 0, stops only on this test's reply.
        Event.respHandler("leaderboard", new JSONObject("{\"rank\":0,\"groupScore\":0,\"groupTarget\":0}"), true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void leaderboardRefreshGoesToTheServerAndItsAnswerChangesTheRanks() throws Exception {
        GameSpecific.saveToLocalStorage("wotr_user.json", "{\"refId\":\"r42\",\"name\":\"\",\"email\":\"\",\"gender\":\"\","
                + "\"fbid\":\"\",\"curDevice\":\"\",\"deviceHash\":\"\",\"infoHash\":\"\",\"created\":\"\"}");
        GameSpecific.saveToLocalStorage("wotr_event.json", "{\"eventId\":\"e7\",\"userScore\":120,\"userRank\":5,"
                + "\"isUserPutInLeaderboard\":true,\"eventEndTimestamp\":1900000000}");
        // With 120 points the user sits between 200 and 50, so the new rank is 2 and the group
        // score is 200 + 120 + 50 = 370.
        server.putScore("e7", "p1", 200);
        server.putScore("e7", "p2", 50);
        server.setGroupTarget("e7", 500);

        Event.refreshLeaderboard();
        // Up to 100 tries at 100 ms, about 10 seconds, idling the main looper each time so the
        // reply's handler runs.
        for (int i = 0; i < 100 && Event.getUserNewRank() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertEquals(2, Event.getUserNewRank());
        assertEquals(370, Event.getUserGroupScore());
        assertEquals(500, Event.getCurrentGroupTarget());
        // The stored rank of 5 and the end timestamp stay as stored; only the new rank and group
        // values come from the server.
        assertEquals(5, Event.getUserRank());
        assertEquals(1900000000L, Event.getEventEndTimestamp());
    }
}
