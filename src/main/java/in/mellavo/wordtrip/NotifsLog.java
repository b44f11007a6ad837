/*
 * Keeps a process-wide text log of notifications, stored as JSON under the local-storage key
 * "wotr_notifs_log.json" in a single "notifsLogStr" field. Callers must call setContext before
 * get, which throws otherwise. Every get call then reloads the shared static string from storage,
 * and save appends an entry and writes the result out.
 */
package in.mellavo.wordtrip;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class NotifsLog {
    private static NotifsLog notifsLog = null;
    private static Context context = null;
    private static String notifsLogStr = "";

    private NotifsLog() {
    }

    public static NotifsLog get() throws Exception {
        if(context == null) {
            throw new Exception("NotifsLog context must be initialized before asking for notifsLog object.");
        }
        if(notifsLog == null) {
            notifsLog = new NotifsLog();
        }
        notifsLog.load();
        return notifsLog;
    }

    public static void setContext(Context context) {
        NotifsLog.context = context;
    }

    /**
     * On any failure, such as malformed JSON or a missing field, the static string keeps its
     * previous value and false is returned.
     */
    public boolean load() {
        String data = "";
        try {
            data = Cocos2dxLocalStorage.getItem("wotr_notifs_log.json");
            Log.i("WordTrip", data);
            JSONObject dataObj = new JSONObject(data);
            NotifsLog.notifsLogStr = dataObj.getString("notifsLogStr");
            return true;
        } catch (Exception e) {
            Log.e("WordTrip", "No data for notifsLog yet." + data);
        }
        return false;
    }

    public boolean save(String entry) {
        JSONObject obj = new JSONObject();
        try {
            // The joined text goes only to storage, and the static field stays as it was until the
            // next load. Two saves with no load between them both append to the same old text, so
            // the second write replaces the first.
            obj.put("notifsLogStr", NotifsLog.notifsLogStr.concat(entry));
            Cocos2dxLocalStorage.setItem("wotr_notifs_log.json", obj.toString());
            Log.i("WordTrip", "Saved notifsLog as:" + obj.toString());
            return true;
        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("WordTrip", "Exception when saving notifsLog");
        }
        return false;
    }

    public static String getNotifsLogStr() {
        return notifsLogStr;
    }

    public static void setNotifsLogStr(String notifsLogStr) {
        NotifsLog.notifsLogStr = notifsLogStr;
    }
}
