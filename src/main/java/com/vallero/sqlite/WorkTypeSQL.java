/*
 * Stores the list of work types as rows of text, value and message in a "worktypes" table inside
 * the database file shared with the notes and sign-in helpers. Rows can be added, read, updated
 * and deleted by their autoincrement id. getWorkTypeText returns every display text in row order.
 * getIDNumber turns a chosen text into its value, and getCustomMessage turns that value into the
 * row's message. The two lookups are meant to be called in that order.
 */
package com.vallero.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallero.support.WorkType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WorkTypeSQL extends SQLiteOpenHelper 
{
	/**
	 * SQLITE MEMBERS
	 */
	
	private static final int DATABASE_VERSION = 2;
    /**
     * The same name and version as the other helpers, so this table shares their database file.
     */
    private static final String DATABASE_NAME = "Mobile311Citizen.db";
    private static final String TABLE_WORKTYPES = "worktypes";
 
    // WorkTypes Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TEXT = "text";
    private static final String KEY_VALUE = "value";
    private static final String KEY_MESSAGE = "message";
 
    /**
     * The array order sets the column indexes used below: 0 id, 1 text, 2 value, 3 message.
     */
    private final String[] COLUMNS = {KEY_ID, KEY_TEXT, KEY_VALUE, KEY_MESSAGE};
     
    public WorkTypeSQL(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
     
    //Creating Table
    public void onCreate(SQLiteDatabase db) 
    {
        String CREATE_WORKTYPE_TABLE = "Create Table " + TABLE_WORKTYPES + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        		+ KEY_TEXT + " TEXT, " 
                + KEY_VALUE + " TEXT, " 
        		+ KEY_MESSAGE + " TEXT )";
        db.execSQL(CREATE_WORKTYPE_TABLE);
    }
     
    // Upgrading database
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {        
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKTYPES);
        
        // Create tables again
        onCreate(db);
    }
    
    /**
     * INSERT NEW WORKTYPE
     */
    public void addWorkType(WorkType worktype)
    {
    	// Each call inserts a new row even when the same work type is already stored.
    	Log.d("addWorkType", worktype.toString());
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	//Create Content Values
    	ContentValues cv = new ContentValues();
    	// The object's id is not written, so AUTOINCREMENT assigns a new one.
    	cv.put(KEY_TEXT, worktype.getText());
    	cv.put(KEY_VALUE, worktype.getValue());
    	cv.put(KEY_MESSAGE, worktype.getMessage());
      
    	//Insert Into Database
    	db.insert(TABLE_WORKTYPES, null, cv);
        
    	//Close Database After Use
        db.close();
    }
    
    /**
     * GET WORKTYPE BY ID
     */
    public WorkType getWorkType(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Searches by the primary key, so the result is a single row or none.
        Cursor cursor = db.query(TABLE_WORKTYPES, COLUMNS, " id = ?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        
        WorkType worktype = new WorkType();
        // The integer id comes back through getString and is parsed here.
        worktype.setId(Integer.parseInt(cursor.getString(0)));
        worktype.setText(cursor.getString(1));
        worktype.setValue(cursor.getString(2));
        worktype.setMessage(cursor.getString(3));
        
        Log.d("getWorktype("+id+")", worktype.toString());
        
        cursor.close();
        
        return worktype;
    }
    
    /**
     * GET WORKTYPES
     */
    public ArrayList<String> getWorkTypeText()
    {
    	// Reads every row in the order the query returns it and keeps only column 1. An empty
    	// table gives an empty list.
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	String query = "SELECT * FROM " + TABLE_WORKTYPES;
    	Cursor cursor = db.rawQuery(query, null);
    	ArrayList<String> worktype = new ArrayList<String>();
    	
    	// The count check is needed because the do-while below reads a row before it tests for a
    	// next one.
    	if(cursor != null && cursor.getCount() > 0)
    	{
    		cursor.moveToFirst();
    	
    		do
    		{
    			//Add WorkType Strings To ArrayList
    			worktype.add(cursor.getString(1));
    		}while(cursor.moveToNext());
    	}
    	cursor.close();
    	
    	// Closes the helper's database once the list has been built.
    	this.close();
    	
    	return worktype;
    }
    
    /**
     * GET ALL WORKTYPES
     */
    public List<WorkType> getAllWorkTypes() 
    {
        // Every row becomes a full WorkType, including its id. An empty table returns an empty
        // list.
        List<WorkType> worktypes = new LinkedList<WorkType>();
        String query = "SELECT * FROM " + TABLE_WORKTYPES;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        WorkType worktype = null;
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	worktype = new WorkType();
            	worktype.setId(Integer.parseInt(cursor.getString(0)));
            	worktype.setText(cursor.getString(1));
            	worktype.setValue(cursor.getString(2));
            	worktype.setMessage(cursor.getString(3));
                worktypes.add(worktype);
            } 
            while (cursor.moveToNext());
        }
     
        Log.d("getAllWorkTypes()", worktypes.toString());
        
        cursor.close();
     
        return worktypes;
    }
    
    /**
     * UPDATE WORKTYPES
     */
    public int updateWorkType(WorkType worktype) 
    {
    	// Rewrites text, value and message for the row whose id matches. Returns the number of
    	// rows changed, 0 when no row has that id.
    	SQLiteDatabase db = this.getWritableDatabase();
     
    	//Create Content Values
        ContentValues values = new ContentValues();
        values.put(KEY_TEXT, worktype.getText());
        values.put(KEY_VALUE, worktype.getValue());
    	values.put(KEY_MESSAGE, worktype.getMessage());
        
        //Update Content Values
        int i = db.update(TABLE_WORKTYPES, 
                values,
                KEY_ID+" = ?",
                new String[] { String.valueOf(worktype.getId()) });
     
        //Close Database
        db.close();
     
        return i;
    }
    
    /**
     * DELETE WORKTYPE
     */
    public void deleteWorkType(WorkType worktype) 
    {
    	// Deletes by id only, so the other fields of the passed object do not matter.
    	SQLiteDatabase db = this.getWritableDatabase();
        
        //Delete from TABLES 
        db.delete(TABLE_WORKTYPES, KEY_ID+" = ?", new String[] { String.valueOf(worktype.getId()) });
     
        //Close Database
        db.close();
        
        Log.d("deleteWorkType", worktype.toString());
    }
    
    /**
     * DELETE ALL WORKTYPES
     */
    public void deleteAllWorkType()
    {
    	// Removes every work type by dropping and recreating the table. The handle stays open.
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKTYPES);
        
        // Create tables again
        onCreate(db);
    }
    
    /**
     * GET THE ID NUMBER OF THE WORKTYPE
     */
    public String getIDNumber(String spinnerIssue)
	{
		// Stays "" when no row's text equals spinnerIssue, and that empty string is what the
		// caller receives.
		String currentWorkType;
		String workTypeId = "";
		
		//Get The Table Variables
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "SELECT * FROM " + TABLE_WORKTYPES;
		Cursor cursor = db.rawQuery(query, null);
		
		//Loop Over Available WorkTypes And Get ID Number Of Selected WorkType
		if(cursor.moveToFirst()) 
		{
			// The loop does not stop on a match, so the last matching row wins. With rows
			// ("Pothole","12") and ("Pothole","15"), the method returns "15".
			do 
			{
				currentWorkType = cursor.getString(1);
				
				if(spinnerIssue.equals(currentWorkType))
				{
					workTypeId = cursor.getString(2);
				}
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		
		return workTypeId;
	}
    
    public String getCustomMessage(String workTypeId)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// Matches on the value column, the same value that getIDNumber returns, rather than on the
    	// id.
    	Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_WORKTYPES + " WHERE " + KEY_VALUE + "=?", new String[] { String.valueOf(workTypeId) });
    	String customMessage = "";
    	
    	if (cursor != null)
    	{
            cursor.moveToFirst();
            // When several rows share the value, the message comes from the first row returned.
            customMessage = cursor.getString(3);
        }
    	
    	cursor.close();
    	
    	return customMessage;
    }
}
