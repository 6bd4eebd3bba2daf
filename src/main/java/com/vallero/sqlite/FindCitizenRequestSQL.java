/*
 * Caches citizen service requests, one row each, in the requests table of the shared database,
 * taking the field values from a Settings object. addResult inserts only when the trimmed request
 * id is not already stored. The readers fetch a request by row id or by map coordinates, list
 * every guid, count rows or compute the bounding Envelope of all stored points. Coordinates are
 * kept as text and parsed to double only where arithmetic needs them, and every positional
 * getString index follows the column order in onCreate.
 */
package com.vallero.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.esri.core.geometry.Envelope;
import com.vallero.support.FindCitizenRequest;
import com.vallero.support.Settings;

import java.util.ArrayList;

public class FindCitizenRequestSQL extends SQLiteOpenHelper {

	Settings MySettings = new Settings();
	
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "Mobile311Citizen.db";

	private static final String TABLE_CITIZENREQUESTS = "requests";
	private static final String KEY_ID = "id";
	private static final String KEY_REQUESTID = "requestid";
	private static final String KEY_GUID = "guid";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_MODIFIEDUSERNAME = "modifiedusername";
	private static final String KEY_CREATEDDATE = "created";
	private static final String KEY_MODIFIEDDATE = "modified";
	private static final String KEY_WORKTYPENAME = "worktypename";
	private static final String KEY_WORKTYPECOLOR = "worktypecolor";
	private static final String KEY_STATUS = "status";
	private static final String KEY_WEBX = "webx";
	private static final String KEY_WEBY = "weby";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_ADDRESS = "address";

	/**
	 * This order must stay in step with onCreate, because getRequest and
	 * getCitizenRequestFromPoint read these columns by index 0 to 13.
	 */
	private final String[] COLUMNS = { KEY_ID, KEY_REQUESTID, KEY_GUID,
			KEY_USERNAME, KEY_MODIFIEDUSERNAME, KEY_CREATEDDATE,
			KEY_MODIFIEDDATE, KEY_WORKTYPENAME, KEY_WORKTYPECOLOR, KEY_STATUS,
			KEY_WEBX, KEY_WEBY, KEY_DESCRIPTION, KEY_ADDRESS };

	public FindCitizenRequestSQL(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column except id is TEXT, including webx and weby, so any numeric comparison
		// happens in Java after parsing.
		String CREATE_CITIZENREQUESTS_TABLE = "Create Table " + TABLE_CITIZENREQUESTS + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT not null, "
				+ KEY_REQUESTID + " TEXT, " + KEY_GUID + " TEXT, "
				+ KEY_USERNAME + " TEXT, " + KEY_MODIFIEDUSERNAME + " TEXT, "
				+ KEY_CREATEDDATE + " TEXT, " + KEY_MODIFIEDDATE + " TEXT, "
				+ KEY_WORKTYPENAME + " TEXT, " + KEY_WORKTYPECOLOR + " TEXT, "
				+ KEY_STATUS + " TEXT, " + KEY_WEBX + " TEXT, " + KEY_WEBY 
				+ " TEXT, " + KEY_DESCRIPTION + " TEXT, " + KEY_ADDRESS + " TEXT )";
		db.execSQL(CREATE_CITIZENREQUESTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addResult(Settings s) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The trimmed id is compared against trimmed stored ids, so " 42" and "42" count as the
		// same request. If reading fails, idExists drops and recreates the table and reports
		// false, so the insert goes into the fresh empty table.
		if (!idExists(s.crId.trim()))
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_REQUESTID, s.crId);
			cv.put(KEY_GUID, s.crGuid);
			cv.put(KEY_USERNAME, s.crUserName);
			cv.put(KEY_MODIFIEDUSERNAME, s.crModifiedUserName);
			cv.put(KEY_CREATEDDATE, s.crCreateDate);
			cv.put(KEY_MODIFIEDDATE, s.crModifiedDate);
			cv.put(KEY_WORKTYPENAME, s.crWorkTypeName);
			cv.put(KEY_WORKTYPECOLOR, s.crWorkTypeColor);
			cv.put(KEY_STATUS, s.crStatus);
			cv.put(KEY_WEBX, s.crWebX);
			cv.put(KEY_WEBY, s.crWebY);
			cv.put(KEY_DESCRIPTION, s.crDescription);
			cv.put(KEY_ADDRESS, s.crAddress);
			db.insert(TABLE_CITIZENREQUESTS, null, cv);
		}
		db.close();
	}

	/**
	 * Linear scan over every row, comparing column 1 (requestid) after trimming. It stops at the
	 * first match and leaves false when the table is empty.
	 */
	private boolean idExists(String s) {
		Boolean exists = false;
		String query = "SELECT * FROM " + TABLE_CITIZENREQUESTS;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()){
				do {
					if (s.equals(cursor.getString(1).trim())) {
						exists = true;
						break;
					} else {
						exists = false;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			// Any read error, such as a missing table, drops and recreates the table, and the
			// method then reports false.
			deleteRequests();
		}

		return exists;
	}

	/**
	 * Looks up a row by primary key and fills a FindCitizenRequest from all 14 columns. The caller
	 * must pass the id of an existing row, because the fields are read straight after moveToFirst.
	 */
	public FindCitizenRequest getRequest(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_CITIZENREQUESTS, COLUMNS, " id = ?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		FindCitizenRequest r = new FindCitizenRequest();
		// The id column is read as text and parsed to int.
		r.setId(Integer.parseInt(cursor.getString(0)));
		r.setRequestId(cursor.getString(1));
		r.setGuid(cursor.getString(2));
		r.setUsername(cursor.getString(3));
		r.setModUsername(cursor.getString(4));
		r.setCreateDate(cursor.getString(5));
		r.setModifiedDate(cursor.getString(6));
		r.setWorkTypeName(cursor.getString(7));
		r.setWorkTypeColor(cursor.getString(8));
		r.setStatus(cursor.getString(9));
		r.setWebX(cursor.getString(10));
		r.setWebY(cursor.getString(11));
		r.setDescription(cursor.getString(12));
		r.setAddress(cursor.getString(13));

		Log.d("getrequest(" + id + ")", r.toString());
		 cursor.close(); db.close();

		return r;
	}
	
	/**
	 * Matches stored coordinates as text prefixes: x = 12.5 searches "12.5%", which also matches
	 * "12.53". Only the first match is used. With no match a request with unset fields is
	 * returned.
	 */
	public FindCitizenRequest getCitizenRequestFromPoint(double x, double y) {
		FindCitizenRequest r = new FindCitizenRequest();
		String where = KEY_WEBX + " LIKE ?" + " AND " + KEY_WEBY + " LIKE ?";
		SQLiteDatabase db = this.getWritableDatabase();
		// String.valueOf renders a double in Java form. So 3.0 becomes "3.0%" and does not match a
		// stored "3", while values of ten million or more use exponent notation such as "1.0E7".
		String[] args = new String[] { String.valueOf(x) + "%", String.valueOf(y) + "%" };
		try {
			Cursor cursor = db.query(TABLE_CITIZENREQUESTS, COLUMNS, where, args, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				r.setId(Integer.parseInt(cursor.getString(0)));
				r.setRequestId(cursor.getString(1));
				r.setGuid(cursor.getString(2));
				r.setUsername(cursor.getString(3));
				r.setModUsername(cursor.getString(4));
				r.setCreateDate(cursor.getString(5));
				r.setModifiedDate(cursor.getString(6));
				r.setWorkTypeName(cursor.getString(7));
				r.setWorkTypeColor(cursor.getString(8));
				r.setStatus(cursor.getString(9));
				r.setWebX(cursor.getString(10));
				r.setWebY(cursor.getString(11));
				r.setDescription(cursor.getString(12));
				r.setAddress(cursor.getString(13));
			}
			cursor.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        db.close();
		return r;
	}
	
	/**
	 * Collects the guid column (index 2) from every row in cursor order. An empty table yields an
	 * empty list, because the cursor then reports isAfterLast at once.
	 */
	public ArrayList<String> getAllGuids() {
		ArrayList<String> guid = new ArrayList<String>();
		String query = "SELECT * FROM " + TABLE_CITIZENREQUESTS;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				guid.add(cursor.getString(2));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return guid;
	}

	/**
	 * Drops every cached request and recreates the empty table. idExists also calls it when
	 * reading the table fails.
	 */
	public void deleteRequests() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIZENREQUESTS);
		onCreate(db);
	}

	/**
	 * The count comes from a cursor over the whole table; an empty table gives 0.
	 */
	public int getCount() {
		int TABLE_CITIZENREQUEST_ROWCOUNT = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CITIZENREQUESTS, null);
		if (cursor != null) {
			cursor.moveToFirst();
			TABLE_CITIZENREQUEST_ROWCOUNT = cursor.getCount();
		}
		 cursor.close(); db.close();
		return TABLE_CITIZENREQUEST_ROWCOUNT;
	}

	/**
	 * Makes a single pass over all rows, seeding the bounds from the first row's coordinates.
	 * Example: points (1, 5) and (3, 2) give xMin 1, yMin 2, xMax 3, yMax 5. An empty table
	 * returns null. A stored coordinate that is not a number makes parseDouble throw, and nothing
	 * here catches it.
	 */
	public Envelope getMinMaxGeometry() {
		String sqlQuery = "Select * From " + TABLE_CITIZENREQUESTS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sqlQuery, null);
		double xMin;
		double yMin;
		double xMax;
		double yMax;
		Envelope env = null;
		if (cursor != null && cursor.moveToFirst()) {
			xMin = Double.parseDouble(cursor.getString(10));
			yMin = Double.parseDouble(cursor.getString(11));
			xMax = Double.parseDouble(cursor.getString(10));
			yMax = Double.parseDouble(cursor.getString(11));
			do {
				double fieldX = Double.parseDouble(cursor.getString(10));
				double fieldY = Double.parseDouble(cursor.getString(11));
				if (fieldX < xMin)
					xMin = fieldX;
				if (fieldX > xMax)
					xMax = fieldX;
				if (fieldY < yMin)
					yMin = fieldY;
				if (fieldY > yMax)
					yMax = fieldY;
			} while (cursor.moveToNext());

			// The Envelope constructor takes xmin, ymin, xmax, ymax in that order.
			env = new Envelope(xMin, yMin, xMax, yMax);
		}
		cursor.close();
		return env;
	}
}
