/*
 * Tests XPromoUtil's cross-game data sharing, its contact-book and SMS helpers, and its
 * country-code lookup. shareDataBetweenGames stores this game's row. gettingSharedData takes
 * comma-separated package names and game ids, reads the rows of those games through their content
 * providers, and posts the newest row to the script callback
 * questsObj.executingFunctionsAfterGettingSharedData. lastCallback decodes that callback. Two
 * nested ContentProviders, registered under fixed authorities, supply another game's row and the
 * device's contacts. The default locale a test changes is put back in tearDown.
 */
package in.mellavo.pspn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import in.mellavo.AlarmReceiver;

import java.util.HashMap;
import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPromoUtilTest {
    private AppActivity activity;
    /**
     * JUnit makes a new instance for each test, so this holds the default locale as it was before
     * that test ran.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        AlarmReceiver.setAppLive(true);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private JSONObject lastCallback(String name) throws Exception {
        // Idles first so callbacks posted to the main looper are recorded. If no script starts
        // with name and an opening parenthesis, last stays null and substring throws.
        shadowOf(Looper.getMainLooper()).idle();
        String last = null;
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
            if (script.startsWith(name + "(")) last = script;
        }
        // Removing the name, the opening parenthesis and the closing one leaves a quoted JSON
        // string. JSONTokener.nextValue turns it into plain text, which is then parsed. Example:
        // f("{\"x\":1}") gives the object {"x":1}.
        String quoted = last.substring(name.length() + 1, last.length() - 1);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    @Test
    public void sharedRowComesBackToTheScript() throws Exception {
        // Seconds since the epoch, taken before the write, give a lower bound that the stored
        // last_update must meet.
        long before = System.currentTimeMillis() / 1000;
        XPromoUtil.shareDataBetweenGames("{\"coins\":50}", "{\"level\":3}");
        // With empty package and id lists, only this game's own row comes back. It carries game_id
        // 9.
        XPromoUtil.gettingSharedData("", "");
        JSONObject shared = lastCallback("questsObj.executingFunctionsAfterGettingSharedData");
        assertEquals("{\"coins\":50}", shared.getString("allGamesData"));
        assertEquals("{\"level\":3}", shared.getString("crossGameProgress"));
        assertEquals(9, shared.getInt("game_id"));
        assertTrue(shared.getLong("last_update") >= before);
    }

    @Test
    public void sharingAgainReplacesTheRow() throws Exception {
        XPromoUtil.shareDataBetweenGames("{\"coins\":50}", "{\"level\":3}");
        XPromoUtil.shareDataBetweenGames("{\"coins\":80}", "{\"level\":4}");
        // The second share overwrites the first, so the database holds a single row.
        assertEquals(1, new DBHelper(activity).numberOfRows());
        XPromoUtil.gettingSharedData("", "");
        JSONObject shared = lastCallback("questsObj.executingFunctionsAfterGettingSharedData");
        assertEquals("{\"coins\":80}", shared.getString("allGamesData"));
        assertEquals("{\"level\":4}", shared.getString("crossGameProgress"));
    }

    /** Another game's provider, holding a row newer than any this game writes. */
    public static class OtherGameProvider extends ContentProvider {
        /**
         * One hour ahead of the class-load time, in seconds. It beats any row a test writes, so
         * this game's row wins whenever it is listed.
         */
        static final long LAST_UPDATE = System.currentTimeMillis() / 1000 + 3600;
        /**
         * The cursor from the latest query, kept so a test can check it was closed.
         */
        static MatrixCursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"id", "allGamesData", "lastUpdate", "crossGameProgress"});
            // The row's id is the first selection argument read as an int. The caller must
            // therefore pass the game id there, and a non-numeric value makes parseInt throw.
            cursor.addRow(new Object[]{Integer.parseInt(selectionArgs[0]), "{\"coins\":7}", LAST_UPDATE, "{\"level\":9}"});
            last = cursor;
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void freshestRowAmongTheListedGamesWins() throws Exception {
        // The authority is the package name with .PROVIDER added, which is how gettingSharedData
        // reaches this game.
        Robolectric.setupContentProvider(OtherGameProvider.class, "in.mellavo.tripcross.PROVIDER");
        XPromoUtil.shareDataBetweenGames("{\"coins\":50}", "{\"level\":3}");
        // The crossword game is not installed here and is passed over.
        XPromoUtil.gettingSharedData("in.mellavo.wordtrip,in.crossy.daily_crossword,in.mellavo.tripcross", "9,8,11");
        JSONObject shared = lastCallback("questsObj.executingFunctionsAfterGettingSharedData");
        // Game 11's row wins because its LAST_UPDATE is an hour in the future, later than the row
        // shared just before.
        assertEquals(11, shared.getInt("game_id"));
        assertEquals("{\"coins\":7}", shared.getString("allGamesData"));
        assertEquals("{\"level\":9}", shared.getString("crossGameProgress"));
        assertEquals(OtherGameProvider.LAST_UPDATE, shared.getLong("last_update"));
    }

    @Test
    public void anotherGamesRowIsReadAndItsCursorClosed() {
        Robolectric.setupContentProvider(OtherGameProvider.class, "in.mellavo.tripcross.PROVIDER");
        XPromoUtil.gettingSharedData("in.mellavo.tripcross", "11");
        // gettingSharedData closes the cursor the provider returned after reading it.
        assertTrue(OtherGameProvider.last.isClosed());
    }

    @Test
    public void contactBookAndSmsReachTheScriptAndTheMessagingApp() throws Exception {
        XPromoUtil.showContactBook();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains("contactBookObj.showContactBook(\"\")"));

        // The SMS opens as an ACTION_VIEW intent on sms:, with the number and text passed in the
        // address and sms_body extras.
        assertTrue(XPromoUtil.openSmsWithContact("Join me", "+919876543210"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertEquals("+919876543210", sms.getStringExtra("address"));
        assertEquals("Join me", sms.getStringExtra("sms_body"));
    }

    @Test
    public void countryCodeComesFromTheSimElseTheLocale() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("in");
        // Country ISO in maps to calling code 91.
        assertEquals("91", XPromoUtil.GetCountryZipCode());

        // With an empty SIM country, the code falls back to the default locale; Locale.US gives 1.
        shadowOf(telephony).setSimCountryIso("");
        Locale.setDefault(Locale.US);
        assertEquals("1", XPromoUtil.GetCountryZipCode());
    }

    /** The device's contacts: Ann has a home and a mobile number, Bo's name holds a separator. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"1", "98765 43210", 1, "Ann", "0"});
            cursor.addRow(new Object[]{"1", "+44 7700 900123", 2, "Ann", "0"});
            cursor.addRow(new Object[]{"2", "555-0100", 2, "Bo::b", "0"});
            cursor.addRow(new Object[]{"3", "555-0199", 1, "Cy", "1"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void fetchContactsPrefersMobileNumbersWithTheCountryCode() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("in");
        HashMap contacts = XPromoUtil.FetchContacts();
        // Bo, whose name holds the separator, is left out, so only Ann and Cy remain.
        assertEquals(2, contacts.size());
        HashMap ann = (HashMap) contacts.get("1");
        assertEquals("Ann", ann.get("NAME"));
        // Ann's mobile number (type 2) is chosen over her home number. Its spaces are removed and
        // it already has a +44 prefix.
        assertEquals("+447700900123", ann.get("NUMBER"));
        assertEquals("2", ann.get("TYPE"));
        HashMap cy = (HashMap) contacts.get("3");
        // Cy has only a home number. The dash is removed and the SIM's calling code 91 is added in
        // front, giving +915550199. Values are stored as strings.
        assertEquals("+915550199", cy.get("NUMBER"));
        assertEquals("1", cy.get("STARRED"));
    }
}
