/*
 * Holds the package's shared constants: server base addresses, event name strings passed to
 * tracking and analytics, preference file names and keys, status codes with matching strings, and
 * configuration values. All are public static final compile-time constants, so their values are
 * copied into calling classes when those are compiled and a change needs those classes rebuilt.
 */
package in.mellavo.common;

public class PSConstants {
    public static final String PACKAGE_NAME = "in.mellavo.common";
    /**
     * The three REST bases share one host and differ only in port; none ends in a slash, unlike
     * AD_INTEL_SERVER, which matters when paths are joined to them.
     */
    public static final String TRACKING_SERVER = "https://games-server.example:11000/rest";
    public static final String LOGIN_SERVER = "https://games-server.example:9001/rest";
    public static final String LOGIN_SERVER_STAGING = "https://games-server.example:12001/rest";

    public static final String AD_INTEL_SERVER = "https://ad-server.example:2096/";
    public static final String AD_INTELLIGENCE_FILE = "ad_intelligence.json";

    // <editor-fold defaultstate="collapsed" desc="x Ad Tracking Strings Definitions x">
    public static final String TRACK_DEBUG = "debug";
    public static final String TRACK_BANNER = "banner";
    public static final String TRACK_INTERSTITIAL = "interstitial";
    public static final String TRACK_VIEW = "view";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_HIDDEN = "hidden";
    public static final String TRACK_CLOSE = "close";

    public static final String TRACK_ERROR = "error";
    public static final String TRACK_FAIL = "fail";
    public static final String TRACK_EXPIRED = "expired";
    public static final String TRACK_ANY = "any";
    public static final String TRACK_ROUNDED = "rounded";

    public static final String TRACK_REQUEST = "request";
    public static final String TRACK_REQUEST_FAIL = "request_fail";
    public static final String TRACK_RESPONSE = "response";
    public static final String TRACK_LOAD_FAIL = "load_fail";
    public static final String TRACK_LOAD_SUCCESS_FAIL = "load_s_fail";
    public static final String TRACK_VIEW_FAIL = "view_fail";
    public static final String TRACK_VIEW_ERROR = "view_error";
    public static final String TRACK_EXCEPTION = "exception";
    public static final String TRACK_SCREEN = "screen";

    public static final String TRACK_SUCCESS = "success";
    /**
     * TRACK_INSTALL and TRACK_REACT are the counter names InstallReferrer chooses between, react
     * when the user already has a ref id; TRACK_PLAY_STORE_DL and TRACK_UNKNOWN_DL record whether
     * verifyInstallerId accepted the installer.
     */
    public static final String TRACK_INSTALL = "install";
    public static final String TRACK_REACT = "react";
    public static final String TRACK_PLAY_STORE_DL = "playstore_dl";
    public static final String TRACK_UNKNOWN_DL = "unknown_dl";

    public static final String TRACK_GOOGLE_INSTALL = "google_install";

    public static final String TRACK_FIRST_LAUNCH = "first_launch";
    public static final String TRACK_MINIMIZE = "minimize";
    public static final String TRACK_START = "start";

    public static final String TRACK_AD_TRACKING = "ad_tracking";
    public static final String TRACK_BIDMACHINE = "bidmachine";
    public static final String TRACK_ADMOB_ILRD = "admob_ilrd";
    public static final String TRACK_MOPUB_ILRD = "mopub_ilrd";
    public static final String TRACK_FIREBASE = "firebase";
    public static final String TRACK_INSTALL_GROWTH = "install_growth";
    public static final String TRACK_SCREEN_LOADED = "screen_loaded";
    public static final String TRACK_CRASH = "crash";
    public static final String TRACK_LEVEL_HIGH = "level_high";
    public static final String TRACK_LEVEL_START = "level_start";
    public static final String TRACK_LEVEL_END = "level_end";
    public static final String TRACK_W2E = "w2e";

    public static final String TRACK_ADJUST_DEBUG = "pii_debug_adjust";
    public static final String TRACK_SESSION_SUCCESS = "session_success";
    public static final int TRACK_ORIGIN_MAX = 100000;
    public static final int TRACK_MOD_VAL = 10000;

    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="x Storage and misc Strings definitions x">
    public static final String SMALL_IMAGE = "image_small";
    public static final String BIG_IMAGE = "image_big";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="x Preference files definitions x">

    public static final String PREFS_NAME = "GamePrefs";
    /**
     * The private preference file in which InstallReferrer stores true under
     * PREFS_MISC_INSTALL_REFERRER_KEY once its delayed tracking finished; while it is true,
     * startConnection returns early.
     */
    public static final String PREFS_MISC = "prefs_misc";
    public static final String PREFS_MISC_INSTALL_REFERRER_KEY = "install_referrer";

    public static final String PREFS_SMAATO_CONSENT = "IABConsent_CMP";
    public static final String PREFS_SMAATO_CONSENT_PRESENT_KEY = "IABConsent_CMPPresent";
    public static final String PREFS_SMAATO_GDPR_APPLICABLE_KEY = "IABConsent_SubjectToGDPR";

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="x Status code/String definitions x">
    public static final int NO_INVITE_IMAGE = -4;
    /**
     * Status codes are negative so they never collide with a list index, which is at least 0;
     * getRandomInvitable returns either an index or one of these four, and each code has a
     * matching _STR text.
     */
    public static final String NO_INVITE_IMAGE_STR = "no_image";

    public static final int NO_INVITABLE_FRIENDS = -3;
    public static final String NO_INVITABLE_FRIENDS_STR = "no_invitable";

    public static final int NO_FB_CONNECT = -2;
    public static final String NO_FB_CONNECT_STR = "no_fbconnect";

    public static final int NOT_FOUND = -1;
    public static final String NOT_FOUND_STR = "not_defined";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="x Configuration and network definitions x">
    public static final int NETWORK_CHECK_INTERVAL = 5;
    /**
     * Compared with the difference of two Util.getCurrentTimestamp values in Friends, for the main
     * lists and for psFriends alike.
     */
    public static final int FRIENDS_FETCH_INTERVAL = 86400; // seconds - one per day
    /**
     * Base for Friends.getFbPicUrl, which appends a slash, the uid and the picture path.
     */
    public static final String GRAPH_API_BASE = "https://graph.facebook.com" ;
    public static final String TAG = "MellaVo";
    public static final int REQ_CODE_SPEECH_INPUT = 100;
    public static final int EXP_VAR_CONTROL = 0;
    public static final int EXP_VAR_1 = 1;
    public static final int EXP_VAR_2 = 2;
    public static final int EXP_VAR_3 = 3;

    public static final String EXP_BID_MACHINE = "psciBidMachine";
    public static final String RUNTIME_RENDER_RATE_THRESHOLD = "psciMinRRT";
    // </editor-fold>

}
