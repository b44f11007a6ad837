/*
 * Turns scheduled alarm broadcasts into local game notifications. onReceive opens Cocos local
 * storage, hands the Context to the game singletons, reads the alarm type from the JSON "info"
 * extra and passes it to one handler: daily, late evening, early evening, daily quest, event,
 * event end or expire, or jigsaw. Each handler picks a logical name, message and notif type code,
 * then calls sendNotif. sendNotif applies the foreground, daily-cap, event and channel checks,
 * builds the view through getNotif, posts it and records tracking, the log entry and timestamps.
 * Handlers share state through the game, flags and quests fields, the static notifType,
 * isLapserNotif and textOrImage, and date-keyed SharedPreferences counters. onReceive must fill
 * context and the singleton fields before any handler runs.
 */
package in.mellavo.wordtrip;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import in.mellavo.Constants;
import in.mellavo.Event;
import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.Track;
import in.mellavo.User;
import in.mellavo.Util;
import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.Friends;
import in.mellavo.pspn.Quests;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * This extends BroadcastReceiver class that receives broadcast intent when a scheduled alarm is triggered.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Notif type codes. Handlers set one into notifType, and sendNotif, getNotif, imageNotif and
     * commonNotif switch on it to choose the channel, the layout and the tracking flags. The
     * values are not contiguous: 3 is not assigned, 4 is the spinner and 5 the word hint.
     */
    private static final int NOTIF_ORDINARY = 0;
    private static final int NOTIF_PUZZLE_PREVIEW = 1;
    private static final int NOTIF_DAILY_BONUS = 2;
    private static final int NOTIF_WORD_HINT = 5;
    private static final int NOTIF_SPINNER = 4;
    private static final int NOTIF_LETTER_HINT = 6;
    private static final int NOTIF_COUNTRY = 7;
    private static final int NOTIF_BOOSTER = 8;
    private static final int NOTIF_DAILY_QUEST = 9;
    private static final int NOTIF_STARTER = 10;
    private static final int NOTIF_DAILY_BONUS_CALENDAR = 11;
    private static final int NOTIF_GENERAL_DAILY_BONUS_CALENDAR = 12;
    private static final int NOTIF_EVENT_PODIUM = 13;
    private static final int NOTIF_EVENT_CLOSE_PODIUM = 14;
    private static final int NOTIF_EVENT_OVERTAKE = 15;
    private static final int NOTIF_EVENT_CONTINUE = 16;
    private static final int NOTIF_EVENT_CAN_OVERTAKE = 17;
    private static final int NOTIF_EVENT_ENDING = 18;
    private static final int NOTIF_EVENT_OVER = 19;
    private static final int NOTIF_EVENT_EXPIRE = 20;
    private static final int NOTIF_SPELLING_BEE = 21;
    private static final int NOTIF_VIP = 22;
    /**
     * Shared by every handler and by the event timer tasks. Each writes it just before calling
     * sendNotif, so its value is whatever the most recent writer stored.
     */
    public static int notifType;
    private static final int NOTIF_EVENT_CHEST_UNLOCKED = 23;
    private static final int NOTIF_EVENT_CHEST_CLOSE = 24;
    private static final int NOTIF_EVENT_CHEST_HUNT = 25;
    /**
     * Delay in milliseconds for the Timer in exitApp, so the process-exit check runs one minute
     * after it is scheduled.
     */
    private static final int APP_STOP_INTERVAL = 60000;
    private static final int NOTIF_RUX_LAPSER = 26;
    private static final int NOTIF_RUX_WORD_REVEAL = 27;
    private static final int NOTIF_JIGSAW_PROGRESS1 = 28;
    private static final int NOTIF_JIGSAW_PROGRESS2 = 29;
    /**
     * Set through setAppLive. sendNotif blocks a notif while the app is live and not paused, and
     * exitApp ends the process only while this is false.
     */
    private static boolean appLive = false; //stores whether app is started
    /**
     * Paired with appLive: a live but paused app counts as background, so notifs are allowed and
     * the floating overlay may be started.
     */
    private static boolean appPaused = false;
    /**
     * Static, and reassigned by createNotificationChannel on every alarm. sendNotif and
     * checkIfNotificationChannelIsEnabled read it, so it must be set before either runs.
     */
    public static NotificationManager notificationManager = null;
    /**
     * Extras of the most recently posted notif: source, day tag, logical name, alarm number,
     * text-or-image flag and day type. Both sendNotif paths write it just before posting.
     */
    public static Bundle lastNotifBundle;
    /**
     * Singleton fields filled in onReceive from Game.get(), Flags.get() and the others. Every
     * handler dereferences them, which is why a failed init stops the alarm.
     */
    private Game game = null;
    private Quests quests = null;
    private Flags flags = null;
    private NotifsLog notifsLog = null;
    private Track track = null;
    private Context context = null;
    /**
     * Gates logCrashlyticsException. onReceive sets it to true at the very start, so every later
     * exception log goes to Analytics.
     */
    private boolean isCrashlyticsInitSuccessful = false;
    /**
     * Day-of-year of the player's last login, cached by onReceive. handleDailyNotif uses it for
     * lapsed-day maths, and the early-evening VIP branch and getVipPuzzleNotif use it to decide
     * whether to advance the VIP art index.
     */
    private int lastLogin = 0;
    /**
     * -1 means normal operation. Any other value turns on inTestMode for the alarm and replaces
     * both the streak and the lapsed-day count. For example, testDays 5 with testCurPlayer false
     * tags the notif "L5" and lifts the hour window and the app-open check.
     */
    public static int testDays = -1;
    /**
     * Current-or-lapsed choice used in place of the computed one while testDays is not -1.
     */
    public static boolean testCurPlayer = false;
    public static boolean inTestMode = false;
    /**
     * Reported in the "sent" and "not_sent" counters and in the click bundle. sendNotif and
     * getNotif reset it on each send, and commonNotif switches it to "text". An early rejection
     * therefore reports the value left from the previous send.
     */
    public static String textOrImage = "image"; //either text or image based notification
    /**
     * When true, sendNotif and imageNotif route the notif to channel 2 whatever its type. Only the
     * lapsed branch of handleDailyNotif sets it true; every other send path sets it false first.
     */
    public static boolean isLapserNotif = false;
    /**
     * Day tag ("C" plus streak or "L" plus lapsed days) from the last handleDailyNotif run, kept
     * for getTrackDayValue callers.
     */
    public static String trackDayValue = "";
    /**
     * Copied from game.getIsEligibleForRux() in handleDailyNotif. It selects the rux lapsed-player
     * schedule instead of the standard one.
     */
    public static boolean isRuxEligible = false;

    /**
     * Entry point for every alarm. It initialises storage and singletons, rejects alarms with no
     * extras or no integer "type", and computes current-or-lapsed status and the day tag. Inside
     * the 07:00 to 22:59 window it dispatches by type, then saves and syncs tracking and calls
     * exitApp. Outside the window it only records a "not_sent" early_or_late counter and event,
     * and returns without exitApp.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onReceive(final Context oContext, Intent intent) {

        Log.i("WordTrip", "Alarm receiver triggered");

        // Marks exception forwarding as available before the first step that can fail, so
        // logCrashlyticsException below reports through Analytics.
        try {
            isCrashlyticsInitSuccessful = true;
        } catch (Exception e) {
            Log.i("WordTrip", "Alarm log: Exception while trying to init Crashlytics Fabric: " + e.getMessage());
        }

        try {
            // The Cocos key-value store is opened before any singleton is touched. If opening
            // throws, the alarm ends here without tracking or exitApp, because the tracking calls
            // further on depend on the singletons.
            Cocos2dxLocalStorage.setContext(oContext);
            boolean initStatus = Cocos2dxLocalStorage.init("jsb.sqlite", "data");

            Log.i("WordTrip", "Cocos local storage init:" + initStatus);

        } catch (Exception e) {
            logCrashlyticsException(e);
            Log.i("WordTrip", "Alarm log: Cocos local storage init failed due to exception: " + e.getMessage());
            return;
        }

        // Stored only after storage init succeeds. All handlers, the prefs helpers and the notif
        // builders read this field rather than the parameter.
        context = oContext;

        // A failure here is tracked and stops the alarm, as the game, flags and quests fields may
        // be null.
        try {
            // Each class gets the Context before any get() runs, and the get() results are then
            // cached in fields. Friends.get() is called only for its side effects, since its
            // result is not kept.
            User.setContext(oContext);
            Game.setContext(oContext);
            Controller.setContext(oContext);
            Quests.setContext(oContext);
            Flags.setContext(oContext);
            Track.setContext(oContext);
            Util.setContext(oContext);
            Friends.setContext(oContext);
            NotifsLog.setContext(oContext);
            game = Game.get();
            flags = Flags.get();
            track = Track.get();
            notifsLog = NotifsLog.get();
            quests = Quests.get();
            Friends.get();

            Analytics.init(oContext);
        } catch (Exception e) {
            logCrashlyticsException(e);
            Log.i("WordTrip", "Exception when attempting to init in alarm");
            Track.trackCounterNative("local", "error", "", "alarm_init", "", "", "", "1","");
            exitApp();
            return;
        }

        // Must come before any handler, because it assigns the static notificationManager that
        // sendNotif and the channel checks dereference.
        createNotificationChannel();

        Track.trackCounterNative("local", "alarm_received", "", "", "", "", "","1","");
        // An alarm with no extras cannot carry a type, so it is tracked as bundle_missing and the
        // process exit is scheduled.
        Bundle data = intent.getExtras();

        if (data == null) {
            Log.i("WordTrip", "Alarm triggered without bundle.");
            Track.trackCounterNative("local", "not_sent", "", "bundle_missing", "", "", "","1","");
            Analytics.alarmErrorEvent("");
            exitApp();
            return;
        }
        // "info" is a JSON string such as {"type":5}. A null or malformed string, or a missing or
        // non-integer "type", throws inside the try below and is handled as missing_type.
        String info = data.getString("info");

        int type;

        try {
            JSONObject json = new JSONObject(info);
            type = json.getInt("type");
        }catch (Exception exception) {
            logCrashlyticsException(exception);
            Log.i("WordTrip", "Type param missing from bundled info in AlarmReceiver");
            Track.trackCounterNative("local", "not_sent" , "", "missing_type","","","","1","");
            if (track != null) {
                track.save();
                track.syncTracking();
            }
            Analytics.alarmErrorEvent("");
            exitApp();
            return;
        }

        // Local hour 0 to 23. Together with the day values below it decides whether to send and
        // how to tag the notif.
        int curHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        lastLogin = game.getLastLogin();
        int consecLogins = game.getConsecutiveLogins();
        int day = Util.getDayOfYear();
        int puzCompleted = game.getPuzCompleted();
        int totalPuzzles = game.getTotalPuzzles();
        // These two timestamps are used here only as fields of the early_or_late "not_sent"
        // counter.
        long lastNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();
        // Current means never logged in (0), logged in today, or logged in yesterday. For example,
        // with day 100: lastLogin 99 is current, while lastLogin 98 is lapsed with lapsedDays =
        // 100 - 98 - 1 = 1.
        boolean curPlayer = (lastLogin == 0 || lastLogin == day || lastLogin == day - 1) ? true : false;
        // Not wrapped across the year boundary here. handleDailyNotif recomputes it with a +365
        // wrap for its own use.
        int lapsedDays = day - lastLogin - 1;
        // A login yesterday means today would extend the streak, so the count is raised by one. A
        // streak of 4 ending yesterday is tagged "C5".
        if(lastLogin == day -1) consecLogins += 1;

        int days = consecLogins;

        // Cleared on every alarm so a previous alarm's test state does not carry over. Test mode
        // is on only while testDays holds a value other than -1.
        inTestMode = false;
        if(testDays != -1) {
            inTestMode = true;
            days = testDays;
            lapsedDays = testDays;
            curPlayer = testCurPlayer;
        }

        // Tag used in tracking and in the notif bundle, for example "C5" for a five-day streak or
        // "L3" for three lapsed days.
        String trackDay = days + "";

        if(curPlayer) {
            trackDay = "C" + trackDay;
        }else {
            trackDay = "L" + lapsedDays;
        }

        // Sends only between 07:00 and 22:59 local time unless in test mode. For example, an alarm
        // at hour 23 or hour 6 falls to the else branch.
        if((curHours < 23  && curHours >= 7) || inTestMode) {

            // A player who has finished every puzzle gets nothing. This return skips tracking and
            // exitApp.
            if(puzCompleted >= totalPuzzles && !inTestMode) {
                return;
            }

            // Counts every alarm that passed the hour window, whatever the handler decides
            // afterwards.
            Track.trackCounterNative("local", "trigger_notif", "", "" ,"", "", "","1","");

            Analytics.alarmEvent(type+"");

            // Dispatch by alarm type: 2 late evening, 5 daily quest, 6 or 7 event rank (7 is
            // ending soon), 8 event over, 9 or 10 event expire, 11 early evening, 12 jigsaw. Every
            // other value goes to handleDailyNotif.
            if(type == 2) {
                handleLateEveningNotification(type, trackDay, curPlayer, day);
            } else if(type == 5) {
                handleDailyQuestNotif(type, trackDay, curPlayer);
            } else if(type == 6 || type == 7) {
                handleEventNotif(type, trackDay);
            } else if(type == 8) {
                handleEventEndNotif(type, trackDay);
            } else if(type == 9 || type == 10) {
                handleEventExpireNotif(type, trackDay);
            } else if (type == 11) {
                handleEarlyEveningNotification(type, trackDay, curPlayer, day);
            } else if(type == 12) {
                handleSingleEventJigsawNotification(type, trackDay);
            } else{
                handleDailyNotif(type);
            }

            // Persists and uploads the counters recorded by the handler. Event handlers that post
            // through a 50-second timer record their counters after this call.
            if (track != null) {
                track.save();
                track.syncTracking();
            }

            // Schedules the one-minute process exit once the alarm has been handled.
            exitApp();
            return;
        } else {
            // Records the current time-of-day rejection with the alarm type and both last-notif
            // timestamps.
            Track.trackCounterNative("local", "not_sent", trackDay, "early_or_late", "" + type, lastNotif + "", lastSenderNotif + "","0","");
            Analytics.notifNotSentEventFor(trackDay, type + "", "early_or_late");
        }
    }

    public static void setTrackDayValue(String value){
        trackDayValue = value;
    }

    public static String getTrackDayValue(){
        return trackDayValue;
    }

    /**
     * Called from outside this class. Together with setAppPaused it lets sendNotif and the overlay
     * logic tell foreground from background.
     */
    public static void setAppLive(boolean status) {
        appLive = status;
    }

    public static void setAppPaused(boolean status) {
        appPaused = status;
    }

    /**
     * Ends the process one minute after an alarm, unless the app is running. If appLive is already
     * true, nothing is scheduled. Otherwise a Timer checks appLive again after APP_STOP_INTERVAL,
     * so an app launched during that minute cancels the exit.
     */
    private void exitApp() {
        Log.i("WordTrip", "exit application :: appLive: " + appLive);

        if(!appLive) {
            Timer exitTimer = new Timer();
            // The task runs on the Timer's own thread, 60 seconds from now. This is later than the
            // 50-second event timers started by the handlers, so those run first.
            exitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitTimer.cancel(); // Ends the timer's thread once this, its only task, returns.
                    try {
                        // Re-checked because the app may have started between scheduling and
                        // firing. System.exit(0) ends the whole process, including any timers
                        // still pending.
                        if(!appLive) {
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        logCrashlyticsException(e);
                    }
                }
            }, APP_STOP_INTERVAL);
        }
    }

    /**
     * Overlay check through the hidden AppOpsManager.checkOp(int, int, String), called by
     * reflection with the op code 24, the calling uid and the package name. A result of 0, the
     * value AppOpsManager uses for MODE_ALLOWED, means allowed. Any failure (method not found,
     * access or invocation error, wrong return type) yields false.
     */
    public static boolean canDrawOverlaysUsingReflection (Context context) {
         try {
             AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
             // Looked up at run time because the method is not part of the public API. Its absence
             // raises NoSuchMethodException, which the catch turns into false.
             Method method = AppOpsManager.class.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
             int result = ((Integer) method.invoke(manager, new Object[]{Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()), context.getApplicationContext().getPackageName()})).intValue();
             return result == 0;
         } catch (Exception e) {
             return false;
         }
     }

     /**
      * Decides whether the floating overlay may be shown. Below API 21 it is always true, and on
      * API 21 and 22 always false. From API 23 it uses Settings.canDrawOverlays, and if that
      * method is missing on the device it falls back to the reflective AppOps check.
      */
     public static boolean canDrawOverlayViews(Context context) {
         if (Build.VERSION.SDK_INT < 21) {
             return true;
         }
         // Settings.canDrawOverlays exists from API 23. The NoSuchMethodError catch covers devices
         // whose framework lacks it.
         if (Build.VERSION.SDK_INT >= 23) {
             try {
                 return Settings.canDrawOverlays(context);
             } catch (NoSuchMethodError e) {
                 return canDrawOverlaysUsingReflection(context);
             }
         }
         return false;
     }

    /**
     * Handles alarm types 6 and 7 for a running event. It enforces at most two event notifs per
     * calendar day and three hours between them, refreshes the leaderboard, and 50 seconds later
     * picks a rank- or chest-based message and sends it. The per-day count in eventPrefs is
     * updated only when sendNotif reports success.
     */
    public void handleEventNotif(int type, String trackDay) {
        Log.d("WordTrip", "Event Notification: event alarm received");

        // Before the caps, marks today's daily-bonus calendar slot as sent when no bonus can be
        // claimed now. Otherwise the events-variant-0 path of sendNotif would hold this event
        // notif back while waiting for a calendar notif.
        checkDailyBonusClaimedOrSent();

        SharedPreferences eventPrefs = context.getSharedPreferences("eventPrefs", Context.MODE_PRIVATE);
        // -1 and the year-2000 date are absent-value defaults. Since that date never equals today,
        // a first run passes the per-day cap.
        int timesSent = eventPrefs.getInt("times_sent", -1);
        String dateSent = eventPrefs.getString("date_sent", "01/01/2000");

        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatter.format(currentDate.getTime());

        // Caps: a third event notif on the same date is refused. Otherwise, if the last event
        // notif was under 10800 s (3 h) ago, the alarm is refused unless it is type 7. For
        // example, with the last notif at 12:00, a type 6 alarm at 14:30 (2.5 h later) is dropped,
        // while a type 7 alarm at the same time passes.
        long lastEventNotif = flags.getLastEventNotif();
        long curTimeStamp = Util.getCurrentTimestamp();

        //at most 2 per day and 3 hours between notifications, except for the ending alarm
        if(timesSent >= 2 && dateSent != null && dateSent.equals(date)) {
            Track.trackCounterNative("local", "not_sent", "", "", "event_notif_cap", textOrImage, "","1","");
            return;
        } else if(curTimeStamp - lastEventNotif < 10800L && type != 7) {
            Track.trackCounterNative("local", "not_sent", "", "", "event_time_cap", textOrImage, "","1","");
            return;
        }

        // Starts a leaderboard refresh. The ranks are read inside the timer task, 50 seconds
        // later, rather than straight away.
        Event.refreshLeaderboard();

        // One-shot timer. The task reads the fresh ranks, picks the message and posts it off the
        // receiver's thread.
        Timer notifTimer = new Timer();
        notifTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                notifTimer.cancel(); // Ends the timer's thread once this, its only task, returns.

                // newUserRank is the rank after the refresh and curUserRank the rank the player
                // last had. Comparing them drives the fell-off-podium and overtaken messages.
                int newUserRank = Event.getUserNewRank();
                int curUserRank = Event.getUserRank();
                int userGroupScore = Event.getUserGroupScore();
                int curGroupTarget = Event.getCurrentGroupTarget();
                // A rank or group score of 0 means no usable leaderboard data, so nothing is sent
                // and an event_others counter is recorded.
                if(newUserRank == 0 || userGroupScore == 0) {
                    Track.trackCounterNative("local", "not_sent", "", "", "event_others", textOrImage, "","1","");
                    return;
                }

                Log.d("WordTrip", "Event Notification: the new data on refresh in background is: " + newUserRank + " " + curUserRank);

                String gameName = context.getResources().getString(R.string.game_name);
                String message = "";
                String logicalName = "";
                // Treasure hunt priority: ending soon for type 7, then chest unlocked when the
                // group score reaches the target, podium when the new rank is 5 or better, near
                // podium when the old rank was, then chest close at 70% of the target, and
                // otherwise a call to help.
                if(Event.getTreasureHuntEvent()) {
                    if(type == 7) {
                        notifType = NOTIF_EVENT_ENDING;
                        message = context.getResources().getString(R.string.treasure_hunt_event_ending_soon);
                        logicalName = "co_op_ending_soon";
                    } else if(userGroupScore >= curGroupTarget) {
                        notifType = NOTIF_EVENT_CHEST_UNLOCKED;
                        message = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_claim);
                        logicalName = "co_op_unlock";
                    } else if(newUserRank <= 5) {
                        notifType = NOTIF_EVENT_PODIUM;
                        message = context.getResources().getString(R.string.treasure_hunt_event_notif_podium);
                        logicalName = "co_op_podium";
                    } else if(curUserRank <= 5) {
                        notifType = NOTIF_EVENT_CLOSE_PODIUM;
                        message = context.getResources().getString(R.string.treasure_hunt_event_notif_near_podium);
                        logicalName = "co_op_fall";
                    } else if(userGroupScore >= curGroupTarget * 0.7) {
                        notifType = NOTIF_EVENT_CHEST_CLOSE;
                        message = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_close);
                        logicalName = "co_op_nearchest";
                    } else {
                        notifType = NOTIF_EVENT_CHEST_HUNT;
                        message = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_hunt);
                        logicalName = "co_op_help";
                    }
                } else {
                    // Standard event priority: ending soon for type 7, then podium, near podium,
                    // overtaken, keep going, and finally can overtake.
                    if(type == 7) {
                        notifType = NOTIF_EVENT_ENDING;
                        message = context.getResources().getString(R.string.event_ending_soon);
                        logicalName = "event_ending_soon";
                    } else if(newUserRank <= 5) {
                        notifType = NOTIF_EVENT_PODIUM;
                        message = context.getResources().getString(R.string.event_notif_podium);
                        logicalName = "event_podium";
                    } else if(curUserRank <= 5) {
                        notifType = NOTIF_EVENT_CLOSE_PODIUM;
                        message = context.getResources().getString(R.string.event_notif_near_podium);
                        logicalName = "event_near_podium";
                    } else if(newUserRank > curUserRank) {
                        notifType = NOTIF_EVENT_OVERTAKE;
                        message = context.getResources().getString(R.string.event_notif_overtake);
                        logicalName = "event_overtake";
                    } else if(newUserRank > 10) {
                        notifType = NOTIF_EVENT_CONTINUE;
                        message = context.getResources().getString(R.string.event_notif_continue);
                        logicalName = "event_default_2";
                    } else {
                        notifType = NOTIF_EVENT_CAN_OVERTAKE;
                        message = context.getResources().getString(R.string.event_notif_can_overtake);
                        logicalName = "event_default_1";
                    }
                }
                // Cleared so the channel is chosen by notif type, not routed to the lapsed
                // channel.
                isLapserNotif = false;
                // shouldBold true keeps flags.lastDailyNotif unchanged, so event notifs do not
                // count toward the daily-notif gap. The zero arguments mean no bonus day, no day
                // type and no day count.
                if(sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0)) {
                    // Starts from the count read before the timer was scheduled, not from a fresh
                    // read.
                    int newTimesSent = timesSent;
                    // Same date: add one (1 becomes 2, which reaches the cap). Different date:
                    // this is the first send today, so the count becomes 1, including when the
                    // stored value is still the -1 default.
                    if(dateSent == null || dateSent.equals(date)) {
                        newTimesSent += 1;
                    } else {
                        newTimesSent = 1; //first notif sent today
                    }
                    // Only a successful send writes the date and count, so rejected sends do not
                    // use up the two daily slots.
                    eventPrefs.edit().putString("date_sent", date).putInt("times_sent", newTimesSent).apply();
                    Log.e("WordTrip", "Event Notification: sending " + notifType + " notif " + date + ", times: " + newTimesSent);
                }
            }
        }, 50000);

    }

    /**
     * Handles alarm type 8, the event-over notif. It sends nothing when the event data cannot be
     * loaded or the player was never placed in a leaderboard.
     */
    public void handleEventEndNotif(int type, String trackDay) {

        Log.i("WordTrip", "Handling Event End Notification");
        String gameName = context.getResources().getString(R.string.game_name);
        String message = context.getResources().getString(R.string.event_notif_end);
        String logicalName = "event_end";

        // The treasure hunt variant swaps both the message and the logical name used in tracking.
        if(Event.getTreasureHuntEvent()) {
            message = context.getResources().getString(R.string.treasure_hunt_event_notif_end);
            logicalName = "co_op_end";
        }

        // The failure counters carry the logical name already chosen, so they tell event_end and
        // co_op_end apart.
        boolean isEventLoaded = Event.load();
        if(!isEventLoaded) {
            Track.trackCounterNative("local", "not_sent", "", logicalName, "event_others", textOrImage, "","1","");
            return;
        }

        boolean isGroupJoined = Event.isUserPutInLeaderboard();
        if(!isGroupJoined) {
            Track.trackCounterNative("local", "not_sent", "", logicalName, "event_others", textOrImage, "","1","");
            return;
        }

        // NOTIF_EVENT_OVER counts as fixed in the events-variant-0 path of sendNotif, so it is
        // exempt from the daily cap and from the event-running filter there.
        notifType = NOTIF_EVENT_OVER;
        isLapserNotif = false;

        sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0);

    }

    /**
     * Handles alarm types 9 and 10, reminding the player of an unclaimed event reward. It sends
     * nothing when the event cannot be loaded or the reward has already been claimed.
     */
    public void handleEventExpireNotif(int type, String trackDay) {

        Log.i("WordTrip", "Handling Event Expire Notification");
        String gameName = context.getResources().getString(R.string.game_name);
        String message = context.getResources().getString(R.string.event_notif_expire);
        String logicalName = "event_expire";

        if(Event.getTreasureHuntEvent()) {
            message = context.getResources().getString(R.string.treasure_hunt_event_notif_expire);
            logicalName = "co_op_expire";
        }

        // Any failure is recorded as event_others together with the logical name.
        boolean isEventLoaded = Event.load();
        if(!isEventLoaded) {
            Track.trackCounterNative("local", "not_sent", "", logicalName, "event_others", textOrImage, "","1","");
            return;
        }

        // A claimed reward leaves nothing to remind about, so the alarm stops here.
        boolean isEventRewardClaimed = Event.isEventRewardClaimed();
        if(isEventRewardClaimed) {
            Track.trackCounterNative("local", "not_sent", "", logicalName, "event_others", textOrImage, "","1","");
            return;
        }

        // NOTIF_EVENT_EXPIRE is fixed in the events-variant-0 path of sendNotif, so the daily cap
        // does not apply there. The other path still caps it.
        notifType = NOTIF_EVENT_EXPIRE;
        isLapserNotif = false;

        sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0);

    }

    /**
     * Handles alarm type 11. For a player in an event leaderboard whose event channel is on, it
     * sends one of three event notifs: expire, ending soon, or a rank update that is delayed by 50
     * seconds. Otherwise, a VIP-eligible current player gets the VIP notif. The event branches
     * return as soon as one matches, so a player gets at most one of the two.
     */
    public void handleEarlyEveningNotification(int type, String trackDay, boolean curPlayer, int day) {
        Log.d("WordTrip", "Handling Early Evening Notification:" + type);

        long eventEndTime = Event.getEventEndTimestamp();
        // 43200 s is 12 hours. For example, with the end at 1,000,000 this gives 956,800, and a
        // current time of 970,000 falls into the ending-soon window.
        long eventEndSoonTime = Event.getEventEndTimestamp() - 43200;
        long eventExpireTime = Event.getEventExpireTimestamp();
        long currentTimeStamp = Util.getCurrentTimestamp();

        // Read before the event checks, so a VIP-eligible player still reaches the VIP branch when
        // there is no event.
        boolean isEligibleForVip = game.isEligibleForVipNotification();

        // Stops only when the player is neither in an event leaderboard nor VIP-eligible. The
        // counter records both results in its day and name fields.
        if (!(Event.load() && Event.isUserPutInLeaderboard()) && !isEligibleForVip) {
            Track.trackCounterNative("local", "not_sent", "" + Event.load(), "" + Event.isUserPutInLeaderboard(), "", "", "","1","");
            return;
        }

        // The channel check runs last because of the && chain, so a blocked event channel is
        // counted only for players who are in an event. A blocked channel skips all event branches
        // and leads to the VIP branch.
        if(Event.load() && Event.isUserPutInLeaderboard() && checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_4, trackDay, "event_notification")) {
            // Between event end and reward expiry, with the reward unclaimed, the expire notif is
            // sent. Both timestamps must be non-zero, so missing event times skip this branch.
            if(eventEndTime != 0 && eventExpireTime != 0 && currentTimeStamp > eventEndTime && currentTimeStamp < eventExpireTime && !Event.isEventRewardClaimed()) {

                String gameName = context.getResources().getString(R.string.game_name);
                String message = context.getResources().getString(R.string.event_notif_expire_1);
                String logicalName = "event_expire";

                if(Event.getTreasureHuntEvent()) {
                    message = context.getResources().getString(R.string.treasure_hunt_event_notif_end);
                    logicalName = "co_op_end";
                }

                notifType = NOTIF_EVENT_EXPIRE;
                isLapserNotif = false;

                sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0);
                Log.i("WordTrip", "Event Notification: event expire notification sent successfully");
                return;
            } else if(eventEndSoonTime > 0L && eventEndTime > 0L && currentTimeStamp > eventEndSoonTime && currentTimeStamp < eventEndTime) {
                String gameName = context.getResources().getString(R.string.game_name);
                String message = context.getResources().getString(R.string.event_ending_soon_1);
                String logicalName = "event_ending_soon";

                if(Event.getTreasureHuntEvent()) {
                    logicalName = "co_op_ending_soon";
                }

                notifType = NOTIF_EVENT_ENDING;
                isLapserNotif = false;

                sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0);
                Log.i("WordTrip", "Event Notification: event ending soon notification sent successfully");
                return;
            } else if(eventEndTime != 0 && currentTimeStamp < eventEndTime && !Event.isEventRewardClaimed()){

                // Reached when the event is still running and the reward is unclaimed. It
                // refreshes the leaderboard and chooses the message 50 seconds later, like
                // handleEventNotif but without its per-day and three-hour caps and without an
                // ending-soon case.
                Event.refreshLeaderboard();

                // The method returns straight after scheduling, so the VIP branch is skipped even
                // if the task later sends nothing.
                Timer notifTimer = new Timer();
                notifTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        notifTimer.cancel(); // Ends the timer's thread once this, its only task, returns.

                        int newUserRank = Event.getUserNewRank();
                        int curUserRank = Event.getUserRank();
                        int userGroupScore = Event.getUserGroupScore();
                        int curGroupTarget = Event.getCurrentGroupTarget();
                        // No rank or no group score means no usable leaderboard data, and the task
                        // ends with an event_others counter.
                        if(newUserRank == 0 || userGroupScore == 0) {
                            Track.trackCounterNative("local", "not_sent", "", "", "event_others", textOrImage, "","1","");
                            return;
                        }

                        String gameName = context.getResources().getString(R.string.game_name);
                        String message = "";
                        String logicalName = "";
                        // Same ordering as handleEventNotif, without the type 7 case: unlocked,
                        // podium, near podium, then chest close at 70% of the target, then help.
                        if(Event.getTreasureHuntEvent()) {
                            if(userGroupScore >= curGroupTarget) {
                                notifType = NOTIF_EVENT_CHEST_UNLOCKED;
                                message = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_claim);
                                logicalName = "co_op_unlock";
                            } else if(newUserRank <= 5) {
                                notifType = NOTIF_EVENT_PODIUM;
                                message = context.getResources().getString(R.string.treasure_hunt_event_notif_podium);
                                logicalName = "co_op_podium";
                            } else if(curUserRank <= 5) {
                                notifType = NOTIF_EVENT_CLOSE_PODIUM;
                                message = context.getResources().getString(R.string.treasure_hunt_event_notif_near_podium);
                                logicalName = "co_op_fall";
                            } else if(userGroupScore >= curGroupTarget * 0.7) {
                                notifType = NOTIF_EVENT_CHEST_CLOSE;
                                message = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_close);
                                logicalName = "co_op_nearchest";
                            } else {
                                notifType = NOTIF_EVENT_CHEST_HUNT;
                                message = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_hunt);
                                logicalName = "co_op_help";
                            }
                        } else {
                            // Same ordering as handleEventNotif for a standard event: podium, near
                            // podium, overtaken, above 10, then can overtake.
                            if(newUserRank <= 5) {
                                notifType = NOTIF_EVENT_PODIUM;
                                message = context.getResources().getString(R.string.event_notif_podium);
                                logicalName = "event_podium";
                            } else if(curUserRank <= 5) {
                                notifType = NOTIF_EVENT_CLOSE_PODIUM;
                                message = context.getResources().getString(R.string.event_notif_near_podium);
                                logicalName = "event_near_podium";
                            } else if(newUserRank > curUserRank) {
                                notifType = NOTIF_EVENT_OVERTAKE;
                                message = context.getResources().getString(R.string.event_notif_overtake);
                                logicalName = "event_overtake";
                            } else if(newUserRank > 10) {
                                notifType = NOTIF_EVENT_CONTINUE;
                                message = context.getResources().getString(R.string.event_notif_continue);
                                logicalName = "event_default_2";
                            } else {
                                notifType = NOTIF_EVENT_CAN_OVERTAKE;
                                message = context.getResources().getString(R.string.event_notif_can_overtake);
                                logicalName = "event_default_1";
                            }
                        }
                        isLapserNotif = false;
                        // Here the result of sendNotif is ignored, so nothing like the eventPrefs
                        // daily count is updated.
                        sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0);
                        Log.i("WordTrip", "Event Notification: event notification sent successfully");

                    }
                }, 50000);
                // Reached also when the player is in an event but none of the three time windows
                // matched. In that case control falls through to the VIP branch below.
                return;
            }
        }

        // Subscription status: this method and getVipPuzzleNotif treat 2 as subscribed ("vip_s_"),
        // and getVipPuzzleNotif gives 1 its own art.
        int premiumSubscriptionStatus = game.getIsSubscriptionActive();
        boolean isContentWeekViewed = game.getIsWeeksContentViewed();

        // VIP notifs go only to current players. Lapsed VIP-eligible players get nothing from this
        // alarm.
        if(isEligibleForVip && curPlayer) {

            String gameName = context.getResources().getString(R.string.game_name);
            String message = context.getResources().getString(R.string.vip_notification_generic);
            // The base logical name becomes "vip_s_" for status 2, and the art index is appended
            // below.
            String logicalName = "vip_ns_";
            if(premiumSubscriptionStatus == 2) {
                logicalName = "vip_s_";
            }

            // Stored index of the VIP art to show next. It is recomputed identically in
            // getVipPuzzleNotif, so the logical name and the image match.
            int curNotif = game.getVipNotifIndexToSend();
            // When the player logged in yesterday, the index alternates between 0 and 1. For
            // example, stored 1 becomes (1 + 1) % 2 = 0, and stored 0 becomes 1.
            if(lastLogin == day - 1) {
                curNotif += 1;
                curNotif = curNotif % 2;
            }

            // Having viewed the week's content overrides the alternation with index 2, giving for
            // example "vip_s_2".
            if(isContentWeekViewed) {
                curNotif = 2;
            }

            // The final name, for example "vip_ns_1", is what tracking and the click bundle
            // report.
            logicalName += curNotif;
            notifType = NOTIF_VIP;
            isLapserNotif = false;

            sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0);
            Log.i("WordTrip", "Vip Notification: sent successfully");

        }

    }

    /**
     * Handles alarm type 2. Under events-notif variant 1 it defers to the daily notif logic.
     * Otherwise it chooses, in order, a spelling bee reminder, a spin or brain-workout fallback,
     * or the daily quest notif, and sends it without touching the daily-notif gap.
     */
    public void handleLateEveningNotification(int type, String trackDay, boolean curPlayer, int day) {
        Log.d("WordTrip", "Handling Late Evening Notification:" + type);

        // Variant 1 sends type 2 through handleDailyNotif, which treats it as a daily bonus alarm.
        int eventNotifVariant = game.getEventsNotifVariant();

        // A type 2 alarm equals NOTIF_DAILY_BONUS, which the variant-1 spin exception in
        // handleDailyNotif relies on.
        if(eventNotifVariant == 1) {
            handleDailyNotif(type);
        } else {

            Calendar currentDate = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            String date = formatter.format(currentDate.getTime());

            SharedPreferences spellingBeePrefs = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
            // Default "0" never equals a formatted date, so a missing entry counts as "not sent
            // today".
            String dateSent = spellingBeePrefs.getString("date_sent", "0");

            String gameName = context.getResources().getString(R.string.game_name);
            String message = context.getResources().getString(R.string.daily_quest_expire);
            notifType = NOTIF_DAILY_QUEST;
            String logicalName = "";
            int spins = game.getNumSpinsAvailable();

            // Time of the spelling bee puzzle in seconds. The difference must be between 0 and
            // 172800 s (2 days) to count as recent.
            long puzzleStartTime = game.getSpellingBeePuzzleToPlay();
            // A start time in the future makes the interval negative, which fails the recent
            // check.
            long interval = Util.getCurrentTimestamp() - puzzleStartTime;
            boolean isWordBeePlayedRecently = (interval < 2 * 24 * 3600 && interval >= 0);

            // Spelling bee needs all of these: the feature flag, a puzzle start within 2 days, no
            // spelling bee notif today, channel 3 enabled, and a current player. Because &&
            // short-circuits, the channel-blocked counter is recorded only when the earlier
            // conditions hold.
            if(game.getShouldShowSpellingBeeNotif() && isWordBeePlayedRecently && (dateSent != null && !dateSent.equals(date)) && checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_3, trackDay, "daily_puzzle") && curPlayer) {
                message = context.getResources().getString(R.string.spelling_bee_generic);
                notifType = NOTIF_SPELLING_BEE;
                logicalName = "daily_puzzle";
            } else if(!quests.getShouldShowDailyQuestNotif() || (quests.getIsDailyQuestCompleted() && curPlayer && lastLogin == day) || !checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_2, trackDay, "daily_quest_notif")) {
                // Falls back here when the daily quest notif is off, or a current player already
                // finished today's quest, or channel 2 is blocked (checked last, so its counter is
                // recorded only when the first two are false). Available spins give the spinner
                // notif, and otherwise the brain-workout calendar art is used.
                if(spins > 0) {
                    message = context.getResources().getString(R.string.feeling_lucky_full);
                    notifType = NOTIF_SPINNER;
                    logicalName = "spin";
                } else {
                    message = context.getResources().getString(R.string.general_brain_workout);
                    notifType = NOTIF_GENERAL_DAILY_BONUS_CALENDAR;
                    logicalName = "brain_db";
                }
            } else {
                // The message and NOTIF_DAILY_QUEST type set above are kept, and only the logical
                // name is filled in.
                logicalName = "daily_quest_notif";
            }

            // Channel choice follows the notif type. shouldBold true leaves flags.lastDailyNotif
            // unchanged.
            isLapserNotif = false;
            sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0);

        }

    }

    /**
     * Handles alarm type 5, the daily quest reminder. Outside the first 8 days after install it
     * runs only for current players under events-notif variant 1. It prefers a spelling bee notif
     * when one is due, and otherwise sends the quest notif only once the quest has unlocked.
     */
    public void handleDailyQuestNotif(int type, String trackDay, boolean curPlayer) {
        Log.i("WordTrip", "Handling Daily Quest Notification:" + type);

        int eventNotifVariant = game.getEventsNotifVariant();

        long curTimeStamp = Util.getCurrentTimestamp();
        // 691200 s, which is 8 days measured from the install timestamp.
        long lapserCutoffSeconds = 8*24*3600; //8 days
        long gameInstallTime = game.getGameInstallTimeStamp();
        long time = curTimeStamp - gameInstallTime;
        // Within 8 days of install the alarm always continues. Later it needs the exception below.
        boolean isDailyQuestAlarmTocontinue = time <= lapserCutoffSeconds;

        // Past the cutoff, both a current player and variant 1 are required. For example, a
        // current player 10 days after install under variant 0 is dropped with a dq_alarm_lapser
        // counter.
        if(!isDailyQuestAlarmTocontinue && (!curPlayer || eventNotifVariant != 1)) {
            Track.trackCounterNative("local", "not_sent", trackDay, "dq_alarm_lapser", type + "", eventNotifVariant + "", "","0","");
            return;
        }

        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatter.format(currentDate.getTime());

        SharedPreferences spellingBeePrefs = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
        // The "0" default never matches today's date, so a missing entry allows a spelling bee
        // send.
        String dateSent = spellingBeePrefs.getString("date_sent", "0");

        String gameName = context.getResources().getString(R.string.game_name);
        String message = context.getResources().getString(R.string.daily_quest_expire);
        notifType = NOTIF_DAILY_QUEST;
        String logicalName = "";

        long puzzleStartTime = game.getSpellingBeePuzzleToPlay();
        long interval = Util.getCurrentTimestamp() - puzzleStartTime;
        // A one-day window (86400 s), tighter than the two-day window used by the late-evening and
        // daily handlers.
        boolean isWordBeePlayedRecently = (interval < 1 * 24 * 3600 && interval >= 0);

        // Same gate as the late-evening handler: flag, recent start, not sent today, channel 3 on,
        // current player. The channel-blocked counter is recorded only when the earlier conditions
        // pass.
        if(game.getShouldShowSpellingBeeNotif() && isWordBeePlayedRecently && (dateSent != null && !dateSent.equals(date)) && checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_3, trackDay, "daily_puzzle") && curPlayer) {
            message = context.getResources().getString(R.string.spelling_bee_generic);
            notifType = NOTIF_SPELLING_BEE;
            logicalName = "daily_puzzle";
        } else {
            // Reuses the variable as an unlock check. Before the quest unlock time the method
            // returns without any tracking.
            isDailyQuestAlarmTocontinue = (curTimeStamp >= quests.getDailyQuestUnlockTime());
            if(!isDailyQuestAlarmTocontinue) {
                return;
            } else {
                logicalName = "daily_quest_notif";
            }
        }

        isLapserNotif = false;

        sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0, 0, 0);

    }

    /**
     * Handles alarm type 12 for the jigsaw single event. It sends only when the event loads and
     * asks for a notification, with text based on how many of the 30 pieces are still missing.
     */
    public void handleSingleEventJigsawNotification(int type, String trackDay) {
        // && short-circuits, so shouldSetJigsawNotification is asked only after a successful load.
        boolean isEligibleNow = SingleEvent.load() && SingleEvent.shouldSetJigsawNotification();
        if (isEligibleNow) {

            String gameName = context.getResources().getString(R.string.game_name);
            String message;
            String logicalName;

            SingleEvent.load();
            // 30 is the piece total used here. For example, 27 collected leaves 3 needed.
            int piecesNeeded = 30 - SingleEvent.getNumJigsawPiecesCollected();
            // With 10 or fewer missing, the count goes into the text. For example, 3 needed fills
            // %NUM% with "3" and %X% with "s", while 1 needed fills "1" and an empty suffix.
            if (piecesNeeded <= 10) {
                message = context.getResources().getString(R.string.jigsaw_event_progress1);
                message = message.replace("%NUM%", piecesNeeded + "");
                String s = (piecesNeeded > 1) ? "s" : "";
                message = message.replace("%X%", s);
                notifType = NOTIF_JIGSAW_PROGRESS1;
                logicalName = "jigsaw_notif1";
                Log.i("WordTrip", "Jigsaw Notification: Start/About Start notification sent successfully");
            } else {
                // More than 10 missing uses the general progress text with no substitution.
                message = context.getResources().getString(R.string.jigsaw_event_progress2);
                notifType = NOTIF_JIGSAW_PROGRESS2;
                logicalName = "jigsaw_notif2";
                Log.i("WordTrip", "Jigsaw Notification: Start/About Start notification sent successfully");
            }

            // The jigsaw types route to channel 4 and "text" in the non-variant-0 sendNotif path.
            // The variant-0 path has no jigsaw case, so its channel check uses channel 1.
            isLapserNotif = false;
            sendNotif(trackDay, logicalName, type, gameName, message, message, notifType, true, 0,0,0);

        }
    }

    /**
     * Picks the daily notification for current or lapsed players and sends it.
     * @param type alarm number
     */
    public void handleDailyNotif(int type) {
        // The steps are: recompute current-or-lapsed status with a year wrap, enforce the hour
        // window and the variant-1 12-hour gap, then pick a notif. Current players follow the
        // daily bonus calendar. Lapsed players follow a schedule keyed on lapsed days, with a
        // separate rux schedule. Before sending on pre-O devices it may start or stop the overlay
        // services, and it sends with shouldBold false so the daily-notif timestamp is updated.
        Log.i("WordTrip", "Handling Daily Notification: " + type);

        // Reads the raw streak again, without the adjustment made in onReceive. The yesterday
        // check below applies that adjustment once more.
        int days = game.getConsecutiveLogins();
        int notifVariant = game.getPersistentNotifsVariant();

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Calendar currentDate = Calendar.getInstance();
        String date = formatter.format(currentDate.getTime());
        int day = Util.getDayOfYear();
        long lastNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();
        long curTimeStamp = Util.getCurrentTimestamp();

        // Computed up front but only used for the floating overlay on pre-O devices.
        boolean canDrawOverlay = canDrawOverlayViews(context);
        boolean show = false;
        int eventNotifVariant = game.getEventsNotifVariant();
        long gameInstallTime = game.getGameInstallTimeStamp();
        isRuxEligible = game.getIsEligibleForRux();

        boolean curPlayer = false;
        // The wrap covers a last login in the previous year. For example, day 3 with lastLogin 360
        // gives 3 - 360 - 1 = -358, plus 365 = 7 lapsed days.
        int lapsedDays = day - lastLogin - 1;
        if(lapsedDays < 0) {
            lapsedDays = lapsedDays + 365;
        }

        // lapsedDays == 0 also treats a login on the last day of the previous year as current. For
        // example, day 1 with lastLogin 365 gives 1 - 365 - 1 + 365 = 0.
        curPlayer = (lastLogin == 0 || lastLogin == day || lastLogin == day - 1 || lapsedDays == 0) ? true : false;

        // day now holds yesterday's day-of-year, so the next test is a logged-in-yesterday check
        // that adds today to the streak. For example, streak 4 with yesterday's login gives 5.
        day = day - 1;
        if(lastLogin == day) {
            days += 1;
        }

        // Test mode replaces the lapsed days, the current flag and the streak with the test
        // values.
        if(inTestMode) {
            lapsedDays = testDays;
            curPlayer = testCurPlayer;
            days = lapsedDays;
        }

        String trackDay;
        int notifDays;

        // notifDays is passed to getNotif as the day count. getRuxNotif uses it to pick the art
        // for lapsed players.
        if(curPlayer) {
            trackDay = "C" + days;
            notifDays = days;
        }else {
            trackDay = "L" + lapsedDays;
            notifDays = lapsedDays;
        }

        // Published for getTrackDayValue so other code can read the tag of the latest daily alarm.
        trackDayValue = trackDay;

        // Records which daily alarm fired for this day tag before any of the send checks.
        Analytics.alarmEventFor(trackDay, type + "");

        int curHours = 0;

        boolean isNotifSentRecently = false;

        // Test mode skips both the hour window and the 12-hour gap.
        if(!inTestMode) {
            curHours = currentDate.get(Calendar.HOUR_OF_DAY);

            // The same 07:00 to 22:59 window as onReceive, repeated here because this method is
            // also reached through the late-evening handler.
            if(curHours >= 23 || curHours < 7) {
                Track.trackCounterNative("local", "not_sent", trackDay, "early_or_late", "" + type, lastNotif + "", lastSenderNotif + "","0","");
                Analytics.notifNotSentEventFor(trackDay, type + "", "early_or_late");
                return;
            }

            // 172800 s (2 days) since install and 43200 s (12 h) between daily notifs. Both apply
            // only under events-notif variant 1.
            int lapserCutoffSeconds = 2*24*3600; //for 2 days
            int dailyNotifGapSeconds = 12 * 3600; //12 hours since the last daily notif

            // New installs within 2 days are never limited by the gap. For example, with the last
            // daily notif at 09:00, an alarm at 18:00 (9 h later) on day 5 after install falls
            // into the check below.
            if(eventNotifVariant == 1 && curTimeStamp - gameInstallTime > lapserCutoffSeconds) {
                if(curTimeStamp - lastNotif < dailyNotifGapSeconds) {

                    // One exception is allowed through: a first-streak-day daily bonus alarm when
                    // the last sender notif is at least 3 days old. It is flagged here; a current
                    // player then gets the spin notif below, and a lapsed player's alarm is dropped
                    // by the "sent recently" check further down.
                    if(days == 1 && type == NOTIF_DAILY_BONUS && curTimeStamp - lastSenderNotif >= 3 * 24 * 3600) {
                        isNotifSentRecently = true;
                    } else {
                        Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + type, lastNotif + "", lastSenderNotif + "","0","");
                        Analytics.notifNotSentEventFor(trackDay, type + "", "sent_recently");
                        return;
                    }

                }

            }
        }

        // Defaults for the daily bonus notif. Both branches below replace them with the chosen
        // content.
        String gameName = context.getResources().getString(R.string.game_name);
        String small = context.getResources().getString(R.string.daily_bonus);
        String message = context.getResources().getString(R.string.daily_bonus_full);

        String logicalName = "";
        int rewardDay = 0;

        // Default type. A lapsed day with no matching case returns before sending, so this default
        // is sent only when no later line replaces it.
        notifType = NOTIF_DAILY_BONUS;


        // Also passed to sendNotif as nextBonusDay, where it selects the calendar art.
        int nextDailyBonusDay = game.getNextDailyRewardDay();

        if(curPlayer) {

            // useCalendarLogic is false for a daily bonus alarm under event variant 1 on the first
            // streak day or within 2 days of install. That case gets the spin notif instead of the
            // calendar logic.
            boolean useCalendarLogic = ((curTimeStamp - gameInstallTime > 2*24*3600 && days != 1) || type != NOTIF_DAILY_BONUS || (eventNotifVariant != 1));
            // Spin notif for a daily bonus alarm under variant 1 on the first streak day or within
            // 2 days of install. This is also where an alarm flagged by the gap exception ends.
            if(!useCalendarLogic) {
                message = context.getResources().getString(R.string.spins_ready_full);
                notifType = NOTIF_SPINNER;
                logicalName = "spin";

            } else if(eventNotifVariant == 1 && isNotifSentRecently){
                Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + type, lastNotif + "", lastSenderNotif + "","0","");
                Analytics.notifNotSentEventFor(trackDay, type + "", "sent_recently");
                return;
            }
            else {

                // Cleared so sendNotif routes by notif type instead of to the lapsed channel.
                isLapserNotif = false;

                int spins = game.getNumSpinsAvailable();

                // The calendar logic splits on whether the next daily claim time has passed.
                if(game.shouldShowDailyBonusCalendarNotif()) {

                    // A claim time of 0 also passes this test, because any current timestamp minus
                    // 0 is positive.
                    if(curTimeStamp - game.getNextdailyClaimTime() >= 0) {

                        // 0 means no claim time is recorded, so a spin notif is sent instead of
                        // calendar art.
                        if(game.getNextdailyClaimTime() == 0) {
                            message = context.getResources().getString(R.string.spins_ready_full);
                            notifType = NOTIF_SPINNER;
                            logicalName = "spin_db";
                        } else {
                            // A claimable bonus: rewardDay is passed as dayType and
                            // nextDailyBonusDay as nextBonusDay, so getDailyBonusCalendarNotif
                            // shows that day's box.
                            rewardDay = nextDailyBonusDay;
                            message = context.getResources().getString(R.string.daily_bonus_generic);
                            notifType = NOTIF_DAILY_BONUS_CALENDAR;
                            logicalName = "bonus_db";
                        }

                    } else if((curTimeStamp - game.getNextdailyClaimTime() < 0) && nextDailyBonusDay > 1) {
                        // Reached when the claim time is still ahead and the next reward day is
                        // above 1. Then no bonus is claimable, and the spelling bee, spin or brain
                        // notif is chosen. rewardDay still carries the day into the click bundle.
                        rewardDay = nextDailyBonusDay;

                        SharedPreferences spellingBeePrefs = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
                        String dateSent = spellingBeePrefs.getString("date_sent", "0");

                        long interval = Util.getCurrentTimestamp() - game.getSpellingBeePuzzleToPlay();
                        boolean isWordBeePlayedRecently = (interval < 2 * 24 * 3600 && interval >= 0);

                        // Same spelling bee gate as the late-evening handler, without the
                        // current-player check, since this branch only runs for current players.
                        if(game.getShouldShowSpellingBeeNotif() && isWordBeePlayedRecently && (dateSent != null && !dateSent.equals(date)) && checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_3, trackDay, "daily_puzzle")) {
                            logicalName = "daily_puzzle";
                            message = context.getResources().getString(R.string.spelling_bee_generic);
                            notifType = NOTIF_SPELLING_BEE;
                        } else if(spins > 0) {
                            logicalName = "spin_db";
                            message = context.getResources().getString(R.string.spins_ready_full);
                            notifType = NOTIF_SPINNER;
                        } else {
                            logicalName = "brain_db";
                            message = context.getResources().getString(R.string.general_brain_workout);
                            notifType = NOTIF_GENERAL_DAILY_BONUS_CALENDAR;
                        }

                    } else {

                        // Claim time ahead with reward day 1 or less: spin if any spins are left,
                        // otherwise brain workout.
                        if(spins > 0) {
                            message = context.getResources().getString(R.string.spins_ready_full);
                            notifType = NOTIF_SPINNER;
                            logicalName = "spin_db";
                        } else {
                            message = context.getResources().getString(R.string.general_brain_workout);
                            notifType = NOTIF_GENERAL_DAILY_BONUS_CALENDAR;
                            logicalName = "brain_db";
                        }

                    }

                } else {

                    // Calendar notifs disabled: the same spin or brain fallback.
                    if(spins > 0) {
                        message = context.getResources().getString(R.string.spins_ready_full);
                        notifType = NOTIF_SPINNER;
                        logicalName = "spin_db";
                    } else {
                        message = context.getResources().getString(R.string.general_brain_workout);
                        notifType = NOTIF_GENERAL_DAILY_BONUS_CALENDAR;
                        logicalName = "brain_db";
                    }

                }
            }

            // For current players the short body equals the full message, so the image layouts
            // receive the chosen text as their title.
            small = message;

        } else {


            if(lapsedDays < 0) {
                lapsedDays = lapsedDays + 365;
                trackDay = "L" + lapsedDays;
                trackDayValue = trackDay;
            }

            // A lapsed player flagged by the variant-1 gap exception is always dropped here.
            if(eventNotifVariant == 1 && isNotifSentRecently) {
                Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + type, lastNotif + "", lastSenderNotif + "","0","");
                Analytics.notifNotSentEventFor(trackDay, type + "", "sent_recently");
                return;
            }

            Log.i("WordTrip", "Lapsed Days:" + lapsedDays);

            // The rux schedule applies only while puzzles remain. Otherwise the standard schedule
            // below handles the alarm and checks completion case by case.
            if(isRuxEligible && game.getPuzCompleted() < game.getTotalPuzzles()) {
                // Days 1 to 26 are mapped one by one. Days 0 and 15 to 21 and 26 have no case and
                // are not sent.
                if(lapsedDays < 27) {
                    // The rux schedule: day 1 letter hint with overlay, day 2 answer reveal, days
                    // 3 to 6 rux_1 to rux_4, and days 7 to 14 and 22 to 25 rux_5.
                    switch (lapsedDays) {
                        // show true makes this hint eligible for the floating overlay on pre-O
                        // devices.
                        case 1 :
                            message = context.getResources().getString(R.string.letter_revealed_full);
                            small = context.getResources().getString(R.string.notif_hint);
                            notifType = NOTIF_LETTER_HINT;
                            logicalName = "new_hint";
                            show = true;
                            break;
                        // The answer word is put into both texts. getRuxWordNotif later colours
                        // the quoted word and sizes the small text from its length.
                        case 2:
                            message = context.getResources().getString(R.string.word_reveal_rux_text).replace("%TEXT%", game.getAnsWord());
                            small = context.getResources().getString(R.string.word_reveal_rux_text_small).replace("%TEXT%", game.getAnsWord());
                            notifType = NOTIF_RUX_WORD_REVEAL;
                            logicalName = "new_answer";
                            break;
                        // Days 3 to 6 share NOTIF_RUX_LAPSER. getRuxNotif receives notifDays and
                        // picks the matching art and title.
                        case 3:
                            message = context.getResources().getString(R.string.rux_stuck_on_puzzle);
                            small = context.getResources().getString(R.string.rux_stuck_on_puzzle);
                            notifType = NOTIF_RUX_LAPSER;
                            logicalName = "rux_1";
                            break;
                        case 4:
                            message = context.getResources().getString(R.string.rux_missed_you);
                            small = context.getResources().getString(R.string.rux_missed_you);
                            notifType = NOTIF_RUX_LAPSER;
                            logicalName = "rux_2";
                            break;
                        case 5:
                            message = context.getResources().getString(R.string.rux_need_coins);
                            small = context.getResources().getString(R.string.rux_need_coins);
                            notifType = NOTIF_RUX_LAPSER;
                            logicalName = "rux_3";
                            break;
                        case 6:
                            message = context.getResources().getString(R.string.rux_special_gift);
                            small = context.getResources().getString(R.string.rux_special_gift);
                            notifType = NOTIF_RUX_LAPSER;
                            logicalName = "rux_4";
                            break;

                        // These days all use the generic rux_5 content. getRuxNotif falls to its
                        // default art for them.
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 22:
                        case 23:
                        case 24:
                        case 25 :
                            message = context.getResources().getString(R.string.rux_this_gift);
                            small = context.getResources().getString(R.string.rux_this_gift);
                            notifType = NOTIF_RUX_LAPSER;
                            logicalName = "rux_5";
                            break;

                        // Unmapped lapsed days are recorded as "other" with the streak in the
                        // extra field, and nothing is sent.
                        default:
                            Track.trackCounterNative("local", "not_sent", trackDay, "other", "" + type, lastNotif + "", days + "","1","");
                            Analytics.notifNotSentEventFor(trackDay, type + "", "other");
                            return;
                    }
                } else {
                    // From day 27 the notif repeats every 7 days. For example, 34 gives (34 - 27)
                    // % 14 = 7 and sends, 41 gives 0 and sends, and 30 gives 3 and is dropped as
                    // no_match.
                    int interval = (lapsedDays - 27) % 14;

                    // Cases 0 and 7 of the 14-day cycle both send the rux letter hint. All other
                    // remainders return without sending.
                    switch (interval) {
                        case 0 :
                        case 7 :

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.letter_revealed_full);
                            small = context.getResources().getString(R.string.notif_hint);
                            notifType = NOTIF_RUX_LAPSER;
                            logicalName = "rux";
                            break;
                        default:
                            Track.trackCounterNative("local", "not_sent", trackDay, "no_match", "" + type, "", "","0","");
                            Analytics.notifNotSentEventFor(trackDay, type + "", "no_match");
                            return;
                    }
                }
            } else {

                // The standard lapsed schedule for days 1 to 26. Unlisted days (0, 15 to 21, 26)
                // fall to the default and are not sent.
                if(lapsedDays < 27) {
                    // Standard schedule: hints on days 1, 2, 6, 12, 23, 24; daily bonus on 3, 8,
                    // 11; spin on 4, 9, 22; country on 5; answer on 7, 13; brain on 10, 14; new
                    // puzzles on 25.
                    switch (lapsedDays) {
                        // Puzzle-based cases return when all puzzles are complete. The bonus and
                        // spin days still send in that case.
                        case 1 :

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.letter_revealed_full);
                            small = context.getResources().getString(R.string.notif_hint);
                            notifType = NOTIF_LETTER_HINT;
                            show = true;
                            logicalName = "hint";
                            break;
                        case 2:

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.letter_revealed_1_full);
                            small = message;
                            notifType = NOTIF_LETTER_HINT;
                            logicalName = "hint";
                            break;
                        // Day 3 has no break. Under notif variant 3 it also turns on the overlay
                        // with the daily-bonus text, and then uses the same bonus content as day
                        // 8.
                        case 3:
                            if(notifVariant == 3) {
                                show = true;
                                FloatingNotifService.setShouldShowDailyBonusText(true);
                            }
                        // Shared bonus content for days 3 and 8.
                        case 8:
                            message = context.getResources().getString(R.string.daily_bonus_full);
                            small = context.getResources().getString(R.string.daily_bonus);
                            notifType = NOTIF_DAILY_BONUS;
                            logicalName = "bonus";
                            break;

                        // Days 4 and 9 send the spinner with the same full text for both bodies.
                        case 4:
                        case 9:
                            message = context.getResources().getString(R.string.feeling_lucky_full);
                            small = context.getResources().getString(R.string.feeling_lucky_full);
                            notifType = NOTIF_SPINNER;
                            logicalName = "spin";
                            break;

                        // The country text has %TEXT% replaced with the current country name.
                        case 5:

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            // If any step throws, the exception is only logged. The notif still
                            // goes out as NOTIF_COUNTRY with whatever text was set before the
                            // failure.
                            try {
                                message = context.getResources().getString(R.string.finish_trip_full);
                                message = message.replace("%TEXT%", game.getCurCountry());
                                small = message;
                            }
                            catch (Exception exception) {
                                Log.e("WordTrip", "Exception", exception);
                            }
                            notifType = NOTIF_COUNTRY;
                            logicalName = "country";
                            break;
                        // Days 6 and 23 send the overlay-eligible letter hint.
                        case 6:
                        case 23:

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.letter_revealed_full);
                            small = context.getResources().getString(R.string.notif_hint);
                            notifType = NOTIF_LETTER_HINT;
                            show = true;
                            logicalName = "hint";

                            break;
                        // %TEXT% in the compass text is replaced with the current answer word.
                        case 7:
                        case 13:

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.compass_full);
                            message = message.replace("%TEXT%", game.getAnsWord());
                            small = message;
                            notifType = NOTIF_WORD_HINT;
                            logicalName = "answer";

                            break;
                        // Days 10 and 14 use the brain-workout preview layout.
                        case 10:
                        case 14:

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.brain_workout_full);
                            small = message;
                            notifType = NOTIF_PUZZLE_PREVIEW;
                            logicalName = "brain";

                            break;
                        // Same type as the other bonus days, with a different short body.
                        case 11:
                            message = context.getResources().getString(R.string.daily_bonus_full);
                            small = context.getResources().getString(R.string.daily_bonus_reward);
                            notifType = NOTIF_DAILY_BONUS;
                            logicalName = "bonus";
                            break;
                        // A letter hint without the overlay.
                        case 12:

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.letter_revealed_2_full);
                            small = context.getResources().getString(R.string.notif_hint);
                            notifType = NOTIF_LETTER_HINT;
                            logicalName = "hint";
                            break;
                        // Not gated on puzzle completion.
                        case 22:
                            message = context.getResources().getString(R.string.feeling_lucky_full);
                            small = context.getResources().getString(R.string.feeling_lucky_full);
                            notifType = NOTIF_SPINNER;
                            logicalName = "spin";

                            break;
                        // Same content as day 2.
                        case 24:

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.letter_revealed_1_full);
                            small = message;
                            notifType = NOTIF_LETTER_HINT;
                            logicalName = "hint";
                            break;
                        // Here the short body and the full text are different strings.
                        case 25:

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            small = context.getResources().getString(R.string.new_puzzles);
                            message = context.getResources().getString(R.string.new_puzzles_full);
                            notifType = NOTIF_PUZZLE_PREVIEW;
                            logicalName = "new_puzzles";
                            break;

                        // Unmatched lapsed days are recorded with the streak in the extra field,
                        // and nothing is sent.
                        default:
                            Track.trackCounterNative("local", "not_sent", trackDay, "other", "" + type, lastNotif + "", days + "","1","");
                            Analytics.notifNotSentEventFor(trackDay, type + "", "other");
                            return;
                    }
                } else {
                    // From day 27 a 14-day cycle alternates two notifs 7 days apart. For example,
                    // 27 sends the spin, 34 the hint, 41 the spin again, and 35 nothing.
                    int interval = (lapsedDays - 27) % 14;

                    switch (interval) {
                        // Sent even when all puzzles are complete.
                        case 0 :
                            message = context.getResources().getString(R.string.spins_ready_full);
                            notifType = NOTIF_SPINNER;
                            logicalName = "spin";
                            small = message;
                            break;
                        // Skipped when all puzzles are complete.
                        case 7 :

                            if(game.getPuzCompleted() >= game.getTotalPuzzles()) {
                                return;
                            }

                            message = context.getResources().getString(R.string.letter_revealed_full);
                            small = context.getResources().getString(R.string.notif_hint);
                            notifType = NOTIF_LETTER_HINT;
                            logicalName = "hint";
                            break;
                        default:
                            Track.trackCounterNative("local", "not_sent", trackDay, "no_match", "" + type, "", "","0","");
                            Analytics.notifNotSentEventFor(trackDay, type + "", "no_match");
                            return;
                    }
                }
            }

            // Routes every lapsed-player send to channel 2 in both sendNotif and imageNotif.
            isLapserNotif = true;
        }


        // The overlay handling runs only below Android O.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // show is true only for the overlay-eligible hint days and for day 3 under variant 3.
            if(show) {
                if(notifVariant != 0 && show) {

                    // The overlay needs permission and the app not in the foreground, where paused
                    // counts as not foreground.
                    boolean canDraw = canDrawOverlay && (!appLive || appPaused);

                    if(canDraw) {
                        Log.i("WordTrip", "app not in foreground , so starting the service again");
                        // Variants 2 and 3 also ask the service for a close button on the chat
                        // head.
                        if(notifVariant == 2 || notifVariant == 3) {
                            FloatingNotifService.setShouldAddChatHeadCloseButton(true);
                        }
                        // Starts the floating service and records a "sent" counter for the
                        // overlay, separate from the regular notif sent afterwards.
                        if(Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 27)
                            context.startForegroundService(new Intent(context, FloatingNotifService.class));
                        else {
                            context.startService(new Intent(context, FloatingNotifService.class));
                        }

                        Track.trackCounterNative("local", "sent", trackDay, "hint", "", "floating_notif", "","1","");
                    }
                }
            } else {
                // Days without the overlay stop both the floating and the persistent notif
                // services.
                context.stopService(new Intent(context, FloatingNotifService.class));
                context.stopService(new Intent(context, PersistentNotifService.class));

            }
        }

        // shouldBold false makes sendNotif update flags.lastDailyNotif, which feeds the variant-1
        // 12-hour gap. rewardDay becomes the dayType extra, and notifDays is passed as the day
        // count that picks the rux art.
        sendNotif(trackDay, logicalName, type, gameName, small, message, notifType, false, nextDailyBonusDay, rewardDay, notifDays);

    }

    /**
     * Only logs. The type argument is not read.
     */
    private void handleAlarmAfter(int type) {
        Log.i("WordTrip", "Handling alarm after");
    }

    /**
     * To check whether a particular notification type was sent recently or not.
     * @param type notification type
     * @return true if the notif was sent recently, else false
     */

    private boolean wasSentRecently(int type) {

        // Applies the plain 12-hour gap against flags.getLastDailyNotif() without the install-age
        // or variant conditions that handleDailyNotif adds. The counter's day field is the raw
        // streak.
        int days = game.getConsecutiveLogins();
        long lastNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();

        boolean sentRecently = false;

        if(Util.getCurrentTimestamp() - lastNotif < 43200L) { // last notif sent within past 12 hrs
            sentRecently = true;
            Track.trackCounterNative("local", "not_sent", days + "", "sent_recently", type + "", lastNotif + "", lastSenderNotif + "","0","");
        }

        return sentRecently;
    }

    /**
     * Creates the six app channels with high importance on Android O and above, and stores the
     * system NotificationManager in the static field on every version. Registering existing ids
     * again does not undo a user's own importance change, so the blocked-channel checks still see
     * user choices.
     */
    private void createNotificationChannel() {

        // Assigned before the version check, so pre-O sends also have a manager to call notify on.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            List<NotificationChannel> channelList = new ArrayList<>();

            NotificationChannel channel1 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_1, Constants.NOTIFICATION_CHANNEL_1_NAME, NotificationManager.IMPORTANCE_HIGH);
            channelList.add(channel1);

            NotificationChannel channel2 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_2, Constants.NOTIFICATION_CHANNEL_2_NAME, NotificationManager.IMPORTANCE_HIGH);
            channelList.add(channel2);

            NotificationChannel channel3 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_3, Constants.NOTIFICATION_CHANNEL_3_NAME, NotificationManager.IMPORTANCE_HIGH);
            channelList.add(channel3);

            NotificationChannel channel4 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_4, Constants.NOTIFICATION_CHANNEL_4_NAME, NotificationManager.IMPORTANCE_HIGH);
            channelList.add(channel4);

            NotificationChannel channel5 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_5, Constants.NOTIFICATION_CHANNEL_5_NAME, NotificationManager.IMPORTANCE_HIGH);
            channelList.add(channel5);

            NotificationChannel channel6 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_6, Constants.NOTIFICATION_CHANNEL_6_NAME, NotificationManager.IMPORTANCE_HIGH);
            channelList.add(channel6);

            // One batch call registers all six channels, so the getNotificationChannel lookups in
            // the checks below find them.
            notificationManager.createNotificationChannels(channelList);
        }

    }

    /**
     * Returns false and records a channel-blocked counter with the channel name when the user set
     * the channel to IMPORTANCE_NONE. Below Android O there are no channels, so it always returns
     * true. It relies on createNotificationChannel having run, because the lookup of a missing
     * channel returns null.
     */
    private boolean checkIfNotificationChannelIsEnabled(String channelId, String day, String type) {

        boolean isChannelEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The lookup is repeated for the counter so the tracked field holds the channel's
            // user-visible name.
            if (notificationManager.getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE) {
                isChannelEnabled = false;
                Track.trackCounterNative("local", Constants.CHANNEL_BLOCKED, day, type, "" + notificationManager.getNotificationChannel(channelId).getName(), "", "","1","");
            }
        }

        return isChannelEnabled;

    }

    /**
     * Applies all gates and posts one notif. It returns true only when something was posted.
     * shouldBold true leaves the daily-notif timestamp unchanged. nextBonusDay selects the
     * calendar art, dayType becomes the bundle's dayType extra when positive, and days is handed
     * to getNotif as the lapsed-day count. Events-notif variant 0 takes the first path, with
     * calendar and event-running rules. Every other variant takes the shorter second path.
     */
    private boolean sendNotif(String trackDay, String logicalName, int type, String gameName, String notifBody, String notifBodyFull, int notifType, boolean shouldBold, int nextBonusDay, int dayType, int days) {

        // Variant 0 keeps a per-day "calendar sent" flag so that, while an event runs, the daily
        // bonus calendar notif is sent before other notifs.
        if(game.getEventsNotifVariant() == 0) {
            Calendar currentDate = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            String date = formatter.format(currentDate.getTime());

            // The prefs file and key are spelled "calander", and checkDailyBonusClaimedOrSent
            // reads the same spelling. Renaming either side would split the state.
            SharedPreferences calendarPrefs = context.getSharedPreferences("calanderPrefs", Context.MODE_PRIVATE);
            boolean calendarSent = calendarPrefs.getBoolean("calander_sent", false);
            String dateSent = calendarPrefs.getString("date_sent", "01/01/2000");

            SharedPreferences spellingBeePrefs = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
            int timesSent = spellingBeePrefs.getInt("notif_sent", 0);
            String spellingBeeDateSent = spellingBeePrefs.getString("date_sent", "01/01/2000");

            // A flag stored on an earlier date is reset, then written back straight away with
            // today's date.
            if(dateSent != null && !dateSent.equals(date)) {
                calendarSent = false;
            }

            // Written before any gate, so today's date is stored even when this send is refused.
            calendarPrefs.edit().putString("date_sent", date).putBoolean("calander_sent", calendarSent).apply();


            // With the app in the foreground and not paused, nothing is sent unless in test mode.
            if(!inTestMode && appLive && !appPaused) {
                Track.trackCounterNative("local", "not_sent", trackDay, logicalName, "app_open", textOrImage, "","1","");
                return false;
            }

            // The spinner counts as a daily bonus notif for the calendar slot rules.
            int[] dailyBonusNotifs = {NOTIF_DAILY_BONUS, NOTIF_SPINNER};

            boolean isDailyBonusNotif = false;
            for(int notif : dailyBonusNotifs) {
                if (notifType == notif) {
                    isDailyBonusNotif = true;
                    break;
                }
            }

            // Calendar-art notifs always pass the event-running filter.
            boolean isCalendarNotif = (notifType == NOTIF_DAILY_BONUS_CALENDAR) ? true : false;
            // Fixed notifs (event expire, event over) skip the daily cap and the event-running
            // filter on this path.
            boolean isFixedNotif = (notifType == NOTIF_EVENT_EXPIRE || notifType == NOTIF_EVENT_OVER) ? true : false;


            // Cap from isDailyNotifLimitReached: 3 per day, or 4 on a jigsaw notification day.
            boolean isTimesSentCapReached = isDailyNotifLimitReached();

            if(isTimesSentCapReached && !isFixedNotif) {
                Track.trackCounterNative("local", "not_sent", trackDay, logicalName, "limit_reached", textOrImage, "","1","");
                return false;
            }

            // The next spelling bee counter value, saved only after a successful post.
            int nextTimesSent = timesSent;
            // At most one spelling bee notif per date. The stored counter cycles 0 to 3: for
            // example, 3 becomes (3 + 1) % 4 = 0.
            if(notifType == NOTIF_SPELLING_BEE) {
                if(spellingBeeDateSent != null && spellingBeeDateSent.equals(date)) {
                    return false;
                }
                // The new value is written only after the post, so getSpellingBeeNotif still sees
                // the old value when it picks the art.
                nextTimesSent = (timesSent + 1) % 4;
            }

            long eventEndTime = 0;
            boolean isEventRunning = false;
            // The event-running filter applies only to players placed in a leaderboard of an event
            // that loaded.
            if(Event.load() && Event.isUserPutInLeaderboard()) {
                eventEndTime = Event.getEventEndTimestamp();
                // The end timestamp is kept in seconds and scaled to milliseconds to compare with
                // getCurrentTimestampMs().
                eventEndTime = eventEndTime * 1000L;

                // While the event runs, isEventRunning marks event-rank notifs. These are then
                // held until today's calendar notif is sent, and they update the event timestamp.
                if(eventEndTime != 0 && Util.getCurrentTimestampMs() < eventEndTime) {
                    int eventNotifs[] = {NOTIF_EVENT_CAN_OVERTAKE, NOTIF_EVENT_CLOSE_PODIUM, NOTIF_EVENT_OVERTAKE, NOTIF_EVENT_PODIUM, NOTIF_EVENT_CONTINUE, NOTIF_EVENT_ENDING, NOTIF_EVENT_CHEST_UNLOCKED, NOTIF_EVENT_CHEST_CLOSE, NOTIF_EVENT_CHEST_HUNT};

                    for(int notif : eventNotifs) {
                        if (notifType == notif) {
                            isEventRunning = true;
                            break;
                        }
                    }

                    // The calendar slot is active when the daily bonus calendar variant is 0 or
                    // the next reward is day 1.
                    boolean isCalendarSlotActive = (game.getDBCVariant() == 0 || game.getNextDailyRewardDay() == 1) ? true : false;

                    // During an event only these pass: fixed notifs, event-rank notifs, calendar
                    // art, or a daily-bonus or spinner notif while the calendar slot is active and
                    // not yet used today. Anything else is tracked as event_on and dropped.
                    if (isFixedNotif || isEventRunning || (isDailyBonusNotif && isCalendarSlotActive && !calendarSent) || isCalendarNotif) {
                        Log.d("WordTrip", "Event Notification: " + " proceeding as the condition is met" + " " + isFixedNotif + " " + isEventRunning + " " + isDailyBonusNotif + " " + isCalendarNotif + " " + calendarSent + " " + isCalendarSlotActive);
                    } else {
                        Track.trackCounterNative("local", "not_sent", trackDay, logicalName, "event_on", textOrImage, "","1","");
                        Log.d("WordTrip", "Event Notification: " + " notif limit: event running, not sending any other notifs");
                        return false;
                    }

                }
            }

            // An event-rank notif waits until today's calendar notif has gone out.
            // checkDailyBonusClaimedOrSent sets the flag beforehand when no bonus is claimable, so
            // event notifs are not held on those days.
            if(isEventRunning && !calendarSent) {
                Log.d("WordTrip", "Event Notification: cancelling event notif on waiting for dbc notif");
                Track.trackCounterNative("local", "not_sent", trackDay, logicalName, "event_others", textOrImage, "","1","");
                return false;
            }

            // A daily-bonus, spinner or calendar notif uses up today's calendar slot. This is
            // written before the channel checks below.
            calendarSent = (isDailyBonusNotif || isCalendarNotif) ? true : calendarSent;
            calendarPrefs.edit().putString("date_sent", date).putBoolean("calander_sent", calendarSent).apply();

            // SINGLE_TOP reuses a running AppActivity at the top of the stack, which then receives
            // these extras as a new intent.
            Intent notificationIntent = new Intent(context, AppActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle notifInfo = new Bundle();
            notifInfo.putString("from", "local");

            // Default for the tracking flag. Ordinary, booster and starter notifs are reported as
            // "text".
            textOrImage = "image";

            if(notifType == NOTIF_ORDINARY) {
                textOrImage = "text";
            }

            if(notifType == NOTIF_BOOSTER) {
                textOrImage = "text";
            }
            if(notifType == NOTIF_STARTER) {
                textOrImage = "text";
            }


            // For calendar art the day type is the calendar day, so the click bundle carries it as
            // dayType.
            if (notifType == NOTIF_DAILY_BONUS_CALENDAR) {
                dayType = nextBonusDay;
            }

            // The logical name gets the cycle position appended. For example, a stored counter of
            // 0 produces "daily_puzzle1".
            if(notifType == NOTIF_SPELLING_BEE) {
                timesSent += 1;
                logicalName = logicalName + timesSent;
            }

            try {
                // Picks the channel this notif will be checked against. Lapsed notifs win, then
                // booster or starter, then event types, daily bonus types, quest, spelling bee and
                // VIP, with channel 1 as the fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Channel ids come from Constants. This mapping does not list the jigsaw
                    // types, so they fall to channel 1 here.
                    String channel = "";
                    if(isLapserNotif) {
                        channel = Constants.NOTIFICATION_CHANNEL_2;
                    } else if(notifType == NOTIF_BOOSTER || notifType == NOTIF_STARTER) {
                        channel = Constants.NOTIFICATION_CHANNEL_5;
                    } else if(notifType == NOTIF_EVENT_PODIUM || notifType == NOTIF_EVENT_CLOSE_PODIUM || notifType == NOTIF_EVENT_OVERTAKE || notifType == NOTIF_EVENT_CONTINUE || notifType == NOTIF_EVENT_CAN_OVERTAKE || notifType == NOTIF_EVENT_ENDING || notifType == NOTIF_EVENT_OVER || notifType == NOTIF_EVENT_EXPIRE || notifType == NOTIF_EVENT_CHEST_UNLOCKED || notifType == NOTIF_EVENT_CHEST_CLOSE || notifType == NOTIF_EVENT_CHEST_HUNT) {
                        channel = Constants.NOTIFICATION_CHANNEL_4;
                    } else if(notifType == NOTIF_DAILY_BONUS || notifType == NOTIF_DAILY_BONUS_CALENDAR || notifType == NOTIF_GENERAL_DAILY_BONUS_CALENDAR || notifType == NOTIF_SPINNER) {
                        channel = Constants.NOTIFICATION_CHANNEL_1;
                    } else if(notifType == NOTIF_DAILY_QUEST) {
                        channel = Constants.NOTIFICATION_CHANNEL_2;
                    } else if(notifType == NOTIF_SPELLING_BEE) {
                        channel = Constants.NOTIFICATION_CHANNEL_3;
                    } else if(notifType == NOTIF_VIP) {
                        channel = Constants.NOTIFICATION_CHANNEL_6;
                    } else {
                        channel = Constants.NOTIFICATION_CHANNEL_1;
                    }

                    // Sending stops if all notifications are disabled for the app or the chosen
                    // channel is set to none. Otherwise a channel_active counter is recorded.
                    if (notificationManager != null) {
                        if(notificationManager.areNotificationsEnabled()) {

                            // An exception in this block, such as a null channel lookup, is only
                            // logged, and the send goes on.
                            if (notificationManager.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                Track.trackCounterNative("local", Constants.CHANNEL_BLOCKED, trackDay, logicalName, "" + notificationManager.getNotificationChannel(channel).getName(), "", "","1","");
                                return false;
                            } else {
                                Track.trackCounterNative("local", Constants.CHANNEL_ACTIVE, trackDay, logicalName, "" + notificationManager.getNotificationChannel(channel).getName(), "", "","1","");
                            }

                        } else {
                            // App-wide notifications off: the game_blocked counter is recorded and
                            // nothing is posted.
                            Track.trackCounterNative("local", Constants.GAME_BLOCKED, trackDay, logicalName, "" + notificationManager.getNotificationChannel(channel).getName(), "", "","1","");
                            return false;
                        }

                    }

                }
            }catch (Exception exception) {
                Analytics.logException(exception);
            }

            // A day type of 0 or less leaves the extra empty.
            String extraParam = "";
            if(dayType > 0) {
                extraParam = dayType + "";
            }

            notifInfo.putString("day", trackDay);
            notifInfo.putString("notifName", logicalName);
            notifInfo.putString("alarmNo", type + "");
            notifInfo.putString("textOrImage", textOrImage);
            notifInfo.putString("dayType", extraParam);
            notificationIntent.putExtras(notifInfo);

            // Kept in the static field so other code can read what the last posted notif carried.
            lastNotifBundle = notifInfo;
            Log.i("WordTrip", "Click tracking - on send:" + trackDay + ":" + logicalName + ":" + type + ":" + textOrImage + ":" + notifType + ":" + extraParam);

            // The request code is the current time in seconds cast to int, so intents from
            // different seconds do not replace each other. FLAG_UPDATE_CURRENT refreshes the
            // extras when the same code is reused.
            int pendingIntentCode = (int)Util.getCurrentTimestamp();
            PendingIntent resultIntent = PendingIntent.getActivity(context, pendingIntentCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Records whether the posted notif is an event notif before it is shown.
            setNotifTriggered(notifType, context);

            Notification notification = getNotif(resultIntent, gameName, notifBody, notifBodyFull, notifType, nextBonusDay, days);

            // Always id 10009, so each new local notif replaces the previous one in the shade
            // instead of stacking.
            notificationManager.notify(10009, notification);
            // Counts toward today's cap only once the notif is actually posted.
            incDailyNotifSent();
            if(notifType == NOTIF_SPELLING_BEE) {
                spellingBeePrefs.edit().putString("date_sent", date).putInt("notif_sent", nextTimesSent).apply();
            }


            // Entries look like "C5-spin_db-<seconds>" and are joined with ":", with no leading
            // colon when the log is empty.
            String oldNotifsLog = NotifsLog.getNotifsLogStr();
            String notifsLogEntry = oldNotifsLog.length() == 0 ? trackDay + "-" + logicalName + "-" + Util.getCurrentTimestamp() : ":" + trackDay + "-" + logicalName + "-" + Util.getCurrentTimestamp();

            try {
                notifsLog.save(notifsLogEntry);
            } catch (Exception e) {
                e.printStackTrace();
            }

            long curTimeStamp = Util.getCurrentTimestamp();

            // Only daily notifs (shouldBold false) move the daily-notif timestamp used by the
            // 12-hour gap and by wasSentRecently.
            if(!shouldBold) {
                try {
                    flags.setLastDailyNotif(curTimeStamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only event-rank notifs sent during a running event move the timestamp behind the
            // three-hour event gap.
            if(isEventRunning) {
                try {
                    flags.setLastEventNotif(curTimeStamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Persists the flag timestamps. The "alarm" argument is passed through to Flags.save.
            flags.save("alarm");

            // Success counters carry the day tag, logical name, alarm number, text-or-image flag
            // and day type.
            Track.trackCounterNative("local", "sent", trackDay, logicalName, "" + type, textOrImage, extraParam,"1","");
            Analytics.notifSentEventFor(trackDay, type + "", logicalName, textOrImage);

            return true;

        }

        // The path for any events-notif variant other than 0. There is no calendar flag or
        // event-running filter, and the daily cap applies to every type, fixed ones included.
        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatter.format(currentDate.getTime());

        SharedPreferences spellingBeePrefs = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
        int timesSent = spellingBeePrefs.getInt("notif_sent", 0);
        String spellingBeeDateSent = spellingBeePrefs.getString("date_sent", "01/01/2000");

        // Same spelling bee rules as above: once per date and a counter cycling 0 to 3, saved
        // after posting.
        int nextTimesSent = timesSent;
        if(notifType == NOTIF_SPELLING_BEE) {
            if(spellingBeeDateSent != null && spellingBeeDateSent.equals(date)) {
                return false;
            }
            nextTimesSent = (timesSent + 1) % 4;
        }

        // Marks event-rank notifs (not NOTIF_EVENT_OVER) so the event timestamp is updated after
        // sending.
        boolean isEvent = false;

        // Defaults to "image". Ordinary, booster, starter, jigsaw and event-rank notifs are
        // reported as "text".
        textOrImage = "image";
        if(notifType == NOTIF_ORDINARY) {
            textOrImage = "text";
        }

        if(notifType == NOTIF_BOOSTER) {
            textOrImage = "text";
        }
        if(notifType == NOTIF_STARTER) {
            textOrImage = "text";
        }


        if (notifType == NOTIF_DAILY_BONUS_CALENDAR) {
            dayType = nextBonusDay;
        }

        if(notifType == NOTIF_SPELLING_BEE) {
            timesSent += 1;
            logicalName = logicalName + timesSent;
        }

        // Jigsaw notifs have no image layout in getNotif and are built by commonNotif.
        if(notifType == NOTIF_JIGSAW_PROGRESS1 || notifType == NOTIF_JIGSAW_PROGRESS2) {
            textOrImage = "text";
        }

        // Event types are marked "text" because getNotif builds them with commonNotif.
        if(notifType == NOTIF_EVENT_PODIUM || notifType == NOTIF_EVENT_CLOSE_PODIUM || notifType == NOTIF_EVENT_OVERTAKE || notifType == NOTIF_EVENT_CONTINUE || notifType == NOTIF_EVENT_CAN_OVERTAKE || notifType == NOTIF_EVENT_ENDING || notifType == NOTIF_EVENT_EXPIRE || notifType == NOTIF_EVENT_CHEST_UNLOCKED || notifType == NOTIF_EVENT_CHEST_CLOSE || notifType == NOTIF_EVENT_CHEST_HUNT) {
            textOrImage = "text";
            isEvent = true;
        }

        // The empty branch is the allowed case: test mode, or the app not in the foreground. A
        // live, unpaused app makes the send fail.
        if(inTestMode || !appLive || appPaused) {
        } else {
            Track.trackCounterNative("local", "not_sent", trackDay, logicalName, "app_open", textOrImage, "","1","");
            return false;
        }

        // The cap check follows the app-open check, so each refused notif is recorded under one
        // reason only.
        if(isDailyNotifLimitReached()) {
            Track.trackCounterNative("local", "not_sent", trackDay, logicalName, "limit_reached", textOrImage, "","1","");
            return false;
        }

        // Same channel checks as the variant-0 path, except that this mapping also sends jigsaw
        // notifs to channel 4 and leaves NOTIF_EVENT_OVER to the fallback.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String channel = "";
                // Lapsed notifs go to channel 2 first, whatever their type.
                if(isLapserNotif) {
                    channel = Constants.NOTIFICATION_CHANNEL_2;
                } else if(notifType == NOTIF_BOOSTER || notifType == NOTIF_STARTER) {
                    channel = Constants.NOTIFICATION_CHANNEL_5;
                } else if(notifType == NOTIF_EVENT_PODIUM || notifType == NOTIF_EVENT_CLOSE_PODIUM || notifType == NOTIF_EVENT_OVERTAKE || notifType == NOTIF_EVENT_CONTINUE || notifType == NOTIF_EVENT_CAN_OVERTAKE || notifType == NOTIF_EVENT_ENDING || notifType == NOTIF_EVENT_EXPIRE || notifType == NOTIF_EVENT_CHEST_UNLOCKED || notifType == NOTIF_EVENT_CHEST_CLOSE || notifType == NOTIF_EVENT_CHEST_HUNT || notifType == NOTIF_JIGSAW_PROGRESS1 || notifType == NOTIF_JIGSAW_PROGRESS2) {
                    channel = Constants.NOTIFICATION_CHANNEL_4;
                } else if(notifType == NOTIF_DAILY_BONUS || notifType == NOTIF_DAILY_BONUS_CALENDAR || notifType == NOTIF_GENERAL_DAILY_BONUS_CALENDAR || notifType == NOTIF_SPINNER) {
                    channel = Constants.NOTIFICATION_CHANNEL_1;
                } else if(notifType == NOTIF_DAILY_QUEST) {
                    channel = Constants.NOTIFICATION_CHANNEL_2;
                } else if(notifType == NOTIF_SPELLING_BEE) {
                    channel = Constants.NOTIFICATION_CHANNEL_3;
                } else if(notifType == NOTIF_VIP) {
                    channel = Constants.NOTIFICATION_CHANNEL_6;
                } else {
                    channel = Constants.NOTIFICATION_CHANNEL_1;
                }

                if (notificationManager != null) {
                    if(notificationManager.areNotificationsEnabled()) {

                        if (notificationManager.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            Track.trackCounterNative("local", Constants.CHANNEL_BLOCKED, trackDay, logicalName, "" + notificationManager.getNotificationChannel(channel).getName(), "", "","1","");
                            return false;
                        } else {
                            Track.trackCounterNative("local", Constants.CHANNEL_ACTIVE, trackDay, logicalName, "" + notificationManager.getNotificationChannel(channel).getName(), "", "","1","");
                        }

                    } else {
                        Track.trackCounterNative("local", Constants.GAME_BLOCKED, trackDay, logicalName, "" + notificationManager.getNotificationChannel(channel).getName(), "", "","1","");
                        return false;
                    }

                }

            }
        }catch (Exception exception) {
            Analytics.logException(exception);
        }

        // Only a positive day type becomes the bundle's dayType extra.
        String extraParam = "";
        if(dayType > 0) {
            extraParam = dayType + "";
        }

        // Built after all gates pass, with the same extras as the variant-0 path.
        Intent notificationIntent = new Intent(context, AppActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle notifInfo = new Bundle();
        notifInfo.putString("from", "local");
        notifInfo.putString("day", trackDay);
        notifInfo.putString("notifName", logicalName);
        notifInfo.putString("alarmNo", type + "");
        notifInfo.putString("textOrImage", textOrImage);
        notifInfo.putString("dayType", extraParam);
        notificationIntent.putExtras(notifInfo);

        lastNotifBundle = notifInfo;
        Log.i("WordTrip", "Click tracking - on send:" + trackDay + ":" + logicalName + ":" + type + ":" + textOrImage + ":" + notifType + ":" + extraParam);

        // Time-based request code, as in the variant-0 path, so notifs sent in different seconds
        // keep separate PendingIntents.
        int requestCode = (int)Util.getCurrentTimestamp();
        PendingIntent resultIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        setNotifTriggered(notifType, context);
        Notification notification = getNotif(resultIntent, gameName, notifBody, notifBodyFull, notifType, nextBonusDay, days);
        // Same fixed id 10009, so this replaces any previously posted local notif.
        notificationManager.notify(10009, notification);

        incDailyNotifSent();
        if(notifType == NOTIF_SPELLING_BEE) {
            spellingBeePrefs.edit().putString("date_sent", date).putInt("notif_sent", nextTimesSent).apply();
        }

        // Timestamps are written only after a successful post.
        long curTimeStamp = Util.getCurrentTimestamp();

        // Only daily notifs, sent with shouldBold false, update the daily-notif timestamp.
        if(!shouldBold) {
            try {
                flags.setLastDailyNotif(curTimeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On this path any event-rank type updates the event timestamp, whether or not the event
        // is still running.
        if(isEvent) {
            try {
                flags.setLastEventNotif(curTimeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        flags.save("alarm");
        // Tracking happens only after a successful post, mirroring the variant-0 path.
        Track.trackCounterNative("local", "sent", trackDay, logicalName, "" + type, textOrImage, extraParam,"1","");
        Analytics.notifSentEventFor(trackDay, type + "", logicalName, textOrImage);

        Log.i("WordTrip", "Notification sent successfully " + logicalName);

        return true;

    }

    /**
     *
     * @param intent : pending intent
     * @param type : notification type
     * this creates generic text based notification.
     * @return generic notification
     */

    private Notification commonNotif(PendingIntent intent, String gameName, String notifBody, int type) {

        // The compass drawable is decoded on every call and used as the large icon.
        Resources res = context.getResources();
        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.compass_word);

        // A compat builder created on channel 1. On Android O and above the channel is replaced
        // below according to the type.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_1)
                .setContentTitle(gameName)
                .setContentText(notifBody)
                .setContentIntent(intent)
                .setLargeIcon(bm)
                .setSmallIcon(R.mipmap.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        // Booster and starter go to channel 5, event and jigsaw types to channel 4, and everything
        // else to channel 1. This mapping has no lapsed-channel case.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            if (type == NOTIF_BOOSTER || type == NOTIF_STARTER) {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_5);
            } else if (type == NOTIF_EVENT_PODIUM || type == NOTIF_EVENT_CLOSE_PODIUM || type == NOTIF_EVENT_OVERTAKE || type == NOTIF_EVENT_CONTINUE || type == NOTIF_EVENT_CAN_OVERTAKE || type == NOTIF_EVENT_ENDING || type == NOTIF_EVENT_OVER || type == NOTIF_EVENT_EXPIRE || type == NOTIF_EVENT_CHEST_UNLOCKED || type == NOTIF_EVENT_CHEST_CLOSE || type == NOTIF_EVENT_CHEST_HUNT || type == NOTIF_JIGSAW_PROGRESS1 || type == NOTIF_JIGSAW_PROGRESS2) {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_4);
            } else {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_1);
            }
        }

        // The tracking flag is set to "text" after the notif is built.
        Notification notification = builder.build();
        // Overrides the "image" set by getNotif, so the final "sent" counter reports this notif as
        // text.
        textOrImage = "text";
        return notification;
    }

    /**
     * Builds a notif from custom RemoteViews with the platform builder. custom becomes the
     * collapsed view and big the expanded one, and each may be null. The channel is chosen by
     * lapsed flag and type, with unknown types going to channel 4.
     */
    private Notification imageNotif(PendingIntent intent, String title, RemoteViews big, RemoteViews custom, int type) {
        // Image layouts report as "image" in the final tracking counter.
        textOrImage = "image";

        Resources res = context.getResources();
        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.compass_word);

        // The builder gets a title, the tap intent, auto-cancel, and the same icons as
        // commonNotif.
        final Notification.Builder builder = new Notification.Builder(context).setContentTitle(title)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setLargeIcon(bm)
                .setSmallIcon(R.mipmap.icon_notif);


        // Lapsed notifs go to channel 2. Bonus types go to channel 1, quest to 2, spelling bee to
        // 3, VIP to 6, and any other type to 4.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            if (isLapserNotif) {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_2);
            } else if (type == NOTIF_DAILY_BONUS || type == NOTIF_DAILY_BONUS_CALENDAR || type == NOTIF_GENERAL_DAILY_BONUS_CALENDAR || type == NOTIF_SPINNER) {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_1);
            } else if (type == NOTIF_DAILY_QUEST) {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_2);
            } else if (type == NOTIF_SPELLING_BEE) {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_3);
            } else if (type == NOTIF_VIP) {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_6);
            } else {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_4);
            }
        }

        // The collapsed view is set only when one is given.
        if(custom != null) {
            builder.setContent(custom);
        }

        // The expanded view is assigned on the built notif through the bigContentView field.
        Notification n = builder.build();
        if(big != null)
            n.bigContentView = big;
        return n;
    }

    /**
     *
     * @param intent : pending intent
     * @return spinner notification
     */

    private Notification getSpinnerNotif(PendingIntent intent, String message, int type) {

        // The large layout is used as is. Only the small layout gets spinner images and a tap
        // target.
        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_spinner_large_new);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_generic);

        // Tapping the collapsed view's play button fires the same intent as tapping the notif.
        small.setOnClickPendingIntent(R.id.lets_play, intent);
        small.setImageViewResource(R.id.image_1, R.drawable.small_spinner);
        small.setImageViewResource(R.id.image_2, R.drawable.spins_ready);
        return imageNotif (intent, message, big, small, type);
    }

    /**
     * Both views show the next country's name in a fixed text colour, and each has a play button
     * wired to the tap intent.
     */
    private Notification getCountryNotif(PendingIntent intent, String message, int type) {

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.country_unlock);
        // The country name comes from game.getNextCountry() at build time, not from the message
        // text.
        big.setTextViewText(R.id.country_unlock_4, game.getNextCountry());
        big.setTextColor(R.id.country_unlock_4, Color.rgb(165, 4, 135));
        big.setOnClickPendingIntent(R.id.lets_play, intent);

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.country_unlock_small);
        small.setTextViewText(R.id.country_unlock_small_4, game.getNextCountry());
        small.setTextColor(R.id.country_unlock_small_4, Color.rgb(165, 4, 135));
        small.setOnClickPendingIntent(R.id.lets_play, intent);
        return imageNotif (intent, message, big, small, type);
    }

    /**
     * Used for NOTIF_WORD_HINT. Both layouts are static apart from the play button's tap intent.
     */
    private Notification getWordRevealNotif(PendingIntent intent, String message, int type) {

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.word_or_letter_hint_large);
        big.setOnClickPendingIntent(R.id.lets_play, intent);

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.word_or_letter_hint_small);
        small.setOnClickPendingIntent(R.id.lets_play, intent);
        return imageNotif(intent, message, big, small, type);
    }

    /**
     * Used for NOTIF_LETTER_HINT, with fixed art and the tap intent on both views.
     */
    private Notification getHintRevealNotif(PendingIntent intent, String message, int type) {

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.letter_hint_small);
        small.setOnClickPendingIntent(R.id.lets_play, intent);

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.letter_hint_large);
        big.setOnClickPendingIntent(R.id.lets_play, intent);
        return imageNotif(intent, message, big, small, type);
    }

    /**
     * The small view reuses the generic layout, with gift and daily-bonus images swapped in.
     */
    private Notification getDailyBonusNotif(PendingIntent intent, String message, int type) {

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_daily_bonus_new);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_generic);
        small.setOnClickPendingIntent(R.id.lets_play, intent);
        small.setImageViewResource(R.id.image_1, R.drawable.gift);
        small.setImageViewResource(R.id.image_2, R.drawable.daily_bonus);

        return imageNotif(intent, message, big, small, type);
    }

    /**
     * The generic small layout gets its button relabelled "PLAY NOW" at 17 sp.
     */
    private Notification getBrainNotif(PendingIntent intent, String message, int type) {

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_brain_large_new);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_generic);
        small.setOnClickPendingIntent(R.id.lets_play, intent);
        // The label is set in code, so it does not follow the app's string resources.
        small.setTextViewText(R.id.lets_play, "PLAY NOW");
        small.setTextViewTextSize(R.id.lets_play, TypedValue.COMPLEX_UNIT_SP, 17);

        return imageNotif(intent, message, big, small, type);
    }

    /**
     * Used for NOTIF_DAILY_QUEST, with the tap intent on both views.
     */
    private Notification getDailyQuestNotif(PendingIntent intent, String message, int type) {

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_dailyquest);
        big.setOnClickPendingIntent(R.id.lets_play, intent);

        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_dailyquest_small);
        small.setOnClickPendingIntent(R.id.lets_play, intent);

        return imageNotif(intent, message, big, small, type);
    }

    /**
     * Chooses calendar art and the title string for reward day 1 to 7. Any other value, such as 0
     * or 8, gets the generic box art and the generic daily-bonus title. The message passed by the
     * handler is replaced by the per-day string.
     */
    private Notification getDailyBonusCalendarNotif(PendingIntent intent, int day, int type) {

        RemoteViews big = null;
        RemoteViews small = null;
        String message = "";

        // Day 1 and day 2 have their own big layouts. Days 3 to 7 share the generic big layout
        // with per-day images, and all days share one small layout.
        switch (day) {
            case 1: {

                big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_big);
                small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);

                message = context.getResources().getString(R.string.daily_bonus_day1);

                break;
            }

            // Day 2 keeps its own big layout but swaps the day-1 small layout's images.
            case 2 : {

                big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day2_big);
                small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);

                small.setImageViewResource(R.id.small_day_2, R.drawable.box_day2);
                small.setImageViewResource(R.id.small_day_3, R.drawable.small_day2);
                message = context.getResources().getString(R.string.daily_bonus_day2);

                break;
            }

            // Days 3 to 6 follow one pattern: the generic big layout with that day's box and big
            // image.
            case 3 : {

                big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_generic_big);
                small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);

                big.setImageViewResource(R.id.big_day1_2, R.drawable.box_day3);
                big.setImageViewResource(R.id.big_day1_3, R.drawable.big_day3);

                small.setImageViewResource(R.id.small_day_2, R.drawable.box_day3);
                small.setImageViewResource(R.id.small_day_3, R.drawable.small_day3);
                message = context.getResources().getString(R.string.daily_bonus_day3);

                break;
            }

            case 4 : {

                big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_generic_big);
                small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);

                big.setImageViewResource(R.id.big_day1_2, R.drawable.box_day4);
                big.setImageViewResource(R.id.big_day1_3, R.drawable.big_day4);

                small.setImageViewResource(R.id.small_day_2, R.drawable.box_day4);
                small.setImageViewResource(R.id.small_day_3, R.drawable.small_day4);
                message = context.getResources().getString(R.string.daily_bonus_day4);

                break;
            }

            case 5 : {

                big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_generic_big);
                small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);

                big.setImageViewResource(R.id.big_day1_2, R.drawable.box_day5);
                big.setImageViewResource(R.id.big_day1_3, R.drawable.big_day5);

                small.setImageViewResource(R.id.small_day_2, R.drawable.box_day5);
                small.setImageViewResource(R.id.small_day_3, R.drawable.small_day5);
                message = context.getResources().getString(R.string.daily_bonus_day5);

                break;
            }

            case 6 : {

                big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_generic_big);
                small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);

                big.setImageViewResource(R.id.big_day1_2, R.drawable.box_day6);
                big.setImageViewResource(R.id.big_day1_3, R.drawable.big_day6);

                small.setImageViewResource(R.id.small_day_2, R.drawable.box_day6);
                small.setImageViewResource(R.id.small_day_3, R.drawable.small_day6);
                message = context.getResources().getString(R.string.daily_bonus_day6);

                break;
            }

            // Day 7 also replaces the background in both views.
            case 7 : {

                big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_generic_big);
                small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);

                big.setImageViewResource(R.id.big_day1_1, R.drawable.big_db_bg);
                big.setImageViewResource(R.id.big_day1_2, R.drawable.box_day7);
                big.setImageViewResource(R.id.big_day1_3, R.drawable.big_day7);

                small.setImageViewResource(R.id.small_day_1, R.drawable.small_db_bg);
                small.setImageViewResource(R.id.small_day_2, R.drawable.box_day7);
                small.setImageViewResource(R.id.small_day_3, R.drawable.small_day7);
                message = context.getResources().getString(R.string.daily_bonus_day7);

                break;
            }

            // Out-of-range days reuse the day-2 big layout with generic box art and the day-6 big
            // image.
            default:{

                big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day2_big);
                small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);
                big.setImageViewResource(R.id.big_day1_2,  R.drawable.box_day_generic);
                big.setImageViewResource(R.id.big_day1_3, R.drawable.big_day6);

                small.setImageViewResource(R.id.small_day_2, R.drawable.box_day_generic);
                small.setImageViewResource(R.id.small_day_3, R.drawable.small_day6);
                message = context.getResources().getString(R.string.daily_bonus_generic);
                break;
            }
        }

        // The per-day message becomes the title, whatever body the handler chose.
        return imageNotif(intent, message, big, small, type);
    }

    /**
     * Used for NOTIF_GENERAL_DAILY_BONUS_CALENDAR. It fills the calendar layouts with
     * general-workout art and a play-now image, and the caller's message is used as the title.
     */
    private Notification getGeneralDailyWorkoutNotif(PendingIntent intent, String message, int type) {

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.dailybonus_generic_big);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.dailybonus_day1_small);
        big.setImageViewResource(R.id.big_day1_2,  R.drawable.general_icon);
        big.setImageViewResource(R.id.big_day1_3, R.drawable.big_general);
        big.setImageViewResource(R.id.big_day1_4, R.drawable.play_now_btn);

        small.setImageViewResource(R.id.small_day_2, R.drawable.general_icon);
        small.setImageViewResource(R.id.small_day_3, R.drawable.small_general);
        small.setImageViewResource(R.id.small_day_4, R.drawable.play_now_btn);

        return imageNotif(intent, message, big, small, type);
    }

    /**
     * The art is chosen from the stored spelling bee counter. The title is always the generic
     * spelling bee text, not the message the handler picked.
     */
    private Notification getSpellingBeeNotif(PendingIntent intent, int type) {

        SharedPreferences spellingBeePrefs = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
        int timesSent = spellingBeePrefs.getInt("notif_sent", 0);

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.generic_big);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.generic_small);
        // This title replaces the handler's message for every spelling bee notif.
        String message = context.getResources().getString(R.string.spelling_bee_generic);

        // The stored counter is advanced only after this notif is posted, so it selects the art: 1,
        // 2 or 3, with 0 using the layout defaults.
        switch(timesSent) {
            case 1: {
                big.setImageViewResource(R.id.Big_01, R.drawable.big_02);
                big.setImageViewResource(R.id.Text01, R.drawable.text02);
                small.setImageViewResource(R.id.Small_01, R.drawable.small_02);
                small.setImageViewResource(R.id.Text01_small, R.drawable.text02_small);
                break;
            }
            case 2: {
                big.setImageViewResource(R.id.Big_01, R.drawable.big_03);
                big.setImageViewResource(R.id.Text01, R.drawable.text03);
                small.setImageViewResource(R.id.Small_01, R.drawable.small_03);
                small.setImageViewResource(R.id.Text01_small, R.drawable.text03_small);
                break;
            }
            case 3: {
                big.setImageViewResource(R.id.Big_01, R.drawable.big_04);
                big.setImageViewResource(R.id.Text01, R.drawable.text04);
                small.setImageViewResource(R.id.Small_01, R.drawable.small_04);
                small.setImageViewResource(R.id.Text01_small, R.drawable.text04_small);
                break;
            }
            default:break;
        }

        return imageNotif(intent, message, big, small, type);
    }

    /**
     * Picks VIP art from eligibility, whether the week's content was viewed, subscription status
     * (1 or 2), week progress and the alternating art index. It repeats the index rule from the
     * early-evening handler so the image matches the logical name.
     */
    private Notification getVipPuzzleNotif(PendingIntent intent, int type) {

        int premiumSubscriptionStatus = game.getIsSubscriptionActive();
        boolean isContentWeekViewed = game.getIsWeeksContentViewed();
        int curVipWeekPuzzleProgress = game.getCurWeekPuzzleProgress();
        int curNotif = game.getVipNotifIndexToSend();
        boolean isEligibleForVip = game.isEligibleForVipNotification();
        int day = Util.getDayOfYear();

        // Same alternation as in handleEarlyEveningNotification. For example, a stored index of 1
        // becomes 0 after a login yesterday.
        if(lastLogin == day - 1) {
            curNotif += 1;
            curNotif = curNotif % 2;
        }

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.generic_big);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.generic_small);
        String message = context.getResources().getString(R.string.vip_notification_generic);

        big.setImageViewResource(R.id.bg_big, R.drawable.vip_big_bg);
        small.setImageViewResource(R.id.bg_small, R.drawable.vip_small_bg);

        // A player who is not eligible gets only the VIP backgrounds with the layout's default
        // art.
        if(!isEligibleForVip) {
            return imageNotif(intent, message, big, small, type);
        }

        // Content not viewed yet: index 0 shows the first crown and text. Otherwise status 1 shows
        // the second non-subscriber text and status 2 the subscriber art. Any other status keeps
        // only the backgrounds.
        if(!isContentWeekViewed) {

            // Index 0 wins over subscription status, so subscribers also see the first
            // non-subscriber art on that turn.
            if(curNotif == 0) {
                big.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown1);
                big.setImageViewResource(R.id.Text01, R.drawable.vip_nsub_big1);
                small.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown1);
                small.setImageViewResource(R.id.Text01_small, R.drawable.vip_nsub_small1);
            } else if(premiumSubscriptionStatus == 1) {
                big.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown1);
                big.setImageViewResource(R.id.Text01, R.drawable.vip_nsub_big2);
                small.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown1);
                small.setImageViewResource(R.id.Text01_small, R.drawable.vip_nsub_small2);
            } else if(premiumSubscriptionStatus == 2) {
                big.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown2);
                big.setImageViewResource(R.id.Text01, R.drawable.vip_sub_big2);
                small.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown2);
                small.setImageViewResource(R.id.Text01_small, R.drawable.vip_sub_small2);
            }

        } else if(premiumSubscriptionStatus == 1 && curVipWeekPuzzleProgress >= 1 && curVipWeekPuzzleProgress <= 3) {

            big.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown2);
            big.setImageViewResource(R.id.Text01, R.drawable.vip_nsub_big3);
            small.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown2);
            small.setImageViewResource(R.id.Text01_small, R.drawable.vip_nsub_small3);

        } else if(premiumSubscriptionStatus == 2 && curVipWeekPuzzleProgress >= 1 && curVipWeekPuzzleProgress <= 50) {

            // Subscribers who viewed the content with progress 1 to 50 get the second subscriber
            // art when the client flag is on, and the third crown and text when it is off.
            if(game.getIsFlcEnabledOnClient()) {

                big.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown2);
                big.setImageViewResource(R.id.Text01, R.drawable.vip_sub_big2);
                small.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown2);
                small.setImageViewResource(R.id.Text01_small, R.drawable.vip_sub_small2);

            } else {

                big.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown3);
                big.setImageViewResource(R.id.Text01, R.drawable.vip_sub_big3);
                small.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown3);
                small.setImageViewResource(R.id.Text01_small, R.drawable.vip_sub_small3);

            }

        } else {
            // Viewed content outside those progress ranges keeps only the background art.
            return imageNotif(intent, message, big, small, type);
        }

        return imageNotif(intent, message, big, small, type);

    }

    /**
     * Rux lapsed art. Days 3 to 6 each get their own emoji, text image and title string. Every
     * other day (7 to 14, 22 to 25, and 27 onwards in the cycle) gets the gift-timer art with the
     * default title. Both views get the rux background and a claim button.
     */
    private Notification getRuxNotif(PendingIntent intent, int type, int lapserDays) {

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.generic_big);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.generic_small);
        // The default title for days that match no case below.
        String message = context.getResources().getString(R.string.rux_this_gift);

        big.setImageViewResource(R.id.bg_big, R.drawable.rux_notif_bg_large);
        big.setImageViewResource(R.id.Big_button, R.drawable.claim_now_btn);
        small.setImageViewResource(R.id.bg_small, R.drawable.rux_notif_bg_small);
        small.setImageViewResource(R.id.Small_button, R.drawable.claim_now_btn);

        // lapserDays is the notifDays value from handleDailyNotif, so it is the lapsed-day count,
        // or the test days in test mode.
        switch (lapserDays) {
            case 3 : {
                message = context.getResources().getString(R.string.rux_stuck_on_puzzle);
                big.setImageViewResource(R.id.Big_01, R.drawable.rux_notif_gift_emoji_large);
                big.setImageViewResource(R.id.Text01, R.drawable.rux_notif_text_large_03);
                small.setImageViewResource(R.id.Small_01, R.drawable.rux_notif_gift_emoji_small);
                small.setImageViewResource(R.id.Text01_small, R.drawable.rux_notif_text_small_03);
                break;
            }
            case 4 : {
                message = context.getResources().getString(R.string.rux_missed_you);
                big.setImageViewResource(R.id.Big_01, R.drawable.rux_notif_unlimited_rewards_large);
                big.setImageViewResource(R.id.Text01, R.drawable.rux_notif_text_large_04);
                small.setImageViewResource(R.id.Small_01, R.drawable.rux_notif_unlimited_rewards_small);
                small.setImageViewResource(R.id.Text01_small, R.drawable.rux_notif_text_small_04);
                break;
            }
            case 5 : {
                message = context.getResources().getString(R.string.rux_need_coins);
                big.setImageViewResource(R.id.Big_01, R.drawable.rux_notif_need_some_coins_large);
                big.setImageViewResource(R.id.Text01, R.drawable.rux_notif_text_large_05);
                small.setImageViewResource(R.id.Small_01, R.drawable.rux_notif_need_some_coins_small);
                small.setImageViewResource(R.id.Text01_small, R.drawable.rux_notif_text_small_05);
                break;
            }
            case 6 : {
                message = context.getResources().getString(R.string.rux_special_gift);
                big.setImageViewResource(R.id.Big_01, R.drawable.rux_notif_special_gift_large);
                big.setImageViewResource(R.id.Text01, R.drawable.rux_notif_text_large_06);
                small.setImageViewResource(R.id.Small_01, R.drawable.rux_notif_special_gift_small);
                small.setImageViewResource(R.id.Text01_small, R.drawable.rux_notif_text_small_06);
                break;
            }
            // The default covers all remaining rux days with the gift-timer art.
            default:{

                big.setImageViewResource(R.id.Big_01, R.drawable.rux_notif_gift_timer_large);
                big.setImageViewResource(R.id.Text01, R.drawable.rux_notif_text_large_07);
                small.setImageViewResource(R.id.Small_01, R.drawable.rux_notif_gift_timer_small);
                small.setImageViewResource(R.id.Text01_small, R.drawable.rux_notif_text_small_07);
                break;
            }
        }

        // The per-day string is the title, whatever text the handler passed.
        return imageNotif(intent, message, big, small, type);

    }

    /**
     * Shows the revealed answer with the quoted word coloured in both views. text is the full
     * reveal string and smallText the short one, each expected to have a quote character right
     * before the word. The small text shrinks for longer words: 17 sp below 3 characters, 15 sp
     * for 3 to 5, 13 sp for 6 or more.
     */
    private Notification getRuxWordNotif(PendingIntent intent, int type, int lapserDay, String text, String smallText) {

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.word_reveal_rux_large);
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.word_reveal_rux_small);
        String template = context.getResources().getString(R.string.word_reveal_rux_text);

        // The template still holds the six-character "%TEXT%" placeholder, so adding 6 back gives
        // the length of the substituted word. For example, with the word "RIVER" the text is one
        // character shorter than the template (5 - 6 = -1), so lenDiff = -1 + 6 = 5 and the text
        // size drops to 15.
        int lenDiff = (text.length() - template.length()) + 6;
        // The default 17 sp applies when the word is shorter than 3 characters, for example "GO".
        int textSize = 17;
        if(lenDiff >= 3 && lenDiff < 6) {
            textSize = 15;
        } else if(lenDiff >= 6) {
            textSize = 13;
        }

        // Both spans use one colour span object, so the big and small texts get the same colour.
        SpannableString spannableString = new SpannableString(text);
        SpannableString smallSpannable = new SpannableString(smallText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(179,0,224));
        // The span starts at the first quote and covers the quote, the word and the closing quote:
        // lenDiff + 2 characters. For "RIVER" with the quote at index i, it runs from i to i + 7.
        // The text must contain a quote: with none, indexOf returns -1 and setSpan rejects a
        // negative start.
        spannableString.setSpan(colorSpan, text.indexOf("\'"), text.indexOf("\'") + lenDiff + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        smallSpannable.setSpan(colorSpan, smallText.indexOf("\'"), smallText.indexOf("\'") + lenDiff + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        big.setTextViewText(R.id.try_text, spannableString);
        small.setTextViewText(R.id.try_text_small, smallSpannable);
        // Only the small view's text size is adjusted. The large view keeps its layout size.
        small.setTextViewTextSize(R.id.try_text_small,TypedValue.COMPLEX_UNIT_SP, textSize);

        // The short text is the notif title.
        return imageNotif(intent, smallText, big, small, type);
    }

    /**
     *
     * @param intent : pending intent
     * @param type : notification type - large , small , daily bonus
     * @return notification of particular type
     */

    private Notification getNotif(PendingIntent intent, String gameName, String notifBody, String notifBodyFull, int type, int nextBonusDay, int lapserDays) {
        // Defaults the tracking flag to image. commonNotif switches it to text for types that have
        // no image layout.
        textOrImage = "image";
        if(type == NOTIF_SPINNER) {
            return getSpinnerNotif(intent, notifBody, type);
        } else if(type == NOTIF_LETTER_HINT) {
            return getHintRevealNotif(intent, notifBody, type);
        } else if(type == NOTIF_DAILY_BONUS) {
            return getDailyBonusNotif(intent, notifBody, type);
        } else if(type == NOTIF_WORD_HINT) {
            return getWordRevealNotif (intent, notifBody, type);
        } else if(type == NOTIF_PUZZLE_PREVIEW) {
            return getBrainNotif(intent, notifBody, type);
        } else if(type == NOTIF_COUNTRY) {
            return getCountryNotif(intent, notifBody, type);
        } else if(type == NOTIF_GENERAL_DAILY_BONUS_CALENDAR) {
            return getGeneralDailyWorkoutNotif(intent, notifBody, type);
        } else if(type == NOTIF_DAILY_QUEST) {
            return getDailyQuestNotif(intent, notifBody, type);
        } else if(type == NOTIF_DAILY_BONUS_CALENDAR) {
            return getDailyBonusCalendarNotif(intent, nextBonusDay, type);
        } else if(type == NOTIF_SPELLING_BEE) {
            return getSpellingBeeNotif(intent, type);
        } else if(type == NOTIF_VIP) {
            return getVipPuzzleNotif(intent, type);
        }  else if(type == NOTIF_RUX_LAPSER) {
            return getRuxNotif(intent, type, lapserDays);
        } else if(type == NOTIF_RUX_WORD_REVEAL) {
            // The word reveal receives the full body as the big text and the short body as the
            // small text, together with the lapsed-day count.
            return getRuxWordNotif(intent, type, lapserDays, notifBodyFull, notifBody);
        }else {
            // Any other type, including event, jigsaw, booster, starter and ordinary, gets the
            // compat text notif with the full body and channel chosen by type.
            return commonNotif(intent, gameName, notifBodyFull, type);
        }
    }

    /**
     * Called before event notifs. It resets today's calendar-sent flag if it belongs to an earlier
     * date, then marks it sent when the bonus calendar is on, the next claim time is still ahead
     * and the next reward day is above 1. On those days no bonus notif can be due, so sendNotif
     * stops holding event notifs back for one.
     */
    private void checkDailyBonusClaimedOrSent() {
        SharedPreferences calendarPrefs = context.getSharedPreferences("calanderPrefs", Context.MODE_PRIVATE);
        boolean calendarSent = calendarPrefs.getBoolean("calander_sent", false);
        String dateSent = calendarPrefs.getString("date_sent", "01/01/2000");

        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatter.format(currentDate.getTime());

        // A flag stored on an earlier date belongs to that day and is reset to false.
        if(dateSent != null && !dateSent.equals(date)) {
            calendarSent = false; //reset for current day
        }

        long curTimeStamp = Util.getCurrentTimestamp();
        // Claim time in the future means the bonus cannot be collected now. For example, a next
        // claim at now + 3600 s with reward day 4 marks the slot as used.
        boolean canSendDailyBonus = game.shouldShowDailyBonusCalendarNotif() && curTimeStamp - game.getNextdailyClaimTime() < 0L && game.getNextDailyRewardDay() > 1;

        if(canSendDailyBonus) {
            calendarSent = true;
        }

        // Always written, so today's date is stored even when nothing changed.
        calendarPrefs.edit().putString("date_sent", date).putBoolean("calander_sent", calendarSent).apply();
    }

    /**
     * Adds one to today's sent count in notifsLimitPrefs, starting again from 0 on a new date. For
     * example, a missing entry (-1 with the year-2000 date) becomes 1, and a stored 2 from
     * yesterday also becomes 1.
     */
    private void incDailyNotifSent() {
        SharedPreferences notifLimitPrefs = context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
        int timesSent = notifLimitPrefs.getInt("times_sent", -1);
        String dateSent = notifLimitPrefs.getString("date_sent", "01/01/2000");

        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatter.format(currentDate.getTime());

        // The date test comes before the increment, so the first send of a new day stores 1.
        if(dateSent != null && !dateSent.equals(date)) {
            timesSent = 0; //reset for current day
        }

        timesSent += 1;

        notifLimitPrefs.edit().putString("date_sent", date).putInt("times_sent", timesSent).apply();
    }

    /**
     * True once today's count reaches the cap: 3 normally, or 4 when the jigsaw single event says
     * today is a jigsaw notification day. A count from an earlier date never reaches the cap.
     */
    private boolean isDailyNotifLimitReached() {
        SharedPreferences notifLimitPrefs = context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
        int timesSent = notifLimitPrefs.getInt("times_sent", -1);
        String dateSent = notifLimitPrefs.getString("date_sent", "01/01/2000");

        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatter.format(currentDate.getTime());

        // On jigsaw days the result is decided here, and the 3 cap below is not checked. For
        // example, 3 sends today still allow a fourth.
        if(SingleEvent.load() && SingleEvent.isDayForJigsawNotification()) {
            return timesSent >= 4 && dateSent != null && dateSent.equals(date);
        }

        // For example, 3 stored today means the cap is reached, while 3 stored yesterday means it
        // is not.
        if (timesSent >= 3 && dateSent != null && dateSent.equals(date)) {
            return true;
        }

        return false;

    }

    /**
     * Tells Util whether the notif being posted is an event notif. The list covers all eleven
     * event types, including over and expire. Static so it can be called with any Context.
     */
    public static void setNotifTriggered(int notif, Context context) {

        int eventNotifs[] = {NOTIF_EVENT_CAN_OVERTAKE, NOTIF_EVENT_CLOSE_PODIUM, NOTIF_EVENT_OVERTAKE, NOTIF_EVENT_PODIUM, NOTIF_EVENT_CONTINUE, NOTIF_EVENT_ENDING, NOTIF_EVENT_EXPIRE, NOTIF_EVENT_OVER, NOTIF_EVENT_CHEST_UNLOCKED, NOTIF_EVENT_CHEST_CLOSE, NOTIF_EVENT_CHEST_HUNT};

        boolean isEventNotif = false;
        for(int eventNotif : eventNotifs) {
            if(notif == eventNotif) {
                isEventNotif = true;
            }
        }

        // The "notification" and "event_notification" keys are the same in both calls, and only
        // the boolean differs.
        if(isEventNotif) {
            Util.setNotifTriggeredOrClicked("notification", true, "event_notification", context);
        } else {
            Util.setNotifTriggeredOrClicked("notification", false, "event_notification", context);
        }
    }

    /**
     * Forwards exceptions to Analytics only once the flag set at the start of onReceive is true.
     */
    private void logCrashlyticsException(Exception e) {
        if(isCrashlyticsInitSuccessful)
            Analytics.logException(e);
    }

    public enum ERRORS {
        SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY, L_0, L_NO_MATCH, L_SENT_RECENTLY, NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE;
    }

}
