/*
 * Stores image names keyed by image id in the images table of the shared database. addImage
 * inserts a pair when the image id is not yet present, while getImage and getNameFromId fetch the
 * first row for an id. Unlike the other helpers, tableExists here never drops a table just because
 * it is empty; it recreates the table only when reading fails. addImage, getImage and
 * getNameFromId print and swallow exceptions, returning their default values instead.
 */
package com.vallero.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallero.support.Images;

public class ImageSQL extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "Mobile311Citizen.db";

	private static final String TABLE_IMAGES = "images";
	private static final String KEY_ID = "id";
	private static final String KEY_IMAGEID = "imageid";
	private static final String KEY_NAME = "name";

	private final String[] COLUMNS = { KEY_ID, KEY_IMAGEID, KEY_NAME };

	public ImageSQL(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Positions 1 and 2 hold the image id and the name, which the readers fetch by index.
		String CREATE_IMAGES_TABLE = "Create Table " + TABLE_IMAGES + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT not null, "
				+ KEY_IMAGEID + " TEXT, " + KEY_NAME + " TEXT )";
		db.execSQL(CREATE_IMAGES_TABLE);
	}

	public void addImage(Images image) {
		try {
			// tableExists and imageIdExists also call getWritableDatabase, which hands back the
			// same database while it stays open. So the single close at the end, after both
			// checks, serves all three.
			SQLiteDatabase db = this.getWritableDatabase();
			if (tableExists()) {
				// Only stored values are trimmed, so an argument "a1" matches a stored "a1 ", but
				// " a1" does not match a stored "a1".
				if (!imageIdExists(image.getImageId().toString())) {
					ContentValues cv = new ContentValues();
					cv.put(KEY_IMAGEID, image.getImageId());
					cv.put(KEY_NAME, image.getName());
					db.insert(TABLE_IMAGES, null, cv);
				}
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no matching row an Images with unset fields is returned.
	 */
	public Images getImage(String imageid) {
		Images image = new Images();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (tableExists()) {
				Cursor cursor = db.query(TABLE_IMAGES, COLUMNS,
						" imageid = ?", new String[] { String.valueOf(imageid) }, null, null, null,
						null);
				// Only the first matching row is used.
				if (cursor != null && cursor.moveToFirst()) {
					image.setImageId(cursor.getString(1));
					image.setName(cursor.getString(2));
				}
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
	
	/**
	 * Returns "" when no row matches.
	 */
	public String getNameFromId(String id) {
		String name = "";
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (tableExists()) {
				Cursor cursor = db.query(TABLE_IMAGES, COLUMNS,
						" imageid = ?", new String[] { String.valueOf(id) }, null, null, null,
						null);
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(2);
				}
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Linear scan comparing the trimmed imageid column with s, stopping at the first match. A read
	 * error is only printed, and the method reports what it had found so far.
	 */
	private boolean imageIdExists(String s) {
		Boolean exists = false;
		String query = "SELECT * FROM " + TABLE_IMAGES;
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
			e.printStackTrace();
		}
		return exists;
	}

	// Recreates the table when it is unreadable; always reports it as present.
	private boolean tableExists() {
		Boolean exist = false;
		String query = "SELECT * FROM " + TABLE_IMAGES;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				exist = true;
			} else {
				exist = true;
			}
			cursor.close();
		} catch (Exception e) {
			deleteImages();
			exist = true;
		}
		return exist;
	}
	
	/**
	 * Drops all names and recreates the empty table. tableExists calls it when the table cannot be
	 * read.
	 */
	public void deleteImages() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs when this helper opens an older version of the file, discarding every stored name.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
		onCreate(db);
	}

}
