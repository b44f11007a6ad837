/*
 * Keeps game data in a single SQLite row under id 9. The row holds an all-games text blob, a daily
 * quest text blob and a last-update timestamp. insertContact writes that row whether or not it
 * exists yet, while updateContact only changes a row that is already there. The schema is version
 * 1, and an upgrade drops the table and its data before recreating it.
 */
package in.mellavo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/**
 * Can be used to store any game data in SQLite database. 
 * We use for persistent storage of daily quests data.
 * 
 */
public class DBHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "PSShareData.db";
	public static final String CONTACTS_TABLE_NAME = "sharedData";
	public static final String CONTACTS_COLUMN_ID = "id";
	public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
	public static final String CONTACTS_COLUMN_DAILY_QUEST_DATA = "dqData";	
	public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";	 //timestamp of when the most recent update was made
	
	private HashMap hp;

	public DBHelper(Context context) {
		// Schema version 1. Raising this number runs onUpgrade, which erases every stored row.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no primary key, so the schema itself allows duplicate ids. Keeping a
		// single row relies on insertContact.
		db.execSQL("create table " + CONTACTS_TABLE_NAME + " (id int, allGamesData text,dqData text,lastUpdate int8)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Works as an upsert: it inserts into an empty table and otherwise overwrites the id 9 row. It
	 * returns true in every case, whatever the database call does.
	 */
	public boolean insertContact(String allGamesData,String dqData, long lastUpdate) {
		Log.i("WordTrip", "this is sql insert");		

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("id", 9);
		contentValues.put("allGamesData", allGamesData);
		contentValues.put("dqData", dqData);
		contentValues.put("lastUpdate", lastUpdate);
		// Counts all rows, not just id 9. If some other row exists but id 9 does not, the update
		// matches nothing and no data is written.
		if(numberOfRows() == 0){
			db.insert(CONTACTS_TABLE_NAME, null, contentValues);
		}
		else{	
			db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[] { Integer.toString(9) });
		}
		return true;
	}

	public Cursor getData(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The caller owns the returned cursor and must close it.
		Cursor res = db.rawQuery("select * from " + CONTACTS_TABLE_NAME + " where id=" + Integer.toString(id), null);
		return res;
	}

	public int numberOfRows() {
		SQLiteDatabase db = this.getReadableDatabase();
		int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
		return numRows;
	}

	/**
	 * Changes only an existing id 9 row. On an empty table nothing is written, but true is still
	 * returned.
	 */
	public boolean updateContact(String allGamesData,String dqData, long lastUpdate) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put("id", 9);
		contentValues.put("allGamesData", allGamesData);
		contentValues.put("dqData", dqData);
		contentValues.put("lastUpdate", lastUpdate);
		db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[] { Integer.toString(9) });
		return true;
	}

	/**
	 * Returns the number of rows removed, which is 0 when no row has that id.
	 */
	public Integer deleteContact(Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(CONTACTS_TABLE_NAME, "id = ? ", new String[] { Integer.toString(id) });
	}

	
}
