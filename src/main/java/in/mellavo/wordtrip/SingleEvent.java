/*
 * Holds client-side state for two timed events, a jigsaw event and a quotes event, in static
 * fields read from the JSON item "wotr_single_events_data.json". load must run first, because
 * until then the defaults make every check return false. The shouldSet methods decide whether an
 * event is live enough to schedule a notification. The isDayFor methods apply the same gates, then
 * also require the current time to fall in the one-day window that starts at the event's stored
 * notification midnight time.
 */
package in.mellavo.wordtrip;

import android.util.Log;

import in.mellavo.Util;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class SingleEvent {
    private static long jigsawEventStartTime;
    private static long jigsawEventEndTime;
    /**
     * With these defaults the event is not running and already ended, so both jigsaw checks fail
     * until load reads the flags.
     */
    private static boolean isJigsawEventRunningOnClient = false;
    private static boolean isJigsawEndedOnClient = true;
    private static boolean isJigsawIntroPopupShown = false;
    private static int numJigsawPiecesCollected = 0;
    /**
     * Stays 5 unless load finds a stored value; it is only handed out through its getter.
     */
    private static int jigsawNotifEndDiffHoursVal = 5;
    private static long jigsawEventNotificationMidNightTime;


    /**
     * With the -1 defaults the status check fails, so both quotes checks return false until load
     * runs.
     */
    private static long quotesEventStartTime = -1;
    private static long quotesEventEndTime = -1;
    private static int quotesEventStatus = -1;
    private static int numQuotesCookiesCollected = -1;
    private static int totalCookiesToCollect = -1;
    private static boolean quotesEventStartPopupShown = false;
    private static int quotesNotificationEndDiffHoursVal = 5;
    private static long quotesEventNotificationMidNightTime = -1;

    /**
     * Each top-level key is optional and overwrites its field only when present, so a missing key
     * keeps the earlier value or the default.
     */
    public static boolean load() {
        try {
            String data = Cocos2dxLocalStorage.getItem("wotr_single_events_data.json");
            JSONObject dataObj = new JSONObject(data);
            if (dataObj.has("isJigsawStartPopupShown")) {
                SingleEvent.isJigsawIntroPopupShown = dataObj.getBoolean("isJigsawStartPopupShown");
            }
            if (dataObj.has("jigsawEventStartTime")) {
                SingleEvent.jigsawEventStartTime = dataObj.getLong("jigsawEventStartTime");
            }
            if (dataObj.has("jigsawEventEndTime")) {
                SingleEvent.jigsawEventEndTime = dataObj.getLong("jigsawEventEndTime");
            }
            if (dataObj.has("isJigsawEventRunningOnClient")) {
                SingleEvent.isJigsawEventRunningOnClient = dataObj.getBoolean("isJigsawEventRunningOnClient");
            }
            if (dataObj.has("isJigsawEndedOnClient")) {
                SingleEvent.isJigsawEndedOnClient = dataObj.getBoolean("isJigsawEndedOnClient");
            }
            if (dataObj.has("numJigsawPiecesCollected")) {
                SingleEvent.numJigsawPiecesCollected = dataObj.getInt("numJigsawPiecesCollected");
            }
            if (dataObj.has("jigsawNotifEndDiffHoursVal")) {
                SingleEvent.jigsawNotifEndDiffHoursVal = dataObj.getInt("jigsawNotifEndDiffHoursVal");
            }
            if (dataObj.has("jigsawEventNotificationMidNightTime")) {
                SingleEvent.jigsawEventNotificationMidNightTime = dataObj.getInt("jigsawEventNotificationMidNightTime");
            }

            // The "quotesData" object is required. If it is missing, getJSONObject throws, the
            // jigsaw fields already read stay set, and load returns false.
            JSONObject quotesDataObj = dataObj.getJSONObject("quotesData");
            if (quotesDataObj.has("eventStartPopupShown")) {
                SingleEvent.quotesEventStartPopupShown = quotesDataObj.getBoolean("eventStartPopupShown");
            }
            if (quotesDataObj.has("quotesEventStartTime")) {
                SingleEvent.quotesEventStartTime = quotesDataObj.getLong("quotesEventStartTime");
            }
            if (quotesDataObj.has("quotesEventEndTime")) {
                SingleEvent.quotesEventEndTime = quotesDataObj.getLong("quotesEventEndTime");
            }
            if (quotesDataObj.has("quotesEventStatus")) {
                SingleEvent.quotesEventStatus = quotesDataObj.getInt("quotesEventStatus");
            }
            if (quotesDataObj.has("numCookiesCollected")) {
                SingleEvent.numQuotesCookiesCollected = quotesDataObj.getInt("numCookiesCollected");
            }
            if (quotesDataObj.has("totalCookiesToCollect")) {
                SingleEvent.totalCookiesToCollect = quotesDataObj.getInt("totalCookiesToCollect");
            }
            if (quotesDataObj.has("quotesNotificationEndDiffHoursVal")) {
                SingleEvent.quotesNotificationEndDiffHoursVal = quotesDataObj.getInt("quotesNotificationEndDiffHoursVal");
            }
            if (quotesDataObj.has("quotesEventNotificationMidNightTime")) {
                SingleEvent.quotesEventNotificationMidNightTime = quotesDataObj.getLong("quotesEventNotificationMidNightTime");
            }
            // Reached only when the jigsaw keys and the quotes block both parsed without error.
            return true;
        } catch (Exception e) {
            Log.i("WordTrip","No data for single event yet.");
            return false;
        }
    }

    public static long getJigsawEventEndTime() {
        return jigsawEventEndTime;
    }

    public static int getNumJigsawPiecesCollected() {
        return numJigsawPiecesCollected;
    }

    public static int getJigsawNotifEndDiffHoursVal() {
        return jigsawNotifEndDiffHoursVal;
    }

    // This function does not check for if the day is correct for setting notification
    // Day checking is to be done when the actual notification to be setup
    public static boolean shouldSetJigsawNotification() {
        // Requires the intro popup shown, the event running and not ended, then start <= now <
        // end. With start 100 and end 200, now 150 gives true while 200 gives false.
        long currentTimestamp = Util.getCurrentTimestamp();
        if (!SingleEvent.isJigsawIntroPopupShown ||
                !SingleEvent.isJigsawEventRunningOnClient ||
                SingleEvent.isJigsawEndedOnClient) {
            return false;
        }
        if (currentTimestamp < SingleEvent.jigsawEventStartTime) {
            return false;
        }
        if (currentTimestamp < SingleEvent.jigsawEventEndTime) {
            return true;
        }
        return false;
    }

    public static boolean isDayForJigsawNotification() {
        // Applies the same gates as shouldSetJigsawNotification, then accepts only midnight <= now
        // < midnight + 86400 (24*60*60). With a stored midnight of 1000, now 87399 is true and
        // 87400 is false. The end time is not consulted.
        long currentTimestamp = Util.getCurrentTimestamp();
        if (!SingleEvent.isJigsawIntroPopupShown ||
                !SingleEvent.isJigsawEventRunningOnClient ||
                SingleEvent.isJigsawEndedOnClient) {
            return false;
        }
        if (currentTimestamp < SingleEvent.jigsawEventStartTime) {
            return false;
        }
        if (currentTimestamp < SingleEvent.jigsawEventNotificationMidNightTime) {
            return false;
        } else if (currentTimestamp < SingleEvent.jigsawEventNotificationMidNightTime + 24*60*60) {
            return true;
        } else {
            return false;
        }
    }

    public static long getQuotesEventEndTime() {
        return quotesEventEndTime;
    }

    public static int getNumQuotesCookiesCollected() {
        return numQuotesCookiesCollected;
    }

    public static int getTotalCookiesToCollect() {
        return totalCookiesToCollect;
    }

    public static int getQuotesNotificationEndDiffHoursVal() {
        return SingleEvent.quotesNotificationEndDiffHoursVal;
    }

    // This function does not check for if the day is correct for setting notification
    // Day checking is to be done when the actual notification to be setup
    public static boolean shouldSetQuotesNotification() {
        // Same shape as the jigsaw check, but gated on the start popup and on quotesEventStatus
        // being exactly 4. Any other status, including the -1 default, returns false.
        long currentTimestamp = Util.getCurrentTimestamp();
        if (!SingleEvent.quotesEventStartPopupShown ||
                SingleEvent.quotesEventStatus != 4) {
            return false;
        }
        if (currentTimestamp < SingleEvent.quotesEventStartTime) {
            return false;
        }
        if (currentTimestamp < SingleEvent.quotesEventEndTime) {
            return true;
        }
        return false;
    }

    public static boolean isDayForQuotesNotification() {
        // Applies the gates of shouldSetQuotesNotification, then the same one-day window from the
        // stored quotes midnight time. The event end time is not checked here.
        long currentTimestamp = Util.getCurrentTimestamp();
        if (!SingleEvent.quotesEventStartPopupShown ||
                SingleEvent.quotesEventStatus != 4) {
            return false;
        }
        if (currentTimestamp < SingleEvent.quotesEventStartTime) {
            return false;
        }
        if (currentTimestamp < SingleEvent.quotesEventNotificationMidNightTime) {
            return false;
        } else if (currentTimestamp < SingleEvent.quotesEventNotificationMidNightTime + 24*60*60) {
            return true;
        } else {
            return false;
        }
    }
}
