/*
 * Moves the citizen's login id, names and phone number between Prefs values and the citizeninfo
 * table. addCitizenInfo appends a row from preferences, updateCitizen rewrites the rows whose
 * login id matches the stored one, and getLastCitizenInfo copies the final row back into
 * preferences. All four helpers in this package open the same file at version 2, so
 * SQLiteOpenHelper calls onCreate only for the helper that creates the file. Otherwise this table
 * appears when tableExists fails to read it and recreates it.
 */
package com.vallero.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallero.Data.Prefs;

public class CitizenInfoSQL extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "Mobile311Citizen.db";

	private static final String TABLE_CITIZENINFO = "citizeninfo";
	private static final String KEY_ID = "id";
	private static final String KEY_LOGINID = "loginid";
	private static final String KEY_LASTNAME = "lastname";
	private static final String KEY_FIRSTNAME = "firstname";
	private static final String KEY_PHONENUMBER = "phonenumber";

	private final String[] COLUMNS = { KEY_ID, KEY_LOGINID, KEY_LASTNAME, KEY_FIRSTNAME, KEY_PHONENUMBER };

	public CitizenInfoSQL(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: getLastCitizenInfo reads login id, last name, first name and phone
		// number by positions 1 to 4.
		String CREATE_CITIZENINFO_TABLE = "Create Table " + TABLE_CITIZENINFO + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT not null, "
				+ KEY_LOGINID + " TEXT, " + KEY_LASTNAME + " TEXT, " + KEY_FIRSTNAME
				+ " TEXT, " + KEY_PHONENUMBER + " TEXT )";
		db.execSQL(CREATE_CITIZENINFO_TABLE);
	}
	
	public void addCitizenInfo(Context c) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// tableExists always returns true. The call matters for its side effect: it drops and
			// recreates the table when the table is empty or unreadable, so the insert has a table
			// to write to.
			if (tableExists(db)) {
					ContentValues cv = new ContentValues();
					cv.put(KEY_LOGINID, Prefs.getString(c, "LoginId"));
					cv.put(KEY_LASTNAME, Prefs.getString(c, "LastName"));
					cv.put(KEY_FIRSTNAME, Prefs.getString(c, "FirstName"));
					cv.put(KEY_PHONENUMBER, Prefs.getString(c, "PhoneNumber"));
					// Each call adds a new row instead of replacing one, so rows accumulate.
					db.insert(TABLE_CITIZENINFO, null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even after a failure, since the catch only prints the stack trace.
		db.close();
	}
		
	// Recreates the table when it is empty or unreadable; always reports it as present.
	private boolean tableExists(SQLiteDatabase db) {
		Boolean exist = false;
		try {
			String query = "SELECT * FROM " + TABLE_CITIZENINFO;
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
			} else {
				deleteCitizenInfo();
			}
			cursor.close();
			exist = true;
		} catch (Exception e) {
			deleteCitizenInfo();
			exist = true;
		}

		return exist;
	}

	public void updateCitizen(Context c) {
		SQLiteDatabase db = this.getWritableDatabase();
		String loginId = Prefs.getString(c, "LoginId");
		ContentValues cv = new ContentValues();
		cv.put(KEY_LOGINID, loginId);
		cv.put(KEY_LASTNAME, Prefs.getString(c, "LastName"));
		cv.put(KEY_FIRSTNAME, Prefs.getString(c, "FirstName"));
		cv.put(KEY_PHONENUMBER, Prefs.getString(c, "PhoneNumber"));
		// a missing login id matches no row
		String whereClause = loginId == null ? KEY_LOGINID + "=null" : KEY_LOGINID + "=?";
		String[] whereArgs = loginId == null ? null : new String[] { loginId };
		// Every row carrying that login id is overwritten. With no match nothing changes and no
		// row is added.
		db.update(TABLE_CITIZENINFO, cv, whereClause, whereArgs);
		db.close();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Drops all saved rows; onCreate then rebuilds the table empty.
	 */
	public void deleteCitizenInfo() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIZENINFO);
        onCreate(db);
    }	
	
	
	public void getLastCitizenInfo(Context c) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			String query = "SELECT * FROM " + TABLE_CITIZENINFO;
			Cursor cursor = db.rawQuery(query, null);
			// The final row of the unordered SELECT is used. With no rows moveToLast is false and
			// preferences stay untouched.
			if(cursor.moveToLast()) {
				Prefs.setString(c, "LoginId", cursor.getString(1));
				Prefs.setString(c, "LastName", cursor.getString(2));
				Prefs.setString(c, "FirstName", cursor.getString(3));
				Prefs.setString(c, "PhoneNumber", cursor.getString(4));
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
