/*
 * Gives the native side static access to the app. setActivity or setContext must run first,
 * because many helpers here read the stored context without checking it. Results go back to the
 * script layer through sendJSCallBack, which queues a script call on the engine's GL thread.
 * setupDailyAlarm reads Game's notification minute and the stored Event, then schedules one
 * PendingIntent per alarm type, keyed by the type so a rerun replaces or cancels the earlier
 * alarm. downloadFileV1 fetches with Volley, then saves or unzips under the files directory and
 * reports through tellDownload.
 */
package in.mellavo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import in.mellavo.common.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the native side: the bridge to the script layer, time, device and file
 * helpers, and the daily alarms.
 */
public class Util {
    private static Context context;
    private static Activity activity;
    /**
     * One shared generator for all getRandomIntInRange calls.
     */
    private static final Random random = new Random();

    /**
     * Set by the script layer through setInitJSComplete once its start-up is done; callbacks that
     * need the script wait for it.
     */
    public static boolean initJSComplete = false;
    public static boolean isNotifClicked = false;
    public static String notifString = "";
    public static String pushNotifType = "";
    public static String appIndexingInfo = "";
    public static long appStartTime = 0;

    /**
     * Alarm types scheduled every day, with the hour each one fires at. The receiver picks the
     * notification from the type.
     */
    private static final int[][] DAILY_ALARMS = {
            {1, 10}, {5, 13}, {6, 16}, {12, 15}, {11, 18}, {13, 19}, {2, 21}
    };

    /**
     * Leaves activity untouched, so sendJSCallBack, showMessage and showAlert still only log until
     * setActivity runs.
     */
    public static void setContext(Context c) {
        context = c;
    }

    public static void setActivity(Activity act) {
        // Overwrites any context given earlier through setContext, so the activity becomes the
        // context every helper uses.
        activity = act;
        context = act;
    }

    public static void setInitJSComplete(boolean complete) {
        initJSComplete = complete;
    }

    /**
     * Hands "name(data)" to the engine's script bridge on the GL thread, with data as a script
     * string. Returns false when no engine activity is running to take it.
     */
    public static boolean sendJSCallBack(final String name, final String data) {
        // Also false when activity is null, so callbacks sent before setActivity are logged and
        // lost.
        if(!(activity instanceof Cocos2dxActivity)) {
            Log.i("WordTrip", "No engine to send callback to:" + name);
            return false;
        }
        // quote adds the surrounding double quotes and escapes quotes and backslashes, so data
        // always reaches the script as one string literal. For example, name
        // utilObj.fileDownloaded with data {"id":"a"} becomes
        // utilObj.fileDownloaded("{\"id\":\"a\"}"), and a null data becomes "".
        final String script = name + "(" + JSONObject.quote(data == null ? "" : data) + ")";
        ((Cocos2dxActivity) activity).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
        return true;
    }

    public static long getCurrentTimestamp() {
        // Whole seconds, truncated, which is the unit the event timestamps are compared in.
        return System.currentTimeMillis() / 1000;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Both bounds are included.
     */
    public static int getRandomIntInRange(int min, int max) {
        // For example, min 3 and max 5 give nextInt(3), which is 0 to 2, so the result is 3 to 5.
        // When max is below min the bound is not positive and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getVersionCode() {
        try {
            // Any failure, including a missing context, gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getBuildVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isAppInstalled(String packageId) {
        try {
            // Needs context set, because only a missing package is caught here.
            context.getPackageManager().getPackageInfo(packageId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNumeric(String str) {
        // The whole string must be one or more ASCII digits, so "", "-1" and "1.5" all give false.
        return str != null && str.matches("\\d+");
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Logs whether the device has a connection when the game starts.
     */
    public static boolean isPingWorking() {
        // Nothing is pinged; this is the same connectivity check as isOnline.
        boolean online = isOnline();
        Log.i("WordTrip", "Network available:" + online);
        return online;
    }

    public static void setAppIndexingInfo(String info) {
        appIndexingInfo = info;
    }

    public static void setAppStartTime() {
        appStartTime = getCurrentTimestamp();
    }

    public static void setIsNotifClicked(boolean clicked) {
        isNotifClicked = clicked;
    }

    public static void setNotifString(String str) {
        notifString = str;
    }

    public static void setPushNotifType(String type) {
        pushNotifType = type;
    }

    /**
     * Keeps a notification state under key in the preferences file prefsName.
     */
    public static void setNotifTriggeredOrClicked(String prefsName, boolean value, String key, Context c) {
        // apply writes in the background, so a read straight after may still see the old value.
        c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void showMessage(final String message) {
        if(activity == null) {
            Log.i("WordTrip", "Message:" + message);
            return;
        }
        // The Toast is built on the UI thread because this method may be called from the GL
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showAlert(final String title, final String message) {
        if(activity == null) {
            Log.i("WordTrip", "Alert:" + title + ":" + message);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * Schedules one repeating alarm a day for each alarm type, at its hour and the game's
     * notification minute. Each carries the "info" extra {"type": N} that AlarmReceiver reads.
     * The event's alarms follow the stored event: type 6 daily only while the player is on its
     * leaderboard and it has not ended, then once each type 7 (12 hours before the end), 8 (the
     * end) and 9 (the expiry). An event alarm that is not due is cancelled.
     */
    public static void setupDailyAlarm() {
        // Falls back to 30 when Game is not available.
        int minute = 30;
        try {
            minute = Game.get().getNotificationMinute();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        // When no event is stored, inEvent is false, so every event alarm below is cancelled
        // rather than set from stale fields.
        boolean inEvent = Event.load() && Event.isUserPutInLeaderboard();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int[] alarm : DAILY_ALARMS) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarm[1]);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            // Moves a time that has passed to tomorrow. For example, at 14:00 with minute 30, type
            // 5 is set for tomorrow 13:30 and type 6 for today 16:30.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            // The request code is the type, so each rerun reuses the same PendingIntent, and
            // setRepeating replaces the earlier alarm instead of adding a second one.
            PendingIntent pendingIntent = alarmIntent(alarm[0]);
            if (alarm[0] == 6 && !(inEvent && Event.getEventEndTimestamp() > getCurrentTimestamp())) {
                alarmManager.cancel(pendingIntent);
                continue;
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
        // 43200 seconds is 12 hours, so an event ending at 1000000 gets its type 7 alarm at
        // 956800.
        setEventAlarm(alarmManager, 7, inEvent, Event.getEventEndTimestamp() - 43200);
        setEventAlarm(alarmManager, 8, inEvent, Event.getEventEndTimestamp());
        setEventAlarm(alarmManager, 9, inEvent, Event.getEventExpireTimestamp());
    }

    private static PendingIntent alarmIntent(int type) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("info", "{\"type\":" + type + "}");
        return PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * timestamp is in seconds.
     */
    private static void setEventAlarm(AlarmManager alarmManager, int type, boolean inEvent, long timestamp) {
        PendingIntent pendingIntent = alarmIntent(type);
        // Times that have passed are cancelled, not fired late; the seconds are turned into
        // milliseconds only when the alarm is set.
        if (inEvent && timestamp > getCurrentTimestamp()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp * 1000, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Lists the names of the game's files as a JSON array.
     */
    public static String getFileList() {
        JSONArray list = new JSONArray();
        // list gives null when the directory is missing or unreadable, and that gives "[]".
        String[] names = new File(getFilesDirPath()).list();
        if (names != null) {
            for (String name : names) {
                list.put(name);
            }
        }
        Log.i("WordTrip", "Files:" + list.toString());
        return list.toString();
    }

    public static boolean saveFileAs(String fileName, byte[] data) {
        File file = new File(getFilesDirPath(), fileName);
        // Lets fileName hold subfolders such as "packs/p1.json". The mkdirs result is ignored, so
        // a failure shows up as an exception below and a false result.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
    }

    /**
     * Downloads url into filePath under the game's files, unzips it there when isUnzip is "1" or
     * "true", and tells the script with utilObj.fileDownloaded {"id","file","success"}.
     * askPermission is kept for the script's signature; files of the app need none.
     */
    public static void downloadFile(String url, String filePath, String uniqueId, String isUnzip, String askPermission) {
        // downloadFileV1 takes filePath before url, the reverse of this method's order.
        downloadFileV1(filePath, url, uniqueId, isUnzip, askPermission, context);
    }

    public static void downloadFileV1(final String filePath, String url, final String uniqueId, final String isUnzip, String askPermission, Context c) {
        // Only fills an unset context; the request queue below is always built from c.
        if (context == null) {
            context = c;
        }
        VolleyFileRequest request = new VolleyFileRequest(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                boolean saved;
                // An exact, case-sensitive match, so "TRUE" saves the archive as it is.
                if ("1".equals(isUnzip) || "true".equals(isUnzip)) {
                    // Entries go into the folder that holds filePath, and the archive itself is
                    // not kept. For example, "packs/p1.zip" unpacks into files/packs/.
                    saved = unzip(new ByteArrayInputStream(response), new File(getFilesDirPath(), filePath).getParentFile());
                } else {
                    saved = saveFileAs(filePath, response);
                }
                tellDownload(uniqueId, filePath, saved);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("WordTrip", "Download failed:" + filePath + ":" + error);
                // A failed download reports the same payload as a success, with success false, so
                // the script always hears back once per request.
                tellDownload(uniqueId, filePath, false);
            }
        }, new HashMap<String, String>());
        Volley.newRequestQueue(c).add(request);
    }

    private static void tellDownload(String uniqueId, String filePath, boolean success) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", uniqueId);
            obj.put("file", filePath);
            obj.put("success", success);
            // For example, the payload is {"id":"u1","file":"packs/p1.zip","success":true}, which
            // the script receives as a quoted string.
            sendJSCallBack("utilObj.fileDownloaded", obj.toString());
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    private static boolean unzip(InputStream in, File dir) {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            boolean unpacked = false;
            while ((entry = zip.getNextEntry()) != null) {
                // Set by any entry, including a folder, so only an empty or unreadable stream
                // gives false.
                unpacked = true;
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Creates the folders of entries whose folder entry was not listed before them.
                out.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of each entry, which ends this loop and moves on
                    // to the next entry.
                    while ((n = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return unpacked;
        } catch (Exception e) {
            // Files written before the failure are left in place, even though the result is false.
            Analytics.logException(e);
            return false;
        }
    }
}
