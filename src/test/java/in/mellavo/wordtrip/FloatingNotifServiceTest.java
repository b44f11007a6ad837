/*
 * Tests the chat head that FloatingNotifService shows. Tapping play opens AppActivity and tapping
 * close stops the service; each tap stops the service and is tracked to the GameServer. setUp
 * stores the user, game and event state in local storage, then runs AlarmReceiver for a first-day
 * lapsed player. The service's static flags are reset first, because later tests turn them on.
 * Tracking is checked through TestGame.tracked with the user's refId in front of each expected
 * line.
 */
package in.mellavo.wordtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import gameserver.GameServer;
import in.mellavo.AlarmReceiver;
import in.mellavo.GameSpecific;
import in.mellavo.TestGame;
import in.mellavo.Util;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FloatingNotifServiceTest {
    private Application app;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        AlarmReceiver.setAppLive(true);
        AlarmReceiver.setAppPaused(false);
        // The script layer is marked as not yet initialised, and the static chat-head options are
        // reset because closeButtonStopsTheChatHead turns one of them on.
        Util.setInitJSComplete(false);
        FloatingNotifService.setShouldAddChatHeadCloseButton(false);
        FloatingNotifService.setShouldShowDailyBonusText(false);
        app = RuntimeEnvironment.getApplication();
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        GameSpecific.initLocalStorage(app);
        // The refId r1 stored here is the prefix that tracked adds to every expected line.
        GameSpecific.saveToLocalStorage("wotr_user.json", "{\"refId\":\"r1\"}");
        GameSpecific.saveToLocalStorage("wotr.json", "{\"lastLogin\":1,\"puzCompleted\":10,\"puzzleCount\":100,"
                + "\"eventsNotifVariant\":0,\"isEligibleForRux\":false,\"persistentNotifsVariant\":1}");
        GameSpecific.saveToLocalStorage("wotr_event.json", "{\"isUserPutInLeaderboard\":false}");
        // The day-one lapser's alarm is the one that calls for the chat head; it sets the cohort.
        AlarmReceiver.testDays = 1;
        AlarmReceiver.testCurPlayer = false;
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("info", "{\"type\":1}"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean tracked(String prefix) throws InterruptedException {
        // Matches on a prefix, so only the start of each line is fixed.
        return TestGame.tracked(server, "r1:" + prefix);
    }

    @Test
    public void chatHeadPlayOpensTheGameAndIsTracked() throws Exception {
        FloatingNotifService service = Robolectric.buildService(FloatingNotifService.class).create().get();
        // Idling lets the service's posted work run, after which the chat head is attached to a
        // window.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.chatHead.isAttachedToWindow());

        service.chatHead.findViewById(R.id.play).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // A play tap stops the service as well as starting the activity.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(tracked("local:click:L1:hint::floating_notif::1:"));
    }

    @Test
    public void closeButtonStopsTheChatHead() throws Exception {
        // The flag is set before create, since the close button is shown only when it is on at
        // that point.
        FloatingNotifService.setShouldAddChatHeadCloseButton(true);
        ServiceController<FloatingNotifService> controller = Robolectric.buildService(FloatingNotifService.class).create();
        FloatingNotifService service = controller.get();
        // Keeping the view lets the test check it after the service is destroyed.
        View chatHead = service.chatHead;
        assertEquals(View.VISIBLE, chatHead.findViewById(R.id.close).getVisibility());

        chatHead.findViewById(R.id.close).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(tracked("local:close:L1:hint::floating_notif::1:"));

        // Destroying the service and idling removes the chat head from its window.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chatHead.isAttachedToWindow());
    }
}
