package in.mellavo;

import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * The leaderboard event's state as the game saves it under "wotr_event.json", kept in static
 * fields for the notification code. The user's new rank, group score and group target come from
 * the server's leaderboard answer.
 */
public class Event {
    private static String eventId = "";
    /**
     * Both timestamps are seconds since the epoch. Util compares them with getCurrentTimestamp and
     * multiplies by 1000 for alarms.
     */
    private static long eventEndTimestamp = 0;
    private static long eventExpireTimestamp = 0;
    private static boolean isUserPutInLeaderboard = false;
    private static boolean isEventRewardClaimed = false;
    private static boolean isAllChestClaimed = false;
    private static boolean isTreasureHuntEvent = false;
    private static int eventImageNotifVariant = 0;
    private static int userScore = 0;
    private static int userRank = 0;
    /**
     * These three are set only by respHandler, never from the stored file, so they stay 0 until a
     * leaderboard answer arrives.
     */
    private static int userNewRank = 0;
    private static int userGroupScore = 0;
    private static int currentGroupTarget = 0;

    /**
     * Missing keys keep their current values. Returns false when no event is stored or it does not
     * parse.
     */
    public static boolean load() {
        try {
            String data = Cocos2dxLocalStorage.getItem("wotr_event.json");
            // Nothing stored leaves every field as it was.
            if (data == null) {
                return false;
            }
            // A string that does not parse throws here, before any field changes, and the call
            // returns false.
            JSONObject obj = new JSONObject(data);
            eventId = obj.optString("eventId", eventId);
            eventEndTimestamp = obj.optLong("eventEndTimestamp", eventEndTimestamp);
            eventExpireTimestamp = obj.optLong("eventExpireTimestamp", eventExpireTimestamp);
            isUserPutInLeaderboard = obj.optBoolean("isUserPutInLeaderboard", isUserPutInLeaderboard);
            isEventRewardClaimed = obj.optBoolean("isEventRewardClaimed", isEventRewardClaimed);
            isAllChestClaimed = obj.optBoolean("isAllChestClaimed", isAllChestClaimed);
            isTreasureHuntEvent = obj.optBoolean("isTreasureHuntEvent", isTreasureHuntEvent);
            eventImageNotifVariant = obj.optInt("eventImageNotifVariant", eventImageNotifVariant);
            userScore = obj.optInt("userScore", userScore);
            userRank = obj.optInt("userRank", userRank);
            return true;
        } catch (Exception e) {
            Log.i("WordTrip", "No data for event yet.");
        }
        return false;
    }

    /**
     * Asks the game server for the user's place on the event's leaderboard; the answer reaches
     * respHandler through GameSpecific.processResponse.
     */
    public static void refreshLeaderboard() {
        // Any exception from building or sending the request is only logged to Analytics.
        try {
            // Reloads first so the request carries the stored event id and score. A failed load
            // sends the values already held.
            load();
            JSONObject data = new JSONObject();
            data.put("rid", User.get().getRefId());
            data.put("eid", eventId);
            data.put("score", userScore);
            JSONObject content = new JSONObject();
            // The action name sent here is the one respHandler accepts.
            content.put("c", "events");
            content.put("a", "leaderboard");
            content.put("d", data);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("data", content.toString());
            new Controller(Controller.getServerUrl()).sendHttpRequest("events", "leaderboard", params);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * A failed or unknown answer leaves the ranks as they were.
     */
    public static void respHandler(String action, JSONObject data, boolean success) {
        // success is checked first, so data is never read from a failed answer.
        if (!success || !action.equals("leaderboard")) {
            return;
        }
        // A key missing from the answer keeps its previous value.
        userNewRank = data.optInt("rank", userNewRank);
        userGroupScore = data.optInt("groupScore", userGroupScore);
        currentGroupTarget = data.optInt("groupTarget", currentGroupTarget);
        Log.i("WordTrip", "Event leaderboard: rank " + userNewRank + ", group " + userGroupScore + "/" + currentGroupTarget);
    }

    public static long getEventEndTimestamp() { return eventEndTimestamp; }
    public static long getEventExpireTimestamp() { return eventExpireTimestamp; }
    public static boolean isUserPutInLeaderboard() { return isUserPutInLeaderboard; }
    public static boolean isEventRewardClaimed() { return isEventRewardClaimed; }
    public static boolean isAllChestClaimed() { return isAllChestClaimed; }
    public static boolean getTreasureHuntEvent() { return isTreasureHuntEvent; }
    public static int getUserRank() { return userRank; }
    public static int getUserNewRank() { return userNewRank; }
    public static int getUserGroupScore() { return userGroupScore; }
    public static int getCurrentGroupTarget() { return currentGroupTarget; }

    /**
     * Event notifications are shown with images for the players in the image variant.
     */
    public static boolean isValidEventImageNotificationExperiment() {
        // Any other value, including the default 0 before load, means no images.
        return eventImageNotifVariant == 1;
    }
}
