/*
 * Keeps a single row of cross-game data in a SQLite table, holding a game-data string, a progress
 * string and a timestamp. insertContact writes the row with the fixed id 9, inserting when the
 * table is empty and updating otherwise. getData returns a cursor over the rows of a given id.
 * Raising the schema version drops the table, so stored data is lost on upgrade.
 */
package in.mellavo.pspn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "PSShareData.db";
    public static final String CONTACTS_TABLE_NAME = "sharedData";
    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
    public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";
    public static final String CONTACTS_CROSS_GAME_PROGRESS = "crossGameProgress";
    private HashMap hp;

    public DBHelper(Context context)
    {
        // Version 2; changing it runs onUpgrade on existing installs.
        super(context, DATABASE_NAME , null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table sharedData " +
                        "(id int, allGamesData text, lastUpdate int8, crossGameProgress text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are not migrated; every stored value is discarded before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS sharedData");
        onCreate(db);
    }

    public boolean insertContact  (String allGamesData, long lastUpdate, String cross_game_progress)
    {
        Log.i("WordTrip","this is sql insert");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Always 9, the same value as the first PSGAMEIDS entry, so every write targets one row.
        contentValues.put("id", 9);
        contentValues.put("allGamesData", allGamesData);
        contentValues.put("lastUpdate", lastUpdate);
        contentValues.put("crossGameProgress", cross_game_progress);
        // Counts rows of any id; with none present it inserts, otherwise it updates only the row
        // whose id is 9.
        if(numberOfRows()==0){
            db.insert("sharedData", null, contentValues);

        }
        else{

            db.update("sharedData", contentValues, "id = ? ", new String[] {Integer.toString(9)});
        }



        // Returns true whatever the insert or update reports.
        return true;
    }

    public Cursor getData(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        // The caller owns the returned cursor and must close it.
        Cursor res =  db.rawQuery( "select * from sharedData where id="+Integer.toString(id), null );
        return res;
    }

    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
        return numRows;
    }

    public boolean updateContact (String allGamesData, long lastUpdate, String cross_game_progress)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", 9);
        contentValues.put("allGamesData", allGamesData);
        contentValues.put("lastUpdate", lastUpdate);
        contentValues.put("crossGameProgress", cross_game_progress);
        // Updates only; if no row with id 9 exists, nothing is written.
        db.update("sharedData", contentValues, "id = ? ", new String[] {Integer.toString(9)} );
        return true;
    }

    public Integer deleteContact (Integer id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("sharedData",
                "id = ? ",
                new String[] { Integer.toString(id) });
    }

}
