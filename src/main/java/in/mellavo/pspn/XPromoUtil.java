/*
 * Connects the game's script layer to Android for cross-promotion and contacts. gettingSharedData
 * queries each sibling game's content provider, keeps the row with the newest timestamp and sends
 * it to the script through sendJSCallBack. shareDataBetweenGames stores this app's own row through
 * DBHelper. FetchContacts reads phone contacts into a map with one preferred number per contact,
 * and the open methods launch WhatsApp or SMS. The static context must be set through setActivity
 * or setContext first, and openSmsWithContact also needs the activity.
 */
package in.mellavo.pspn;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.wordtrip.R;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class XPromoUtil {
    private static final String STARRED = "STARRED";
    private static final String TYPE = "TYPE";
    private static final String NAME = "NAME";
    private static final String NUMBER = "NUMBER";
    /**
     * Shared by every static method; null until setActivity or setContext runs, and most methods
     * dereference it without a check.
     */
    private static Context context;
    private static Activity activity;

    public static void setActivity(Activity inActivity){
        activity = inActivity;
        context = inActivity;
    }
    public static void setContext(Context inContext){
        context = inContext;
    }
    public static void showContactBook(){
        String key = RequestForContactsPermission();
        PSPNGameSpecific.sendJSCallBack("contactBookObj.showContactBook", key);
    }
    private static void openWhatsAppWithPhone(String message, String phoneNumber)
    {
        PackageManager packageManager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);

        try {
            // Only the message is URL-encoded as UTF-8; the phone number is inserted as given, so
            // it must already be in a form the link accepts.
            String url = "https://api.whatsapp.com/send?phone="+ phoneNumber +"&text=" + URLEncoder.encode(message, "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            // Needed because context may be a non-Activity context, which cannot start an activity
            // in the caller's task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Skips the launch when no installed app handles the intent, instead of throwing.
            if (i.resolveActivity(packageManager) != null) {
                context.startActivity(i);
            }
        } catch (Exception e){
            e.printStackTrace();
            PSPNGameSpecific.logException(e);
        }
    }

    public static boolean openSmsWithContact(String message, String phoneNumber)
    {
        if (activity == null)
        {
            return false;
        }
        PSPNGameSpecific.setContext(activity);
        try
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // An empty sms: URI with address and sms_body extras; if no app can handle it,
            // startActivity throws and the user sees a message instead.
            intent.setData(Uri.parse("sms:"));
            intent.putExtra("address", phoneNumber);
            intent.putExtra("sms_body", message);
            activity.startActivity(intent);
            return true;
        }
        catch(Exception e)
        {
            PSPNGameSpecific.showMessage("Unable to complete action. Please try again in some time.");
            return false;
        }

    }

    public static String RequestForContactsPermission(){
        return "";
    }

    public static boolean CheckForContactsPermission() {
        return false;
    }

    /**
     * Returns the dialing code for the SIM country, or for the locale country when the SIM ISO is
     * not two letters, as with no SIM. Entries are read as code,ISO: with a hypothetical entry
     * 44,GB and SIM iso gb, the upper-cased GB matches and 44 is returned. With no match the
     * result is an empty string.
     */
    public static String GetCountryZipCode(){
        String countryIso = "";
        String dialingCode="";

        String[] countryCodeEntries = context.getResources().getStringArray(R.array.CountryCodes);
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        countryIso= manager.getSimCountryIso().toUpperCase();
        if (countryIso == null || countryIso.length() != 2) {
            countryIso = Locale.getDefault().getCountry();
        }
        for(int i=0;i<countryCodeEntries.length;i++){
            String[] parts = countryCodeEntries[i].split(",");
            // Only the ISO part is trimmed; the code part is returned as stored, and an entry
            // without a comma would throw here.
            if(parts[1].trim().equals(countryIso.trim())){
                dialingCode=parts[0];
                break;
            }
        }
        return dialingCode;
    }

    /**
     * Returns a map from contact id string to a map with NAME, STARRED, TYPE and NUMBER, all
     * stored as strings. It needs read access to contacts, and the query runs on the calling
     * thread.
     */
    public static HashMap FetchContacts(){
        String countryCode = GetCountryZipCode();
        String phoneNumber = null;
        // If no dialing code is found this is just "+", and the check below then leaves numbers
        // unprefixed.
        countryCode = "+"+countryCode;

        StringBuilder phoneJSON = new StringBuilder("");

        ContentResolver contentResolver = context.getContentResolver();
        String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

        Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String NUMBER_COLUMN = ContactsContract.CommonDataKinds.Phone.DATA;
        String TYPE_COLUMN = ContactsContract.CommonDataKinds.Phone.TYPE;
        String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        String STARRED_COLUMN = ContactsContract.CommonDataKinds.Phone.STARRED;

        // The phone data table holds one row per number, so a contact with several numbers appears
        // several times and is merged below.
        Cursor cursor = contentResolver.query(PhoneCONTENT_URI,
                new String[]{Phone_CONTACT_ID,NUMBER_COLUMN,TYPE_COLUMN,DISPLAY_NAME,STARRED_COLUMN},
                HAS_PHONE_NUMBER + " = ?",
                new String[]{"1"},null);

        HashMap contactMap = new HashMap();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                String id = cursor.getString(cursor.getColumnIndex(Phone_CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                // Names containing :: or ;; are dropped because those strings separate fields and
                // records in the phone string built below; an empty name becomes #.
                if (name == null || name.contains("::") || name.contains(";;"))
                    continue;
                if (name.equals(""))
                    name = "#";

                String starred = cursor.getString(cursor.getColumnIndex(STARRED_COLUMN));

                phoneNumber = cursor.getString(cursor.getColumnIndex(NUMBER_COLUMN));
                // Removes separators such as spaces and dashes; numbers that end up empty are
                // skipped.
                phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);

                if (phoneNumber == null || phoneNumber.equals(""))
                    continue;

                // A number without + gets the dialing code: with code +44, 12345 becomes +4412345,
                // and a leading zero is kept, so 012345 becomes +44012345.
                if (!phoneNumber.contains("+") && !countryCode.equals("+")) {
                    phoneNumber = countryCode+phoneNumber;
                }

                int type = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN));

                //add to the hashmap
                if (contactMap.containsKey(id)== false) {
                    // The first row seen for a contact fixes its name and starred flag. A later
                    // row replaces the number only when the stored one is not mobile and the new
                    // one is, so the first mobile number wins, or else the first number seen.
                    contactMap.put(id, new HashMap());
                    ((HashMap)contactMap.get(id)).put(NAME, name);
                    ((HashMap)contactMap.get(id)).put(STARRED, starred);
                    ((HashMap)contactMap.get(id)).put(TYPE, String.valueOf(type));
                    ((HashMap)contactMap.get(id)).put(NUMBER, phoneNumber);
                }
                else {
                    // prefer a mobile number (type 2) over other types
                    if ((((String)((HashMap)contactMap.get(id)).get(TYPE)).equals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) == false) && type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        ((HashMap)contactMap.get(id)).put(TYPE, String.valueOf(type));
                        ((HashMap)contactMap.get(id)).put(NUMBER, phoneNumber);
                    }
                }

            }
        }
        if (cursor != null) cursor.close();

        HashMap finalMap = new HashMap();

        Iterator it = contactMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            HashMap record = (HashMap)pair.getValue();
            String contactId = (String)pair.getKey();

            if (!phoneJSON.toString().equals("")){
                phoneJSON.append(";;");
            }
            phoneJSON.append((String)record.get(NUMBER));
            phoneJSON.append("::");
            phoneJSON.append((String)record.get(NAME));
            phoneJSON.append("::");
            phoneJSON.append((String)record.get(STARRED));
        }

        return contactMap;
    }

    /**
     * Opens a new DBHelper on each call and stores the row with a timestamp in seconds, the unit
     * gettingSharedData compares; any failure is logged and not rethrown.
     */
    public static void shareDataBetweenGames(String allGamesData, String cross_game_progress) {
        try {
            DBHelper db = new DBHelper(context);
            db.insertContact(allGamesData, XPromoUtil.getCurrentTimestamp(), cross_game_progress);
        } catch (Exception e) {
            PSPNGameSpecific.logException(e);
        }
    }

    /**
     * Both arguments are comma-separated lists read in parallel: package names and game ids. They
     * replace the XPromoConstants defaults only when both are non-empty and have equal counts. The
     * chosen row is sent to the script even when no game returned data, with empty strings and
     * zeros.
     */
    public static void gettingSharedData(String REQUEST_CONTENT_PN, String REQUEST_GAME_ID_FOR_XPROMO) {
        String global_allGamesData = "";
        String global_crossGameProgress = "";
        int global_game_id=0;
        long global_last_update = 0;
        // Local state
        int[] game_id_local = XPromoConstants.PSGAMEIDS;
        String[] package_id_local = XPromoConstants.PSGamesPackageIds;

        if(!(REQUEST_CONTENT_PN.equals("")) && !(REQUEST_GAME_ID_FOR_XPROMO.equals(""))){
            // The -1 limit keeps trailing empty items, so "9,11," gives three items; an empty or
            // non-numeric id then makes parseInt throw out of this method, before any callback is
            // sent.
            String[] split_REQUEST_GAME_ID_FOR_XPROMO = REQUEST_GAME_ID_FOR_XPROMO.split(",", -1);
            String [] split_REQUEST_CONTENT_PN = REQUEST_CONTENT_PN.split(",", -1);
            if(split_REQUEST_GAME_ID_FOR_XPROMO.length>0 && split_REQUEST_GAME_ID_FOR_XPROMO.length==split_REQUEST_CONTENT_PN.length){
                game_id_local = new int[split_REQUEST_GAME_ID_FOR_XPROMO.length];
                for (int i=0; i<split_REQUEST_GAME_ID_FOR_XPROMO.length; i++) {
                    game_id_local[i] = Integer.parseInt(split_REQUEST_GAME_ID_FOR_XPROMO[i]);
                }
                package_id_local = split_REQUEST_CONTENT_PN;
            }
        }

        for(int i=0; i<game_id_local.length; i++) {
            try{
                long current_last_update = 0;
                // Each game is reached through the authority <package>.PROVIDER. The game id is
                // passed only as selection arguments with no selection, so how it is applied is up
                // to that provider.
                Uri uri = Uri.parse("content://" + package_id_local[i] + ".PROVIDER");
                String game_id_string = Integer.toString(game_id_local[i]);
                String[] selectionArgs = new String[] {game_id_string};
                ContentResolver cR = context.getContentResolver();
                try {
                    Cursor cursor = null;
                    try {
                        // A throwing query, such as one refused by the provider, is logged and
                        // leaves the cursor null. A null cursor, as returned when no provider
                        // matches, skips the game.
                        cursor = cR.query(uri,null,null, selectionArgs,null);
                    } catch(Exception e){
                        Log.d("this is sql content ",e.toString() + " "+game_id_local[i]);
                    }


                    if (cursor != null && cursor.moveToNext()) {
                        String current_allGamesData = cursor.getString(cursor.getColumnIndex(DBHelper.CONTACTS_COLUMN_ALL_GAMES_DATA));
                        current_last_update = cursor.getLong(cursor.getColumnIndex(DBHelper.CONTACTS_COLUMN_LAST_UPDATE));
                        String current_crossGameProgress = "";
                        try {
                            // Read in its own try so a provider without this column still
                            // contributes its other fields, with progress left empty.
                            current_crossGameProgress = cursor.getString(cursor.getColumnIndex(DBHelper.CONTACTS_CROSS_GAME_PROGRESS));
                        } catch (Exception e) {
                            PSPNGameSpecific.logException(e);
                        }

                        // Strictly greater, so a tie keeps the earlier game. With timestamps 100,
                        // 250 and 250 the second game wins; if all are 0, none is chosen and game
                        // id stays 0.
                        if (current_last_update > global_last_update) {
                            global_last_update = current_last_update;
                            global_allGamesData = current_allGamesData;
                            global_crossGameProgress = current_crossGameProgress;
                            global_game_id = game_id_local[i];
                        }


                    }
                    if (cursor != null) cursor.close();
                } catch (Exception e){
                    Log.d("Not data shared",e.toString()+" "+game_id_local[i]);
                }

            } catch (Exception e){
                Log.d("Not data shared",e.toString()+" "+game_id_local[i]);
            }

        }
        // Keys come from XPromoConstants; the timestamp key is last_update, not the database
        // column name lastUpdate.
        JSONObject new_bridge_data = new JSONObject();
        try
        {
            new_bridge_data.put(XPromoConstants.ALL_GAMES_DATA, global_allGamesData);
            new_bridge_data.put(XPromoConstants.CROSS_GAME_PROGRESS, global_crossGameProgress);
            new_bridge_data.put(XPromoConstants.GAME_ID_AS_STRING, global_game_id);
            new_bridge_data.put(XPromoConstants.LAST_UPDATE, global_last_update);
        } catch(Exception e) {
            PSPNGameSpecific.logException(e);
            Log.i("WordTrip", "Exception while updating data sharing obj");
        }
        PSPNGameSpecific.sendJSCallBack("questsObj.executingFunctionsAfterGettingSharedData", new_bridge_data.toString());
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    /**
     * Whole seconds by integer division, e.g. 12999 ms gives 12; this is the unit stored by
     * shareDataBetweenGames.
     */
    public static long getCurrentTimestamp() {
        return XPromoUtil.getCurrentTimestampMs() / 1000;
    }

    /**
     * Takes a contact map shaped like the result of FetchContacts. For each contact it reads the
     * photo from the contacts provider and saves the bytes through saveFileAs, under a file name
     * built from the stored number.
     */
    private static class FetchContactPhotosTask extends AsyncTask<HashMap, Void, Void>{
        @Override
        protected Void doInBackground(HashMap... maps) {
            HashMap contactMap = maps[0];
            HashMap photoMap = new HashMap();
            Iterator it = contactMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String contactId = (String)pair.getKey();
                HashMap details = (HashMap)pair.getValue();

                // Contact ids are numeric; a non-numeric id would make parseLong throw and stop
                // the task.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Cursor cursor = context.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);
                        String fileName = details.get(NUMBER)+".png";
                        Log.d("WordTrip", "in photo function 3 contactId:" + fileName);
                        PSPNGameSpecific.saveFileAs(fileName, data);
                    }
                    cursor.close();
                }
            }

            if (photoMap.size() > 0)
                new JSONObject(photoMap).toString();

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        }
    }
}
