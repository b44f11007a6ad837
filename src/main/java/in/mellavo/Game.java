/*
 * Holds the player's saved game state, read from the JSON string stored under the key "wotr.json"
 * in Cocos2dx local storage. Callers first pass a Context to setContext. After that, get() creates
 * one shared instance on first use and re-parses the saved JSON on every call, and the getters
 * then return the parsed fields. Some state is static and shared outside the instance:
 * isFirstlaunch, newLoadFlow, internalErrorThreshold, canShowPrivacy and lastNotifTimestamp.
 * isFirstlaunch is set by load, read by init and onPause to send first-launch and minimize
 * tracking, and then cleared by onPause.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Game {
    /**
     * Single instance created lazily by get(); because it is reused, each load() overwrites its
     * fields in place rather than starting from defaults.
     */
    private static Game game;
    /**
     * get() only checks that this is non-null, so setContext must run before any get() call.
     */
    private static Context context;

    /**
     * Set true by load() only when nothing is saved under "wotr.json"; init() and onPause() read
     * it, and onPause() resets it to false.
     */
    public static boolean isFirstlaunch;
    private int cash = 0;
    private int lastLogin = 0;
    private int consecutiveLogins = 0;
    private boolean showAds = false;
    private String curCountry = "";
    private String nextCountry = "";
    private String curLevel   = "";
    private int puzCompleted = 0;
    private int puzzleCount = 0;
    private boolean isPayer = false;
    private int subscriptionStatus = 0;
    private String ansWord = "";
    private int localLastSync = 0;
    private int appOpenVersion = 0;
    private int persistentNotifsVariant = 0;
    private int spinnerExpCheck = 0;
    private String hintWord = "";
    private int hintLetterIndex = 0;
    /**
     * These -1 defaults are what checkAndReturnValues and the getters return until a save
     * containing the matching key has been loaded.
     */
    private int boosterOrStarterPackEndHour = -1;
    private int boosterOrStarterPackEndMinute = -1;
    private int boosterOrStarterPackDaysLeft = -1;
    private boolean shouldShowBoosterOrStarterNotif = false;
    private int isStarterOrBoosterActive = 0;
    private int nextDailyClaimTimestamp = -1;
    private int nextDailyRewardDay = -1;
    private boolean shouldShowDailyBonusCalendarNotif = false;
    private int numSpinsAvailable = -1;
    private int newPurchaseFlow = 1;
    private int eventsVariant = 0;
    private int dbcVariant = 0;
    private boolean shouldShowSpellingBeeNotif = false;
    private long spellingBeePuzzleToPlay = 0;
    private int eventsNotifVariant = 1;
    private int notificationMinute = 30;
    private int isSubscriptionActive = 0;
    private boolean isWeeksContentViewed = true;
    private int curWeekPuzzleProgress =0;
    private int vipNotifIndexToSend = 0;
    private boolean shouldSetVipNotification = false;
    private long gameInstallTimeStamp = 0;
    private boolean isFlcEnabledOnClient = false;
    private int notifAlarmExpVariant = 1;
    private boolean isEligibleForRux = false;

    /**
     * These statics are overwritten by load() whenever the saved JSON has the matching key, so
     * every reader sees the value from the most recent get().
     */
    public static int internalErrorThreshold = 5;
    public static int newLoadFlow;
    public static boolean canShowPrivacy;

    private Game() {}

    /**
     * Throws a plain Exception when no context is set; otherwise returns the shared instance after
     * refreshing it from storage.
     */
    public static Game get() throws Exception {
        if(context == null) {
            throw new Exception("Game context must be initialized before asking for game object.");
        }
        if(game == null) {
            game = new Game();
        }
        // Reloads the latest saved user data on every call.
        game.load();
        // The boolean from load() is discarded, so a caller cannot tell whether saved data
        // existed; fields then hold defaults or values from an earlier load.
        return game;
    }

    /**
     * Static, yet it is filled by the instance method load(), so getLastNotifTimestamp returns a
     * value only after some get() has run.
     */
    private static String lastNotifTimestamp = "";

    public static void setContext(Context c) {
        context = c;
    }

    public static boolean isContextSet() {
        return context != null;
    }

    /**
     * Sends the first_launch counter immediately, with the current timestamp and OS version, but
     * only while isFirstlaunch is still set; setActivity calls it right after Game.get().
     */
    public static void init() {
        if(isFirstlaunch) {
            Track.trackCounterImmediate("first_launch", "start", "", "", Util.getCurrentTimestamp()+"",
                Util.getOsVersion(), "", "", "");
        }
    }

    /**
     * Tracks "minimize" only on the first pause of a first launch, then clears the flag so later
     * pauses and init() send nothing.
     */
    public static void onPause() {
        if(isFirstlaunch) {
            Track.trackCounterImmediate("minimize", "start", "", "", Util.getCurrentTimestamp()+"",
                    Util.getOsVersion(), "", "", "");
        }
        isFirstlaunch = false;
    }

    /**
     * Returns false when nothing is saved or when parsing or reading the outer group of keys
     * fails; otherwise it returns true. Keys that are missing or JSON null leave the field's
     * current value untouched.
     */
    private boolean load() {
        try {
            String savedJsonString = Cocos2dxLocalStorage.getItem("wotr.json");
            // A null item means no save exists yet, which is the only path that marks the session
            // as a first launch.
            if(savedJsonString == null) {
                isFirstlaunch = true;
                return false;
            }
            // Malformed JSON throws here and reaches the outer catch, so no field is changed and
            // false is returned.
            JSONObject gameJson = new JSONObject(savedJsonString);

            // If a value has the wrong type, for example "cash":"abc", getInt throws; every later
            // field in this outer group keeps its old value and load() returns false.
            if(!gameJson.isNull("cash")) {
                cash = gameJson.getInt("cash");
            }
            if(!gameJson.isNull("lastLogin")) {
                lastLogin = gameJson.getInt("lastLogin");
            }
            if(!gameJson.isNull("consecutiveLogins")) {
                consecutiveLogins = gameJson.getInt("consecutiveLogins");
            }
            if(!gameJson.isNull("showAds")) {
                showAds = gameJson.getBoolean("showAds");
            }
            if(!gameJson.isNull("curCountry")) {
                curCountry = gameJson.getString("curCountry");                                 
            } 
            if(!gameJson.isNull("curCountry")) {
                curLevel = gameJson.getString("curCountry");
            }
            if(!gameJson.isNull("puzCompleted")) {
                puzCompleted =  gameJson.getInt("puzCompleted");
            }
            if(!gameJson.isNull("puzzleCount")) {
                puzzleCount =  gameJson.getInt("puzzleCount");
            }
            if(!gameJson.isNull("isPayer")) {
                isPayer = gameJson.getBoolean("isPayer");
            }
            if(!gameJson.isNull("ansWord")) {
                ansWord =  gameJson.getString("ansWord");
            }
            if(!gameJson.isNull("localLastSync")) {
                localLastSync =  gameJson.getInt("localLastSync");
            }
            if(!gameJson.isNull("appOpenVersion")) {
                appOpenVersion =  gameJson.getInt("appOpenVersion");
            }
            if(!gameJson.isNull("persistentNotifsVariant")) {
                persistentNotifsVariant =  gameJson.getInt("persistentNotifsVariant");
            }
            if(!gameJson.isNull("spinnerExpCheck")) {
                spinnerExpCheck =  gameJson.getInt("spinnerExpCheck");
            }
            if(!gameJson.isNull("lastNotifTimestamp")) {
                lastNotifTimestamp =  gameJson.getString("lastNotifTimestamp");
            }
            // Keys read from here on sit in their own try, so a bad value stops only the rest of
            // this group and load() still returns true.
            try{
                if(!gameJson.isNull("hintWord")) {
                    hintWord = gameJson.getString("hintWord");
                }
                if(!gameJson.isNull("hintLetterIndex")) {
                    hintLetterIndex = gameJson.getInt("hintLetterIndex");
                }
                if(!gameJson.isNull("nextCountry")) {
                nextCountry = gameJson.getString("nextCountry");
                }
                if (!gameJson.isNull("boosterOrStarterPackEndHour")) {
                        boosterOrStarterPackEndHour = gameJson.getInt("boosterOrStarterPackEndHour");
                }
                if (!gameJson.isNull("boosterOrStarterPackEndMinute")) {
                        boosterOrStarterPackEndMinute = gameJson.getInt("boosterOrStarterPackEndMinute");
                }
                if (!gameJson.isNull("boosterOrStarterPackDaysLeft")) {
                        boosterOrStarterPackDaysLeft = gameJson.getInt("boosterOrStarterPackDaysLeft");
                }
                if (!gameJson.isNull("shouldShowBoosterOrStarterNotif")) {
                        shouldShowBoosterOrStarterNotif = gameJson.getBoolean("shouldShowBoosterOrStarterNotif");
                }
                if (!gameJson.isNull("isStarterOrBoosterActive")) {
                        isStarterOrBoosterActive = gameJson.getInt("isStarterOrBoosterActive");
                }
                if (!gameJson.isNull("nextDailyClaimTimestamp")) {
                        nextDailyClaimTimestamp = gameJson.getInt("nextDailyClaimTimestamp");
                }
                if (!gameJson.isNull("nextDailyRewardDay")) {
                        nextDailyRewardDay = gameJson.getInt("nextDailyRewardDay");
                }
                if (!gameJson.isNull("shouldShowDailyBonusCalendarNotif")) {
                        shouldShowDailyBonusCalendarNotif = gameJson.getBoolean("shouldShowDailyBonusCalendarNotif");
                }
                if (!gameJson.isNull("subscriptionStatus")) {
                    subscriptionStatus = gameJson.getInt("subscriptionStatus");
                }
                if (!gameJson.isNull("numSpinsAvailable")) {
                    numSpinsAvailable = gameJson.getInt("numSpinsAvailable");
                }
                if(!gameJson.isNull("newPurchaseFLow")) {
                    newPurchaseFlow = gameJson.getInt("newPurchaseFLow");
                }
                if (!gameJson.isNull("eventsVariant")) {
                    eventsVariant = gameJson.getInt("eventsVariant");
                }
                if (!gameJson.isNull("dbcVariant")) {
                    dbcVariant = gameJson.getInt("dbcVariant");
                }
                if (!gameJson.isNull("shouldShowSpellingBeeNotifs")) {
                    shouldShowSpellingBeeNotif = gameJson.getBoolean("shouldShowSpellingBeeNotifs");
                }
                if (!gameJson.isNull("puzzleToPlay")) {
                    spellingBeePuzzleToPlay = gameJson.getLong("puzzleToPlay");
                }
                if (!gameJson.isNull("eventsNotifVariant")) {
                    eventsNotifVariant = gameJson.getInt("eventsNotifVariant");
                }
                if (!gameJson.isNull("notifMinute")) {
                    notificationMinute = gameJson.getInt("notifMinute");
                }
                if (!gameJson.isNull("isSubscriptionActive")) {
                    isSubscriptionActive = gameJson.getInt("isSubscriptionActive");
                }
                if (!gameJson.isNull("isWeeksContentViewed")) {
                    isWeeksContentViewed = gameJson.getBoolean("isWeeksContentViewed");
                }
                if (!gameJson.isNull("curWeekPuzzleProgress")) {
                    curWeekPuzzleProgress = gameJson.getInt("curWeekPuzzleProgress");
                }
                if (!gameJson.isNull("vipNotifIndexToSend")) {
                    vipNotifIndexToSend = gameJson.getInt("vipNotifIndexToSend");
                }
                if (!gameJson.isNull("shouldSetVipNotification")) {
                    shouldSetVipNotification = gameJson.getBoolean("shouldSetVipNotification");
                }
                if (!gameJson.isNull("isFlcEnabledOnClient")) {
                    isFlcEnabledOnClient = gameJson.getBoolean("isFlcEnabledOnClient");
                }
                if (!gameJson.isNull("installTimeStamp")) {
                    gameInstallTimeStamp = gameJson.getLong("installTimeStamp");
                }
                if (!gameJson.isNull("newLoadFlow")) {
                    newLoadFlow = gameJson.getInt("newLoadFlow");
                }
                if (!gameJson.isNull("internalErrorThreshold")) {
                    internalErrorThreshold = gameJson.getInt("internalErrorThreshold");
                }
                if (!gameJson.isNull("canShowPrivacy")) {
                    canShowPrivacy = gameJson.getBoolean("canShowPrivacy");
                }
                if (!gameJson.isNull("notifAlarmExpVariant")) {
                    notifAlarmExpVariant = gameJson.getInt("notifAlarmExpVariant");
                }
                if (!gameJson.isNull("isEligibleForRux")) {
                    isEligibleForRux = gameJson.getBoolean("isEligibleForRux");
                }
            }
            catch(Exception e){
                // The exception is logged but swallowed, so fields read before the failing key
                // keep their new values.
                Analytics.logException(e);
            }
            return true;
        } catch(Exception e) {
            // Reached by a JSON parse failure or a bad value in the outer group; the caller sees
            // false.
            Analytics.logException(e);
            Log.i("WordTrip", "No data for game yet.");
            return false;
        }
    }

    public int getCash() {
        return cash;
    }

    public int getLastLogin() {
        return lastLogin;
    }

    public int getConsecutiveLogins() {
        return consecutiveLogins;
    }
    /**
     * curCountry comes from the outer group, while nextCountry comes from the inner group and
     * survives an outer failure only if it was loaded before.
     */
    public String getCurCountry() {
        return  curCountry;
    }
    public String getNextCountry() {
        return  nextCountry;
    }

    public int getPuzCompleted() {
        return puzCompleted;
    }
    /**
     * Returns puzzleCount as loaded; it is 0 when the key was never saved.
     */
    public int getTotalPuzzles() {
        return puzzleCount;
    }
    public boolean getIsPayer() {
        return isPayer;
    }

    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public String getAnsWord() {
        return ansWord;
    }

    public int getAppOpenVersion() { return appOpenVersion;}

    public int getPersistentNotifsVariant() { return persistentNotifsVariant;}

    public int getSpinnerExpCheck() { return spinnerExpCheck;}

    /**
     * Static accessor for the static timestamp string, empty until a save containing
     * "lastNotifTimestamp" is loaded.
     */
    public static String getLastNotifTimestamp() { return lastNotifTimestamp; }

    /**
     * Maps a fixed set of keys to the pack fields. Any other string returns 0, the same value an
     * inactive "pack_active" can hold, so a caller cannot tell an unknown key from a real 0.
     * "end_hour" returns -1 if it was never saved.
     */
    public int checkAndReturnValues(String itemStr) {
        switch (itemStr) {
            case "end_hour":
                return boosterOrStarterPackEndHour;
            case "end_minute":
                return boosterOrStarterPackEndMinute;
            case "days_left":
                return boosterOrStarterPackDaysLeft;
            case "pack_active":
                return isStarterOrBoosterActive;
            default : return 0;
        }
    }

    public boolean shouldShowBoosterOrStarterNotif() {
        return shouldShowBoosterOrStarterNotif;
    }

    public int getIsStarterOrBoosterActive(){
        return isStarterOrBoosterActive;
    }

    /**
     * Returns -1 until a saved nextDailyClaimTimestamp is loaded.
     */
    public int getNextdailyClaimTime(){
        return nextDailyClaimTimestamp;
    }

    public int getNextDailyRewardDay(){
        return nextDailyRewardDay;
    }

    public boolean shouldShowDailyBonusCalendarNotif() {
        return shouldShowDailyBonusCalendarNotif;
    }

    /**
     * Returns -1 until the key is loaded.
     */
    public int getNumSpinsAvailable() {return numSpinsAvailable;}

    /**
     * Returns the int flag itself rather than a boolean; it is 1 when the "newPurchaseFLow" key is
     * absent.
     */
    public int isNewPurchaseFlowEnabled() {return newPurchaseFlow;}

    public int getEventsVariant() {return eventsVariant;}

    public int getDBCVariant() {return dbcVariant;}

    public boolean getShouldShowSpellingBeeNotif() {return shouldShowSpellingBeeNotif;}

    public long getSpellingBeePuzzleToPlay(){return spellingBeePuzzleToPlay;}

    public int getEventsNotifVariant() {return eventsNotifVariant;}

    public int getNotificationMinute() {return notificationMinute;}

    public int getIsSubscriptionActive() {return isSubscriptionActive;}

    /**
     * Defaults to true, unlike the other boolean flags, when the key is absent.
     */
    public boolean getIsWeeksContentViewed() {return isWeeksContentViewed;}

    public int getCurWeekPuzzleProgress() {return curWeekPuzzleProgress;}

    public int getVipNotifIndexToSend() {return vipNotifIndexToSend;}

    /**
     * Returns the value loaded from the "shouldSetVipNotification" key.
     */
    public boolean isEligibleForVipNotification() {return shouldSetVipNotification;}

    public long getGameInstallTimeStamp(){return gameInstallTimeStamp;}

    public boolean getIsFlcEnabledOnClient() {return isFlcEnabledOnClient;}

    public int getNotifAlarmExpVariant() {return notifAlarmExpVariant;}

    public boolean getIsEligibleForRux(){return isEligibleForRux;}

}
