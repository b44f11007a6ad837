package in.mellavo;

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

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.Friends;
import in.mellavo.pspn.Quests;
import in.mellavo.wordtrip.FloatingNotifService;
import in.mellavo.wordtrip.NotifsLog;
import in.mellavo.wordtrip.PersistentNotifService;
import in.mellavo.wordtrip.R;
import in.mellavo.wordtrip.SingleEvent;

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

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Shared handle to the system notification service, assigned in createNotificationChannel on
	 * every alarm that gets through setup. sendNotif and checkIfNotificationChannelIsEnabled read
	 * it, so it stays null until an alarm has reached that call. Being static, it outlives this
	 * receiver instance.
	 */
	public static NotificationManager notificationManager;

	/**
	 * Instance fields filled in onReceive once storage and singletons are ready. The handlers and
	 * builders below read them without null checks, so they are only usable after onReceive has
	 * set them.
	 */
	private Game game = null;
	private Quests quests = null;
	private Flags flags = null;
	private Track track = null;
	private NotifsLog notifsLog = null;
	private Context context = null;

	/**
	 * Notification kinds. Handlers store the chosen kind in notifType and pass it to sendNotif,
	 * which uses it to pick the channel, the text-or-image label and, through getNotif, the
	 * layout. The alarm type read in onReceive is matched against these same numbers, so one value
	 * can name both an alarm and a kind.
	 */
	private static final int NOTIF_ORDINARY = 0;
	private static final int NOTIF_PUZZLE_PREVIEW = 1;
	private static final int NOTIF_DAILY_BONUS = 2;
	private static final int NOTIF_SPINNER = 4;
	private static final int NOTIF_WORD_HINT = 5;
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
	private static final int NOTIF_EVENT_CHEST_UNLOCKED = 23;
	private static final int NOTIF_EVENT_CHEST_CLOSE = 24;
	private static final int NOTIF_EVENT_CHEST_HUNT = 25;
	private static final int NOTIF_RUX_LAPSER = 26;
	private static final int NOTIF_RUX_WORD_REVEAL = 27;
	private static final int NOTIF_JIGSAW_PROGRESS1 = 28;
	private static final int NOTIF_JIGSAW_PROGRESS2 = 29;
	private static final int NOTIF_QUOTES_COMPLETION = 30;
	private static final int NOTIF_QUOTES_LOSS_AVERSION = 31;

	/**
	 * Delay before exitApp ends the process: 1 * 60 * 1000 = 60000 ms, one minute. The 50000 ms
	 * timers in the event handlers fire inside this window, so their notifications can still post.
	 */
	private static final int APP_STOP_INTERVAL = 1 * 60 * 1000;

	/**
	 * Foreground state pushed in by setAppLive and setAppPaused. sendNotif posts nothing while the
	 * app is live and not paused, and exitApp skips the exit while the app is live.
	 */
	private static boolean appLive = false;
	private static boolean appPaused = false;
	/**
	 * Test override where -1 means off. Any other value turns on inTestMode in onReceive, replaces
	 * both the lapsed-day count and the combo count with this number, uses testCurPlayer as the
	 * player state, and lets the quiet-hours and app-open checks pass.
	 */
	public static int testDays = -1;
	public static boolean testCurPlayer = false;
	/**
	 * Kind chosen by the last handler, written just before each sendNotif call, including from the
	 * timer threads in the event handlers.
	 */
	public static int notifType = 0;
	public static boolean inTestMode = false;
	/**
	 * Label reported with the tracking counters and put in the click bundle. sendNotif sets a
	 * first guess, then getNotif and the builders overwrite it with "text" or "image" depending on
	 * which builder actually ran.
	 */
	public static String textOrImage = "image";
	/**
	 * Extras of the most recently posted notification, the same bundle attached to its click
	 * intent.
	 */
	public static Bundle lastNotifBundle = null;
	/**
	 * Gate for logCrashlyticsException: exceptions go to Analytics.logException only while this is
	 * true.
	 */
	private boolean isCrashlyticsInitSuccessful = false;
	/**
	 * Cohort label of the last daily notification, set in handleDailyNotif, for example "C4" or
	 * "L12".
	 */
	public static String trackDayValue = "";
	/**
	 * Copy of the player's Rux eligibility taken in handleDailyNotif; getHintRevealNotif reads it
	 * to decide on the Rux hint layouts.
	 */
	public static boolean isRuxEligible = false;
	/**
	 * True only for notifications picked in handleDailyNotif's lapsed-player branch; every handler
	 * resets it before sendNotif. When true, sendNotif and imageNotif route the notification to
	 * channel 2 whatever its kind.
	 */
	public static boolean isLapserNotif = false;

	/**
	 * Day of year of the player's last login, read from Game in onReceive; 0 is treated as a
	 * current player. handleDailyNotif, the VIP branch and getVipPuzzleNotif compare it with
	 * today's day of year.
	 */
	private int lastLogin = 0;

	public static void setTrackDayValue(String trackDayValue) {
		AlarmReceiver.trackDayValue = trackDayValue;
	}

	public static String getTrackDayValue() {
		return trackDayValue;
	}

	/**
	 * Runs the whole alarm: storage and singleton setup, parsing the alarm type, cohort and
	 * quiet-hour checks, then routing. Singleton, bundle and type failures are counted and call
	 * exitApp; a local storage failure just returns, and the quiet-hour and all-puzzles-done exits
	 * return without saving tracking or calling exitApp.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("WordTrip", "Alarm receiver triggered");

		// Turns on exception forwarding for the rest of this alarm; logCrashlyticsException checks
		// this flag.
		try {
	        isCrashlyticsInitSuccessful = true;
		} catch(Exception e) {
			Log.i("WordTrip", "Alarm log: Exception while trying to init Crashlytics Fabric: " + e.getMessage());
		}


		boolean cocosInit = false;
		try {
			// Local storage is opened first, against the "data" table of jsb.sqlite. An exception
			// here returns at once, before any tracking, channel setup or exitApp.
			Cocos2dxLocalStorage.setContext(context);
			cocosInit = Cocos2dxLocalStorage.init("jsb.sqlite", "data");
		}
		catch(Exception e) {
			logCrashlyticsException(e);
			Log.i("WordTrip", "Alarm log: Cocos local storage init failed due to exception: " + e.getMessage());
			return;
		}

		// A false result from init is only logged; processing carries on.
		Log.i("WordTrip", "Cocos local storage init:" + cocosInit);

		// Stored for the handlers, the builders and the preference helpers, all of which read
		// this.context.
		this.context = context;

		// Each singleton needs its context set before its get(). A failure here is logged and stops
		// the alarm, as game, flags or quests may be null.
		try {
			User.setContext(context);
			Game.setContext(context);
			Controller.setContext(context);
			Quests.setContext(context);
			Flags.setContext(context);
			Track.setContext(context);
			Util.setContext(context);
			Friends.setContext(context);
			NotifsLog.setContext(context);
			game = Game.get();
			flags = Flags.get();
			track = Track.get();
			notifsLog = NotifsLog.get();
			quests = Quests.get();
			Friends.get();
			Analytics.init(context);
		}
		catch(Exception e) {
			logCrashlyticsException(e);

			Log.i("WordTrip", "Exception when attempting to init in alarm");
			// Counted under the alarm_init key, so setup failures show up apart from missing
			// bundles or missing types.
			Track.trackCounterNative("local", "error", "", "alarm_init", "", "", "", "1", "");
			exitApp();
			return;
		}

		// Creates the six channels on API 26 and above and, on every version, assigns the static
		// notificationManager that the sending code needs.
		createNotificationChannel();

		// Counts every alarm that got through setup, before any filtering.
		Track.trackCounterNative("local", "alarm_received", "", "", "", "", "", "1", "");

		Bundle bundle = intent.getExtras();
		// An alarm intent without extras cannot carry a type, so it is counted as bundle_missing
		// and the receiver exits.
		if (bundle == null) {
			Log.i("WordTrip", "Alarm triggered without bundle.");
			Track.trackCounterNative("local", "not_sent", "", "bundle_missing", "", "", "", "1", "");
			Analytics.alarmErrorEvent("");

			exitApp();
			return;
		}
		// The "info" extra is a JSON string whose integer "type" selects the handler; malformed
		// JSON or a missing type key lands in the catch below.
		String infoStr = bundle.getString("info");
		int type = 0;
		try {
			JSONObject infoJson = new JSONObject(infoStr);
			type = infoJson.getInt("type");
		} catch (Exception e) {
			logCrashlyticsException(e);

			Log.i("WordTrip", "Type param missing from bundled info in AlarmReceiver");
			Track.trackCounterNative("local", "not_sent", "", "missing_type", "", "", "", "1", "");
			if (track != null) {
				// Tracking is saved and synced here because this early return skips the save at
				// the end of onReceive.
				track.save();
				track.syncTracking();
			}
			Analytics.alarmErrorEvent("");

			exitApp();
			return;
		}

		// Hour of day on the device clock in local time, used for the quiet-hours window below.
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		lastLogin = game.getLastLogin();
		boolean isCurrentPlayer = false;
		int comboDays = game.getConsecutiveLogins();
		int days = -1;
		int currentDay = Util.getDayOfYear();
		int puzCompleted = game.getPuzCompleted();
		int totalPuzzles = game.getTotalPuzzles();
		long lastNotif = flags.getLastDailyNotif();
		long lastSenderNotif = flags.getLastSenderNotif();
		// A player is current when they have never logged in (lastLogin 0), logged in today, or
		// logged in yesterday.
		if(lastLogin == 0 || lastLogin == currentDay || lastLogin == currentDay -1)
			isCurrentPlayer = true;
		// Full days missed between the last login and today. Example: lastLogin 100 and currentDay
		// 105 give 105 - 100 - 1 = 4, cohort "L4". Across a new year the value goes negative here;
		// only handleDailyNotif adds 365 back.
		days = currentDay - lastLogin - 1;
		// A login yesterday extends the streak by today. Example: 3 stored consecutive logins
		// become comboDays 4, cohort "C4".
		if(lastLogin == currentDay - 1)
			comboDays += 1;
		String cohort = "";
		inTestMode = false;
		// Test mode forces the player state and both counters to the test values, so the cohort
		// becomes "C" or "L" followed by testDays.
		if(testDays != -1) {
			inTestMode = true;
			isCurrentPlayer = testCurPlayer;
			days = testDays;
			comboDays = testDays;
		}

		if(isCurrentPlayer)
			cohort = "C" + comboDays;
		else
			cohort = "L" + days;

		// Quiet hours run from 23:00 through 06:59. Outside test mode the alarm is counted as
		// early_or_late and dropped; this path neither saves tracking nor calls exitApp.
		if((hour >= 23 || hour < 7) && !inTestMode) {
			Track.trackCounterNative("local", "not_sent", cohort, "early_or_late", "" + type, "" + lastNotif, "" + lastSenderNotif, "0", "");
			Analytics.notifNotSentEventFor(cohort, "" + type, "early_or_late");
			return;
		}

		// A player who has completed every puzzle gets no notification outside test mode; this
		// return also skips the tracking save and exitApp.
		if(puzCompleted >= totalPuzzles && inTestMode == false)
			return;

		Track.trackCounterNative("local", "trigger_notif","", "", "", "", "", "1", "");

		{
			// Routes on the alarm type. The handler each case calls picks the kind that is finally
			// posted, which is often not the kind whose constant matched. Example: type 11
			// (NOTIF_DAILY_BONUS_CALENDAR) runs the early evening handler, which may post an event
			// or VIP notification. Any type not listed, such as 0 or 1, goes to handleDailyNotif.
			Analytics.alarmEvent("" + type);
			switch (type) {

				case NOTIF_DAILY_BONUS_CALENDAR: {
					handleEarlyEveningNotification(type, cohort, isCurrentPlayer, currentDay);
				}
				break;

				case NOTIF_DAILY_BONUS: {
					handleLateEveningNotification(type, cohort, isCurrentPlayer, currentDay);
				}
				break;

				// Types 6 and 7 both reach handleEventNotif; type 7 (NOTIF_COUNTRY) there means
				// the ending-soon variant and skips the three-hour gap.
				case NOTIF_LETTER_HINT:
				case NOTIF_COUNTRY: {
					handleEventNotif(type, cohort);
				}
				break;
				
				case NOTIF_BOOSTER: {
					handleEventEndNotif(type, cohort);
				}
				break;

				case NOTIF_DAILY_QUEST:
				case NOTIF_STARTER: {
					handleEventExpireNotif(type, cohort);
				}
				break;

				case NOTIF_WORD_HINT: {
					handleDailyQuestNotif(type, cohort, isCurrentPlayer);
				}
				break;

				case NOTIF_GENERAL_DAILY_BONUS_CALENDAR: {
					handleSingleEventJigsawNotification(type, cohort);
				}
				break;

				case NOTIF_EVENT_PODIUM: {
					handleSingleEventQuotesNotification(type, cohort);
				}
				break;
				default: {
					handleDailyNotif(type);
				}
				break;
			}
		}
		// Saved after the handler returns. The event handlers that wait on a 50 second timer post
		// their notification after this save has already run.
		if (track != null) {
			track.save();
			track.syncTracking();
		}

		// Schedules the delayed process exit unless the app is live; it does not wait for any
		// timer a handler started, but its 60 second delay outlasts their 50 second ones.
		exitApp();
	}

	/**
	 * Also mirrors the value into the same-named receiver class in the sibling package, so both
	 * copies agree on whether the app is live.
	 */
	public static void setAppLive(boolean _live) {
		appLive = _live;
		in.mellavo.wordtrip.AlarmReceiver.setAppLive(_live);
	}

	public static void setAppPaused(boolean _paused) {
		appPaused = _paused;
	}

	/**
	 * Ends the process one minute later when the app is not live, so an alarm that woke the
	 * process does not leave it running. The flag is read again when the timer fires because the
	 * app may have opened in between.
	 */
	private void exitApp() {
		Log.i("WordTrip", "exit application :: appLive: " + appLive);
		if(!appLive) {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					t.cancel(); // Ends the timer's thread once this, its only task, returns.
					try {
						if (appLive) // double check before you close
						{
							return;
						} else {
							System.exit(0);
						}
					}
					catch(Exception e) {
						logCrashlyticsException(e);
					}
				}
			}, APP_STOP_INTERVAL);
		}
	}

	/**
	 * Asks AppOpsManager's hidden checkOp through reflection for this app's overlay permission.
	 * Binder.getCallingUid() outside an incoming binder call returns this process's own uid. Only
	 * MODE_ALLOWED counts as granted; any reflection or invocation failure returns false.
	 */
	public static boolean canDrawOverlaysUsingReflection(Context context) {

		try {

			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
			//AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
			int mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());

			return AppOpsManager.MODE_ALLOWED == mode;

		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Overlay permission by API level: below 21 it is treated as granted, 21 and 22 as not
	 * granted, and from 23 Settings.canDrawOverlays decides, with the reflective check as fallback
	 * when that method is missing at run time.
	 */
	public static boolean canDrawOverlayViews(Context context) {

		if (Build.VERSION.SDK_INT < 21) return true;

		if (Build.VERSION.SDK_INT >= 23) {
			try {
				return Settings.canDrawOverlays(context);
			} catch (NoSuchMethodError e) {
				return canDrawOverlaysUsingReflection(context);
			}
		} else {
			return false;
		}
	}

	/**
	 * Sends a leaderboard-based event notification, at most twice per calendar day and, except for
	 * the ending-soon type, no sooner than three hours after the last event notification. It
	 * requests a leaderboard refresh, then waits 50 seconds on a timer thread before reading
	 * ranks, so the choice and the send happen after onReceive has returned.
	 */
	public void handleEventNotif(int type, String cohort){
		Log.d("WordTrip", "Event Notification: event alarm received");

		// Brings the calanderPrefs flag up to date first; sendNotif holds event notifications back
		// until that flag shows a daily bonus notification was sent or the bonus was already
		// claimed today.
		checkDailyBonusClaimedOrSent();

		SharedPreferences preferences = context.getSharedPreferences("eventPrefs", Context.MODE_PRIVATE); // daily send count, capped at 2 per day
		// The -1 default is never carried over: with no send stored for today, the count below starts again at 1.
		int notifSent = preferences.getInt("times_sent", -1);
		String dateSent = preferences.getString("date_sent", "01/01/2000");
		Calendar calendar = Calendar.getInstance();
		// Day keys in every preference file here use this dd/MM/yyyy pattern, so string equality
		// means the same local calendar day.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String todaysDateStr = simpleDateFormat.format(calendar.getTime());
		long lastEventNotif = flags.getLastEventNotif();
		long currentTimestamp = Util.getCurrentTimestamp(); // check for time interval clause of no more than once in 3 hours
		// Example: times_sent 2 with date_sent equal to today stops here as event_notif_cap; a
		// stored date from an earlier day lets the send through whatever the count.
		if (notifSent >= 2 && dateSent != null && dateSent.equals(todaysDateStr)) {
			Track.trackCounterNative("local", "not_sent", "", "", "event_notif_cap", textOrImage, "", "1", "");
			return;
		}

		// Timestamps here are in seconds: 3 * 60 * 60 = 10800. Example: a last event notification
		// 7200 seconds ago is under the gap and is dropped as event_time_cap.
		if(currentTimestamp - lastEventNotif < (3 * 60  * 60) && type != NOTIF_COUNTRY){ // the ending-soon alarm skips the 3 hour gap
			Track.trackCounterNative("local", "not_sent", "", "", "event_time_cap", textOrImage, "", "1", "");
			return;
		}


		Event.refreshLeaderboard(); // sending request to refresh the leaderboard data

		// The 50000 ms delay gives the refresh request time before ranks are read, and it fires
		// before exitApp's 60000 ms exit timer.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel(); // Ends the timer's thread once this, its only task, returns.
				// Lower rank numbers are better. The code compares the two ranks below:
				// userNewRank greater than userRank is treated as being overtaken.
				int userNewRank = Event.getUserNewRank();  //getting the userNewRank and userRank
				int userRank = Event.getUserRank();
				int userGroupScore = Event.getUserGroupScore();
				int currentGroupTarget = Event.getCurrentGroupTarget();

				if(userNewRank == 0 || userGroupScore == 0){ // if rank is not present it means there some issue with the leaderboard, so skipping the notification
					Track.trackCounterNative("local", "not_sent", "", "", "event_others", textOrImage, "", "1", "");
					return;
				}

				Log.d("WordTrip", "Event Notification: the new data on refresh in background is: " + userNewRank + " " + userRank);

				String gameName = context.getResources().getString(R.string.game_name);
				String notifKey;
				String notifBody;

				// Treasure hunt order: the ending-soon type wins; otherwise a reached group
				// target, then a top-five new rank, then a top-five earlier rank, then 70 percent
				// of the target, then the default hunt message. Example: score 75 with target 100,
				// new rank 9 and earlier rank 8 gives 75 >= 70.0, so chest close.
				if(Event.getTreasureHuntEvent()){
					if(type == NOTIF_COUNTRY){
						notifType = NOTIF_EVENT_ENDING;
						notifKey = "co_op_ending_soon";
						notifBody = context.getResources().getString(R.string.treasure_hunt_event_ending_soon);
					}else{
						if (userGroupScore >= currentGroupTarget) {
							notifType = NOTIF_EVENT_CHEST_UNLOCKED;
							notifKey = "co_op_unlock";
							notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_claim);
						} else if (userNewRank <= 5) {
							notifType = NOTIF_EVENT_PODIUM;
							notifKey = "co_op_podium";
							notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_podium);

						} else if (userRank <= 5) {
							notifType = NOTIF_EVENT_CLOSE_PODIUM;
							notifKey = "co_op_fall";
							notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_near_podium);

						} else if (userGroupScore >= (currentGroupTarget * 0.70)) {
							notifType = NOTIF_EVENT_CHEST_CLOSE;
							notifKey = "co_op_nearchest";
							notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_close);
						} else {
							notifType = NOTIF_EVENT_CHEST_HUNT;
							notifKey = "co_op_help";
							notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_hunt);
						}
					}
				}else{
					// Standard event order: ending-soon type, then a top-five new rank as podium,
					// a top-five earlier rank as near podium, a worse new rank as overtaken, a new
					// rank past 10 as continue, otherwise can-overtake. Example: earlier 7, new 9
					// gives overtake; earlier 12, new 11 gives continue; earlier 8, new 8 gives
					// can-overtake.
					if (type == NOTIF_COUNTRY) {
						notifType = NOTIF_EVENT_ENDING;
						notifKey = "event_ending_soon";
						notifBody = context.getResources().getString(R.string.event_ending_soon);

					} else if (userNewRank <= 5) {
						notifType = NOTIF_EVENT_PODIUM;
						notifKey = "event_podium";
						notifBody = context.getResources().getString(R.string.event_notif_podium);

					} else if (userRank <= 5) {
						notifType = NOTIF_EVENT_CLOSE_PODIUM;
						notifKey = "event_near_podium";
						notifBody = context.getResources().getString(R.string.event_notif_near_podium);

					} else if (userNewRank > userRank) {
						notifType = NOTIF_EVENT_OVERTAKE;
						notifKey = "event_overtake";
						notifBody = context.getResources().getString(R.string.event_notif_overtake);

					} else if (userNewRank > 10) { // outside the top 10
						notifType = NOTIF_EVENT_CONTINUE;
						notifKey = "event_default_2";
						notifBody = context.getResources().getString(R.string.event_notif_continue);

					} else {
						notifType = NOTIF_EVENT_CAN_OVERTAKE;
						notifKey = "event_default_1";
						notifBody = context.getResources().getString(R.string.event_notif_can_overtake);

					}
				}

				// Cleared so channel routing in sendNotif and imageNotif follows notifType rather
				// than the lapser channel.
				isLapserNotif = false;
				// isLateEvening is true, so this send leaves lastDailyNotif untouched and does not
				// start the 12-hour gap checked in handleDailyNotif.
				boolean isSent = sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);

				// Only a posted notification counts toward the two-per-day cap; sendNotif returns
				// false for every blocked case.
				if (isSent) { // update the prefs
					int timesSent = 0;
					if (dateSent == null || dateSent.equals(todaysDateStr))
						timesSent = notifSent;
					timesSent += 1;
					preferences.edit().putString("date_sent", todaysDateStr)
							.putInt("times_sent", timesSent)
							.apply();

					Log.e("WordTrip", "Event Notification: sending " + notifType + " notif " + todaysDateStr + ", times: " + timesSent);
				}
			}
		}, 50000);

	}

	/**
	 * Sends the event-over notice only when stored event data loads and the player was placed on
	 * the leaderboard. The first Event.load call is for the treasure hunt flag; the one inside the
	 * check decides whether to send. NOTIF_EVENT_OVER has no image builder in getNotif, so it
	 * posts as the text notification, and sendNotif's event-end rule lets it past the daily limit
	 * in variant 0.
	 */
	public void handleEventEndNotif(int type, String cohort){
		Log.i("WordTrip", "Handling Event End Notification");
		Event.load(); // the treasure hunt flag below comes from the stored state
		String gameName = context.getResources().getString(R.string.game_name);
		String notifBody = context.getResources().getString(R.string.event_notif_end);
		String analytics = "event_end";
		if(Event.getTreasureHuntEvent()){
			notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_end);
			analytics = "co_op_end";
		}

		if(!Event.load()){
			Track.trackCounterNative("local", "not_sent", "", analytics, "event_others", textOrImage, "", "1", "");
			return;
		}

		if(!Event.isUserPutInLeaderboard()){
			Track.trackCounterNative("local", "not_sent", "", analytics, "event_others", textOrImage, "", "1", "");
			return;
		}
		notifType = NOTIF_EVENT_OVER;
		isLapserNotif = false;
		sendNotif(cohort, analytics, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);

	}

	/**
	 * Sends the event-expire notice unless stored data fails to load or the event reward was
	 * already claimed; the treasure hunt style changes the body and the tracking key to
	 * co_op_expire.
	 */
	public void handleEventExpireNotif(int type, String cohort){
		Log.i("WordTrip", "Handling Event Expire Notification");
		Event.load(); // the treasure hunt flag below comes from the stored state
		String gameName = context.getResources().getString(R.string.game_name);
		String notifBody = context.getResources().getString(R.string.event_notif_expire);
		String analytics = "event_expire";
		if(Event.getTreasureHuntEvent()){
			notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_expire);
			analytics = "co_op_expire";
		}

		if(!Event.load()){
			Track.trackCounterNative("local", "not_sent", "", analytics, "event_others", textOrImage, "", "1", "");
			return;
		}

		if(Event.isEventRewardClaimed()){
			Track.trackCounterNative("local", "not_sent", "", analytics, "event_others", textOrImage, "", "1", "");
			return;
		}

		notifType = NOTIF_EVENT_EXPIRE;
		isLapserNotif = false;
		sendNotif(cohort, analytics, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);
	}

	/**
	 * Early evening alarm. For a player on the current event's leaderboard with channel 4 enabled,
	 * it tries three windows in order: after the event end but before expiry with the reward
	 * unclaimed, the 12 hours before the end, and any earlier time with rewards and chests
	 * unclaimed, which waits 50 seconds for fresh ranks. When no window applies it falls back to a
	 * VIP notification for eligible current players.
	 */
	public void handleEarlyEveningNotification(int type, String cohort, boolean isCurrentPlayer, int currentDay){
		Log.d("WordTrip", "Handling Early Evening Notification:" + type);

		Event.load(); // the event's times below come from its stored state
		long eventEndTime = Event.getEventEndTimestamp();
		// Example: an end time of 100000 seconds opens the ending-soon window from 56800 up to
		// 100000.
		long eventEndSoonTime = Event.getEventEndTimestamp() - 43200; // event reminder time in seconds (12 hours prior)
		long eventExpireTime = Event.getEventExpireTimestamp();
		long timeStampNow = Util.getCurrentTimestamp();
		// Read before any event check so the gate below can still pass for VIP-eligible players
		// who are not in the event.
		boolean isEligibleForVipNotif = game.isEligibleForVipNotification(); // vip notification is used when no event notification goes out

		// Stops when the player is neither in the event nor eligible for VIP; the tracking call
		// places the two event booleans in the cohort and key slots.
		if (!(Event.load() && Event.isUserPutInLeaderboard()) && !isEligibleForVipNotif) {
			Track.trackCounterNative("local", "not_sent", Event.load() + "", Event.isUserPutInLeaderboard() + "", "", "", "", "1", "");
			return;
		}

		// Because of short-circuit evaluation the channel check runs only for event participants,
		// so a blocked event channel is counted only for them. A blocked channel, like a time
		// outside every window, sends control on to the VIP branch.
		if(Event.load() && Event.isUserPutInLeaderboard() && checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_4,cohort,"event_notification")){

			// Expire window. Example: end 1000, expire 2000 and now 1500 with the reward unclaimed
			// sends the expire notice; now 2500 passes over this branch.
			if(eventEndTime != 0 && eventExpireTime != 0 && timeStampNow > eventEndTime && timeStampNow < eventExpireTime && !Event.isEventRewardClaimed()){ //last day notification
				String gameName = context.getResources().getString(R.string.game_name);
				String notifKey = "event_expire";
				String notifBody = context.getResources().getString(R.string.event_notif_expire_1);
				if(Event.getTreasureHuntEvent()){
					notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_end);
					notifKey = "co_op_end";
				}

				notifType = NOTIF_EVENT_EXPIRE;
				isLapserNotif = false;
				sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);
				Log.i("WordTrip", "Event Notification: event expire notification sent successfully");
				return;

			}else if(eventEndSoonTime > 0 && eventEndTime > 0 && timeStampNow > eventEndSoonTime && timeStampNow < eventEndTime){//reminder notification

				// Ending-soon window; the body text is the same for both event styles, only the
				// tracking key differs.
				String gameName = context.getResources().getString(R.string.game_name);
				String notifKey = Event.getTreasureHuntEvent() ? "co_op_ending_soon" : "event_ending_soon";
				String notifBody = context.getResources().getString(R.string.event_ending_soon_1);

				notifType = NOTIF_EVENT_ENDING;
				isLapserNotif = false;
				sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);
				Log.i("WordTrip", "Event Notification: event ending soon notification sent successfully");
				return;

			}else if(eventEndTime != 0 && timeStampNow < eventEndTime && !Event.isEventRewardClaimed() && !Event.isAllChestClaimed()){ // refresh the leaderboard and pick the notification from the updated ranks

				Event.refreshLeaderboard(); // sending request to refresh the leaderboard data

				// Same rank rules as handleEventNotif's non-ending cases, without its daily cap or
				// three-hour gap, posted after 50 seconds on a timer thread.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel(); // Ends the timer's thread once this, its only task, returns.

						int userNewRank = Event.getUserNewRank();  //getting the userNewRank and userRank
						int userRank = Event.getUserRank();
						int userGroupScore = Event.getUserGroupScore();
						int currentGroupTarget = Event.getCurrentGroupTarget();

						if(userNewRank == 0 || userGroupScore == 0){ // if rank is not present it means there some issue with the leaderboard, so skipping the notification
							Track.trackCounterNative("local", "not_sent", "", "", "event_others", textOrImage, "", "1", "");
							return;
						}

						String gameName = context.getResources().getString(R.string.game_name);
						String notifKey;
						String notifBody;

						if(Event.getTreasureHuntEvent()){
							if (userGroupScore >= currentGroupTarget) {
								notifType = NOTIF_EVENT_CHEST_UNLOCKED;
								notifKey = "co_op_unlock";
								notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_claim);
							} else if (userNewRank <= 5) {
								notifType = NOTIF_EVENT_PODIUM;
								notifKey = "co_op_podium";
								notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_podium);
							} else if (userRank <= 5) {
								notifType = NOTIF_EVENT_CLOSE_PODIUM;
								notifKey = "co_op_fall";
								notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_near_podium);
							} else if (userGroupScore >= (currentGroupTarget * 0.70)) {
								notifType = NOTIF_EVENT_CHEST_CLOSE;
								notifKey = "co_op_nearchest";
								notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_close);
							} else {
								notifType = NOTIF_EVENT_CHEST_HUNT;
								notifKey = "co_op_help";
								notifBody = context.getResources().getString(R.string.treasure_hunt_event_notif_chest_hunt);
							}
						}else{
							if (userNewRank <= 5) {
								notifType = NOTIF_EVENT_PODIUM;
								notifKey = "event_podium";
								notifBody = context.getResources().getString(R.string.event_notif_podium);
							} else if (userRank <= 5) {
								notifType = NOTIF_EVENT_CLOSE_PODIUM;
								notifKey = "event_near_podium";
								notifBody = context.getResources().getString(R.string.event_notif_near_podium);
							} else if (userNewRank > userRank) {
								notifType = NOTIF_EVENT_OVERTAKE;
								notifKey = "event_overtake";
								notifBody = context.getResources().getString(R.string.event_notif_overtake);
							} else if (userNewRank > 10) { // outside the top 10
								notifType = NOTIF_EVENT_CONTINUE;
								notifKey = "event_default_2";
								notifBody = context.getResources().getString(R.string.event_notif_continue);
							} else {
								notifType = NOTIF_EVENT_CAN_OVERTAKE;
								notifKey = "event_default_1";
								notifBody = context.getResources().getString(R.string.event_notif_can_overtake);
							}
						}
						isLapserNotif = false;
						sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);
						Log.i("WordTrip", "Event Notification: event notification sent successfully");
						return;
					}
				}, 50000);
				// Returns right after scheduling, so the VIP branch is skipped even if the timer
				// later finds no rank and sends nothing.
				return;
			}
		}

		// checking for vip notification
		int isSubscriptionActive = game.getIsSubscriptionActive();
		boolean isWeeksContentViewed = game.getIsWeeksContentViewed();

		// VIP fallback, for current players only. A subscription value of 2 switches the key
		// prefix from vip_ns_ to vip_s_.
		if (isEligibleForVipNotif && isCurrentPlayer) {

			String gameName = context.getResources().getString(R.string.game_name);
			String notifBody = context.getResources().getString(R.string.vip_notification_generic);
			String keyPrefix = "vip_ns_";

			if (isSubscriptionActive == 2 )
				keyPrefix = "vip_s_";

			// Variant index: a login yesterday advances the stored index modulo 2, so 0 becomes 1
			// and 1 becomes 0; having viewed the week's content forces 2. Example key: vip_s_1.
			// getVipPuzzleNotif repeats the same toggle to choose its images.
			int curNotif = game.getVipNotifIndexToSend();

			if (lastLogin == (currentDay - 1)) { //selecting variant based on the alternate day logic
				curNotif += 1;
				curNotif = curNotif % 2;
			}

			if (isWeeksContentViewed) { //selecting the 3rd notification
				curNotif = 2;
			}

			String notifKey = keyPrefix + String.valueOf(curNotif);
			notifType = NOTIF_VIP;
			isLapserNotif = false;
			sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);
			Log.i("WordTrip", "Vip Notification: sent successfully");
		}
	}

	/**
	 * Late evening alarm. Events variant 1 falls back to handleDailyNotif. Otherwise one
	 * notification is chosen by priority: the daily puzzle, the daily quest, spins if any are
	 * available, and the brain workout as the last resort.
	 */
	public void handleLateEveningNotification(int type, String cohort, boolean isCurrentPlayer, int currentDay){
		Log.d("WordTrip", "Handling Late Evening Notification:" + type);

		int eventNotifVariant = game.getEventsNotifVariant();
		if(eventNotifVariant == 1){
			handleDailyNotif(type); // variant: old daily notification handling if the event type is 1
			return;
		}

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String todaysDateStr = simpleDateFormat.format(calendar.getTime());

		SharedPreferences preferences = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
		// The "0" default never equals a dd/MM/yyyy string, so a missing entry counts as not sent
		// today.
		String dateSent = preferences.getString("date_sent", "0");

		String gameName = context.getResources().getString(R.string.game_name);
		String notifKey;
		String notifBody = context.getResources().getString(R.string.daily_quest_expire);
		notifType = NOTIF_DAILY_QUEST;
		int spinsAvailable = game.getNumSpinsAvailable();

		long currentTimestamp = Util.getCurrentTimestamp();
		// The stored value is subtracted from the current time in seconds; a result from 0 up to
		// 172799 (two days) counts as recent, while a future value gives a negative difference and
		// does not.
		long timeSinceSpellingBee = currentTimestamp - game.getSpellingBeePuzzleToPlay();
		int twoDays = 2 * 24 * 60 * 60;
		boolean isWordBeePlayedRecently = false;
		if (timeSinceSpellingBee >= 0 && timeSinceSpellingBee < twoDays)
			isWordBeePlayedRecently = true;

		boolean isSpellingBeeNotifToSend = false;
		// All five conditions must hold: the game flag, a recent puzzle time, no puzzle
		// notification today, channel 3 enabled, and a current player. The channel check, with its
		// blocked counter, is skipped when an earlier term fails.
		if (game.getShouldShowSpellingBeeNotif() && isWordBeePlayedRecently && (dateSent != null && !dateSent.equals(todaysDateStr)) &&
				checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_3,cohort,"daily_puzzle") && isCurrentPlayer)
			isSpellingBeeNotifToSend = true;

		boolean shouldShowDailyQuestNotifToday = quests.getShouldShowDailyQuestNotif();
		boolean isDailyQuestDone = quests.getIsDailyQuestCompleted();

		if (isSpellingBeeNotifToSend) {
			notifKey = "daily_puzzle";
			notifBody = context.getResources().getString(R.string.spelling_bee_generic);
			notifType = NOTIF_SPELLING_BEE;
		} else if (shouldShowDailyQuestNotifToday && !(isDailyQuestDone && isCurrentPlayer && (lastLogin == currentDay)) &&
				checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_2,cohort,"daily_quest_notif")) {
			// Daily quest is chosen when today's flag is on, the quest is not already done by a
			// current player who logged in today, and channel 2 is enabled; the body keeps the
			// daily_quest_expire text set above.
			notifKey = "daily_quest_notif";
		} else if (spinsAvailable > 0) {
			notifKey = "spin";
			notifBody = context.getResources().getString(R.string.feeling_lucky_full);
			notifType = NOTIF_SPINNER;
		} else {
			notifKey = "brain_db";
			notifBody = context.getResources().getString(R.string.general_brain_workout);
			notifType = NOTIF_GENERAL_DAILY_BONUS_CALENDAR;
		}
		// Cleared so channel routing follows the chosen kind.
		isLapserNotif = false;
		sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);
	}

	/**
	 * Daily quest alarm. Installs older than 8 * 24 * 60 * 60 = 691200 seconds are dropped as
	 * dq_alarm_lapser unless the player is current and on events variant 1.
	 */
	public void handleDailyQuestNotif(int type, String cohort, boolean isCurrentPlayer){
		Log.i("WordTrip", "Handling Daily Quest Notification:" + type);

		boolean shouldSend = true;

		int eventNotifVariant = game.getEventsNotifVariant();
		long currentTimestamp = Util.getCurrentTimestamp();
		long timeSinceInstall = currentTimestamp - game.getGameInstallTimeStamp();
		int eightDays = 8 * 24 * 60 * 60;

		if(timeSinceInstall > eightDays && !(isCurrentPlayer && eventNotifVariant == 1)){ //this is only valid for new users.
			Track.trackCounterNative("local", "not_sent", cohort, "dq_alarm_lapser", "" + type, "" + eventNotifVariant, "", "0", "");
			return;
		}

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String todaysDateStr = simpleDateFormat.format(calendar.getTime());

		SharedPreferences preferences = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
		String dateSent = preferences.getString("date_sent", "0");

		String gameName = context.getResources().getString(R.string.game_name);
		String notifKey = "daily_quest_notif";
		String notifBody = context.getResources().getString(R.string.daily_quest_expire);
		notifType = NOTIF_DAILY_QUEST;

		// The puzzle window here is one day (86400 seconds), half the late evening handler's two
		// days.
		long timeSinceSpellingBee = currentTimestamp - game.getSpellingBeePuzzleToPlay();
		int oneDay = 24 * 60 * 60;
		boolean isWordBeePlayedRecently = false;
		if (timeSinceSpellingBee >= 0 && timeSinceSpellingBee < oneDay)
			isWordBeePlayedRecently = true;

		boolean isSpellingBeeNotifToSend = false;
		if (game.getShouldShowSpellingBeeNotif() && isWordBeePlayedRecently && (dateSent != null && !dateSent.equals(todaysDateStr)) &&
				checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_3,cohort,"daily_puzzle") && isCurrentPlayer)
			isSpellingBeeNotifToSend = true;

		long dailyQuestUnlockTimeTs = quests.getDailyQuestUnlockTime();

		// The daily puzzle wins when it qualifies. Otherwise the daily quest goes out, unless its
		// unlock time is still ahead, in which case nothing is sent.
		if (isSpellingBeeNotifToSend) {
			notifKey = "daily_puzzle";
			notifBody = context.getResources().getString(R.string.spelling_bee_generic);
			notifType = NOTIF_SPELLING_BEE;
		} else if (currentTimestamp < dailyQuestUnlockTimeTs) {
			shouldSend = false;
		}

		if (!shouldSend) {
			return;
		}
		isLapserNotif = false;
		sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);

	}

	/**
	 * Jigsaw single-event alarm. Sends only when an event loads and SingleEvent allows a jigsaw
	 * notification; the total of 30 pieces is written into this handler and into getJigsawNotif.
	 */
	public void handleSingleEventJigsawNotification(int type, String cohort){
		boolean isCurrentSeSet = SingleEvent.load();
		boolean shouldSetNotification = false;

		if(isCurrentSeSet)
			shouldSetNotification = SingleEvent.shouldSetJigsawNotification();

		if(!shouldSetNotification ) {
			return;
		}


		String gameName = context.getResources().getString(R.string.game_name);
		String notifBody = "";
		String notifKey = "";

		SingleEvent.load(); //updating the local data
		// Example: 27 pieces collected leaves 3, at or under 10, so progress1 with %NUM% = 3 and
		// %X% = "s"; 29 collected leaves 1 and %X% becomes empty; 15 collected leaves 15 and picks
		// progress2.
		int piecesLeft = 30 - SingleEvent.getNumJigsawPiecesCollected();
		if(piecesLeft <= 10){
			notifBody = context.getResources().getString(R.string.jigsaw_event_progress1).replace("%NUM%", ""+piecesLeft);
			notifBody = piecesLeft > 1 ?
					notifBody.replace("%X%", "s") : notifBody.replace("%X%", "");
			notifType = NOTIF_JIGSAW_PROGRESS1;
			notifKey = "jigsaw_notif1";
			Log.i("WordTrip", "Jigsaw Notification: Start/About Start notification sent successfully");
		}else{
			notifBody = context.getResources().getString(R.string.jigsaw_event_progress2);
			notifType = NOTIF_JIGSAW_PROGRESS2;
			notifKey = "jigsaw_notif2";
			Log.i("WordTrip", "Jigsaw Notification: Start/About Start notification sent successfully");
		}

		isLapserNotif = false;
		sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);
	}

	/**
	 * Quotes single-event alarm: the completion text from 70 percent of the cookies, otherwise the
	 * loss-aversion text.
	 */
	public void handleSingleEventQuotesNotification(int type, String cohort){
		boolean isCurrentSeSet = SingleEvent.load();
		boolean shouldSetNotification = false;

		if(isCurrentSeSet)
			shouldSetNotification = SingleEvent.shouldSetQuotesNotification();

		if(!shouldSetNotification) {
			return;
		}

		String gameName = context.getResources().getString(R.string.game_name);
		String notifBody = "";
		String notifKey = "";

		int cookiesCollected = SingleEvent.getNumQuotesCookiesCollected();
		int totalCookiesToCollect = SingleEvent.getTotalCookiesToCollect();
		int cookiesLeft = totalCookiesToCollect - cookiesCollected;

		// Integer arithmetic: with 25 cookies the threshold is 25 * 70 / 100 = 17, so 17 collected
		// sends the completion text with 8 left and %X% = "s".
		if(cookiesCollected >= (totalCookiesToCollect * 70 / 100)){
			notifBody = context.getResources().getString(R.string.quotes_event_completion).replace("%NUM%", ""+cookiesLeft);
			notifBody = cookiesLeft > 1 ?
					notifBody.replace("%X%", "s") : notifBody.replace("%X%", "");
			notifType = NOTIF_QUOTES_COMPLETION;
			notifKey = "quotes_notif1";
		}else{
			notifBody = context.getResources().getString(R.string.quotes_event_loss_aversion);
			notifType = NOTIF_QUOTES_LOSS_AVERSION;
			notifKey = "quotes_notif2";
		}
		isLapserNotif = false;
		Log.i("WordTrip", "Quotes Notification: sent successfully");
		sendNotif(cohort, notifKey, type, gameName, notifBody, notifBody, notifType, true, 0, 0, 0);
	}

	/**
	 * Default daily notification. It recomputes the cohort with a year wrap, applies quiet hours
	 * and the 12-hour gap, then picks a kind: for current players from the daily bonus calendar,
	 * daily puzzle, spins or brain workout; for lapsed players from a fixed day-by-day schedule
	 * that repeats every 14 days from day 27. Below API 26 it also starts or stops the floating
	 * overlay services before calling sendNotif.
	 */
	public void handleDailyNotif(int type){
		Log.i("WordTrip", "Handling Daily Notification: " + type);

		int days = 0;
		String notifKey = "";
		String notifBody = "";
		String notifBodyFull = "";
		String gameName = "";
		boolean isCurrentPlayer = false;
		int comboDays = game.getConsecutiveLogins();
		int persistentNotifsVariant = game.getPersistentNotifsVariant();
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String todaysDateStr = simpleDateFormat.format(calendar.getTime());
		int currentDay = Util.getDayOfYear();
		long lastNotif = flags.getLastDailyNotif();
		long lastSenderNotif = flags.getLastSenderNotif();
		long currentTimestamp = Util.getCurrentTimestamp();
		// Read once here; only the pre-API-26 overlay code at the end uses it.
		boolean canDrawOverlay = canDrawOverlayViews(context);

		int eventNotifVariant = game.getEventsNotifVariant();

		long timeSinceInstall = currentTimestamp - game.getGameInstallTimeStamp();
		// 2 * 24 * 60 * 60 = 172800 seconds.
		int twoDays = 2 * 24 * 60 * 60;
		boolean isEligibleForRux = game.getIsEligibleForRux();
		isRuxEligible = isEligibleForRux;

		// Same gap as in onReceive, but a negative value from a year change gets 365 added.
		// Example: lastLogin 364 and currentDay 3 give 3 - 364 - 1 = -362, then 3.
		days = currentDay - lastLogin - 1;

		if(days < 0)
			days += 365;

		// days == 0 also counts as current, which catches a login yesterday across a year change:
		// lastLogin 365 and currentDay 1 give -365 + 365 = 0.
		if(lastLogin == 0 || lastLogin == currentDay || lastLogin == currentDay - 1 || days == 0) {
			isCurrentPlayer = true;
		}

		if(lastLogin == currentDay - 1) {
			comboDays += 1;
		}

		if(inTestMode) {
			days = testDays;
			isCurrentPlayer = testCurPlayer;
			comboDays = testDays;
		}

		String cohort = "";
		int cohortDays;

		// cohortDays is passed on to sendNotif and the builders; getHintRevealNotif and
		// getRuxNotif pick layouts from it.
		if(isCurrentPlayer) {
			cohort = "C" + comboDays;
			cohortDays = comboDays;
		} else {
			cohort = "L" + days;
			cohortDays = days;
		}

		trackDayValue = cohort;

		Analytics.alarmEventFor(cohort, "" + type);

		// set when a daily notif went out in the last 12 hours but alarm 2 may still go out on login day one
		boolean sentRecently = false;

		if(!inTestMode) {
			int hour = calendar.get(Calendar.HOUR_OF_DAY);

			if(hour >= 23 || hour < 7) {
				Track.trackCounterNative("local", "not_sent", cohort, "early_or_late", "" + type, "" + lastNotif, "" + lastSenderNotif, "0", "");
				Analytics.notifNotSentEventFor(cohort, "" + type, "early_or_late");
				return;
			}

			// Events variant 1 only, installs older than two days: a daily notification within the
			// last 43200 seconds blocks this one. The one exception is alarm type 2 on a one-day
			// combo with no sender notification for 259200 seconds (three days), which continues
			// with sentRecently set.
			if(eventNotifVariant == 1 && timeSinceInstall > twoDays && (currentTimestamp - lastNotif) < (12 * 60 * 60)) {
				if(comboDays != 1 || type != 2 || (currentTimestamp - lastSenderNotif) < (3 * 24 * 60 * 60)) {
					Track.trackCounterNative("local", "not_sent", cohort, "sent_recently", "" + type, "" + lastNotif, "" + lastSenderNotif, "0", "");
					Analytics.notifNotSentEventFor(cohort, "" + type, "sent_recently");
					return;
				}
				// With sentRecently set, only the current-player spin branch below can still send;
				// the other paths return as sent_recently.
				sentRecently = true;
			}
		}

		// Defaults, kept when no branch below replaces them: the daily bonus key, texts and kind.
		gameName = context.getResources().getString(R.string.game_name);
		notifKey = "bonus";
		notifBodyFull = context.getResources().getString(R.string.daily_bonus_full);
		notifBody = context.getResources().getString(R.string.daily_bonus);
		notifType = NOTIF_DAILY_BONUS;

		int nextBonusDay = game.getNextDailyRewardDay();
		int dayType = 0;
		boolean showFloatingNotif = false;

		if(isCurrentPlayer) { //current player
			if((timeSinceInstall > twoDays && comboDays != 1) || type != 2 || eventNotifVariant != 1) { // alarm 2 on events variant 1 for new or day-one players sends the spin notif instead

				if(eventNotifVariant == 1 && sentRecently) {
					Track.trackCounterNative("local", "not_sent", cohort, "sent_recently", "" + type, "" + lastNotif, "" + lastSenderNotif, "0", "");
					Analytics.notifNotSentEventFor(cohort, "" + type, "sent_recently");
					return;
				}

				int spinsToShow = game.getNumSpinsAvailable();
				boolean isDailyBonusDay = game.shouldShowDailyBonusCalendarNotif();
				// Calendar day with its claim time already reached. A claim time of 0 sends spins
				// instead of the calendar; otherwise the calendar notification shows nextBonusDay.
				// Example: claim time 5000 and now 6000 give 1000 >= 0, so bonus_db for that day.
				if (isDailyBonusDay && (!isDailyBonusDay || currentTimestamp - game.getNextdailyClaimTime() >= 0)) {
					if (game.getNextdailyClaimTime() == 0) {
						notifType = NOTIF_SPINNER;
						notifKey = "spin_db";
						notifBodyFull = context.getResources().getString(R.string.spins_ready_full);
					} else {
						notifType = NOTIF_DAILY_BONUS_CALENDAR;
						notifKey = "bonus_db";
						notifBodyFull = context.getResources().getString(R.string.daily_bonus_generic);
						dayType = nextBonusDay;
					}
				}else if(isDailyBonusDay && currentTimestamp - game.getNextdailyClaimTime() < 0 && nextBonusDay > 1){
					SharedPreferences preferences = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
					String dateSent = preferences.getString("date_sent", "0");

					long timeSinceSpellingBee = Util.getCurrentTimestamp() - game.getSpellingBeePuzzleToPlay();
					boolean isWordBeePlayedRecently = false;
					if (timeSinceSpellingBee >= 0 && timeSinceSpellingBee < twoDays)
						isWordBeePlayedRecently = true;

					if (game.getShouldShowSpellingBeeNotif() && isWordBeePlayedRecently && (dateSent != null && !dateSent.equals(todaysDateStr)) && checkIfNotificationChannelIsEnabled(Constants.NOTIFICATION_CHANNEL_3, cohort, "daily_puzzle")) {
						notifKey = "daily_puzzle";
						notifBodyFull = context.getResources().getString(R.string.spelling_bee_generic);
						notifType = NOTIF_SPELLING_BEE;
					}else if(spinsToShow>0){
						notifKey = "spin_db";
						notifBodyFull = context.getResources().getString(R.string.spins_ready_full);
						notifType = NOTIF_SPINNER;
					}else{
						notifKey = "brain_db";
						notifBodyFull = context.getResources().getString(R.string.general_brain_workout);
						notifType = NOTIF_GENERAL_DAILY_BONUS_CALENDAR;
					}
					dayType = nextBonusDay;
				} else if(spinsToShow > 0) {
					notifBodyFull = context.getResources().getString(R.string.spins_ready_full);
					notifType = NOTIF_SPINNER;
					notifKey = "spin_db";
				} else {
					notifBodyFull = context.getResources().getString(R.string.general_brain_workout);
					notifType = NOTIF_GENERAL_DAILY_BONUS_CALENDAR;
					notifKey = "brain_db";
				}
				isLapserNotif = false;
				// Both texts are the same for current players, so builders and the text fallback
				// show one message.
				notifBody = notifBodyFull;
			} else {
				// Alarm 2 on events variant 1 for a new or one-day-combo player: the spin
				// notification, keyed spin rather than spin_db.
				notifBodyFull = context.getResources().getString(R.string.spins_ready_full);
				notifType = NOTIF_SPINNER;
				notifKey = "spin";
				notifBody = notifBodyFull;
			}
		} else { //lapsed player
			if(days < 0) {
				days += 365;
				cohort = "L" + days;
				trackDayValue = cohort;
			}

			// A lapsed player with sentRecently set returns here; the exception only lets the
			// current-player spin path through.
			if(eventNotifVariant == 1 && sentRecently) {
				Track.trackCounterNative("local", "not_sent", cohort, "sent_recently", "" + type, "" + lastNotif, "" + lastSenderNotif, "0", "");
				Analytics.notifNotSentEventFor(cohort, "" + type, "sent_recently");
				return;
			}

			Log.i("WordTrip", "Lapsed Days:" + days);

			// Rux schedule for eligible lapsed players with puzzles left. Days 1 to 6 each have
			// their own text, days 7 to 14 and 22 to 25 repeat rux_5, and days 0, 15 to 21 and 26
			// are dropped as other. From day 27 on, only every seventh day counted from 27 sends.
			if(isEligibleForRux && game.getPuzCompleted() < game.getTotalPuzzles()) {

				if(days < 27) {
					switch(days) {
						case 1:
							notifBody = context.getResources().getString(R.string.free_hint_tap_reveal);
							notifType = NOTIF_LETTER_HINT;
							notifKey = "new_hint";
							// The floating overlay is requested only on day 1 of this schedule and
							// only takes effect below API 26.
							showFloatingNotif = true;
							break;
						case 2:
							notifBody = context.getResources().getString(R.string.letter_revealed_1_full);
							notifType = NOTIF_LETTER_HINT;
							notifKey = "new_answer";
							break;
						case 3:
							notifBody = context.getResources().getString(R.string.rux_free_burst_hint);
							notifType = NOTIF_RUX_LAPSER;
							notifKey = "rux_1";
							break;
						case 4:
							notifBody = context.getResources().getString(R.string.rux_stuck_on_puzzle);
							notifType = NOTIF_RUX_LAPSER;
							notifKey = "rux_2";
							break;
						case 5:
							notifBody = context.getResources().getString(R.string.rux_special_hint);
							notifType = NOTIF_RUX_LAPSER;
							notifKey = "rux_3";
							break;
						case 6:
							notifBody = context.getResources().getString(R.string.rux_unlimited_hints);
							notifType = NOTIF_RUX_LAPSER;
							notifKey = "rux_4";
							break;
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							notifBody = context.getResources().getString(R.string.rux_free_burst_hint_today);
							notifType = NOTIF_RUX_LAPSER;
							notifKey = "rux_5";
							break;
						case 22:
						case 23:
						case 24:
						case 25:
							notifBody = context.getResources().getString(R.string.rux_free_burst_hint_today);
							notifType = NOTIF_RUX_LAPSER;
							notifKey = "rux_5";
							break;
						default:
							Track.trackCounterNative("local", "not_sent", cohort, "other", "" + type, "" + lastNotif, "" + comboDays, "1", "");
							Analytics.notifNotSentEventFor(cohort, "" + type, "other");
							return;
					}
					notifBodyFull = notifBody;
				} else {
					// Example: days 41 gives (41 - 27) % 14 = 0 and sends; days 34 gives 7 and
					// sends; days 30 gives 3 and is dropped as no_match.
					int recurDay = (days - 27) % 14;
					if(recurDay != 0 && recurDay != 7) {
						Track.trackCounterNative("local", "not_sent", cohort, "no_match", "" + type, "", "", "0", "");
						Analytics.notifNotSentEventFor(cohort, "" + type, "no_match");
						return;
					}
					if(game.getPuzCompleted() >= game.getTotalPuzzles())
						return;

					notifKey = "rux";
					notifBodyFull = context.getResources().getString(R.string.letter_revealed_full);
					notifBody = context.getResources().getString(R.string.notif_hint);
					notifType = NOTIF_RUX_LAPSER;
				}
			} else if(days < 27) {
				switch(days) {
					case 1:
					case 6:
					case 23:
						if(game.getPuzCompleted() >= game.getTotalPuzzles())
							return;
						notifKey = "hint";
						notifBodyFull = context.getResources().getString(R.string.letter_revealed_full);
						notifBody = context.getResources().getString(R.string.notif_hint);
						notifType = NOTIF_LETTER_HINT;
						showFloatingNotif = true;
						break;

					case 2:
					case 24:
						if(game.getPuzCompleted() >= game.getTotalPuzzles())
							return;
						notifKey = "hint";
						notifBody = context.getResources().getString(R.string.letter_revealed_1_full);
						notifBodyFull = notifBody;
						notifType = NOTIF_LETTER_HINT;
						break;

					case 3:    // also shows the daily bonus text on the floating notif
						if(persistentNotifsVariant == 3) {
							FloatingNotifService.setShouldShowDailyBonusText(true);
							showFloatingNotif = true;
						}
						// fall through
					case 8:
						notifKey = "bonus";
						notifBodyFull = context.getResources().getString(R.string.daily_bonus_full);
						notifBody = context.getResources().getString(R.string.daily_bonus);
						notifType = NOTIF_DAILY_BONUS;
						break;

					case 4:
					case 9:
					case 22:
						notifKey = "spin";
						notifBody = context.getResources().getString(R.string.feeling_lucky_full);
						notifBodyFull = notifBody;
						notifType = NOTIF_SPINNER;
						break;
					case 5:
						if(game.getPuzCompleted() >= game.getTotalPuzzles())
							return;
						// A failing country lookup or replace is logged and does not stop the
						// country notification.
						try {
							notifBodyFull = context.getResources().getString(R.string.finish_trip_full);
							notifBody = notifBodyFull.replace("%TEXT%", game.getCurCountry());
							notifBodyFull = notifBody;
						} catch (Exception e) {
							Log.e("WordTrip", "Exception", e);
						}
						notifKey = "country";
						notifType = NOTIF_COUNTRY;
						break;
					case 25:
						if(game.getPuzCompleted() >= game.getTotalPuzzles())
							return;
						notifKey = "new_puzzles";
						notifBody = context.getResources().getString(R.string.new_puzzles);
						notifBodyFull = context.getResources().getString(R.string.new_puzzles_full);
						notifType = NOTIF_PUZZLE_PREVIEW;
						break;
					case 7:
					case 13:
						if(game.getPuzCompleted() >= game.getTotalPuzzles())
							return;
						notifKey = "answer";
						notifBodyFull = context.getResources().getString(R.string.compass_full);
						// %TEXT% is filled with the current answer word, so the notification text
						// shows it.
						notifBodyFull = notifBodyFull.replace("%TEXT%", game.getAnsWord());
						notifBody = notifBodyFull;
						notifType = NOTIF_WORD_HINT;
						break;
					case 10:
					case 14:
						if(game.getPuzCompleted() >= game.getTotalPuzzles())
							return;
						notifKey = "brain";
						notifBodyFull = context.getResources().getString(R.string.brain_workout_full);
						notifBody = notifBodyFull;
						notifType = NOTIF_PUZZLE_PREVIEW;
						break;
					case 11:
						notifKey = "bonus";
						notifBodyFull = context.getResources().getString(R.string.daily_bonus_full);
						notifBody = context.getResources().getString(R.string.daily_bonus_reward);
						notifType = NOTIF_DAILY_BONUS;
						break;
					case 12:
						if(game.getPuzCompleted() >= game.getTotalPuzzles())
							return;
						notifKey = "hint";
						notifBodyFull = context.getResources().getString(R.string.letter_revealed_2_full);
						notifBody = context.getResources().getString(R.string.notif_hint);
						notifType = NOTIF_LETTER_HINT;
						break;
					default:
						Track.trackCounterNative("local", "not_sent", cohort, "other", "" + type, "" + lastNotif, "" + comboDays, "1", "");
						Analytics.notifNotSentEventFor(cohort, "" + type, "other");
						return;
				}
			} else {
				// Past day 26 the standard schedule alternates every seven days: offset 0 of each
				// 14-day cycle sends spins, offset 7 a hint. Example: days 27 spin, 34 hint, 41
				// spin.
				int recurDay = (days - 27) % 14;
				if(recurDay == 0) {
					notifKey = "spin";
					notifBody = context.getResources().getString(R.string.spins_ready_full);
					notifBodyFull = notifBody;
					notifType = NOTIF_SPINNER;
				} else if(recurDay == 7) {
					if(game.getPuzCompleted() >= game.getTotalPuzzles())
						return;
					notifKey = "hint";
					notifBodyFull = context.getResources().getString(R.string.letter_revealed_full);
					notifBody = context.getResources().getString(R.string.notif_hint);
					notifType = NOTIF_LETTER_HINT;
				} else {
					Track.trackCounterNative("local", "not_sent", cohort, "no_match", "" + type, "", "", "0", "");
					Analytics.notifNotSentEventFor(cohort, "" + type, "no_match");
					return;
				}
			}
			// Set only here, so every notification from this lapsed branch goes to channel 2 in
			// sendNotif and imageNotif.
			isLapserNotif = true;
		}
		// Floating overlay services are handled only below API 26. When no overlay was requested,
		// both services are stopped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if(!showFloatingNotif)
			{
				Intent mintent = new Intent(context, FloatingNotifService.class);
				context.stopService(mintent);

				Intent intent = new Intent(context, PersistentNotifService.class);
				context.stopService(intent);
			}
			else
			{
				// The overlay starts only with a nonzero persistent-notifs variant, overlay
				// permission, and the app not live or paused; variants 2 and 3 also add a close
				// button.
				if(persistentNotifsVariant != 0 && canDrawOverlay && (!appLive || appPaused)) {
					Log.i("WordTrip","app not in foreground , so starting the service again");


					if (persistentNotifsVariant == 2 || persistentNotifsVariant == 3) {
						FloatingNotifService.setShouldAddChatHeadCloseButton(true);
					}


					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
					{
						Intent mintent = new Intent(context, FloatingNotifService.class);
						context.startForegroundService(mintent);
					} else {
						Intent mintent = new Intent(context, FloatingNotifService.class);
						context.startService(mintent);
					}
					// The overlay start is counted as its own sent event, apart from the
					// notification counted in sendNotif.
					Track.trackCounterNative("local", "sent", cohort, "hint", "", "floating_notif", "", "1", "");
				}
			}
		}

		// isLateEvening is false, so a successful send updates lastDailyNotif and starts the
		// 12-hour gap; cohortDays travels as days for the layout choices.
		sendNotif(cohort, notifKey, type, gameName, notifBody, notifBodyFull, notifType, false, nextBonusDay, dayType, cohortDays);
	}

	private void handleAlarmAfter(int type) {
		Log.i("WordTrip", "Handling alarm after");
	}

	/**
	 * Returns true and counts sent_recently when the last daily notification is under 12 * 60 * 60
	 * = 43200 seconds old; the cohort slot carries the raw combo count.
	 */
	private boolean wasSentRecently(int type) {
		int comboDays = game.getConsecutiveLogins();
		long lastNotif = flags.getLastDailyNotif();
		long lastSenderNotif = flags.getLastSenderNotif();
		long currentTimestamp = Util.getCurrentTimestamp();

		if(currentTimestamp - lastNotif < (12 * 60 * 60))
		{
			Track.trackCounterNative("local", "not_sent", "" + comboDays, "sent_recently", "" + type, "" + lastNotif, "" + lastSenderNotif, "0", "");
			return true;
		}
		return false;
	}

	/**
	 * Registers six channels, all at high importance, in one call on API 26 and above. Registering
	 * an existing channel id again does not reset an importance the user has changed, so running
	 * this on every alarm keeps those choices.
	 */
	private void createNotificationChannel() {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			List<NotificationChannel> notificationChannels = new ArrayList<>();

			NotificationChannel channel1 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_1, Constants.NOTIFICATION_CHANNEL_1_NAME,
					NotificationManager.IMPORTANCE_HIGH);

			NotificationChannel channel2 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_2, Constants.NOTIFICATION_CHANNEL_2_NAME,
					NotificationManager.IMPORTANCE_HIGH);

			NotificationChannel channel3 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_3, Constants.NOTIFICATION_CHANNEL_3_NAME,
					NotificationManager.IMPORTANCE_HIGH);

			NotificationChannel channel4 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_4, Constants.NOTIFICATION_CHANNEL_4_NAME,
					NotificationManager.IMPORTANCE_HIGH);

			NotificationChannel channel5 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_5, Constants.NOTIFICATION_CHANNEL_5_NAME,
					NotificationManager.IMPORTANCE_HIGH);

			NotificationChannel channel6 = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_6, Constants.NOTIFICATION_CHANNEL_6_NAME,
					NotificationManager.IMPORTANCE_HIGH);

			notificationChannels.add(channel1);
			notificationChannels.add(channel2);
			notificationChannels.add(channel3);
			notificationChannels.add(channel4);
			notificationChannels.add(channel5);
			notificationChannels.add(channel6);
			notificationManager.createNotificationChannels(notificationChannels);
		}
	}

	/* checks whether the given notification channel is enabled on Android O and higher.
	On older versions it always returns true.
	 */
	private boolean checkIfNotificationChannelIsEnabled(String notificationChannel, String cohort, String notifKey) {


		// Needs createNotificationChannel to have run first, because the lookup expects the
		// channel to exist. A blocked channel is counted under CHANNEL_BLOCKED with its display
		// name before returning false.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			if (notificationManager.getNotificationChannel(notificationChannel).getImportance() != NotificationManager.IMPORTANCE_NONE) {

				return true;
			} else {
				Track.trackCounterNative("local", Constants.CHANNEL_BLOCKED, cohort, notifKey, "" + notificationManager.getNotificationChannel(notificationChannel).getName(), "", "", "1", "");
				return false;
			}
		}
		return true;
	}

	/**
	 * Final gate and poster, returning true only when a notification was actually posted. Events
	 * variant 0 takes the first block, which adds event and daily-bonus-calendar rules; any other
	 * variant takes the simpler block after it. Both skip while the app is in front outside test
	 * mode, enforce the daily cap, drop a second daily puzzle on the same day, check that
	 * notifications and the target channel are on, then post under the fixed id 10009 and update
	 * counters, flags and tracking.
	 */
	private boolean sendNotif(String cohort, String notifKey, int type, String gameName, String notifBody, String notifBodyFull, int notifType, boolean isLateEvening, int nextBonusDay, int dayType, int days) {
		if(game.getEventsNotifVariant() == 0) { // here we are handling the spelling bee, dbc control and adding event related notifs in the same.

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
			String todaysDateStr = simpleDateFormat.format(calendar.getTime());

			SharedPreferences calendarPrefs = context.getSharedPreferences("calanderPrefs", Context.MODE_PRIVATE);
			boolean isCalendarSent = calendarPrefs.getBoolean("calander_sent", false);
			String dateSent = calendarPrefs.getString("date_sent", "01/01/2000");

			SharedPreferences preferences = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
			int notifSent = preferences.getInt("notif_sent", 0);
			String spellingBeeDateSent = preferences.getString("date_sent", "01/01/2000");


			// A date from an earlier day resets the calendar-sent flag; today's date is written
			// back at once so later reads this day agree.
			if (dateSent != null && !dateSent.equals(todaysDateStr))
				isCalendarSent = false;

			calendarPrefs.edit().putString("date_sent", todaysDateStr).putBoolean("calander_sent", isCalendarSent).apply();

			// Everything below runs only when the app is not live, paused, or in test mode;
			// otherwise the else branch counts app_open.
			if (!appLive || appPaused || inTestMode) {
				boolean isDailyBonusNotif = false;

				// Kinds that count as the day's daily bonus for the event rule below:
				// NOTIF_DAILY_BONUS and NOTIF_SPINNER.
				int[] dailyBonusNotifs = new int[]{NOTIF_DAILY_BONUS, NOTIF_SPINNER};
				for (int notif : dailyBonusNotifs) {
					if (notifType == notif) {
						isDailyBonusNotif = true;
						break;
					}
				}

				boolean isCalendarNotif = notifType == NOTIF_DAILY_BONUS_CALENDAR;
				boolean isEventEndNotif = notifType == NOTIF_EVENT_EXPIRE || notifType == NOTIF_EVENT_OVER;

				// Event end and expire notices are the only kinds allowed past a reached daily
				// limit.
				if (isDailyNotifLimitReached() && !isEventEndNotif) { // event end/expire notifs may still go out after the daily limit
					Track.trackCounterNative("local", "not_sent", cohort, notifKey, "limit_reached", textOrImage, "", "1", "");
					return false;
				}

				// Daily puzzle rotation: at most one per day, and the stored index advances modulo
				// 4. Example: notif_sent 3 sends key daily_puzzle4 and stores 0. The new index is
				// saved only after posting, so getSpellingBeeNotif still sees the old one when
				// building images.
				int nextNotifSent = notifSent;
				if (notifType == NOTIF_SPELLING_BEE) {
					if (spellingBeeDateSent != null && spellingBeeDateSent.equals(todaysDateStr)) { //try to send only once per day
						return false;
					}
					nextNotifSent = (notifSent + 1) % 4;
				}

				int[] eventNotifsArray = new int[]{
						NOTIF_EVENT_CAN_OVERTAKE,
						NOTIF_EVENT_CLOSE_PODIUM,
						NOTIF_EVENT_OVERTAKE,
						NOTIF_EVENT_PODIUM,
						NOTIF_EVENT_CONTINUE,
						NOTIF_EVENT_ENDING,
						NOTIF_EVENT_CHEST_UNLOCKED,
						NOTIF_EVENT_CHEST_CLOSE,
						NOTIF_EVENT_CHEST_HUNT
				};

				boolean isEventRunning = false;

				// The event end time is stored in seconds and compared in milliseconds, hence the
				// * 1000.
				if (Event.load() && Event.isUserPutInLeaderboard()) {
					long eventEndTimeStamp = Event.getEventEndTimestamp() * 1000;

					if (eventEndTimeStamp != 0 && Util.getCurrentTimestampMs() < eventEndTimeStamp) { // event is still running
						for (int notif : eventNotifsArray) {
							if (notifType == notif) {
								isEventRunning = true;
								break;
							}
						}

						boolean isCalendarSlotActive = false;
						// The calendar slot is open when the calendar variant is 0 or the next
						// reward day is the first.
						if (game.getDBCVariant() == 0 || game.getNextDailyRewardDay() == 1) isCalendarSlotActive = true;

						// While an event runs, only event notifications, event end notices,
						// calendar notifications, and a daily bonus kind in an open slot not yet
						// used today get through. Example with the slot open: a spinner before any
						// calendar send today passes; a second spinner that day is dropped as
						// event_on.
						if (!isEventEndNotif && !isEventRunning && (!isDailyBonusNotif || !isCalendarSlotActive || isCalendarSent) && !isCalendarNotif) {
							Track.trackCounterNative("local", "not_sent", cohort, notifKey, "event_on", textOrImage, "", "1", "");
							Log.d("WordTrip", "Event Notification:  notif limit: event running, not sending any other notifs");
							return false;
						} else {
							Log.d("WordTrip", "Event Notification:  proceeding as the condition is met " + isEventEndNotif + " " + isEventRunning + " " + isDailyBonusNotif + " " + isCalendarNotif + " " + isCalendarSent + " " + isCalendarSlotActive);
						}
					}
				}

				// An event notification waits until today's calendar or daily bonus notification
				// has gone out, or until checkDailyBonusClaimedOrSent found the bonus claimed.
				if(isEventRunning && isCalendarSent == false){
					Log.d("WordTrip", "Event Notification: cancelling event notif on waiting for dbc notif");
					Track.trackCounterNative("local", "not_sent", cohort, notifKey, "event_others", textOrImage, "", "1", "");
					return false;
				}

				// A daily bonus or calendar kind marks today's slot as used, which then lets event
				// notifications through.
				isCalendarSent = (isDailyBonusNotif || isCalendarNotif) ? true : isCalendarSent;

				calendarPrefs.edit().putString("date_sent", todaysDateStr).putBoolean("calander_sent", isCalendarSent).apply();


				Intent intentToStartApp1 = new Intent(context, AppActivity.class);
				intentToStartApp1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //so that the existing activity is called again


				Bundle bundle2start = new Bundle();
				bundle2start.putString("from", "local");
				// First guess at the label, used for the click bundle; getNotif overwrites it
				// later and that value goes to the tracking counters.
				textOrImage = "image";
				if (notifType == NOTIF_ORDINARY) {
					textOrImage = "text";
				}

				if (notifType == NOTIF_BOOSTER || notifType == NOTIF_STARTER) {
					textOrImage = "text";
				}

				// Calendar notifications carry the reward day in the bundle's dayType.
				if (notifType == NOTIF_DAILY_BONUS_CALENDAR) { //shows the reward day value
					dayType = nextBonusDay;
				}

				// The key gets the one-based index, for example daily_puzzle1 for a stored 0.
				if (notifType == NOTIF_SPELLING_BEE) {
					notifSent = (notifSent + 1);
					notifKey += String.valueOf(notifSent);
				}


				try {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						// Channel chosen for the enabled check: lapsed notifications use channel
						// 2, starter and booster channel 5, event and single-event kinds channel
						// 4, daily bonus kinds channel 1, daily quest channel 2, daily puzzle
						// channel 3, VIP channel 6, and anything else the channel 1 default.
						String channel = Constants.NOTIFICATION_CHANNEL_1;

						if (isLapserNotif) {
							channel = Constants.NOTIFICATION_CHANNEL_2;
						} else if (notifType == NOTIF_BOOSTER || notifType == NOTIF_STARTER) {
							channel = Constants.NOTIFICATION_CHANNEL_5;
						} else if (notifType == NOTIF_EVENT_CAN_OVERTAKE
								|| notifType == NOTIF_EVENT_CLOSE_PODIUM
								|| notifType == NOTIF_EVENT_OVERTAKE
								|| notifType == NOTIF_EVENT_PODIUM
								|| notifType == NOTIF_EVENT_CONTINUE
								|| notifType == NOTIF_EVENT_OVER
								|| notifType == NOTIF_EVENT_EXPIRE
								|| notifType == NOTIF_EVENT_ENDING
								|| notifType == NOTIF_EVENT_CHEST_CLOSE
								|| notifType == NOTIF_EVENT_CHEST_UNLOCKED
								|| notifType == NOTIF_EVENT_CHEST_HUNT
								|| notifType == NOTIF_JIGSAW_PROGRESS1
								|| notifType == NOTIF_JIGSAW_PROGRESS2
								|| notifType == NOTIF_QUOTES_COMPLETION
								|| notifType == NOTIF_QUOTES_LOSS_AVERSION) {
							channel = Constants.NOTIFICATION_CHANNEL_4;
						} else if (notifType == NOTIF_DAILY_BONUS || notifType == NOTIF_DAILY_BONUS_CALENDAR || notifType == NOTIF_GENERAL_DAILY_BONUS_CALENDAR || notifType == NOTIF_SPINNER) {
							channel = Constants.NOTIFICATION_CHANNEL_1;
						} else if (notifType == NOTIF_DAILY_QUEST) {
							channel = Constants.NOTIFICATION_CHANNEL_2;
						} else if (notifType == NOTIF_SPELLING_BEE) {
							channel = Constants.NOTIFICATION_CHANNEL_3;
						} else if (notifType == NOTIF_VIP) {
							channel = Constants.NOTIFICATION_CHANNEL_6;
						}

						if (notificationManager != null) {
							// Notifications turned off for the whole app are counted as
							// GAME_BLOCKED and a blocked channel as CHANNEL_BLOCKED; either stops
							// the send. An exception in this block is only logged and the send
							// continues.
							if (notificationManager.areNotificationsEnabled()) {
								if (notificationManager.getNotificationChannel(channel).getImportance() != NotificationManager.IMPORTANCE_NONE) {
									Track.trackCounterNative("local", Constants.CHANNEL_ACTIVE, cohort, notifKey, "" + notificationManager.getNotificationChannel(channel).getName(), "", "", "1", "");
								} else {
									Track.trackCounterNative("local", Constants.CHANNEL_BLOCKED, cohort, notifKey, "" + notificationManager.getNotificationChannel(channel).getName(), "", "", "1", "");
									return false;
								}
							} else {
								Track.trackCounterNative("local", Constants.GAME_BLOCKED, cohort, notifKey, "" + notificationManager.getNotificationChannel(channel).getName(), "", "", "1", "");
								return false;
							}
						}
					}
				} catch (Exception e) {
					Analytics.logException(e);
				}

				String dayValue = "";
				// dayType 0 leaves the bundle's dayType empty.
				if (dayType > 0) {
					dayValue = "" + dayType;
				}

				// The cohort, key, alarm number, label and day go on the click intent and match
				// the values in the click tracking log line below.
				bundle2start.putString("day", cohort);
				bundle2start.putString("notifName", notifKey);
				bundle2start.putString("alarmNo", "" + type);
				bundle2start.putString("textOrImage", textOrImage);
				bundle2start.putString("dayType", dayValue);

				intentToStartApp1.putExtras(bundle2start);
				lastNotifBundle = bundle2start;

				Log.i("WordTrip", "Click tracking - on send:" + cohort + ":" + notifKey + ":" + type + ":" + textOrImage + ":" + notifType + ":" + dayValue);
				// The request code is the current time in seconds cast to int. PendingIntents that
				// differ only in extras match each other, so a fresh code per second keeps
				// FLAG_UPDATE_CURRENT from rewriting an earlier notification's extras.
				int pendingIntentCode = (int) Util.getCurrentTimestamp();

				PendingIntent resultIntent = PendingIntent.getActivity(this.context, pendingIntentCode, intentToStartApp1, PendingIntent.FLAG_UPDATE_CURRENT);

				// Recorded before posting: event kinds mark the event_notification entry true, all
				// others false.
				setNotifTriggered(notifType, this.context);

				// The fixed id 10009 means each post replaces the previous notification from this
				// receiver.
				notificationManager.notify(10009, getNotif(resultIntent, gameName, notifBody, notifBodyFull, notifType, nextBonusDay, days));
				incDailyNotifSent();

				if (notifType == NOTIF_SPELLING_BEE) {
					preferences.edit().putString("date_sent", todaysDateStr)
							.putInt("notif_sent", nextNotifSent)
							.apply();
				}


				// Log entries have the form cohort-key-seconds, for example C3-spin_db-5000, with
				// a leading colon when the stored log already has content; only the new entry is
				// passed to save.
				String notifsLogStr = notifsLog.getNotifsLogStr();

				if (notifsLogStr.length() == 0)
					notifsLogStr = cohort + "-" + notifKey + "-" + Util.getCurrentTimestamp();
				else
					notifsLogStr = ":" + cohort + "-" + notifKey + "-" + Util.getCurrentTimestamp();

				try {
					notifsLog.save(notifsLogStr);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				long lastDailyNotif = Util.getCurrentTimestamp();
				// Only sends from handleDailyNotif pass isLateEvening false, so only they move
				// lastDailyNotif and start the 12-hour gap.
				if (!isLateEvening) {
					try {
						flags.setLastDailyNotif(lastDailyNotif);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Event sends move lastEventNotif, which feeds the three-hour gap in
				// handleEventNotif.
				if (isEventRunning) {
					try {
						flags.setLastEventNotif(lastDailyNotif);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				flags.save("alarm");
				Track.trackCounterNative("local", "sent", cohort, notifKey, "" + type, textOrImage, dayValue, "1", "");

				Analytics.notifSentEventFor(cohort, "" + type, notifKey, textOrImage);
				return true;
			} else {
				// App in front and not paused: nothing is posted.
				Track.trackCounterNative("local", "not_sent", cohort, notifKey, "app_open", textOrImage, "", "1", "");
				return false;
			}
		}
		// Path for events variants other than 0: no event or calendar rules, only the foreground
		// check, daily limit, once-per-day daily puzzle rule and channel checks.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String todaysDateStr = simpleDateFormat.format(calendar.getTime());

		SharedPreferences preferences = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
		int notifSent = preferences.getInt("notif_sent", 0);
		String dateSent = preferences.getString("date_sent", "01/01/2000");
		int nextNotifSent = notifSent;
		if (notifType == NOTIF_SPELLING_BEE) {
			if (dateSent != null && dateSent.equals(todaysDateStr)) { //try to send only once per day
				return false;
			}
			nextNotifSent = (notifSent + 1) % 4;
		}

		// The label here follows the kind: plain-text kinds, events and single-event kinds are
		// text unless the image experiment is on.
		textOrImage = "image";

		if (notifType == NOTIF_ORDINARY ) {
			textOrImage = "text";
		}

		if (notifType == NOTIF_BOOSTER || notifType == NOTIF_STARTER) {
			textOrImage = "text";
		} else if (notifType == NOTIF_DAILY_BONUS_CALENDAR) { //shows the reward day value
			dayType = nextBonusDay;
		} else if (notifType == NOTIF_SPELLING_BEE) {
			notifSent = (notifSent + 1);
			notifKey += String.valueOf(notifSent);
		} else if (notifType == NOTIF_JIGSAW_PROGRESS1 || notifType == NOTIF_JIGSAW_PROGRESS2
				|| notifType == NOTIF_QUOTES_COMPLETION || notifType == NOTIF_QUOTES_LOSS_AVERSION) {
			textOrImage = "text";
		}

		boolean isEvent = false;

		// isEvent also marks the send for lastEventNotif below; NOTIF_EVENT_OVER is not in this
		// list.
		if (notifType == NOTIF_EVENT_CAN_OVERTAKE
				|| notifType == NOTIF_EVENT_CLOSE_PODIUM
				|| notifType == NOTIF_EVENT_OVERTAKE
				|| notifType == NOTIF_EVENT_PODIUM
				|| notifType == NOTIF_EVENT_CONTINUE
				|| notifType == NOTIF_EVENT_ENDING
				|| notifType == NOTIF_EVENT_EXPIRE
				|| notifType == NOTIF_EVENT_CHEST_CLOSE
				|| notifType == NOTIF_EVENT_CHEST_UNLOCKED
				|| notifType == NOTIF_EVENT_CHEST_HUNT) {
			textOrImage = "text";
			isEvent = true;
		}

		// With the image experiment on, event and jigsaw kinds are labelled image, matching
		// getNotif, which builds their image layouts only in that case; quotes kinds stay text.
		if(Event.isValidEventImageNotificationExperiment()){ // if the condition is true then set to image for valid event notifications
			switch (notifType) {
				case NOTIF_EVENT_CAN_OVERTAKE:
				case NOTIF_EVENT_CLOSE_PODIUM:
				case NOTIF_EVENT_OVERTAKE:
				case NOTIF_EVENT_PODIUM:
				case NOTIF_EVENT_CONTINUE:
				case NOTIF_EVENT_ENDING:
				case NOTIF_EVENT_EXPIRE:
				case NOTIF_EVENT_CHEST_CLOSE:
				case NOTIF_EVENT_CHEST_UNLOCKED:
				case NOTIF_EVENT_CHEST_HUNT:
				case NOTIF_JIGSAW_PROGRESS1:
				case NOTIF_JIGSAW_PROGRESS2:
					textOrImage = "image";
					break;
			}
		}


		// Test mode posts even while the app is in front.
		if (!inTestMode && (appLive && !appPaused)) {
			Track.trackCounterNative("local", "not_sent", cohort, notifKey, "app_open", textOrImage, "", "1", "");
			return false;
		} else {
			// Here the daily limit has no exception for event end notices.
			if (isDailyNotifLimitReached()) {
				Track.trackCounterNative("local", "not_sent", cohort, notifKey, "limit_reached", textOrImage, "", "1", "");
				return false;
			}

			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					String channel = Constants.NOTIFICATION_CHANNEL_1;

					if (isLapserNotif) {
						channel = Constants.NOTIFICATION_CHANNEL_2;
					} else if (notifType == NOTIF_BOOSTER || notifType == NOTIF_STARTER) {
						channel = Constants.NOTIFICATION_CHANNEL_5;
					} else if (notifType == NOTIF_EVENT_CAN_OVERTAKE
							|| notifType == NOTIF_EVENT_CLOSE_PODIUM
							|| notifType == NOTIF_EVENT_OVERTAKE
							|| notifType == NOTIF_EVENT_PODIUM
							|| notifType == NOTIF_EVENT_CONTINUE
							|| notifType == NOTIF_EVENT_OVER
							|| notifType == NOTIF_EVENT_EXPIRE
							|| notifType == NOTIF_EVENT_ENDING
							|| notifType == NOTIF_EVENT_CHEST_CLOSE
							|| notifType == NOTIF_EVENT_CHEST_UNLOCKED
							|| notifType == NOTIF_EVENT_CHEST_HUNT
							|| notifType == NOTIF_JIGSAW_PROGRESS1
							|| notifType == NOTIF_JIGSAW_PROGRESS2
							|| notifType == NOTIF_QUOTES_COMPLETION
							|| notifType == NOTIF_QUOTES_LOSS_AVERSION) {
						channel = Constants.NOTIFICATION_CHANNEL_4;
					} else if (notifType == NOTIF_DAILY_BONUS || notifType == NOTIF_DAILY_BONUS_CALENDAR || notifType == NOTIF_GENERAL_DAILY_BONUS_CALENDAR || notifType == NOTIF_SPINNER) {
						channel = Constants.NOTIFICATION_CHANNEL_1;
					} else if (notifType == NOTIF_DAILY_QUEST) {
						channel = Constants.NOTIFICATION_CHANNEL_2;
					} else if (notifType == NOTIF_SPELLING_BEE) {
						channel = Constants.NOTIFICATION_CHANNEL_3;
					} else if (notifType == NOTIF_VIP) {
						channel = Constants.NOTIFICATION_CHANNEL_6;
					}

					if (notificationManager != null) {
						if (notificationManager.areNotificationsEnabled()) {
							if (notificationManager.getNotificationChannel(channel).getImportance() != NotificationManager.IMPORTANCE_NONE) {
								Track.trackCounterNative("local", Constants.CHANNEL_ACTIVE, cohort, notifKey, "" + notificationManager.getNotificationChannel(channel).getName(), "", "", "1", "");
							} else {
								Track.trackCounterNative("local", Constants.CHANNEL_BLOCKED, cohort, notifKey, "" + notificationManager.getNotificationChannel(channel).getName(), "", "", "1", "");
								return false;
							}
						} else {
							Track.trackCounterNative("local", Constants.GAME_BLOCKED, cohort, notifKey, "" + notificationManager.getNotificationChannel(channel).getName(), "", "", "1", "");
							return false;
						}
					}
				}

			} catch (Exception e) {
				Analytics.logException(e);
			}

			String dayValue = "";
			if (dayType > 0) {
				dayValue = "" + dayType;
			}

			Intent intentToStartApp1 = new Intent(context, AppActivity.class);

			intentToStartApp1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			Bundle bundle2Start =  new Bundle();
			bundle2Start.putString("from", "local");
			bundle2Start.putString("day", cohort);
			bundle2Start.putString("notifName", notifKey);
			bundle2Start.putString("alarmNo", "" + type);
			bundle2Start.putString("textOrImage", textOrImage);
			bundle2Start.putString("dayType", dayValue);



			intentToStartApp1.putExtras(bundle2Start);
			lastNotifBundle = bundle2Start;

			Log.i("WordTrip", "Click tracking - on send:" + cohort + ":" + notifKey + ":" + type + ":" + textOrImage + ":" + notifType + ":" + dayValue);

			int pendingIntentCode = (int) Util.getCurrentTimestamp();

			PendingIntent resultIntent = PendingIntent.getActivity(this.context, pendingIntentCode, intentToStartApp1, PendingIntent.FLAG_UPDATE_CURRENT);
			setNotifTriggered(notifType, this.context);

			notificationManager.notify(10009, getNotif(resultIntent, gameName, notifBody, notifBodyFull, notifType, nextBonusDay, days));
			incDailyNotifSent();

			if (notifType == NOTIF_SPELLING_BEE) {
				preferences.edit().putString("date_sent", todaysDateStr)
						.putInt("notif_sent", nextNotifSent)
						.apply();
			}

			long lastDailyNotif = Util.getCurrentTimestamp();
			if (!isLateEvening) {
				try {
					flags.setLastDailyNotif(lastDailyNotif);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (isEvent) {
				try {
					flags.setLastEventNotif(lastDailyNotif);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			flags.save("alarm");
			Track.trackCounterNative("local", "sent", cohort, notifKey, "" + type, textOrImage, dayValue, "1", "");

			Analytics.notifSentEventFor(cohort, "" + type, notifKey, textOrImage);

			Log.i("WordTrip", "Notification sent successfully " + notifKey);
			return true;
		}
	}

	/**
	 * Plain text notification built with the compat builder: compass_word as large icon,
	 * auto-cancel, alert once. Channel 5 for starter and booster, channel 4 for event and
	 * single-event kinds, channel 1 for everything else; isLapserNotif is not read here.
	 */
	private Notification commonNotif(PendingIntent pi, String gameName, String notifBody, int type) {
		Resources res = this.context.getResources();
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.compass_word);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, Constants.NOTIFICATION_CHANNEL_1)
				.setContentTitle(gameName)
				.setContentText(notifBody)
				.setContentIntent(pi)
				.setLargeIcon(bm)
				.setSmallIcon(R.mipmap.icon_notif)
				.setOnlyAlertOnce(true)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String channelToShow = Constants.NOTIFICATION_CHANNEL_1;

			if (type == NOTIF_BOOSTER || type == NOTIF_STARTER) {
				channelToShow = Constants.NOTIFICATION_CHANNEL_5;
			} else if (type == NOTIF_EVENT_CAN_OVERTAKE
					|| type == NOTIF_EVENT_CLOSE_PODIUM
					|| type == NOTIF_EVENT_OVERTAKE
					|| type == NOTIF_EVENT_PODIUM
					|| type == NOTIF_EVENT_CONTINUE
					|| type == NOTIF_EVENT_OVER
					|| type == NOTIF_EVENT_ENDING
					|| type == NOTIF_EVENT_EXPIRE
					|| type == NOTIF_EVENT_CHEST_CLOSE
					|| type == NOTIF_EVENT_CHEST_UNLOCKED
					|| type == NOTIF_EVENT_CHEST_HUNT
					|| type == NOTIF_JIGSAW_PROGRESS1
					|| type == NOTIF_JIGSAW_PROGRESS2
					|| type == NOTIF_QUOTES_COMPLETION
					|| type == NOTIF_QUOTES_LOSS_AVERSION) {
				channelToShow = Constants.NOTIFICATION_CHANNEL_4;
			}

			mBuilder.setChannelId(channelToShow);
		}

		Notification notification = mBuilder.build();
		// Set after building so the label matches the builder that ran.
		textOrImage = "text";
		return notification;
	}

	/**
	 * Image notification on the platform builder: contentView becomes the collapsed view and
	 * bigContentView is set on the built notification for the expanded view. The title is the
	 * message each caller passes. Channel: lapsed notifications 2, daily bonus kinds 1, daily
	 * quest 2, daily puzzle 3, VIP 6, and every other kind 4.
	 */
	@SuppressLint("NewApi")
	private Notification imageNotif(PendingIntent pi, String title, RemoteViews bigContentView, RemoteViews contentView, int type) {
		textOrImage = "image";
		Resources res = this.context.getResources();
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.compass_word);

		Notification.Builder mBuilder = new Notification.Builder(this.context)
				.setContentTitle(title)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setLargeIcon(bm)
				.setSmallIcon(R.mipmap.icon_notif);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String channelToShow = Constants.NOTIFICATION_CHANNEL_1;

			if (isLapserNotif) {
				channelToShow = Constants.NOTIFICATION_CHANNEL_2;
			} else if (type == NOTIF_DAILY_BONUS || type == NOTIF_DAILY_BONUS_CALENDAR || type == NOTIF_GENERAL_DAILY_BONUS_CALENDAR || type == NOTIF_SPINNER) {
				channelToShow = Constants.NOTIFICATION_CHANNEL_1;
			} else if (type == NOTIF_DAILY_QUEST) {
				channelToShow = Constants.NOTIFICATION_CHANNEL_2;
			} else if (type == NOTIF_SPELLING_BEE) {
				channelToShow = Constants.NOTIFICATION_CHANNEL_3;
			} else if (type == NOTIF_VIP) {
				channelToShow = Constants.NOTIFICATION_CHANNEL_6;
			} else {
				channelToShow = Constants.NOTIFICATION_CHANNEL_4;
			}

			mBuilder.setChannelId(channelToShow);
		}

		if (contentView != null) {
			mBuilder.setContent(contentView);
		}

		Notification notification = mBuilder.build();

		// Assigned after build because the expanded view is set on the notification object itself;
		// a null view keeps the default.
		if (bigContentView != null) {
			notification.bigContentView = bigContentView;
		}

		return notification;
	}

	/**
	 * Spinner image: the generic small layout with spinner pictures and a play target; the large
	 * layout is used as is.
	 */
	private Notification getSpinnerNotif(PendingIntent pi, String message, int type) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.notif_spinner_large_new);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.notif_generic);
		smallViews.setOnClickPendingIntent(R.id.lets_play, pi);
		smallViews.setImageViewResource(R.id.image_1, R.drawable.small_spinner);
		smallViews.setImageViewResource(R.id.image_2, R.drawable.spins_ready);
		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Country image: both views show the next country name in rgb(165, 4, 135) with a play target.
	 */
	private Notification getCountryNotif(PendingIntent pi, String message, int type) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.country_unlock);

		bigViews.setTextViewText(R.id.country_unlock_4, game.getNextCountry());
		bigViews.setTextColor(R.id.country_unlock_4, Color.rgb(165,4,135));
		bigViews.setOnClickPendingIntent(R.id.lets_play, pi);

		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.country_unlock_small);
		smallViews.setTextViewText(R.id.country_unlock_small_4, game.getNextCountry());
		smallViews.setTextColor(R.id.country_unlock_small_4, Color.rgb(165,4,135));
		smallViews.setOnClickPendingIntent(R.id.lets_play, pi);

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	private Notification getWordRevealNotif(PendingIntent pi, String message, int type) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.word_or_letter_hint_large);
		bigViews.setOnClickPendingIntent(R.id.lets_play, pi);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.word_or_letter_hint_small);
		smallViews.setOnClickPendingIntent(R.id.lets_play, pi);

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Letter hint image. A Rux-eligible lapsed player on day 2 gets the Rux hint layouts instead
	 * of the standard ones; clicks go to the same intent either way.
	 */
	private Notification getHintRevealNotif(PendingIntent pi, String message, int type, int days) {
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.letter_hint_small);
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.letter_hint_large);
		if(isRuxEligible && isLapserNotif) {
			if(days == 2) {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.rux_hint_reveal_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.rux_hint_reveal_small);
			}
		}
		smallViews.setOnClickPendingIntent(R.id.lets_play, pi);
		bigViews.setOnClickPendingIntent(R.id.lets_play, pi);

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Daily bonus image: gift and daily bonus pictures on the generic small layout; the large
	 * layout is used as is.
	 */
	private Notification getDailyBonusNotif(PendingIntent pi, String message, int type) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.notif_daily_bonus_new);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.notif_generic);
		smallViews.setOnClickPendingIntent(R.id.lets_play, pi);
		smallViews.setImageViewResource(R.id.image_1, R.drawable.gift);
		smallViews.setImageViewResource(R.id.image_2, R.drawable.daily_bonus);
		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Brain workout image: the small layout's play target reads PLAY NOW at 17sp.
	 */
	private Notification getBrainNotif(PendingIntent pi, String message, int type) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.notif_brain_large_new);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.notif_generic);
		smallViews.setOnClickPendingIntent(R.id.lets_play, pi);

		smallViews.setTextViewText(R.id.lets_play, "PLAY NOW");
		smallViews.setTextViewTextSize(R.id.lets_play, TypedValue.COMPLEX_UNIT_SP, 17);

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Daily quest image: dedicated large and small layouts, both with a play target.
	 */
	private Notification getDailyQuestNotif(PendingIntent pi, String message, int type) {


		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.notif_dailyquest);
		bigViews.setOnClickPendingIntent(R.id.lets_play, pi);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.notif_dailyquest_small);
		smallViews.setOnClickPendingIntent(R.id.lets_play, pi);
		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Calendar image chosen by reward day: days 1 and 2 have their own large layouts, 3 to 7 fill
	 * the generic one with day pictures, day 7 also swaps the backgrounds, and any other day uses
	 * generic box art. The title comes from the day's own string; no message parameter is taken.
	 */
	private Notification getDailyBonusCalendarNotif(PendingIntent pi, int nextBonusDay, int type) {
		RemoteViews bigViews = null, smallViews = null;
		String notifBody;
		switch (nextBonusDay) {
			case 1: {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

				notifBody = context.getResources().getString(R.string.daily_bonus_day1);
			}
			break;

			case 2: {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day2_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

				smallViews.setImageViewResource(R.id.small_day_2, R.drawable.box_day2);
				smallViews.setImageViewResource(R.id.small_day_3, R.drawable.small_day2);

				notifBody = context.getResources().getString(R.string.daily_bonus_day2);
			}
			break;

			case 3: {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_generic_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

				bigViews.setImageViewResource(R.id.big_day1_2, R.drawable.box_day3);
				bigViews.setImageViewResource(R.id.big_day1_3, R.drawable.big_day3);
				smallViews.setImageViewResource(R.id.small_day_2, R.drawable.box_day3);
				smallViews.setImageViewResource(R.id.small_day_3, R.drawable.small_day3);

				notifBody = context.getResources().getString(R.string.daily_bonus_day3);
			}
			break;

			case 4: {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_generic_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

				bigViews.setImageViewResource(R.id.big_day1_2, R.drawable.box_day4);
				bigViews.setImageViewResource(R.id.big_day1_3, R.drawable.big_day4);
				smallViews.setImageViewResource(R.id.small_day_2, R.drawable.box_day4);
				smallViews.setImageViewResource(R.id.small_day_3, R.drawable.small_day4);

				notifBody = context.getResources().getString(R.string.daily_bonus_day4);
			}
			break;

			case 5: {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_generic_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

				bigViews.setImageViewResource(R.id.big_day1_2, R.drawable.box_day5);
				bigViews.setImageViewResource(R.id.big_day1_3, R.drawable.big_day5);
				smallViews.setImageViewResource(R.id.small_day_2, R.drawable.box_day5);
				smallViews.setImageViewResource(R.id.small_day_3, R.drawable.small_day5);

				notifBody = context.getResources().getString(R.string.daily_bonus_day5);
			}
			break;

			case 6: {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_generic_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

				bigViews.setImageViewResource(R.id.big_day1_2, R.drawable.box_day6);
				bigViews.setImageViewResource(R.id.big_day1_3, R.drawable.big_day6);
				smallViews.setImageViewResource(R.id.small_day_2, R.drawable.box_day6);
				smallViews.setImageViewResource(R.id.small_day_3, R.drawable.small_day6);

				notifBody = context.getResources().getString(R.string.daily_bonus_day6);
			}
			break;

			case 7: {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_generic_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

				bigViews.setImageViewResource(R.id.big_day1_1, R.drawable.big_db_bg);
				bigViews.setImageViewResource(R.id.big_day1_2, R.drawable.box_day7);
				bigViews.setImageViewResource(R.id.big_day1_3, R.drawable.big_day7);
				smallViews.setImageViewResource(R.id.small_day_1, R.drawable.small_db_bg);
				smallViews.setImageViewResource(R.id.small_day_2, R.drawable.box_day7);
				smallViews.setImageViewResource(R.id.small_day_3, R.drawable.small_day7);

				notifBody = context.getResources().getString(R.string.daily_bonus_day7);
			}
			break;

			default: {
				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day2_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

				bigViews.setImageViewResource(R.id.big_day1_2, R.drawable.box_day_generic);
				bigViews.setImageViewResource(R.id.big_day1_3, R.drawable.big_day6);

				smallViews.setImageViewResource(R.id.small_day_2, R.drawable.box_day_generic);
				smallViews.setImageViewResource(R.id.small_day_3, R.drawable.small_day6);

				notifBody = context.getResources().getString(R.string.daily_bonus_generic);
			}
			break;
		}
		return imageNotif(pi, notifBody, bigViews, smallViews, type);
	}

	/**
	 * Brain workout image on the calendar layouts, with general icon, picture and play-now button
	 * in both views.
	 */
	private Notification getGeneralDailyWorkoutNotif(PendingIntent pi, String message, int type) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_generic_big);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.dailybonus_day1_small);

		bigViews.setImageViewResource(R.id.big_day1_2, R.drawable.general_icon);
		bigViews.setImageViewResource(R.id.big_day1_3, R.drawable.big_general);
		bigViews.setImageViewResource(R.id.big_day1_4, R.drawable.play_now_btn);

		smallViews.setImageViewResource(R.id.small_day_2, R.drawable.general_icon);
		smallViews.setImageViewResource(R.id.small_day_3, R.drawable.small_general);
		smallViews.setImageViewResource(R.id.small_day_4, R.drawable.play_now_btn);

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Daily puzzle image picked by the stored rotation index before sendNotif advances it: 1, 2
	 * and 3 set picture sets 02, 03 and 04; 0 or any other value keeps the layout's default
	 * pictures. The title is always the generic daily puzzle string.
	 */
	private Notification getSpellingBeeNotif(PendingIntent pi, int type) {
		SharedPreferences preferences = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
		int notifSent = preferences.getInt("notif_sent", 0);
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.generic_big);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.generic_small);


		String message = context.getResources().getString(R.string.spelling_bee_generic);

		switch (notifSent) {
			case 1: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.big_02);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.text02);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.small_02);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.text02_small);
				break;
			}
			case 2: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.big_03);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.text03);

				smallViews.setImageViewResource(R.id.Small_01, R.drawable.small_03);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.text03_small);
				break;
			}
			case 3: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.big_04);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.text04);

				smallViews.setImageViewResource(R.id.Small_01, R.drawable.small_04);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.text04_small);
			}
			default: {
				break;
			}
		}

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * VIP image. Repeats the handler's alternate-day toggle on the stored index. For an eligible
	 * player who has not viewed the week's content, index 0 gets non-subscriber set 1 and any
	 * other index set 2 for subscription status 1 or 2; after viewing, status 1 with progress 1 to
	 * 3 gets non-subscriber set 3, and status 2 with progress 1 to 50 gets subscriber set 2 or 3
	 * by the client flag. Other cases keep only the VIP backgrounds.
	 */
	private Notification getVipPuzzleNotif(PendingIntent pi, int type) {

		int subStatus = game.getIsSubscriptionActive();
		boolean isWeeksContentViewed = game.getIsWeeksContentViewed();
		int puzzleProgress = game.getCurWeekPuzzleProgress();
		int curNotif = game.getVipNotifIndexToSend();
		boolean isEligibleForVipOffer = game.isEligibleForVipNotification();
		int currentDay = Util.getDayOfYear();

		if (lastLogin == (currentDay - 1)) { // logic for selecting the alternate notif
			curNotif += 1;
			curNotif = curNotif % 2;
		}
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.generic_big);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.generic_small);

		String message = context.getResources().getString(R.string.vip_notification_generic);

		bigViews.setImageViewResource(R.id.bg_big, R.drawable.vip_big_bg);
		smallViews.setImageViewResource(R.id.bg_small, R.drawable.vip_small_bg);

		if (isEligibleForVipOffer) {
			if (isWeeksContentViewed == false) {

				if (curNotif != 0) {
					if (subStatus == 1) {
						bigViews.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown1);
						bigViews.setImageViewResource(R.id.Text01, R.drawable.vip_nsub_big2);

						smallViews.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown1);
						smallViews.setImageViewResource(R.id.Text01_small, R.drawable.vip_nsub_small2);
					} else if (subStatus == 2) {
						bigViews.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown2);
						bigViews.setImageViewResource(R.id.Text01, R.drawable.vip_sub_big2);

						smallViews.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown2);
						smallViews.setImageViewResource(R.id.Text01_small, R.drawable.vip_sub_small2);
					}
				} else {
					bigViews.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown1);
					bigViews.setImageViewResource(R.id.Text01, R.drawable.vip_nsub_big1);

					smallViews.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown1);
					smallViews.setImageViewResource(R.id.Text01_small, R.drawable.vip_nsub_small1);
				}

			} else {

				if (subStatus == 1 && puzzleProgress >= 1 && puzzleProgress <= 3) {

					bigViews.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown2);
					bigViews.setImageViewResource(R.id.Text01, R.drawable.vip_nsub_big3);

					smallViews.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown2);
					smallViews.setImageViewResource(R.id.Text01_small, R.drawable.vip_nsub_small3);

				}else if(subStatus == 2 && puzzleProgress >= 1 && puzzleProgress <= 50){

					if(game.getIsFlcEnabledOnClient()){

						bigViews.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown2);
						bigViews.setImageViewResource(R.id.Text01, R.drawable.vip_sub_big2);

						smallViews.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown2);
						smallViews.setImageViewResource(R.id.Text01_small, R.drawable.vip_sub_small2);
					}else{

						bigViews.setImageViewResource(R.id.Big_01, R.drawable.vip_big_crown3);
						bigViews.setImageViewResource(R.id.Text01, R.drawable.vip_sub_big3);

						smallViews.setImageViewResource(R.id.Small_01, R.drawable.vip_small_crown3);
						smallViews.setImageViewResource(R.id.Text01_small, R.drawable.vip_sub_small3);

					}

				}
			}

		}

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Rux image by days away: days 3 to 6 each set their own message and picture set; every other
	 * day, including the repeats from day 7 onward, uses set 05 with the today message. Both views
	 * get the Rux backgrounds and claim-now buttons.
	 */
	private Notification getRuxNotif(PendingIntent pi, int type, int days) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.generic_big);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(),R.layout.generic_small);

		String message = this.context.getResources().getString(R.string.rux_free_burst_hint_today);

		bigViews.setImageViewResource(R.id.bg_big, R.drawable.rux_notif_bg_large);
		bigViews.setImageViewResource(R.id.Big_button, R.drawable.claim_now_btn);
		smallViews.setImageViewResource(R.id.bg_small, R.drawable.rux_notif_bg_small);
		smallViews.setImageViewResource(R.id.Small_button, R.drawable.claim_now_btn);

		switch(days) {
			case 3:
				message = this.context.getResources().getString(R.string.rux_free_burst_hint);
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.rux_gift_notif_big_02);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.rux_bg_text_big_02);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.rux_gift_notif_small_02);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.rux_small_text_02);
				break;

			case 4:
				message = this.context.getResources().getString(R.string.rux_stuck_on_puzzle);
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.rux_notif_gift_emoji_large);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.rux_bg_text_big_01);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.rux_notif_gift_emoji_small);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.rux_small_text_01);
				break;

			case 5:
				message = this.context.getResources().getString(R.string.rux_special_hint);
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.rux_gift_notif_big_03);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.rux_bg_text_big_03);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.rux_gift_notif_small_03);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.rux_small_text_03);
				break;

			case 6:
				message = this.context.getResources().getString(R.string.rux_unlimited_hints);
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.rux_gift_notif_big_04);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.rux_bg_text_big_04);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.rux_gift_notif_small_04);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.rux_small_text_04);
				break;

			default:
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.rux_gift_notif_big_05);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.rux_bg_text_big_05);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.rux_gift_notif_small_05);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.rux_small_text_05);
				break;
		}

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Word reveal text with the word coloured rgb(179, 0, 224). wordLength is the text's length
	 * minus the template's plus 6; for example, a 40-character template and 44-character text give
	 * 10, so the small text is 13sp, while under 3 gives 17sp and 3 to 5 gives 15sp. The coloured
	 * span starts at the first single quote and covers wordLength + 2 characters in both texts.
	 */
	private Notification getRuxWordNotif(PendingIntent pi, int type, int days, String text, String smallText) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.word_reveal_rux_large);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.word_reveal_rux_small);

		String template = this.context.getResources().getString(R.string.word_reveal_rux_text);

		int wordLength = text.length() - template.length() + 6;
		int textSize = 17;
		if(wordLength >= 3 && wordLength < 6) {
			textSize = 15;
		} else if(wordLength >= 6) {
			textSize = 13;
		}

		SpannableString ss = new SpannableString(text);
		SpannableString ls = new SpannableString(smallText);
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(179, 0, 224));

		ss.setSpan(fcs, text.indexOf("\'"), text.indexOf("\'") + wordLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ls.setSpan(fcs, smallText.indexOf("\'"), smallText.indexOf("\'") + wordLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		bigViews.setTextViewText(R.id.try_text, ss);
		smallViews.setTextViewText(R.id.try_text_small, ls);
		smallViews.setTextViewTextSize(R.id.try_text_small, TypedValue.COMPLEX_UNIT_SP, textSize);

		return imageNotif(pi, smallText, bigViews, smallViews, type);
	}

	//jigsaw event notifications

	private Notification getJigsawNotif(PendingIntent pi, int type, String message) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.event_generic_big);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.event_generic_small);

		bigViews.setImageViewResource(R.id.bg_big, R.drawable.jigsaw_big_bg);
		smallViews.setImageViewResource(R.id.bg_small, R.drawable.jigsaw_small_bg);

		bigViews.setImageViewResource(R.id.Big_button, R.drawable.big_button);
		smallViews.setImageViewResource(R.id.Small_button, R.drawable.small_button);

		int piecesLeft = 30 - SingleEvent.getNumJigsawPiecesCollected();

		switch (type) {
			case NOTIF_JIGSAW_PROGRESS1: {

				bigViews = new RemoteViews(this.context.getPackageName(), R.layout.single_player_event_text_generic_big);
				smallViews = new RemoteViews(this.context.getPackageName(), R.layout.single_player_event_text_generic_small);

				bigViews.setImageViewResource(R.id.bg_big, R.drawable.jigsaw_big_bg);
				smallViews.setImageViewResource(R.id.bg_small, R.drawable.jigsaw_small_bg);

				bigViews.setImageViewResource(R.id.Big_button, R.drawable.big_button);
				smallViews.setImageViewResource(R.id.Small_button, R.drawable.small_button);

				String textInString = context.getResources().getString(R.string.jigsaw_event_image_progress_big);
				textInString = textInString.replace("%NUM%", Integer.toString(piecesLeft));
				SpannableString ss = new SpannableString(textInString);
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 235, 10));

				ss.setSpan(fcs, textInString.length() - 8
						, textInString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				bigViews.setTextViewText(R.id.try_text, ss);

				String smallText = context.getResources().getString(R.string.jigsaw_event_image_progress_small);
				smallText = smallText.replace("%NUM%", Integer.toString(piecesLeft));
				SpannableString ls = new SpannableString(smallText);
				ls.setSpan(fcs, smallText.length() - 8
						, smallText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				smallViews.setTextViewText(R.id.try_text, ls);
				break;
			}
			case NOTIF_JIGSAW_PROGRESS2: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.jigsaw_icon_big_02);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.jigsaw_icon_small_02);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.jigsaw_big_text_02);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.jigsaw_small_text_02);
				break;
			}
		}

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	//gold rush events notification

	private Notification getGoldRushEventNotif(PendingIntent pi, int type, String message) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.event_generic_big);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.event_generic_small);

		bigViews.setImageViewResource(R.id.bg_big, R.drawable.gold_rush_big_bg);
		smallViews.setImageViewResource(R.id.bg_small, R.drawable.gold_rush_small_bg);

		bigViews.setImageViewResource(R.id.Big_button, R.drawable.big_button);
		smallViews.setImageViewResource(R.id.Small_button, R.drawable.small_button);

		switch (type) {
			case NOTIF_EVENT_PODIUM: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.gold_rush_icon_big_01);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.gold_rush_icon_small_01);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.gold_rush_big_text_01);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.gold_rush_small_text_02);
				break;
			}
			case NOTIF_EVENT_CLOSE_PODIUM: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.gold_rush_icon_big_02);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.gold_rush_icon_small_02);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.gold_rush_big_text_02);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.gold_rush_small_text_02);
				break;
			}
			case NOTIF_EVENT_OVERTAKE: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.gold_rush_icon_big_03);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.gold_rush_icon_small_03);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.gold_rush_big_text_03);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.gold_rush_small_text_03);
				break;
			}
			case NOTIF_EVENT_CONTINUE: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.gold_rush_icon_big_04);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.gold_rush_icon_small_04);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.gold_rush_big_text_04);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.gold_rush_small_text_04);
				break;
			}
			case NOTIF_EVENT_CAN_OVERTAKE: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.gold_rush_icon_big_05);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.gold_rush_icon_small_05);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.gold_rush_big_text_05);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.gold_rush_small_text_05);
				break;
			}
			case NOTIF_EVENT_ENDING: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.gold_rush_icon_big_06);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.gold_rush_icon_small_06);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.gold_rush_big_text_06);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.gold_rush_small_text_06);
				break;
			}
			case NOTIF_EVENT_EXPIRE: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.gold_rush_icon_big_07);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.gold_rush_icon_small_07);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.gold_rush_big_text_07);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.gold_rush_small_text_07);

				bigViews.setImageViewResource(R.id.Big_button, R.drawable.big_button_check_now);
				smallViews.setImageViewResource(R.id.Small_button, R.drawable.small_button_check_now);
				break;
			}

		}

		return imageNotif(pi, message, bigViews, smallViews, type);
	}


	//Treasure Hunt event notification

	private Notification getTreasureHuntEventNotif(PendingIntent pi, int type, String message) {
		RemoteViews bigViews = new RemoteViews(this.context.getPackageName(), R.layout.event_generic_big);
		RemoteViews smallViews = new RemoteViews(this.context.getPackageName(), R.layout.event_generic_small);

		bigViews.setImageViewResource(R.id.bg_big, R.drawable.co_op_big_bg_01);
		smallViews.setImageViewResource(R.id.bg_small, R.drawable.co_op_small_bg);

		bigViews.setImageViewResource(R.id.Big_button, R.drawable.big_button);
		smallViews.setImageViewResource(R.id.Small_button, R.drawable.small_button);

		switch (type) {
			case NOTIF_EVENT_CHEST_UNLOCKED: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.co_op_icon_big_01);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.co_op_icon_small_01);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.co_op_big_text_01);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.co_op_small_text_01);
				bigViews.setImageViewResource(R.id.Big_button, R.drawable.big_button_claim_now);
				smallViews.setImageViewResource(R.id.Small_button, R.drawable.small_button_claim_now);
				break;
			}
			case NOTIF_EVENT_PODIUM: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.co_op_icon_big_02);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.co_op_icon_small_02);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.co_op_big_text_02);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.co_op_small_text_02);
				break;
			}
			case NOTIF_EVENT_CLOSE_PODIUM: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.co_op_icon_big_03);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.co_op_icon_small_03);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.co_op_big_text_03);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.co_op_small_text_03);
				break;
			}
			case NOTIF_EVENT_CHEST_CLOSE: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.co_op_icon_big_04);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.co_op_icon_small_04);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.co_op_big_text_04);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.co_op_small_text_04);
				break;
			}
			case NOTIF_EVENT_CHEST_HUNT: {
				bigViews.setImageViewResource(R.id.bg_big, R.drawable.co_op_big_bg_02);
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.co_op_icon_big_05);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.co_op_icon_small_05);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.co_op_big_text_05);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.co_op_small_text_05);
				break;
			}
			case NOTIF_EVENT_ENDING: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.co_op_icon_big_06);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.co_op_icon_small_06);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.co_op_big_text_06);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.co_op_small_text_06);
				break;
			}
			case NOTIF_EVENT_EXPIRE: {
				bigViews.setImageViewResource(R.id.Big_01, R.drawable.co_op_icon_big_07);
				smallViews.setImageViewResource(R.id.Small_01, R.drawable.co_op_icon_small_07);
				bigViews.setImageViewResource(R.id.Text01, R.drawable.co_op_big_text_07);
				smallViews.setImageViewResource(R.id.Text01_small, R.drawable.co_op_small_text_07);

				bigViews.setImageViewResource(R.id.Big_button, R.drawable.big_button_check_now);
				smallViews.setImageViewResource(R.id.Small_button, R.drawable.small_button_check_now);
				break;
			}

		}

		return imageNotif(pi, message, bigViews, smallViews, type);
	}

	/**
	 * Picks the image style from the stored event's treasure hunt flag.
	 */
	private Notification getEventNotif(PendingIntent pi, int type, String message) {
		if(Event.getTreasureHuntEvent()){
			return getTreasureHuntEventNotif(pi, type, message);
		}else{
			return getGoldRushEventNotif(pi, type, message);
		}
	}

	/**
	 * Maps a kind to its builder. Event and jigsaw kinds get image layouts only while the image
	 * experiment is on; otherwise they break out to the text notification at the end, as do quotes
	 * kinds, NOTIF_EVENT_OVER and any unknown kind through default. Text notifications show
	 * notifBodyFull, image ones mostly notifBody.
	 */
	private Notification getNotif(PendingIntent pi, String gameName, String notifBody, String notifBodyFull, int type, int nextBonusDay, int days) {
		textOrImage = "image";
		switch(type) {
			case NOTIF_DAILY_BONUS:
				return getDailyBonusNotif(pi, notifBody, type);
			case NOTIF_SPINNER:
				return getSpinnerNotif(pi, notifBody, type);
			case NOTIF_COUNTRY:
				return getCountryNotif(pi, notifBody, type);
			case NOTIF_WORD_HINT:
				return getWordRevealNotif(pi, notifBody, type);
			case NOTIF_LETTER_HINT:
				return getHintRevealNotif(pi, notifBody, type, days);
			case NOTIF_PUZZLE_PREVIEW:
				return getBrainNotif(pi, notifBody, type);
			case NOTIF_DAILY_QUEST:
				return getDailyQuestNotif(pi, notifBody, type);
			case NOTIF_DAILY_BONUS_CALENDAR:
				return getDailyBonusCalendarNotif(pi, nextBonusDay, type);
			case NOTIF_GENERAL_DAILY_BONUS_CALENDAR:
				return getGeneralDailyWorkoutNotif(pi, notifBody, type);
			case NOTIF_SPELLING_BEE:
				return getSpellingBeeNotif(pi, type);
			case NOTIF_EVENT_PODIUM:
			case NOTIF_EVENT_CLOSE_PODIUM:
			case NOTIF_EVENT_OVERTAKE:
			case NOTIF_EVENT_CONTINUE:
			case NOTIF_EVENT_CAN_OVERTAKE:
			case NOTIF_EVENT_ENDING:
			case NOTIF_EVENT_EXPIRE:
			case NOTIF_EVENT_CHEST_UNLOCKED:
			case NOTIF_EVENT_CHEST_CLOSE:
			case NOTIF_EVENT_CHEST_HUNT:

				if(Event.isValidEventImageNotificationExperiment())
					return getEventNotif(pi, type, notifBody);
				break;
			case NOTIF_VIP:
				return getVipPuzzleNotif(pi, type);
			case NOTIF_RUX_LAPSER:
				return getRuxNotif(pi, type, days);
			case NOTIF_RUX_WORD_REVEAL:
				return getRuxWordNotif(pi, type, days, notifBodyFull, notifBody);
			case NOTIF_JIGSAW_PROGRESS1:
			case NOTIF_JIGSAW_PROGRESS2:
				if(Event.isValidEventImageNotificationExperiment())
					return getJigsawNotif(pi, type, notifBody);
				break;
			case NOTIF_STARTER:
			case NOTIF_BOOSTER:
			case NOTIF_ORDINARY:
			default:
				textOrImage = "text";
				return commonNotif(pi, gameName, notifBodyFull, type);
		}
		textOrImage = "text";
		return commonNotif(pi, gameName, notifBodyFull, type);
	}

	/**
	 * Keeps calanderPrefs current for today: a flag from an earlier day is cleared, and it is set
	 * when today's calendar bonus is already claimed (calendar day on, next claim time ahead, next
	 * reward day above 1). sendNotif reads the flag to decide whether event notifications may go
	 * out.
	 */
	private void checkDailyBonusClaimedOrSent() {
		SharedPreferences calendarPrefs = context.getSharedPreferences("calanderPrefs", Context.MODE_PRIVATE);
		boolean isCalendarSent = calendarPrefs.getBoolean("calander_sent", false);
		String dateSent = calendarPrefs.getString("date_sent", "01/01/2000");

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String todaysDateStr = simpleDateFormat.format(calendar.getTime());

		if (dateSent != null && !dateSent.equals(todaysDateStr))
			isCalendarSent = false;

		//checking if the daily bonus was claimed by the user or not
		long currentTimestamp = Util.getCurrentTimestamp();
		if (game.shouldShowDailyBonusCalendarNotif() && (currentTimestamp - game.getNextdailyClaimTime()) < 0 && game.getNextDailyRewardDay() > 1) { // already claimed
			isCalendarSent = true;
		}

		calendarPrefs.edit().putString("date_sent", todaysDateStr).putBoolean("calander_sent", isCalendarSent).apply();
	}

	/**
	 * Per-day send counter in notifsLimitPrefs: a stored date other than today restarts it at 0
	 * before adding 1, so the first send of a day stores 1, including on a fresh install with the
	 * -1 default.
	 */
	private void incDailyNotifSent() {
		SharedPreferences notifsLimitPrefs = context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
		int times_sent  = notifsLimitPrefs.getInt("times_sent", -1);
		String dateSent = notifsLimitPrefs.getString("date_sent", "01/01/2000");

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String todaysDateStr = simpleDateFormat.format(calendar.getTime());

		if (dateSent != null && !dateSent.equals(todaysDateStr)) {
			times_sent = 0;
		}

		times_sent += 1;
		notifsLimitPrefs.edit()
				.putString("date_sent", todaysDateStr)
				.putInt("times_sent", times_sent)
				.apply();

	}

	/**
	 * Daily cap of 3 sends, or 4 on a day flagged for a jigsaw or quotes notification; counts
	 * stored under an earlier date never trigger it. Example: times_sent 3 today on an ordinary
	 * day returns true, while on a jigsaw day the fourth send still goes through.
	 */
	private boolean isDailyNotifLimitReached() {
		SharedPreferences notifsLimitPrefs = context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
		int times_sent = notifsLimitPrefs.getInt("times_sent", -1);
		String dateSent = notifsLimitPrefs.getString("date_sent", "01/01/2000");

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String todaysDateStr = simpleDateFormat.format(calendar.getTime());

		boolean isInJigsawOrQuotesEvent = false;


		if(SingleEvent.load()){
			if(SingleEvent.isDayForJigsawNotification() || SingleEvent.isDayForQuotesNotification())
				isInJigsawOrQuotesEvent = true;
		}

		if(isInJigsawOrQuotesEvent){
			if (times_sent >= 4 && dateSent != null && dateSent.equals(todaysDateStr)) //limit reached
				return true;
		}else{
			if (times_sent >= 3 && dateSent != null && dateSent.equals(todaysDateStr)) //limit reached
				return true;
		}

		return false;

	}

	public enum ERRORS {
		SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY,
		L_0, L_NO_MATCH, L_SENT_RECENTLY,
		NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE,
	}

	/**
	 * Marks the event_notification entry true for event kinds, including NOTIF_EVENT_OVER, and
	 * false for all others, among them the jigsaw and quotes kinds.
	 */
	public static void setNotifTriggered(int _notifNo, Context _context) {
		int[] eventNotifs = new int[]{NOTIF_EVENT_CAN_OVERTAKE, NOTIF_EVENT_CLOSE_PODIUM, NOTIF_EVENT_OVERTAKE,
				NOTIF_EVENT_PODIUM, NOTIF_EVENT_CONTINUE, NOTIF_EVENT_ENDING, NOTIF_EVENT_EXPIRE, NOTIF_EVENT_OVER,
				NOTIF_EVENT_CHEST_UNLOCKED, NOTIF_EVENT_CHEST_CLOSE, NOTIF_EVENT_CHEST_HUNT
		};

		boolean isEvent = false;

		for (int eventNotif: eventNotifs) {
			if (_notifNo == eventNotif) {
				isEvent = true;
				break;
			}
		}

		if (isEvent) {
			Util.setNotifTriggeredOrClicked("notification", true, "event_notification", _context);
		} else {
			Util.setNotifTriggeredOrClicked("notification", false, "event_notification", _context);
		}
	}

	/**
	 * Forwards the exception to Analytics.logException when the gating flag is set.
	 */
	private void logCrashlyticsException(Exception e) {
		if(isCrashlyticsInitSuccessful) {
			Analytics.logException(e);
		}
	}
}
