/*
 * Saves the signed-in user's details, read from Prefs, as rows of a "signin" table in the database
 * file shared with the notes and work-type helpers. Each addSignInResult call appends a row.
 * getLastLogin copies the last row the query returns back into Prefs and marks the user signed in
 * when its token expiration passes Settings.isTokenValid. onUpgrade is empty, so a version change
 * leaves this table as it is.
 */
package com.vallero.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallero.Data.Prefs;
import com.vallero.support.Settings;
import com.vallero.support.SignInResult;

public class SignInResultSQL extends SQLiteOpenHelper
{
	/**
	 * GLOBAL VARIABLES
	 */
	
	//Settings Class
	Settings MySettings = new Settings();
	
	/**
	 * SQLITE MEMBERS
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * The same name and version as NotesSQL and WorkTypeSQL, so this table lives in the shared
	 * file alongside theirs.
	 */
	private static final String DATABASE_NAME = "Mobile311Citizen.db";
	private static final String TABLE_SIGNINRESULT = "signin";
	
    //SignIn Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_CLIENTID = "clientid";
    private static final String KEY_LOGINID = "loginid";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKENEXPIRATION = "tokenexpiration";
    private static final String KEY_MOBILESECURITYLEVEL = "mobilesecuritylevel";
    private static final String KEY_WEBSECURITYLEVEL = "websecuritylevel";
     
    /**
     * The array order sets the column indexes that getResult reads, 0 through 8.
     */
    private final String[] COLUMNS = { KEY_ID, KEY_CLIENTID, KEY_LOGINID, 
    								   KEY_USERNAME, KEY_EMAIL, KEY_TOKEN, 
    								   KEY_TOKENEXPIRATION, KEY_MOBILESECURITYLEVEL, 
    								   KEY_WEBSECURITYLEVEL };
    
    
    public SignInResultSQL(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
     
    // Creating Table
    public void onCreate(SQLiteDatabase db)
    {
        // Every column is TEXT, so token expiration and security levels are stored as the strings
        // held in Prefs.
        String CREATE_SIGNINRESULT_TABLE = "Create Table " + TABLE_SIGNINRESULT + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT not null, " 
        		+ KEY_CLIENTID + " TEXT, " 
                + KEY_LOGINID + " TEXT, " 
               	+ KEY_USERNAME + " TEXT, "
               	+ KEY_EMAIL + " TEXT, "
               	+ KEY_TOKEN + " TEXT, "
               	+ KEY_TOKENEXPIRATION + " TEXT, "
               	+ KEY_MOBILESECURITYLEVEL + " TEXT, "
               	+ KEY_WEBSECURITYLEVEL + " TEXT "
              + ")";
        db.execSQL(CREATE_SIGNINRESULT_TABLE);
    }
    
    /**
     * ADD STATEMENT
     */
    public void addSignInResult(Context c)
    {
    	// Rows are never updated or replaced. Each sign-in adds a new row, and getLastLogin treats
    	// the final row as current.
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	//Create Content Values
    	ContentValues cv = new ContentValues();
    	// These Prefs keys must match the ones getLastLogin writes back, so that a saved sign-in
    	// restores into the same settings.
    	cv.put(KEY_CLIENTID, Prefs.getString(c, "ClientId"));
    	cv.put(KEY_LOGINID, Prefs.getString(c, "LoginId"));
    	cv.put(KEY_USERNAME, Prefs.getString(c, "UserName"));
    	cv.put(KEY_EMAIL, Prefs.getString(c, "Email"));
    	cv.put(KEY_TOKEN, Prefs.getString(c, "Token"));
    	cv.put(KEY_TOKENEXPIRATION, Prefs.getString(c, "TokenExpiration"));
    	cv.put(KEY_MOBILESECURITYLEVEL, Prefs.getString(c, "MobileSecurityLevel"));
    	cv.put(KEY_WEBSECURITYLEVEL, Prefs.getString(c, "WebSecurityLevel"));
      
    	//Insert Into Database
    	db.insert(TABLE_SIGNINRESULT, null, cv);
        
    	//Close Database After Use
        db.close();
    }
    
    // Upgrading database
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {        
    }
    
    /**
     * GET SIGNIN RESULT STATEMENT
     */
    public SignInResult getResult(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches on the primary key, so at most one row comes back.
        Cursor cursor = db.query(TABLE_SIGNINRESULT, COLUMNS, " id = ?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        
        SignInResult result = new SignInResult();
        result.setId(Integer.parseInt(cursor.getString(0)));
        result.setClientId(cursor.getString(1));
        result.setLoginId(cursor.getString(2));
        result.setUsername(cursor.getString(3));
        result.setEmail(cursor.getString(4));
        result.setToken(cursor.getString(5));
        result.setTokenExpiration(cursor.getString(6));
        result.setMobileSecurity(cursor.getString(7));
        result.setWebSecurity(cursor.getString(8));
        
        Log.d("getResult("+id+")", result.toString());
        
        cursor.close();
        
        return result;
    }
    
    /**
     * GET THE LAST SIGN IN VALUE
     */
    public void getLastLogin(Context c)
    {
    	// A writable handle is used because the else branch may create the table.
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// The table is created here when tableExists reports that the query failed. The restore is
    	// then skipped until the next call.
    	if(tableExists(db))
    	{
    		String query = "SELECT * FROM " + TABLE_SIGNINRESULT;
    		Cursor cursor = db.rawQuery(query, null);
    		
    		// An empty table makes moveToLast false, which leaves Prefs untouched and isSignedIn
    		// unchanged.
    		if(cursor.moveToLast())
    		{
    	    	// Only columns 1 to 6 are restored. The two security-level columns stay in the
    	    	// table and are not copied back to Prefs.
    	    	Prefs.setString(c, "ClientId", cursor.getString(1));
    	    	Prefs.setString(c, "LoginId", cursor.getString(2));
    	    	Prefs.setString(c, "UserName", cursor.getString(3));
    	    	Prefs.setString(c, "Email", cursor.getString(4));
    	    	Prefs.setString(c, "Token", cursor.getString(5));
    	    	Prefs.setString(c, "TokenExpiration", cursor.getString(6));
    	    	
    	    	//If a valid token is found
    	    	if(Settings.isTokenValid(Prefs.getString(c, "TokenExpiration")))
    	    	{
    		    	// isSignedIn is only ever set true here. An expired token does not clear it.
    		    	Prefs.setBoolean(c, "isSignedIn", true);
    	    	}
    	    	else
    	    	{
    	    		// Blanking the expiration makes the check below skip the numeric parse for a
    	    		// token that failed validation.
    	    		Prefs.setString(c, "TokenExpiration", "");
    	    	}
    	    	
    	    	//An expired token leaves an empty expiration that cannot be parsed
    	    	if(!"".equals(Prefs.getString(c, "TokenExpiration")))
    	    	{
    	    		// The stored expiration is parsed as a long. A non-empty value that is not
    	    		// numeric makes Long.parseLong throw here.
    	    		Log.d("Token Expiration:", Settings.convertTicksToDate(String.valueOf(Long.parseLong(Prefs.getString(c, "TokenExpiration")))));
    	    	}
        		// Logged next to the expiration so the two times can be compared in the log.
        		Log.d("Current Time:", Settings.convertTicksToDate(String.valueOf(Settings.getTicks())));
    		}
    		
    		cursor.close();
    	}
    	else
    	{
    		onCreate(db);
    	}
    }
    
    /**
     * Clears every saved sign-in by dropping and recreating the table. The database handle is left
     * open.
     */
    public void deleteSignIn()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SIGNINRESULT);
        
        // Create tables again
        onCreate(db);
	}
    
    /**
     * Returns true whenever the SELECT runs, even on an empty table, and false only when it
     * throws, as it does when the table is absent. Unlike the notes version, it never rebuilds the
     * table.
     */
    private boolean tableExists( SQLiteDatabase db )
	{
    	Boolean exists = false;
    	
    	try
		{
			String query = "SELECT * FROM " + TABLE_SIGNINRESULT;
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.moveToFirst())
			{
				exists = true;
			}
			else
			{
				exists = true;
			}
			cursor.close();
		} 
		catch (Exception e) 
		{
			exists = false;
		}
	
    	return exists;
	}
}
