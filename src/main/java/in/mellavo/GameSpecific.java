/*
 * Static bridge between the Android activity, the native helper classes and the JavaScript game
 * layer. setActivity hands the activity to the helpers, then loads Game, Payments and Flags; Game
 * needs its context to be set first. The lifecycle hooks update AlarmReceiver's paused and live
 * flags and schedule a delayed purchase consumption on resume. processResponse sends server
 * replies to Event according to their controller. The remaining methods are thin wrappers around
 * Cocos2dxLocalStorage, Util and resource IDs.
 */
package in.mellavo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.pspn.XPromoUtil;
import in.mellavo.wordtrip.R;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSpecific {

    private static AppActivity activity;
    /**
     * Assigned only in setActivity from Payments.get(); onActivityResult reads it.
     */
    private static Payments payments;
    private static Context context;

    /**
     * Shares one context with Game and Util; getPushNotifChannelName depends on it being set.
     */
    public static void setContext(Context c) {
        Game.setContext(c);
        Util.setContext(c);
        context = c;
    }
    public static void onCreate() {}

    /**
     * Expects a JSON object with keys "s", "c", "a" and "d". A missing or mistyped key throws and
     * is only logged, so nothing is dispatched.
     */
    public static void processResponse(String message){
        try {
            Log.i("WordTrip", "Got response:" + message);
            JSONObject jsonObject = new JSONObject(message);
            boolean success = jsonObject.getBoolean("s");
            String controller = jsonObject.getString("c");
            String action = jsonObject.getString("a");
            JSONObject data = jsonObject.getJSONObject("d");
            // "track" replies are accepted without action, which keeps them out of the
            // unknown-controller log.
            if (controller.equals("track")) {

            } else if (controller.equals("events")) {
                // The action, the data object and the success flag are passed through unchanged
                // for Event to handle.
                Event.respHandler(action, data, success);
            } else {
                Log.i("WordTrip", "Unknown controller received from server:" + message);
            }
        } catch(Exception e) {
            Analytics.logException(e);
        }
    }

    public static String getGoogleSignInClient() {
        return GOOGLE_OAUTH_CLIENT_ID;
    }

    public static String getPushNotifChannelName() {
        return context.getResources().getString(R.string.default_channel_name);
    }

    public static int getPushNotifIcon() {
        return R.mipmap.icon_notif;
    }

    /**
     * The small and large variants pair with getPushNotifImage, which returns the image view ID
     * for the same layout.
     */
    public static int getPushNotifLayout(boolean isSmall) {
        if(isSmall) {
            return R.layout.push_notif_small;
        }
        return R.layout.push_notif_format;
    }
    public static int getPushNotifImage(boolean isSmall) {
        if(isSmall) {
            return R.id.push_img_small;
        }
        return R.id.push_img;
    }

    /**
     * If building the JSON fails, the callback still fires, carrying an empty string.
     */
    public static void saveUpdatedFirebaseToken(String parseId) {
        JSONObject dataJson = new JSONObject();
        String dataJsonStr = "";
        try {
            dataJson.put("token", parseId);
            dataJsonStr = dataJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.sendJSCallBack("gameObj.setParseId", dataJsonStr);
    }

    public static void onStart() {}
    /**
     * Each resume marks alarms as not paused and starts a new one-shot 10-second timer. Only
     * onFinish does work: it tries to consume purchases about 10 s after the app returns.
     */
    public static void onResume() {
        AlarmReceiver.setAppPaused(false);
        new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                Payments.tryToConsume();
            }
        }.start();
    }
    /**
     * Game.onPause runs first, so the minimize event is tracked before alarms are told that the
     * app is paused.
     */
    public static void onPause() {
        Game.onPause();
        AlarmReceiver.setAppPaused(true);
    }

    public static void onRestart(Context context) {

    }
    public static void onStop() {

    }
    public static void onDestroy() {

    }

    public static void onBackPressed() {

    }

    /**
     * Uses the payments helper set in setActivity to claim activity results; the returned boolean
     * reports whether it handled the result.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return payments.mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The context must be given to Cocos2dxLocalStorage before init opens database "jsb.sqlite",
     * table "data".
     */
    public static boolean initLocalStorage(Context context) {
        Cocos2dxLocalStorage.setContext(context);
        return Cocos2dxLocalStorage.init("jsb.sqlite", "data");
    }

    public static String loadFromLocalStorage(String key) {
        return Cocos2dxLocalStorage.getItem(key);
    }

    /**
     * Returns true whether or not the write succeeded.
     */
    public static boolean saveToLocalStorage(String key, String val) {
        Cocos2dxLocalStorage.setItem(key, val);
        return true;
    }

    public static boolean sendCallBack(String eventName, String data) {
        return Util.sendJSCallBack(eventName, data);
    }

    public static boolean platformInitCompleted() {
        return Util.initJSComplete;
    }

    private static final String GOOGLE_OAUTH_CLIENT_ID = "YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com";

    public static void setupDailyAlarm() {
        Util.setupDailyAlarm();
    }

    public static void downloadFile(String urlToDownload, String filePath, String uniqueId, String isUnzip, String askPermission){
        Util.downloadFile(urlToDownload, filePath, uniqueId, isUnzip, askPermission);
    }

    /**
     * Contexts are handed out before the try block because Game.get() throws without one. If any
     * call in the try block fails, later ones are skipped, yet Game.init() and the app start time
     * still run.
     */
    public static void setActivity(AppActivity act) {
        activity = act;
        XPromoUtil.setActivity(activity);
        Flags.setContext(act);
        Game.setContext(act);
        Payments.setActivity(act);
        Util.setActivity(act);
        Util.isPingWorking();
        AlarmReceiver.setAppLive(true);
        try {
            // The load here sets isFirstlaunch, which Game.init() reads below.
            Game.get();
            payments = Payments.get();
            Flags.get();
            Util.getFileList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Game.init();
        Util.setAppStartTime();
    }
    public static AppActivity getActivity() {
        return activity;
    }

    /**
     * Nothing happens unless extras carry a "from" value. The remaining extras are passed straight
     * to the click counter.
     */
    public static void handleNotifClick(Bundle extras) {
        if(extras == null) {
            return;
        }
        String notifFrom = extras.getString("from");
        String notifDay = extras.getString("day");
        String notifName = extras.getString("notifName");
        String noOfAlarms = extras.getString("alarmNo");
        String notifTextOrImage = extras.getString("textOrImage");
        String notifDayType = extras.getString("dayType");
        if(notifFrom != null) {
            // Retries until the JS side is initialised, then tracks the click once
            new CountDownTimer(30000, 10000) {
                // Ensures the click counter is sent at most once, although tryToTrack runs on
                // every tick and again at the finish.
                boolean trackingDone = false;

                @Override
                public void onTick(long l) {
                    tryToTrack();
                }

                @Override
                public void onFinish() {
                    tryToTrack();
                }

                // Tracking waits until Util.initJSComplete is set. Over the 30 s window it is
                // tried about every 10 s and once at the end; if JS is still not ready by then,
                // the click is not tracked.
                private void tryToTrack() {
                    if (trackingDone == false && Util.initJSComplete == true) {
                        Log.i("WordTrip", "Tracking notif click:" + notifName);
                        Track.trackCounter(notifFrom, "click", notifDay, notifName, noOfAlarms, notifTextOrImage, notifDayType, "1", "");
                        trackingDone = true;
                        Util.setIsNotifClicked(true);
                    }
                }
            }.start();
            // Set right after the timer starts, so the clicked flag is true whether or not
            // tracking later succeeds.
            Util.setIsNotifClicked(true);
        }
    }

}
