package in.mellavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.mellavo.common.Analytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * Singleton holding the native side's flags: when the last daily, event and sender notifications
 * were sent and whether friends were fetched, persisted as JSON under local storage key
 * "wotr_native_flags.json". The screen a push notification asks for is kept in the preferences
 * "pushNotifPrefFlag" that the push service writes.
 */
public class Flags {
    /**
     * Created once and reused. get() reloads it from storage each time, so setter changes not yet
     * saved are overwritten by the next get().
     */
    private static Flags flags;
    private static Context context;

    private long lastDailyNotif = 0;
    private long lastEventNotif = 0;
    private long lastSenderNotif = 0;
    private boolean friendsFetched = false;
    /**
     * -1 means no screen was asked for. It matches the preferences default in load.
     */
    private int showScreen = -1;
    private String showScreenQuestId = "";

    private Flags() {}

    /**
     * Throws until setContext has been called, as Game.get() does. Every call reloads from storage.
     */
    public static Flags get() throws Exception {
        // load and save both need the context, so the check comes before the object is handed out.
        if(context == null) {
            throw new Exception("Flags context must be initialized before asking for flags object.");
        }
        if(flags == null) {
            flags = new Flags();
        }
        flags.load();
        return flags;
    }

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Missing keys keep their current values. Returns false when nothing is stored yet.
     */
    public boolean load() {
        SharedPreferences prefs = context.getSharedPreferences("pushNotifPrefFlag", Context.MODE_PRIVATE);
        // These are read before the JSON, so they refresh even when the JSON is missing or does
        // not parse.
        showScreen = prefs.getInt("screen_val", -1);
        showScreenQuestId = prefs.getString("show_screen_quest_id", "");
        try {
            String data = Cocos2dxLocalStorage.getItem("wotr_native_flags.json");
            if(data == null) {
                // The notification times and friendsFetched keep their previous values here,
                // though the screen fields were already refreshed.
                return false;
            }
            JSONObject obj = new JSONObject(data);
            lastDailyNotif = obj.optLong("lastDailyNotif", lastDailyNotif);
            lastEventNotif = obj.optLong("lastEventNotif", lastEventNotif);
            lastSenderNotif = obj.optLong("lastSenderNotif", lastSenderNotif);
            friendsFetched = obj.optBoolean("friendsFetched", friendsFetched);
            return true;
        } catch(Exception e) {
            Log.i("WordTrip", "No data for flags yet.");
        }
        return false;
    }

    /**
     * from names the caller, for the log.
     */
    public boolean save(String from) {
        try {
            // A fresh object holds only these four keys, under the same names load reads.
            JSONObject obj = new JSONObject();
            obj.put("lastDailyNotif", lastDailyNotif);
            obj.put("lastEventNotif", lastEventNotif);
            obj.put("lastSenderNotif", lastSenderNotif);
            obj.put("friendsFetched", friendsFetched);
            // Local storage is written first. If it throws, the preferences are not written either
            // and save returns false.
            Cocos2dxLocalStorage.setItem("wotr_native_flags.json", obj.toString());
            context.getSharedPreferences("pushNotifPrefFlag", Context.MODE_PRIVATE).edit()
                    .putInt("screen_val", showScreen)
                    .putString("show_screen_quest_id", showScreenQuestId)
                    .apply();
            Log.i("WordTrip", "Saved flags from " + from + ":" + obj.toString());
            return true;
        } catch(Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    public long getLastDailyNotif() { return lastDailyNotif; }
    public void setLastDailyNotif(long lastDailyNotif) { this.lastDailyNotif = lastDailyNotif; }
    public long getLastEventNotif() { return lastEventNotif; }
    public void setLastEventNotif(long lastEventNotif) { this.lastEventNotif = lastEventNotif; }
    public long getLastSenderNotif() { return lastSenderNotif; }
    public void setFriendsFetched(boolean friendsFetched) { this.friendsFetched = friendsFetched; }
    public void setShowScreen(int showScreen) { this.showScreen = showScreen; }
    public void setShowScreenQuestId(String showScreenQuestId) { this.showScreenQuestId = showScreenQuestId; }
}
