/*
 * Holds daily-quest state read from Cocos2dx local storage under the key wotr_quests.json. get()
 * returns one shared instance and reloads it from storage on every call, so callers see the latest
 * stored values. setContext must be called first; the context is only checked for null.
 */
package in.mellavo.pspn;

import android.content.Context;
import android.util.Log;

import in.mellavo.PSPNGameSpecific;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Quests {
    private static Quests quests;
    private static Context context;

    private boolean shouldShowDailyQuestNotif = false;
    private boolean isDailyQuestCompleted = false;
    private long dailyQuestUnlockTime = 0;

    private Quests() {
    }

    /**
     * Throws if no context was set. A failed reload is swallowed, and the values from the previous
     * load or the defaults are returned.
     */
    public static Quests get() throws Exception {
        if (context == null) {
            throw new Exception("Quest context must be initialized before asking for game object.");
        }

        if (quests == null) {
            quests = new Quests();
        }

        quests.load();
        return quests;
    }

    public static void setContext(Context inContext) {
        context = inContext;
    }

    public static boolean isContextSet() {
        return context != null;
    }

    /**
     * Returns false when the key is absent or the JSON cannot be parsed; fields keep their earlier
     * values in both cases.
     */
    private boolean load() {
        try {
            String data = Cocos2dxLocalStorage.getItem("wotr_quests.json");
            if (data == null) {
                return false;
            }

            JSONObject obj = new JSONObject(data);

            // Absent or JSON-null keys leave the current value unchanged, so a partial object
            // updates only the fields it contains.
            if (!obj.isNull("shouldShowDailyQuestNotif")) {
                shouldShowDailyQuestNotif = obj.getBoolean("shouldShowDailyQuestNotif");
            }

            if (!obj.isNull("isDailyQuestCompleted")) {
                isDailyQuestCompleted = obj.getBoolean("isDailyQuestCompleted");
            }

            if (!obj.isNull("dailyQuestUnlockTime")) {
                dailyQuestUnlockTime = obj.getLong("dailyQuestUnlockTime");
            }

            return true;
        } catch (Exception e) {
            PSPNGameSpecific.logException(e);
            Log.i("WordTrip", "No data for quest yet.");
        }

        return false;
    }

    public boolean getShouldShowDailyQuestNotif() {
        return shouldShowDailyQuestNotif;
    }

    public boolean getIsDailyQuestCompleted() {
        return isDailyQuestCompleted;
    }

    public long getDailyQuestUnlockTime() {
        return dailyQuestUnlockTime;
    }
}
