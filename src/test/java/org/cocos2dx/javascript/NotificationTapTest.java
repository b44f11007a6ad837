/*
 * Checks that tapping the notification posted by AlarmReceiver's alarm is tracked to the script
 * only once the script layer is ready, and only once. A later tap that arrives as a new intent is
 * tracked too. tapOnAlarmNotification fires the alarm for a given number of lapsed days and takes
 * the intent saved in the PendingIntent of notification 10009. setUp resets the static receiver
 * and script flags and stores the game state the alarm reads.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import in.mellavo.AlarmReceiver;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
    private Application app;

    @Before
    public void setUp() {
        AlarmReceiver.setAppLive(true);
        AlarmReceiver.setAppPaused(false);
        AlarmReceiver.testCurPlayer = false;
        Util.setInitJSComplete(false);
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        app = RuntimeEnvironment.getApplication();
        GameSpecific.initLocalStorage(app);
        GameSpecific.saveToLocalStorage("wotr.json", "{\"lastLogin\":1,\"puzCompleted\":10,\"puzzleCount\":100,"
                + "\"eventsNotifVariant\":0,\"isEligibleForRux\":false,\"persistentNotifsVariant\":0}");
        GameSpecific.saveToLocalStorage("wotr_event.json", "{\"isUserPutInLeaderboard\":false}");
    }

    /** The intent that a tap on the notification the alarm of the given lapsed day posts sends. */
    private Intent tapOnAlarmNotification(int lapsedDays) {
        AlarmReceiver.testDays = lapsedDays;
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("info", "{\"type\":1}"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10009);
        // The saved intent is what the activity gets when the notification is tapped, so a test
        // can start the activity with it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private int count(String script) {
        int count = 0;
        for (String evaluated : Cocos2dxJavascriptJavaBridge.evaluated) {
            count += evaluated.equals(script) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void tapIsTrackedOnceTheScriptIsReady() {
        Intent tap = tapOnAlarmNotification(1);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, tap).setup();
        // L1 matches the lapsed day passed to tapOnAlarmNotification.
        String click = "trackObj.processNativeTracking(\"local:click:L1:hint:1:image::1:\")";

        shadowOf(Looper.getMainLooper()).idle();
        // Before setInitJSComplete(true), the tap is not yet tracked.
        assertEquals(0, count(click));

        Util.setInitJSComplete(true);
        // Moving the looper's clock forward 40 seconds runs delayed tasks as well as ones already
        // due. The click then appears exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(1, count(click));

        controller.newIntent(tapOnAlarmNotification(4));
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap comes through newIntent for day 4 and is tracked with L4 and spin.
        assertEquals(1, count("trackObj.processNativeTracking(\"local:click:L4:spin:1:image::1:\")"));
    }
}
