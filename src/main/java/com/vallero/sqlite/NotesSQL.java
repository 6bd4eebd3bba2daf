/*
 * Keeps downloaded notes in a "notes" table inside a database file that the sign-in and work-type
 * helpers also open by the same name and version. addNote inserts a note only when tableExists has
 * confirmed the table and noteIdExists finds no row with the same noteid. tableExists,
 * noteIdExists and getCount recover from a failed or empty read by dropping and recreating the
 * table. getNote reads one row back by its autoincrement id.
 */
package com.vallero.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallero.support.Notes;

public class NotesSQL extends SQLiteOpenHelper 
{
	/**
	 * Bumping this number makes Android call onUpgrade, which drops and recreates the notes table
	 * and loses every stored note.
	 */
	private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "Mobile311Citizen.db";
    private static final String TABLE_NOTES = "notes";
 
    // NotesSQL Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_NOTEID = "noteid";
    private static final String KEY_DATEPOSTED = "dateposted";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NOTE = "note";
    
    /**
     * The order fixes the cursor indexes in getNote: 0 id, 1 noteid, 2 dateposted, 3 username, 4
     * note.
     */
    private final String[] COLUMNS = {KEY_ID, KEY_NOTEID, KEY_DATEPOSTED, KEY_USERNAME, KEY_NOTE};
     
    public NotesSQL(Context context) 
    {
        // The same file name and version are passed by SignInResultSQL and WorkTypeSQL, so all
        // three helpers share one database file.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
     
    // Creating Table
    public void onCreate(SQLiteDatabase db) 
    {
        String CREATE_NOTES_TABLE = "Create Table " + TABLE_NOTES + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT not null, " 
        		+ KEY_NOTEID + " TEXT, " 
                + KEY_DATEPOSTED + " TEXT, " 
        		+ KEY_USERNAME + " TEXT, " 
               	+ KEY_NOTE + " TEXT )";
        db.execSQL(CREATE_NOTES_TABLE);
    }
     
    // Upgrading database
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {        
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);
        
        // Create tables again
        onCreate(db);
    }
    
    /**
     * ADD STATEMENT
     */
    public void addNote(Notes note)
    {
    	// Each field is logged before the insert is tried.
    	Log.d("Note Id: ", note.getNoteId());
    	Log.d("Date Posted: ", note.getDatePosted());
    	Log.d("Username: ", note.getUsername());
    	Log.d("Note: ", note.getNote());
    	
    	try
    	{
    		SQLiteDatabase db = this.getWritableDatabase();
    		
    		// tableExists runs first so the table is recreated if it is missing before
    		// noteIdExists scans it. A note whose noteid is already stored is skipped without any
    		// error.
    		if (tableExists(db) && !noteIdExists(note.getNoteId().toString(), db))
    			{
    				//Create Content Values
    		    	ContentValues cv = new ContentValues();
    		    	cv.put(KEY_NOTEID, note.getNoteId());
    		    	cv.put(KEY_DATEPOSTED, note.getDatePosted());
    		    	cv.put(KEY_USERNAME, note.getUsername());
    		    	cv.put(KEY_NOTE, note.getNote());
    		    	db.insert(TABLE_NOTES, null, cv);
    			}
    		// The database is closed only when nothing above throws. An exception skips this line.
    		db.close();
    	}
    	catch(Exception e)
    	{
    		// Any failure, such as a null field from the Notes object, is printed and swallowed,
    		// so the caller cannot tell that nothing was stored.
    		e.printStackTrace();
    	}
    }
    
    /**
     * GET NOTE STATEMENT
     */
    public Notes getNote(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Looks up by the primary key, so the query matches one row or none.
        Cursor cursor = db.query(TABLE_NOTES, COLUMNS, " id = ?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        
        Notes note = new Notes();
        note.setId(Integer.parseInt(cursor.getString(0)));
        note.setNoteId(cursor.getString(1));
        note.setDatePosted(cursor.getString(2));
        note.setUsername(cursor.getString(3));
        note.setNote(cursor.getString(4));
        
        Log.d("getNote("+id+")", note.toString());
        
        cursor.close();
        
        return note;
    }
    
    /**
     * Returns true on every path. A table with rows is left alone. An empty table, or a query that
     * throws (for example when another helper created the file without this table), is dropped and
     * recreated through deleteNotes.
     */
    private boolean tableExists( SQLiteDatabase db )
	{
    	Boolean exists = false;
    	
    	try
		{
			String query = "SELECT * FROM " + TABLE_NOTES;
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.moveToFirst())
			{
				exists = true;
			}
			else
			{
				deleteNotes(db);
				exists = true;
			}
			cursor.close();
		} 
		catch (Exception e) 
		{
			deleteNotes(db);
			exists = true;
		}
	
    	return exists;
	}
    
    /**
     * Scans every row and compares the trimmed column 1 with noteid, so a stored " 42 " matches
     * "42". If any read throws, the catch drops and recreates the table and the method returns
     * whatever it had found so far.
     */
    private boolean noteIdExists( String noteid, SQLiteDatabase db )
	{
    	Boolean exists = false;
    	
		String query = "SELECT * FROM " + TABLE_NOTES;
		try
		{
			Cursor cursor = db.rawQuery(query, null);
			
			String postedNote;
			if (cursor.moveToFirst()) 
			{
				do 
				{
					postedNote = cursor.getString(1).trim();
					if (noteid.equals(postedNote))
					{
						exists = true;
						break;
					}
					else
					{
						exists = false;
					}
				} 
				while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		catch (Exception e)
		{
			deleteNotes(db);
		} 
		
		return exists;
	}
    
    /**
     * tableExists runs first so the SELECT below has a table to read. On a missing table it is
     * recreated and the count is 0.
     */
    public int getCount()
    {
    	int count = 0;
    	SQLiteDatabase db = this.getReadableDatabase();
    	tableExists(db);
        String query = "SELECT * FROM " + TABLE_NOTES;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null)
        {
        	cursor.moveToFirst();
        	// getCount is the number of rows the SELECT returned. The moveToFirst before it does
        	// not change that.
        	count = cursor.getCount();
        }
        
        cursor.close();
        
        return count;
    }
    
    /**
     * Works on the caller's open database and leaves it open, so addNote can keep using it after a
     * rebuild.
     */
    public void deleteNotes(SQLiteDatabase db)
    {
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);
        
        // Create tables again
        onCreate(db);
    }
    
    /**
     * Opens its own writable database and closes the helper when done. Every stored note is
     * removed.
     */
    public void deleteNotes()
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);
        
        // Create tables again
        onCreate(db);
        
        this.close();
    }
}
