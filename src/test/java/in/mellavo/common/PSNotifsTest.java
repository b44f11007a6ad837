/*
 * Checks the path from a push message to the script. PSFirebaseMessagingService builds
 * notification 1 from the message extras, and tapping it opens AppActivity with the saved intent.
 * The activity passes the push's screen to utilObj.showScreenPush only once the script is marked
 * ready, after which the notification is gone. setUp marks the app live and the script not ready,
 * clears the evaluated scripts, and points wordtrip.server at a local GameServer.
 */
package in.mellavo.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import gameserver.GameServer;
import in.mellavo.AlarmReceiver;
import in.mellavo.PSFirebaseMessagingService;
import in.mellavo.Util;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSNotifsTest {
    private Application app;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        AlarmReceiver.setAppLive(true);
        Util.setInitJSComplete(false);
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        app = RuntimeEnvironment.getApplication();
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the main looper and checks for the script up to tries times, 100 ms apart, returning
     * true as soon as it appears.
     */
    private boolean evaluated(String script, int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Cocos2dxJavascriptJavaBridge.evaluated.contains(script)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void pushTapForwardsTheScreenOnceTheScriptIsReady() throws Exception {
        // A quest push whose image cannot be had (nothing listens on the game server's image path).
        Intent message = new Intent(app, PSFirebaseMessagingService.class)
                .putExtra("title", "Daily quest").putExtra("body", "Play today's quest").putExtra("notif_type", "1")
                .putExtra("quest_id", "q7").putExtra("quest_name", "Quest").putExtra("deep_link", "quests")
                .putExtra("schedule_name", "s1").putExtra("redirect", "r").putExtra("timestamp", "12:30")
                .putExtra("image_big", server.url() + "/none.png").putExtra("image_small", server.url() + "/none.png");
        // The message intent is delivered through startCommand; the notification appears later, so
        // the loop below waits up to about 5 seconds for id 1.
        Robolectric.buildService(PSFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 50 && shadowOf(nm).getNotification(1) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Notification n = shadowOf(nm).getNotification(1);

        // A tap is modelled by starting the activity with the intent saved in the notification's
        // content PendingIntent.
        Robolectric.buildActivity(AppActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The Firebase token reaches the script at once, even though the script is not ready, so a
        // single check is enough.
        assertTrue(evaluated("gameObj.setParseId(\"{\\\"token\\\":\\\"" + token + "\\\"}\")", 1));

        // The fields are notif_type, quest_id, deep_link, quest_name, schedule_name, redirect and
        // title, joined by ':'; body, timestamp and the images are not sent.
        String screen = "utilObj.showScreenPush(\"1:q7:quests:Quest:s1:r:Daily quest\")";
        // The screen must not be sent during about 2.5 seconds of polling while the script is not
        // ready.
        assertFalse(evaluated(screen, 25));
        Util.setInitJSComplete(true);
        assertTrue(evaluated(screen, 50));
        // Once the screen is sent, notification 1 is no longer posted.
        assertNull(shadowOf(nm).getNotification(1));
    }
}
