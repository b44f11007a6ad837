/*
 * Holds runtime values parsed from the wotr_runtime.json text that GameSpecific loads from local
 * storage, and serves them by key. init sets the context and then loads. A lookup of a missing
 * key, or an int lookup of a non-numeric value, logs the exception to Analytics and returns null
 * or 0.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import org.json.JSONObject;

public class PSRuntime {
    private static Context context;

    /**
     * Starts empty, so lookups before a successful load return null or 0.
     */
    private static JSONObject rawRuntime = new JSONObject();

    public static void init(Context context) {
        PSRuntime.setContext(context);
        PSRuntime.load();
    }

    public static void setContext(Context context) {
        PSRuntime.context = context;
    }

    /**
     * Any failure in reading or parsing returns false and leaves the previous object in place.
     */
    public static boolean load() {
        try {
            String savedRuntime = GameSpecific.loadFromLocalStorage("wotr_runtime.json");
            Log.d("WordTrip",savedRuntime);
            rawRuntime = new JSONObject(savedRuntime);
            return true;
        } catch (Exception e) {
            Log.i("WordTrip", "No data for PSRuntime yet.");
            return false;
        }
    }
    public static String getRawRuntimeString(String var) {
        Log.d("WordTrip","calling getRawRuntime PSRuntime" + var);
        String ret = null;
        try {
            ret = rawRuntime.getString(var);
            Log.d("WordTrip","value getRawRuntime PSRuntime" + ret);

        } catch (Exception e) {
            Analytics.logException(e);
        }
        return ret;
    }

    public static int getRawRuntimeInt(String var) {
        Log.d("WordTrip","calling getRawRuntime PSRuntime" + var);
        int ret = 0;
        try {
            ret = rawRuntime.getInt(var);
            Log.d("WordTrip","value getRawRuntime PSRuntime" + ret);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return ret;
    }
}
