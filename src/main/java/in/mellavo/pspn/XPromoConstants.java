/*
 * Constants shared by the cross-promotion code, including the database and JSON key names and the
 * default list of sibling games.
 */
package in.mellavo.pspn;

import in.mellavo.wordtrip.R;

public class XPromoConstants {
    public static final int CountryCodes = R.array.CountryCodes;
    /**
     * Parallel to PSGAMEIDS: index i of each array names one game, and gettingSharedData reads
     * them by the same index, so both must stay the same length and order.
     */
    public static final String[] PSGamesPackageIds = new String[]{"in.mellavo.wordtrip","in.mellavo.tripcross","in.crossy.daily_crossword","in.WordSearch.WordBliss","in.cardgame.solitaire","com.littleengine.wordpal","in.crossword.wordplanet","in.daily_puzzle.crossword"};
    public static final int[] PSGAMEIDS = new int[]{9,11,8,14,16,10,15,17};
    public static final int CONTACTS_REQUEST_ID = 3224;
    public static final String CROSS_GAME_PROGRESS = "crossGameProgress";
    public static final String ALL_GAMES_DATA = "allGamesData";
    public static final String LAST_UPDATE = "last_update";
    public static final String GAME_ID_AS_STRING = "game_id";
    public static String NOTIFICATION_CHANNEL_PUSH = "push_notif";
    public static String NOTIFICATION_CHANNEL_PUSH_NAME = "others";
    public static final String GLOBAL_SHARED_PREF = "wotr_pref";
    public static final String PREF_CONTACTS_PERM = "contacts_permission";

}
