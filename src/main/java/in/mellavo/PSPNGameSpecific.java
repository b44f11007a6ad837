/*
 * Static facade that hands the game's context, JS callbacks, file saves, messages and exception
 * logging on to Track, Util and Analytics. It also holds the game's log tag, game id and quests
 * file name.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.Analytics;

/**
 * Game specific values and helpers.
 *
 */
public class PSPNGameSpecific {
    public static final String TAG = "WordTrip";
    /**
     * Same value as the "9" key in the challenge handler's game map.
     */
    public static final int GAME_ID = 9;
    public static final String QUESTS_DATA = "wotr_quests.json";

    public static void setContext(Context context) {
        Track.setContext(context);
    }

    public static void sendJSCallBack(String callBack, String data) {
        Util.sendJSCallBack(callBack, data);
    }

    public static void saveFileAs(String fileName, byte[] data) {
        Util.saveFileAs(fileName, data);
    }

    public static void showMessage(String message) {
        Util.showMessage(message);
    }

    public static void logException(Exception exception) {
        Analytics.logException(exception);
    }
}
