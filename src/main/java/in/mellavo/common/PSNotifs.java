/*
 * Connects the main activity to push notifications. init stores the activity and asks Firebase for
 * the instance token, which GameSpecific saves. onNewIntent records numeric app-indexing ids from
 * VIEW links and reads the message fields that PSFirebaseMessagingService saved in pushNotifPref.
 * For a tapped notification it then polls on a Timer until the JS side is ready and hands it a
 * colon-joined string. The activity must be set before onNewIntent runs, because every preference
 * read goes through it. checkIfTriggerFromPushNotif and getPushNotifType read the static state
 * this leaves behind.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Track;
import in.mellavo.Util;

import java.util.Timer;
import java.util.TimerTask;

public class PSNotifs {

    private static Activity activity;
    /**
     * Set on each tapped push intent and cleared by the first checkIfTriggerFromPushNotif call
     * that follows.
     */
    private static boolean hasTriggerFromPushNotif;
    /**
     * Last string built by the timer task; it stays empty until the task's first run.
     */
    private static String pushNotifString = "";

    /**
     * Initialize the lib with an activity from where the library functions are called
     * @param activity Main activity of the application
     */
    public static void init(Activity activity) {
        PSNotifs.setActivity(activity);
        getFirebaseInstanceId();
    }

    public static void setActivity(Activity activity) {
        PSNotifs.activity = activity;
    }

    /**
     * Get the instance id of the firebase client for push notifications
     */
    private static void getFirebaseInstanceId() {
        // Runs asynchronously and the listener fires on completion. On failure the token is only
        // logged and not saved.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("WordTrip", "PSNotifs: getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        @SuppressWarnings("null")
                        String token = task.getResult().getToken();

                        Log.d("WordTrip", "PSNotifs: Firebase token received as:" + token);
                        GameSpecific.saveUpdatedFirebaseToken(token);
                    }
                });
    }

    /**
     * This function needs to be used inside the onNewIntent() method of the activity using the plugin. This function is also used by the library for deeplinks.
     * @param intent Intent for the onNewIntent activity function is passed here.
     */
    public static void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        // For a link ending in "level/42/", the trailing slash is dropped and the last segment
        // "42", being numeric, goes to Util.setAppIndexingInfo; a non-numeric segment is only
        // logged.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            if (data.endsWith("/")) {
                data = data.substring(0, data.length() - 1);
            }
            String lastSegment = data.substring(data.lastIndexOf("/") + 1);
            if (Util.isNumeric(lastSegment)) {
                Log.i("WordTrip", "Data string for app indexing:" + lastSegment + ";" + data + ";");
                Util.setAppIndexingInfo(lastSegment);
            } else {
                Log.i("WordTrip", "Data string for app indexing: -- " + lastSegment + ";" + data + ";");
            }
        }

        // Push notifications related
        Boolean isPushNotif;
        String schedule_name;
        String quest_name;
        String quest_id;
        String redirect;
        String title;
        String coin_value;
        String notif_action_type;
        String timestamp;

        SharedPreferences pushNotifPref = activity.getSharedPreferences("pushNotifPref", Context.MODE_PRIVATE);
        notif_action_type = pushNotifPref.getString("notif_action_type", "");
        // Both branches read the same keys except coin_value, which only type "2" reads; defaults
        // apply to keys never written.
        if("2".equals(notif_action_type)){
            isPushNotif = pushNotifPref.getBoolean("isPushNotif", false);
            schedule_name= pushNotifPref.getString("schedule_name","nil");
            quest_name = pushNotifPref.getString("quest_name", "nil");
            quest_id=pushNotifPref.getString("quest_id", "nil");
            redirect = pushNotifPref.getString("redirect", "nil");
            title =pushNotifPref.getString("title", "Word Trip");
            coin_value=pushNotifPref.getString("coin_value", "0");
        } else{
            isPushNotif = pushNotifPref.getBoolean("isPushNotif", false);
            schedule_name= pushNotifPref.getString("schedule_name","nil");
            quest_name = pushNotifPref.getString("quest_name", "nil");
            quest_id=pushNotifPref.getString("quest_id", "nil");
            redirect = pushNotifPref.getString("redirect", "nil");
            title =pushNotifPref.getString("title", "Word Trip");
        }

        timestamp = pushNotifPref.getString("timestamp", "0");

        Log.d("WordTrip", "Shared pref isPushNotif "+isPushNotif);
        // Clearing the flag means only the first intent after a posted notification marks it as
        // clicked below.
        if(isPushNotif) {
            SharedPreferences.Editor editPNP = pushNotifPref.edit();
            editPNP.putBoolean("isPushNotif", false);
            editPNP.apply();
        }

        if (intent == null) return ;

        Bundle extras = intent.getExtras();
        if (extras == null) return ;

        // Intents without this extra get "not found" and skip the timer below.
        String pushNotifKey = extras.getString("key_push_notif", "not found");

        if (isPushNotif) {
            Util.setIsNotifClicked(true);
        }

        Log.d("WordTrip", "push notif key is " + pushNotifKey+" "+schedule_name+" "+quest_id+" "+quest_name+" "+redirect+" "+ title);

        if (pushNotifKey != null && pushNotifKey.equals("push_notif")) {
            hasTriggerFromPushNotif = true;
            Timer timer = new Timer();
            // Retries until the JS side is ready, then forwards the clicked notification once
            TimerTask readyGame = new TimerTask() {
                public void run() {
                Util.setIsNotifClicked(true);
                    NotificationManager nm = (NotificationManager) PSNotifs.activity.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(1);
                    SharedPreferences pushNotifPref = PSNotifs.activity.getSharedPreferences("pushNotifPref", Context.MODE_PRIVATE);
                    Boolean isPushNotif = pushNotifPref.getBoolean("isPushNotif", false);
                    String redirect = pushNotifPref.getString("redirect", "nil");
                    String deepLink = pushNotifPref.getString("deep_link", "nil");
                    String notifType = pushNotifPref.getString("notif_type", "nil");
                    String schedule_name= pushNotifPref.getString("schedule_name","nil");
                    // Colons become slashes so the timestamp stays a single field in the
                    // colon-joined string. The same form is compared with
                    // Game.getLastNotifTimestamp.
                    String timestamp = pushNotifPref.getString("timestamp", "nil").replace(':','/');
                    String notifTrackType = pushNotifPref.getString("notif_action_type","");
                    String notificationString;

                    if(notifTrackType.equals("2")) {
                        String coin_value = pushNotifPref.getString("coin_value", "nil");
                        // Six colon-separated fields for type "2"; the quest form below has seven.
                        notificationString = notifType+":"+coin_value+":"+deepLink+":"+isPushNotif+":"+redirect+":"+timestamp;

                    } else{
                        String quest_name = pushNotifPref.getString("quest_name", "nil");
                        String quest_id = pushNotifPref.getString("quest_id", "nil");
                        String title= pushNotifPref.getString("title", "Word Trip");
                        notificationString = notifType+":"+quest_id+":"+deepLink+":"+quest_name+":"+schedule_name+":"+redirect+":"+title;
                    }

                    PSNotifs.pushNotifString = notificationString;
                    if(Util.initJSComplete) {
                        // A timestamp equal to the last handled one skips tracking and the JS
                        // call, so the same notification is not forwarded twice; the timer still
                        // stops.
                        if (!timestamp.equals(Game.getLastNotifTimestamp())) {
                            Track.trackCounterImmediate("push", "click", schedule_name, notifType, "", "", "", "", "");
                            Util.sendJSCallBack("utilObj.showScreenPush", notificationString);
                            try {
                                // Clears the stored show-screen values once the screen has been
                                // sent; any failure here is ignored.
                                Flags flags = Flags.get();
                                flags.load();
                                flags.setShowScreen(-1);
                                flags.setShowScreenQuestId("");
                                flags.save("alarm");
                            } catch (Exception e) {
                            }
                        }
                        timer.cancel();
                    }
                }
            };
            // The first run comes after 2000 ms, then every 3000 ms. Each run cancels notification
            // 1 and rebuilds the string, and only a run that finds Util.initJSComplete true sends
            // it and stops the timer.
            timer.scheduleAtFixedRate(readyGame, 2000, 3000);

        }
    }

    /**
     * Read-and-clear: after each tapped push intent this returns true once, then false.
     */
    public static boolean checkIfTriggerFromPushNotif(){
        boolean hasTrigger = hasTriggerFromPushNotif;
        if (hasTriggerFromPushNotif == true) {
            hasTriggerFromPushNotif = false;
        }
        return hasTrigger;
    }

    /**
     * Returns the last notification string built by the timer, not a type code.
     */
    public static String getPushNotifType() {
        return pushNotifString;
    }
}
