/*
 * Links request guids to image ids in the imageid table of the shared database. addImageId stores
 * a guid and image id pair unless that image id already appears in some row. getImageIds returns
 * the image ids for one guid, and getAllImageIds returns all of them. The add and read methods
 * first call tableExists, which recreates the table when reading fails and also when it holds no
 * rows.
 */
package com.vallero.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallero.support.ImageId;

import java.util.ArrayList;

public class ImageIdSQL extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "Mobile311Citizen.db";

	private static final String TABLE_IMAGEID = "imageid";
	private static final String KEY_ID = "id";
	private static final String KEY_GUID = "guid";
	private static final String KEY_IMAGEID = "imageid";

	private final String[] COLUMNS = { KEY_ID, KEY_GUID, KEY_IMAGEID };

	public ImageIdSQL(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The image id sits at column position 2, which getImageIds, getAllImageIds and
		// imageIdExists read by index.
		String CREATE_IMAGEID_TABLE = "Create Table " + TABLE_IMAGEID + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT not null, "
				+ KEY_GUID + " TEXT, " + KEY_IMAGEID + " TEXT )";
		db.execSQL(CREATE_IMAGEID_TABLE);
	}

	public void addImageId(ImageId imageid) {
		Log.d("Image Id: ", imageid.getImageId());
		Log.d("Guid: ", imageid.getGuid());
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			if (tableExists(db)) {
				// Duplicates are judged by image id alone, so the same image id under a second
				// guid is not stored.
				if (!imageIdExists(imageid.getImageId().toString(), db)) {
					ContentValues cv = new ContentValues();
					cv.put(KEY_GUID, imageid.getGuid());
					cv.put(KEY_IMAGEID, imageid.getImageId());
					db.insert(TABLE_IMAGEID, null, cv);
				}
			} else {
				deleteImageIds();
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops only this table: its rows are lost and it is rebuilt empty when this helper opens
		// an older version of the file.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGEID);
		onCreate(db);
	}

	public String[] getImageIds(String guid) {
		String[] ImageIds = null;
		SQLiteDatabase db = this.getReadableDatabase();
		if (tableExists(db)) {
			Cursor c = db.query(TABLE_IMAGEID, COLUMNS, " guid = ?",
					new String[] { String.valueOf(guid) }, null, null, null,
					null);
			if (c != null) {
				// The array is sized to the match count, so an unknown guid gives a zero-length
				// array rather than null.
				ImageIds = new String[c.getCount()];
				for (int i = 0; i < ImageIds.length; i++) {
					c.moveToPosition(i);
					ImageIds[i] = c.getString(2);
				}
			}
			c.close();
			db.close();
		}
		return ImageIds;
	}

	public ArrayList<String> getAllImageIds() {
		ArrayList<String> ids = new ArrayList<String>();
		String query = "SELECT * FROM " + TABLE_IMAGEID;
		SQLiteDatabase db = this.getWritableDatabase();
		// Called only for its side effect, which makes sure the table exists before the SELECT
		// runs.
		tableExists(db);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ids.add(cursor.getString(2));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ids;
	}

	public void deleteImageIds() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGEID);
		onCreate(db);
	}

	// Recreates the table when it is empty or unreadable; always reports it as present.
	private boolean tableExists(SQLiteDatabase db) {
		Boolean exist = false;
		try {
			String query = "SELECT * FROM " + TABLE_IMAGEID;
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
			} else {
				deleteImageIds();
			}
			cursor.close();
			exist = true;
		} catch (Exception e) {
			deleteImageIds();
			exist = true;
		}

		return exist;
	}
	
	/**
	 * Scans every row, comparing the trimmed column 2 with s and stopping at the first match. A
	 * read error drops and recreates the table and reports false.
	 */
	private boolean imageIdExists(String s, SQLiteDatabase db) {
		Boolean exists = false;
		String query = "SELECT * FROM " + TABLE_IMAGEID;
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()){
				do {
					if (s.equals(cursor.getString(2).trim())) {
						exists = true;
						break;
					} else {
						exists = false;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			deleteImageIds();
		}

		return exists;
	}
}
