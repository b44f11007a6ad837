/*
 * Drives AlarmReceiver under Robolectric against a local GameServer. Each test writes the game's
 * JSON stores (game, event, single events, quests, native flags, notifs log) into local storage,
 * then either calls onReceive directly with an alarm intent or lets GameSpecific.setupDailyAlarm
 * schedule alarms and fires them through the shadow AlarmManager. Results are read back from four
 * places: the notification posted under id 10009, AlarmReceiver.lastNotifBundle, the stored log
 * and counters, and the tracking keys the server received. The receiver's static hooks, the JVM
 * default time zone and the stored JSON outlive a single test, so setUp resets them and tearDown
 * restores the zone.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import gameserver.GameServer;
import in.mellavo.wordtrip.NotifsLog;
import in.mellavo.wordtrip.R;
import in.mellavo.wordtrip.SingleEvent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Captured once, when the class loads, so tearDown can put back the zone that atLocalHour
     * replaces for the whole JVM.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private Application app;
    private NotificationManager nm;
    private GameServer server;
    /**
     * Unix time in seconds, as the stored timestamps use it; alarm trigger times are compared
     * against it times 1000.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        // Static hooks on AlarmReceiver persist across tests; testDays -1 and testCurPlayer false
        // are the values under which quiet hours and the other gates apply, as
        // quietHoursHoldAlarmsUnlessTheTestHookIsSet shows.
        AlarmReceiver.setAppLive(true);
        AlarmReceiver.setAppPaused(false);
        AlarmReceiver.testDays = -1;
        AlarmReceiver.testCurPlayer = false;
        Util.setInitJSComplete(false);
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // The receiver and Event reach the server through the wordtrip.server system property set
        // just below, so it must be running first.
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        now = Util.getCurrentTimestamp();
        GameSpecific.initLocalStorage(app);
        // The singletons keep what they loaded last: give them a clean stored state.
        GameSpecific.saveToLocalStorage("wotr_user.json", "{\"refId\":\"r1\"}");
        GameSpecific.saveToLocalStorage("wotr_native_flags.json", "{\"lastDailyNotif\":0,\"lastEventNotif\":0,\"lastSenderNotif\":0}");
        GameSpecific.saveToLocalStorage("wotr_notifs_log.json", "{\"notifsLogStr\":\"\"}");
        GameSpecific.saveToLocalStorage("wotr_quests.json", "{\"shouldShowDailyQuestNotif\":false,\"isDailyQuestCompleted\":false,\"dailyQuestUnlockTime\":0}");
        // storeEvent does not reload Event, so the explicit load makes the singleton drop any
        // event a previous test left in memory; storeSingleEvents reloads on its own.
        storeEvent(new JSONObject());
        Event.load();
        storeSingleEvents(new JSONObject(), new JSONObject());
    }

    @After
    public void tearDown() {
        // Restores the zone in case atLocalHour changed it; otherwise later tests would run at a
        // shifted local hour.
        TimeZone.setDefault(ZONE);
        server.stop();
    }

    /** Puts the device in a time zone where the clock now reads the given hour. */
    private void atLocalHour(int hour) {
        // Shifts by the difference from the current UTC hour, then folds it into -11..+12.
        // Example: hour 3 when UTC reads 20 gives -17, folded to +7, and 20 + 7 is 27, which is 3
        // the next day. Minutes are left unchanged.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        offset = offset > 12 ? offset - 24 : offset < -11 ? offset + 24 : offset;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600 * 1000, "Test"));
    }

    /**
     * Shallow copy of every top-level key; keys already in into are overwritten, which lets
     * callers override the defaults.
     */
    private static void merge(JSONObject into, JSONObject from) throws Exception {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    /**
     * lastLogin is a day-of-year number, compared with Util.getDayOfYear; install time is set 30
     * days back. The more JSON is merged last, so it can override any of these, as
     * installTimeStamp and consecutiveLogins are overridden in later tests.
     */
    private void storeGame(int lastLogin, int eventsNotifVariant, String more) throws Exception {
        JSONObject game = new JSONObject("{\"consecutiveLogins\":3,\"puzCompleted\":10,\"puzzleCount\":100,"
                + "\"isEligibleForRux\":false,\"persistentNotifsVariant\":0,\"numSpinsAvailable\":0,\"dbcVariant\":0,"
                + "\"shouldShowDailyBonusCalendarNotif\":false,\"shouldShowSpellingBeeNotifs\":false,"
                + "\"shouldSetVipNotification\":false,\"ansWord\":\"COMPASS\"}");
        game.put("lastLogin", lastLogin).put("eventsNotifVariant", eventsNotifVariant)
                .put("installTimeStamp", now - 30 * 24 * 3600);
        JSONObject extra = new JSONObject(more);
        merge(game, extra);
        GameSpecific.saveToLocalStorage("wotr.json", game.toString());
    }

    private void storeEvent(JSONObject event) throws Exception {
        JSONObject base = new JSONObject("{\"eventId\":\"e1\",\"eventEndTimestamp\":0,\"eventExpireTimestamp\":0,"
                + "\"isUserPutInLeaderboard\":false,\"isEventRewardClaimed\":false,\"isAllChestClaimed\":false,"
                + "\"isTreasureHuntEvent\":false,\"eventImageNotifVariant\":0,\"userScore\":0,\"userRank\":0}");
        merge(base, event);
        GameSpecific.saveToLocalStorage("wotr_event.json", base.toString());
    }

    /**
     * The quotes fields nest under quotesData inside the jigsaw object; SingleEvent.load is called
     * at the end so the singleton sees the new file before the next alarm.
     */
    private void storeSingleEvents(JSONObject jigsaw, JSONObject quotes) throws Exception {
        JSONObject base = new JSONObject("{\"isJigsawStartPopupShown\":false,\"jigsawEventStartTime\":0,"
                + "\"jigsawEventEndTime\":0,\"isJigsawEventRunningOnClient\":false,\"isJigsawEndedOnClient\":true,"
                + "\"numJigsawPiecesCollected\":0,\"jigsawEventNotificationMidNightTime\":0}");
        JSONObject q = new JSONObject("{\"eventStartPopupShown\":false,\"quotesEventStartTime\":-1,"
                + "\"quotesEventEndTime\":-1,\"quotesEventStatus\":-1,\"numCookiesCollected\":-1,"
                + "\"totalCookiesToCollect\":-1,\"quotesEventNotificationMidNightTime\":-1}");
        merge(base, jigsaw);
        merge(q, quotes);
        base.put("quotesData", q);
        GameSpecific.saveToLocalStorage("wotr_single_events_data.json", base.toString());
        SingleEvent.load();
    }

    private Intent alarm(int type) {
        // The receiver reads only the info extra, a JSON string whose type field picks the alarm
        // kind.
        return new Intent(app, AlarmReceiver.class).putExtra("info", "{\"type\":" + type + "}");
    }

    private Notification fire(Intent intent) {
        // Clearing first means a null result shows that this call posted nothing, not that an
        // earlier post was missing.
        nm.cancelAll();
        // Calls onReceive directly, bypassing AlarmManager, so the notification is checked
        // straight after onReceive returns.
        new AlarmReceiver().onReceive(app, intent);
        return shadowOf(nm).getNotification(10009);
    }

    private String text(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    private boolean tracked(String prefix) throws InterruptedException {
        // r1 is the refId stored in setUp, which leads every tracking key this receiver sends.
        return TestGame.tracked(server, "r1:" + prefix);
    }

    @Test
    public void dailyAlarmPostsTheCohortsNotification() throws Exception {
        // Last login two days back with testDays 1 yields the L1 cohort, the same as in the
        // scheduling test.
        storeGame(Util.getDayOfYear() - 2, 0, "{}");
        AlarmReceiver.testDays = 1;

        Notification n = fire(alarm(1));

        assertNotNull(n);
        assertEquals(Constants.NOTIFICATION_CHANNEL_2, n.getChannelId());
        assertEquals(app.getString(R.string.notif_hint), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.layout.letter_hint_small, n.contentView.getLayoutId());
        assertEquals(R.layout.letter_hint_large, n.bigContentView.getLayoutId());
        // Applying each RemoteViews inflates its layout and runs its actions, so a view id missing
        // from the layout fails the test here rather than on a device.
        n.contentView.apply(app, new FrameLayout(app));
        n.bigContentView.apply(app, new FrameLayout(app));
        assertTrue(NotifsLog.get().getNotifsLogStr().startsWith("L1-hint-"));
        assertTrue(now - Flags.get().getLastDailyNotif() < 5);
        // One post counts once against the daily limit kept in notifsLimitPrefs, the same counter
        // dailyCapStopsAllButEventEndAndExpire fills to 3.
        assertEquals(1, app.getSharedPreferences("notifsLimitPrefs", 0).getInt("times_sent", 0));
    }

    @Test
    public void scriptsDailyAlarmSchedulesAlarmsThatReachTheReceiver() throws Exception {
        storeGame(Util.getDayOfYear() - 2, 0, "{\"notifMinute\":45}");
        GameSpecific.setContext(app);

        GameSpecific.setupDailyAlarm();

        // Every scheduled alarm must repeat daily, fire within the next 24 hours and land on
        // minute 45, taken from notifMinute in the stored game.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Set<String> infos = new HashSet<String>();
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());
            assertTrue(scheduled.getTriggerAtMs() > System.currentTimeMillis());
            assertTrue(scheduled.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(scheduled.getTriggerAtMs());
            assertEquals(45, at.get(Calendar.MINUTE));
            String info = shadowOf(scheduled.operation).getSavedIntent().getStringExtra("info");
            infos.add(new JSONObject(info).getString("type"));
            if (new JSONObject(info).getInt("type") == 1) {
                daily = scheduled;
            }
        }
        // the player is in no event: no event alarm
        assertEquals(new HashSet<String>(Arrays.asList("1", "2", "5", "11", "12", "13")), infos);

        AlarmReceiver.testDays = 1;
        // Firing through the shadow delivers the PendingIntent as a broadcast, which runs only
        // once the main looper is idled.
        alarms.fireAlarm(daily);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("L1", AlarmReceiver.lastNotifBundle.getString("day"));
        assertNotNull(shadowOf(nm).getNotification(10009));
    }

    private Map<Integer, ShadowAlarmManager.ScheduledAlarm> scheduledByType() throws Exception {
        // Keyed by alarm type; if two alarms shared a type, the later one in the list would
        // replace the earlier.
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> byType = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            String info = shadowOf(scheduled.operation).getSavedIntent().getStringExtra("info");
            byType.put(new JSONObject(info).getInt("type"), scheduled);
        }
        return byType;
    }

    @Test
    public void eventAlarmsFollowTheStoredEvent() throws Exception {
        storeGame(Util.getDayOfYear(), 0, "{}");
        GameSpecific.setContext(app);
        storeEvent(new JSONObject().put("isUserPutInLeaderboard", true).put("eventEndTimestamp", now + 24 * 3600)
                .put("eventExpireTimestamp", now + 48 * 3600));

        GameSpecific.setupDailyAlarm();

        Map<Integer, ShadowAlarmManager.ScheduledAlarm> byType = scheduledByType();
        // Type 6 repeats daily, while 7, 8 and 9 are one-shots at fixed times: 12 hours after now,
        // the event end and the expiry, all converted from seconds to milliseconds.
        assertEquals(AlarmManager.INTERVAL_DAY, byType.get(6).getIntervalMs());
        assertEquals((now + 12 * 3600) * 1000, byType.get(7).getTriggerAtMs());
        assertEquals((now + 24 * 3600) * 1000, byType.get(8).getTriggerAtMs());
        assertEquals((now + 48 * 3600) * 1000, byType.get(9).getTriggerAtMs());

        // Both hooks are set so the end alarm's text, not a cohort gate, decides the result.
        AlarmReceiver.testDays = 3;
        AlarmReceiver.testCurPlayer = true;
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(byType.get(8));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.event_notif_end), text(shadowOf(nm).getNotification(10009)));

        // once the event has ended, only its expiry alarm is left; once expired, none
        storeEvent(new JSONObject().put("isUserPutInLeaderboard", true).put("eventEndTimestamp", now - 60)
                .put("eventExpireTimestamp", now + 3600));
        // Rescheduling with an ended but unexpired event must drop 6, 7 and 8 and keep 9; after
        // expiry even 9 is gone.
        GameSpecific.setupDailyAlarm();
        byType = scheduledByType();
        assertTrue(byType.containsKey(9) && !byType.containsKey(6) && !byType.containsKey(7) && !byType.containsKey(8));
        storeEvent(new JSONObject().put("isUserPutInLeaderboard", true).put("eventExpireTimestamp", now - 60));
        GameSpecific.setupDailyAlarm();
        assertTrue(!scheduledByType().containsKey(9));
    }

    @Test
    public void alarmsThatCannotBeReadAreTrackedAsNotSent() throws Exception {
        storeGame(Util.getDayOfYear(), 0, "{}");

        // No info extra at all, then info without a type field: both post nothing and send
        // different not_sent reasons.
        assertNull(fire(new Intent(app, AlarmReceiver.class)));
        assertNull(fire(new Intent(app, AlarmReceiver.class).putExtra("info", "{\"kind\":1}")));

        assertTrue(tracked("local:not_sent::bundle_missing:"));
        assertTrue(tracked("local:not_sent::missing_type:"));
    }

    @Test
    public void quietHoursHoldAlarmsUnlessTheTestHookIsSet() throws Exception {
        // Local 3 a.m. with testDays still -1 falls in the held hours; setting testDays bypasses
        // that check.
        atLocalHour(3);
        storeGame(Util.getDayOfYear() - 2, 0, "{}");

        assertNull(fire(alarm(1)));
        assertTrue(tracked("local:not_sent:L1:early_or_late:1:"));

        AlarmReceiver.testDays = 1;
        assertNotNull(fire(alarm(1)));
    }

    @Test
    public void secondDailyAlarmWithinTwelveHoursIsNotSent() throws Exception {
        atLocalHour(12);
        // Noon keeps the alarms out of quiet hours; lastLogin today with consecutiveLogins 3 puts
        // the player in cohort C3, as the tracked key shows.
        AlarmReceiver.setAppPaused(true);
        storeGame(Util.getDayOfYear(), 1, "{}");

        assertNotNull(fire(alarm(1)));
        assertNull(fire(alarm(1)));

        assertTrue(tracked("local:not_sent:C3:sent_recently:1:"));
    }

    @Test
    public void dailyCapStopsAllButEventEndAndExpire() throws Exception {
        storeGame(Util.getDayOfYear() - 2, 0, "{}");
        storeEvent(new JSONObject().put("isUserPutInLeaderboard", true).put("isTreasureHuntEvent", true)
                .put("eventEndTimestamp", now - 3600).put("eventExpireTimestamp", now + 3600));
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // The stored date must match today in dd/MM/yyyy for the counter of 3 to count as today's.
        app.getSharedPreferences("notifsLimitPrefs", 0).edit().putString("date_sent", today).putInt("times_sent", 3).commit();
        AlarmReceiver.testDays = 1;

        assertNull(fire(alarm(1)));
        assertTrue(tracked("local:not_sent:L1:hint:limit_reached:"));

        // The expiry alarm still posts under the cap, with the treasure hunt text because the
        // stored event is a treasure hunt.
        Notification expire = fire(alarm(9));
        assertNotNull(expire);
        assertEquals(app.getString(R.string.treasure_hunt_event_notif_expire), text(expire));
    }

    @Test
    public void cohortsCountTheStreakAndTheLapsedDays() throws Exception {
        atLocalHour(12);
        AlarmReceiver.setAppPaused(true);

        // Yesterday's login continues the streak: 3 consecutive logins become C4. A login 8 days
        // back gives L7, as the two days in the first test gave L1.
        storeGame(Util.getDayOfYear() - 1, 0, "{\"consecutiveLogins\":3}");
        assertNotNull(fire(alarm(1)));
        assertEquals("C4", AlarmReceiver.lastNotifBundle.getString("day"));

        storeGame(Util.getDayOfYear() - 8, 0, "{}");
        Notification n = fire(alarm(1));
        assertEquals("L7", AlarmReceiver.lastNotifBundle.getString("day"));
        assertEquals("answer", AlarmReceiver.lastNotifBundle.getString("notifName"));
        assertEquals(R.layout.word_or_letter_hint_small, n.contentView.getLayoutId());
    }

    @Test
    public void eventAlarmsPostFromTheEventState() throws Exception {
        storeGame(Util.getDayOfYear(), 0, "{}");
        AlarmReceiver.testDays = 3;
        AlarmReceiver.testCurPlayer = true;

        // Each alarm comes to a new process, which knows of the event only what is stored.
        storeEvent(new JSONObject().put("isUserPutInLeaderboard", true).put("isTreasureHuntEvent", true));
        Notification end = fire(alarm(8));
        assertEquals(app.getString(R.string.treasure_hunt_event_notif_end), text(end));
        assertEquals(Constants.NOTIFICATION_CHANNEL_4, end.getChannelId());

        storeEvent(new JSONObject());
        Event.load(); // the next alarm's process has not seen the one above
        // Ended an hour ago and expiring in 24 hours: alarm 11 posts the first expiry text.
        storeEvent(new JSONObject().put("isUserPutInLeaderboard", true).put("eventEndTimestamp", now - 3600)
                .put("eventExpireTimestamp", now + 24 * 3600));
        Notification early = fire(alarm(11));
        assertEquals(app.getString(R.string.event_notif_expire_1), text(early));

        // With the reward claimed and no leaderboard entry, alarm 10 posts nothing.
        storeEvent(new JSONObject().put("isEventRewardClaimed", true));
        assertNull(fire(alarm(10)));

        // The leaderboard alarm keeps to two a day, three hours apart.
        storeEvent(new JSONObject().put("isUserPutInLeaderboard", true).put("eventEndTimestamp", now + 3600));
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Two sent today hits the count cap; with one sent but the last an hour ago, the time cap
        // applies instead.
        app.getSharedPreferences("eventPrefs", 0).edit().putString("date_sent", today).putInt("times_sent", 2).commit();
        fire(alarm(6));
        assertTrue(tracked("local:not_sent:::event_notif_cap:"));
        app.getSharedPreferences("eventPrefs", 0).edit().putInt("times_sent", 1).commit();
        // Replaces the whole native flags file, so only lastEventNotif is set for this check.
        GameSpecific.saveToLocalStorage("wotr_native_flags.json", "{\"lastEventNotif\":" + (now - 3600) + "}");
        fire(alarm(6));
        assertTrue(tracked("local:not_sent:::event_time_cap:"));
    }

    @Test
    public void questJigsawAndQuotesAlarmsPostWhenTheirStateSaysSo() throws Exception {
        storeGame(Util.getDayOfYear(), 0, "{}");
        AlarmReceiver.testDays = 3;
        AlarmReceiver.testCurPlayer = true;
        // A daily quest unlocked a minute ago and not completed, a running jigsaw with 25 pieces
        // and a quotes event at status 4 with 15 of 20 cookies.
        GameSpecific.saveToLocalStorage("wotr_quests.json", "{\"shouldShowDailyQuestNotif\":true,\"isDailyQuestCompleted\":false,\"dailyQuestUnlockTime\":" + (now - 60) + "}");
        storeSingleEvents(new JSONObject("{\"isJigsawStartPopupShown\":true,\"isJigsawEventRunningOnClient\":true,"
                        + "\"isJigsawEndedOnClient\":false,\"numJigsawPiecesCollected\":25}")
                        .put("jigsawEventStartTime", now - 3600).put("jigsawEventEndTime", now + 3600)
                        .put("jigsawEventNotificationMidNightTime", now - 60),
                new JSONObject("{\"eventStartPopupShown\":true,\"quotesEventStatus\":4,\"numCookiesCollected\":15,"
                        + "\"totalCookiesToCollect\":20}").put("quotesEventStartTime", now - 3600).put("quotesEventEndTime", now + 3600));

        Notification late = fire(alarm(2));
        assertEquals(R.layout.notif_dailyquest_small, late.contentView.getLayoutId());
        assertEquals(app.getString(R.string.daily_quest_expire), late.extras.getString(Notification.EXTRA_TITLE));

        // Install moved to two days back before alarm 5 fires.
        storeGame(Util.getDayOfYear(), 0, "{\"installTimeStamp\":" + (now - 2 * 24 * 3600) + "}");
        assertNotNull(fire(alarm(5)));
        assertEquals("daily_quest_notif", AlarmReceiver.lastNotifBundle.getString("notifName"));

        // The counts in the text come from stored progress: 20 cookies to collect minus 15
        // collected leaves 5.
        assertEquals("Only 5 jigsaw pieces left to complete the picture!", text(fire(alarm(12))));
        assertEquals("Only 5 cookies left to complete the quotes event!", text(fire(alarm(13))));

        // jigsaw notifications go on the events channel, and stop when the player blocks it
        app.getSharedPreferences("notifsLimitPrefs", 0).edit().clear().commit();
        // Clearing the daily counter rules the cap out, so a null here shows the blocked channel:
        // IMPORTANCE_NONE on channel 4 stops the jigsaw post and sends channel_blocked.
        nm.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_4, "events", NotificationManager.IMPORTANCE_NONE));
        assertNull(fire(alarm(12)));
        assertTrue(tracked("local:channel_blocked:C3:jigsaw_notif1:"));
    }
    @Test
    public void leaderboardAlarmPostsFromTheServersRanks() throws Exception {
        storeGame(Util.getDayOfYear(), 0, "{}");
        AlarmReceiver.testDays = 3;
        AlarmReceiver.testCurPlayer = true;
        // Stored score 500 at rank 9 against one other player on the server at 300, so the
        // refreshed rank becomes 1.
        storeEvent(new JSONObject().put("isUserPutInLeaderboard", true).put("eventEndTimestamp", now + 24 * 3600)
                .put("userScore", 500).put("userRank", 9));
        server.putScore("e1", "r2", 300);
        // Event notifications wait for the day's bonus calendar notification.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        app.getSharedPreferences("calanderPrefs", 0).edit().putString("date_sent", today).putBoolean("calander_sent", true).commit();

        fire(alarm(6));
        // The receiver reads the refreshed ranks 50 seconds after asking the server.
        Notification n = null;
        // Polls up to 120 times at half a second, about 60 seconds, to cover the receiver's
        // delayed read; the looper is idled each time so posted main-thread work runs.
        for (int i = 0; i < 120 && n == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(500);
            n = shadowOf(nm).getNotification(10009);
        }
        assertEquals(1, Event.getUserNewRank());
        assertEquals(app.getString(R.string.event_notif_podium), text(n));
    }
}
