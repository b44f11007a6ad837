/*
 * Keeps one process-wide record of friend lists (playingFriends, invitableFriends, psFriends) with
 * fetch timestamps and counters, stored as one JSON object in local storage. get() builds the
 * singleton and loads the file; the update methods reload, replace one list and save, so stored
 * fields they don't touch survive. A fetch is a chain: attemptUpdate asks FacebookWrapper for
 * playing friends once the interval has passed, updatePlayingFriends stores them and asks for
 * invitable friends, and updateInvitableFriends stores those and stamps lastUpdate. Invitable
 * names also name the picture files written by downloadTopKInvitableFriends and decoded by
 * getRandomInvitable.
 */
package in.mellavo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Track;
import in.mellavo.User;
import in.mellavo.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends {

    private static Context context;
    /**
     * The single instance; the static methods work through it, and save() serialises its fields
     * rather than those of this.
     */
    private static Friends friends;
    private JSONArray invitableFriends;
    private JSONArray playingFriends;
    private JSONArray psFriends;
    /**
     * 0 means never fetched; the difference from Util.getCurrentTimestamp is compared against
     * FRIENDS_FETCH_INTERVAL.
     */
    private long lastUpdate;
    private long lastPsUpdate;
    private int lastReqTo;
    private int lastInviteTo;
    public static Controller friendsController;
    private JSONObject sentAtMap;

    private Friends(){
        invitableFriends = new JSONArray();
        playingFriends = new JSONArray();
        psFriends = new JSONArray();
        lastUpdate = 0;
        lastPsUpdate = 0;
        lastReqTo = 0;
        lastInviteTo = 0;
        sentAtMap = new JSONObject();
    }

    /**
     * friends is assigned before load() runs because load's failure path calls friends.save().
     */
    public static Friends get() {
        if (friends == null) {
            friends = new Friends();
            friends.load();
        }

        return friends;
    }

    public static void setContext(Context c) { context = c; }

    /**
     * Any missing key or unreadable file throws; fields read before that key keep their stored
     * values, the rest stay as they were, and save() rewrites the file with every key. Example: a
     * file without psFriends restores the two lists, lastUpdate, the counters and sentAtMap, then
     * is rewritten with the in-memory psFriends.
     */
    private boolean load() {
        JSONObject data;
        try {
            data = new JSONObject(GameSpecific.loadFromLocalStorage("wotr_friends.json"));
            playingFriends = data.getJSONArray("playingFriends");
            invitableFriends = data.getJSONArray("invitableFriends");
            lastUpdate = data.getLong("lastUpdate");
            lastReqTo = data.getInt("lastReqTo");
            lastInviteTo = data.getInt("lastInviteTo");

            sentAtMap = data.getJSONObject("sentAtMap");

            psFriends = data.getJSONArray("psFriends");
            lastPsUpdate = data.getLong("lastPsUpdate");

            return true;
        } catch (Exception e) {
            friends.save();
            Log.i("WordTrip", "Exception when reading friends data.");
        }
        return false;
    }
    /**
     * Writes the same eight keys load() reads; any exception goes to Analytics and gives false.
     */
    public boolean save() {
        JSONObject data = new JSONObject();
        try {
            data.put("playingFriends", friends.playingFriends);
            data.put("invitableFriends", friends.invitableFriends);

            data.put("psFriends", friends.psFriends);

            data.put("lastUpdate", friends.lastUpdate);
            data.put("lastPsUpdate", friends.lastPsUpdate);
            data.put("lastReqTo", friends.lastReqTo);
            data.put("lastInviteTo", friends.lastInviteTo);

            data.put("sentAtMap", friends.sentAtMap);

            GameSpecific.saveToLocalStorage("wotr_friends.json", data.toString());
            return true;
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    public static void attemptUpdate() {
        if (friends == null) {
            try {
                friends = Friends.get();
            } catch (Exception e) {
                Analytics.logException(e);
                return;
            }
        }
        Log.i("WordTrip", "DEBUG:: Friends.java attemptUpdate Attempting friend list update");
        // Example: after reset lastUpdate is 0, so the difference is the whole timestamp and the
        // fetch starts; a list stored 3600 s ago gives 3600, not above 86400, so nothing is
        // fetched.
        if (Util.getCurrentTimestamp() - friends.lastUpdate > PSConstants.FRIENDS_FETCH_INTERVAL) {
            FacebookWrapper.getPlayingFriends();
        } else {
            Log.i("WordTrip", "DEBUG:: Unable to fetch friends right now " + friends.lastUpdate);
        }

        attemptPsFriendsUpdate();
    }

    public static void attemptPsFriendsUpdate() {
        if (friends == null) {
            try {
                friends = Friends.get();
            } catch (Exception e) {
                Analytics.logException(e);
                return;
            }
        }
        Log.i("WordTrip", "DEBUG:: Friends.java attemptPsFriendsUpdate Attempting PS friends update");
        // Sync at most once a day (seconds)
        if (Util.getCurrentTimestamp() - friends.lastPsUpdate > PSConstants.FRIENDS_FETCH_INTERVAL) {
            syncPsFriends();
        } else {
            Log.i("WordTrip", "DEBUG:: Unable to fetch friends right now ");
        }
    }

    /**
     * Clears memory only; nothing is written until a later save(), so the load() each update
     * method runs first brings the stored data back.
     */
    public static void reset() {
        Log.d("WordTrip", "DEBUG:: reset friends called");
        friends.invitableFriends = new JSONArray();
        friends.playingFriends = new JSONArray();

        friends.psFriends = new JSONArray();

        friends.lastUpdate = 0;
        friends.lastPsUpdate = 0;
        friends.lastReqTo = 0;
        friends.lastInviteTo = 0;
        friends.sentAtMap = new JSONObject();
    }

    public static void updatePlayingFriends(JSONObject data) {
        try {
            if (friends == null) {
                try {
                    friends = Friends.get();
                } catch (Exception e) {
                    Analytics.logException(e);
                    return;
                }
            }
            // Reloading first means save() below writes back the current stored values of every
            // other field.
            friends.load();
            friends.playingFriends = data.getJSONArray("data");
            friends.save();
            // Next step of the chain; reached only after the playing list was read from data and
            // saved.
            FacebookWrapper.getInvitableFriends();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void updateInvitableFriends(JSONObject data) {
        try {
            if (friends == null) {
                friends = Friends.get();
            }
            if (friends == null) return;
            friends.load();
            friends.invitableFriends = data.getJSONArray("data");
            Log.i("WordTrip", "Invitable friends:" + friends.invitableFriends.length());
            // lastUpdate advances only here, so the interval counts from when the last list of the
            // chain was stored.
            friends.lastUpdate = Util.getCurrentTimestamp();
            friends.save();
            Log.i("WordTrip", "DEBUG:: Friends fetched:" + friends.invitableFriends.length() + ";" + friends.playingFriends.length());

            Flags flags = Flags.get();
            flags.setFriendsFetched(true);
            flags.save("friends");

            Track.setContext(context);
            Game.setContext(context);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * uid is inserted as given; the picture is requested at 200 by 200.
     */
    public String getFbPicUrl(String uid) { return PSConstants.GRAPH_API_BASE + "/" + uid + "/picture?type=normal&width=200&height=200"; }
    /**
     * Returns an index into invitableFriends, or NO_FB_CONNECT before any instance exists and
     * NO_INVITABLE_FRIENDS for an empty list.
     */
    public static int getRandomInvitableIndex() {
        // Not even friends instance is present
        if (friends == null) return PSConstants.NO_FB_CONNECT;

        // If no invitable friends are present
        int len = friends.invitableFriends.length();
        if (len == 0) return PSConstants.NO_INVITABLE_FRIENDS;

        // Pick one friend randomly and return its index
        int index = Util.getRandomIntInRange(0, 10);

        // If we do not have enough invitable friends, fall back to the first one
        if (index >= len) index = 0;
        // Example: with 3 invitable friends a draw of 7 becomes 0 and a draw of 2 is kept.
        return index;
    }
    /**
     * Fills strs and bmps at 0 to count-1 with names and decoded pictures, so both need at least
     * count slots. Returns the last index used, or a negative status: the index helper's codes,
     * NO_INVITE_IMAGE at the first picture that fails to decode, NOT_FOUND on any exception.
     */
    public static int getRandomInvitable(Bitmap[] bmps, String[] strs, int count) {
        int rand = getRandomInvitableIndex();

        // If the problem is a one of the known problems
        if (rand == PSConstants.NO_FB_CONNECT || rand == PSConstants.NOT_FOUND || rand == PSConstants.NO_INVITABLE_FRIENDS) return rand;

        int len = friends.invitableFriends.length();

        try {
            for (int i = 0; i < count; i++) {
                // i is added to the previous index, not the start: from 3 with count 3 and 8
                // friends the indexes are 3, 4, 6; a value at or past the length becomes 0.
                rand = (rand + i) % 10;
                if (rand >= len) rand = 0;
                JSONObject friend = friends.invitableFriends.getJSONObject(rand);
                strs[i] = friend.getString("name");
                bmps[i] = BitmapFactory.decodeFile(Util.getFilesDirPath() + "/" + strs[i] + ".jpg");
                if (bmps[i] == null) return PSConstants.NO_INVITE_IMAGE;
            }
        } catch (Exception e) {
            Analytics.logException(e);
            return PSConstants.NOT_FOUND;
        }
        return rand;
    }

    /**
     * Loads the user first so getBaseMap reads stored values, then logs when the access token,
     * refId or fbid is empty.
     */
    public static void syncPsFriends() {
        Log.i("WordTrip", "Attempting to sync ps friends");
        try {
            User.get();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        HashMap<String, String> baseValues = User.getBaseMap();
        if (baseValues.get("fbAccessToken").equals("") || baseValues.get("refId").equals("") || baseValues.get("fbid").equals("")){
            Log.i("WordTrip", "Not yet ready to fetch ps friends");
        }
    }

    /**
     * Only a successful sync is handled: psfriends is itself a JSON string whose Friends array
     * replaces psFriends; lastPsUpdate is stamped and saved only when that parse succeeds,
     * otherwise it stays unchanged for the check in attemptPsFriendsUpdate.
     */
    public static void respHandler(String action, JSONObject json, boolean success) {
        if (action.equals("sync")) {
            if (success == false) return;
            String data = "";
            try {
                data = json.getString("psfriends");
                JSONObject jsonpsfriends = new JSONObject(data);
                friends.psFriends = jsonpsfriends.getJSONArray("Friends");
                friends.lastPsUpdate = Util.getCurrentTimestamp();
                friends.save();
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
    }

    /**
     * k must not exceed the invitable list length, or getJSONObject throws to the caller. Each
     * picture is saved as <name>.jpg in the files folder, where getRandomInvitable reads it.
     */
    public static void downloadTopKInvitableFriends(int k) throws JSONException {
        Log.d("WordTrip", "starting download top k friends");

        String urlsAndFnamesFb = "";
        for(int i=0; i<k; i++) {
            // Each entry needs picture.data.url and name; a missing key throws out of the loop
            // after the earlier downloadFile calls were made.
            JSONObject friend = friends.invitableFriends.getJSONObject(i);
            JSONObject picture = friend.getJSONObject("picture");
            JSONObject data = picture.getJSONObject("data");
            String url = data.getString("url");
            urlsAndFnamesFb += url + "," + friend.getString("name") + ".jpg;";
            Util.downloadFile(url, friend.getString("name") + ".jpg", "", "", "");
        }
        Log.d("WordTrip", "downloading invitable friends " + urlsAndFnamesFb);
    }
}
