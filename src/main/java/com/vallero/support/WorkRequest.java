/*
 * Holds one work request as public mutable fields and moves them between an Intent's extras, a
 * saved-state Bundle and a server JSON object, all under the same key names. AddToIntent and
 * SaveToInstanceState write the same keys with the same value types, so LoadFromInstanceState can
 * restore from either a saved Bundle or the extras Bundle of an Intent that AddToIntent filled.
 * Only the fields those methods name travel; Submitted, ID, CacheFileTicks, gpsinfo, programstatus
 * and CustomFieldValues are not copied by any of them. ClearCache deletes the file at
 * CacheFilePath and marks the request as submitted.
 */
package com.vallero.support;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkRequest
{
    public String Description = "";
    public String FName = "";
    public String LName = "";
    public String WEmail = "";
    public String PNumber = "";
    public String PictureDirectory = "";
    public String PictureName = "";
    public String ID = "";
    
    /**
     * Set to true only by ClearCache among the methods here, whether or not the file delete
     * worked.
     */
    public boolean Submitted = false;
    /**
     * Starts true for a request built locally; FromJSONObject sets it to false, and the Intent and
     * Bundle copies carry it.
     */
    public boolean NewWorkRequest = true;
    
    /**
     * A boxed Long, so unlike the int fields it can hold null if something assigns it.
     */
    public Long CacheFileTicks = 0L;
    
    /**
     * Private and starts empty; ClearCache is the only shown code that reads it.
     */
    private String CacheFilePath = "";


    // Values for the work request
    public int WorkRequestId = -1;
    /**
     * Holds the text from Date.toString that FromJSONObject builds, not the raw server date
     * string.
     */
    public String DateFlagged = "";
    public String FlaggedBy = "";
    /**
     * The int ids start at -1, so -1 means no value was loaded or restored yet.
     */
    public int WorkTypeId = -1;
    public String WorkTypeName = "";
    public String Address = "";
    public int StatusId = -1;
    public String StatusName = "";
    public String Comments = "";
    public String Latitude = "";
    public String Longitude = "";
    public String WorkGroupName = "";
    public String AssetId = "";
    public String guid = "";
    public String gislayer = "";
    public String city = "";
    public String state = "";
    public String zip = "";

    public String gpsinfo = "";
	public String programstatus = "";
    public String CustomFieldValueString = "";
    public String AssignedUserIdsString = "";
    /**
     * Kept at 5 when the server JSON has no "priority" key, and also when a restored Bundle lacks
     * the key.
     */
    public int Priority = 5;

    public JSONArray CustomFieldValues = new JSONArray();
    
    public void AddToIntent(Intent i)
    {
    	 // A null Intent is ignored rather than throwing.
    	 if (i == null) return;
    	 
    	 // Each key must match the one LoadFromInstanceState checks, because a receiver can pass
    	 // getExtras() straight to it.
    	 i.putExtra("Description",Description);
         i.putExtra("FName",FName);
         i.putExtra("LName",LName);
         i.putExtra("WEmail",WEmail);
         i.putExtra("PNumber",PNumber);
         i.putExtra("PictureDirectory",PictureDirectory);
         i.putExtra("PictureName",PictureName);
         i.putExtra("NewWorkRequest",NewWorkRequest);
        
         // Values for the work request
         i.putExtra("WorkRequestId",WorkRequestId);
         i.putExtra("DateFlagged",DateFlagged);
         i.putExtra("FlaggedBy",FlaggedBy);
         i.putExtra("WorkTypeId",WorkTypeId);
         i.putExtra("WorkTypeName",WorkTypeName);
         i.putExtra("Address",Address);
         i.putExtra("StatusId",StatusId);
         i.putExtra("StatusName",StatusName);
         i.putExtra("Comments",Comments);
         i.putExtra("Latitude",Latitude);
         i.putExtra("Longitude",Longitude);
         i.putExtra("WorkGroupName",WorkGroupName);
         i.putExtra("AssetId",AssetId);
         i.putExtra("guid",guid);
         i.putExtra("gislayer",gislayer);
         i.putExtra("city",city);
         i.putExtra("state",state);
         i.putExtra("zip",zip);
         i.putExtra("CustomFieldValueString",CustomFieldValueString);
         i.putExtra("Priority",Priority);
         i.putExtra("AssignedUserIdsString",AssignedUserIdsString);  
    }
    
    public void SaveToInstanceState(Bundle outState)
    {
    	// A null Bundle is ignored, so calling this is harmless when there is nothing to save
    	// into.
    	if (outState == null) return;
    	
    	outState.putString("Description",Description);
        outState.putString("FName",FName);
        outState.putString("LName",LName);
        outState.putString("WEmail",WEmail);
        outState.putString("PNumber",PNumber);
        outState.putString("PictureDirectory",PictureDirectory);
        outState.putString("PictureName",PictureName);
        outState.putBoolean("NewWorkRequest",NewWorkRequest);
       
        // Values for the work request
        outState.putInt("WorkRequestId",WorkRequestId);
        outState.putString("DateFlagged",DateFlagged);
        outState.putString("FlaggedBy",FlaggedBy);
        outState.putInt("WorkTypeId",WorkTypeId);
        outState.putString("WorkTypeName",WorkTypeName);
        outState.putString("Address",Address);
        outState.putInt("StatusId",StatusId);
        outState.putString("StatusName",StatusName);
        outState.putString("Comments",Comments);
        outState.putString("Latitude",Latitude);
        outState.putString("Longitude",Longitude);
        outState.putString("WorkGroupName",WorkGroupName);
        outState.putString("AssetId",AssetId);
        outState.putString("guid",guid);
        outState.putString("gislayer",gislayer);
        outState.putString("city",city);
        outState.putString("state",state);
        outState.putString("zip",zip);
        outState.putString("CustomFieldValueString",CustomFieldValueString);
        outState.putInt("Priority",Priority);
        outState.putString("AssignedUserIdsString",AssignedUserIdsString);
        
    } 
    
    public void LoadFromInstanceState(Bundle savedInstanceState)
    {
    	// Nothing changes for a null Bundle, so the current field values stay.
    	if (savedInstanceState == null) return;
    	
    	// Each key is checked first because getInt and getBoolean return 0 or false for a missing
    	// key; with the check, a missing key keeps the field's current value (for example Priority
    	// stays 5).
    	if (savedInstanceState.containsKey("Description")) Description = savedInstanceState.getString("Description");
    	if (savedInstanceState.containsKey("FName")) FName = savedInstanceState.getString("FName");
    	if (savedInstanceState.containsKey("LName")) LName = savedInstanceState.getString("LName");
    	if (savedInstanceState.containsKey("WEmail")) WEmail = savedInstanceState.getString("WEmail");
    	if (savedInstanceState.containsKey("PNumber")) PNumber = savedInstanceState.getString("PNumber");
    	if (savedInstanceState.containsKey("PictureDirectory")) PictureDirectory = savedInstanceState.getString("PictureDirectory");
    	if (savedInstanceState.containsKey("PictureName")) PictureName = savedInstanceState.getString("PictureName");
    	if (savedInstanceState.containsKey("NewWorkRequest")) NewWorkRequest = savedInstanceState.getBoolean("NewWorkRequest");
   
    	// Values for the work request
    	if (savedInstanceState.containsKey("WorkRequestId")) WorkRequestId = savedInstanceState.getInt("WorkRequestId");
    	if (savedInstanceState.containsKey("DateFlagged")) DateFlagged = savedInstanceState.getString("DateFlagged"); 
        if (savedInstanceState.containsKey("FlaggedBy")) FlaggedBy = savedInstanceState.getString("FlaggedBy");
        if (savedInstanceState.containsKey("WorkTypeId")) WorkTypeId = savedInstanceState.getInt("WorkTypeId");
        if (savedInstanceState.containsKey("WorkTypeName")) WorkTypeName = savedInstanceState.getString("WorkTypeName");
        if (savedInstanceState.containsKey("Address")) Address = savedInstanceState.getString("Address");
        if (savedInstanceState.containsKey("StatusId")) StatusId = savedInstanceState.getInt("StatusId");
        if (savedInstanceState.containsKey("StatusName")) StatusName = savedInstanceState.getString("StatusName");
        if (savedInstanceState.containsKey("Comments")) Comments = savedInstanceState.getString("Comments");
        if (savedInstanceState.containsKey("Latitude")) Latitude = savedInstanceState.getString("Latitude");
        if (savedInstanceState.containsKey("Longitude")) Longitude = savedInstanceState.getString("Longitude");
        if (savedInstanceState.containsKey("WorkGroupName")) WorkGroupName = savedInstanceState.getString("WorkGroupName");
        if (savedInstanceState.containsKey("AssetId")) AssetId = savedInstanceState.getString("AssetId");
        if (savedInstanceState.containsKey("guid")) guid = savedInstanceState.getString("guid");
        if (savedInstanceState.containsKey("gislayer")) gislayer = savedInstanceState.getString("gislayer");
        if (savedInstanceState.containsKey("city")) city = savedInstanceState.getString("city");
        if (savedInstanceState.containsKey("state")) state = savedInstanceState.getString("state");
        if (savedInstanceState.containsKey("zip")) zip = savedInstanceState.getString("zip");
        if (savedInstanceState.containsKey("CustomFieldValueString")) CustomFieldValueString = savedInstanceState.getString("CustomFieldValueString");
        if (savedInstanceState.containsKey("Priority")) Priority = savedInstanceState.getInt("Priority");
        if (savedInstanceState.containsKey("AssignedUserIdsString")) AssignedUserIdsString = savedInstanceState.getString("AssignedUserIdsString");
    }
    
    /**
     * Every key except "priority" is required. The first missing key or bad value throws and
     * false is returned, so assignment stops there. Fields before that point hold the new values
     * and fields after it keep the old ones.
     */
    public boolean FromJSONObject(JSONObject J)
	{		    
		try
		{
			// A null J throws on this first read; the catch turns that into false with no field
			// changed.
			Description = J.getString("description");
			FName = J.getString("fname");
			LName = J.getString("lname");
			WEmail = J.getString("wemail");
			PNumber = J.getString("pnumber");
			PictureDirectory = J.getString("picturedirectory");
			PictureName = J.getString("picturename");
				
			// Set before the id is read, so it is already false if a later key is missing and the
			// method returns false.
			NewWorkRequest = false;

			WorkRequestId = J.getInt("workrequestid");
			
		    String TempDateString = J.getString("collecteddate");
		    // Expects the form "/Date(ms)/". Skipping 6 leading and 2 trailing characters turns
		    // "/Date(1234567890123)/" into "1234567890123". Any suffix left inside, such as an
		    // offset, makes Long.parseLong throw.
		    TempDateString = TempDateString.substring(6, TempDateString.length() - 2);
		    
            Date d = new Date(Long.parseLong(TempDateString));
		   			
			// Date.toString writes the time in the device's default time zone, so the same
			// millisecond value can show different text on different devices.
			DateFlagged = d.toString();
			FlaggedBy = J.getString("username");
			WorkTypeId = J.getInt("worktypeid");
			WorkTypeName = J.getString("worktypename");
			Address = J.getString("address");
			StatusId = J.getInt("statusid");
			StatusName = J.getString("statusname");
			Comments = J.getString("comments");
			Latitude = J.getString("latitude");
			// Longitude is read from the key spelled "longtitude"; the server JSON must use that
			// spelling or the parse stops here.
			Longitude = J.getString("longtitude");
			WorkGroupName = J.getString("workgroupname");
			AssetId = J.getString("assetid");
			guid = J.getString("guid");
			gislayer = J.getString("gislayer");
			city = J.getString("city");
			state = J.getString("state");
			zip = J.getString("zip");
			// The custom values stay as a raw string; CustomFieldValues is not filled from it
			// here.
			CustomFieldValueString = J.getString("customvalues");
			AssignedUserIdsString = J.getString("assigneduserids");
			// Priority is the only optional key; when it is absent the earlier value stays, for
			// example 5 on a new object.
			if ( J.has("priority")) {
				Priority = J.getInt("priority"); 
			}
			
			return true;
		}
		catch (Exception E)
		{
			// Any failure, including a date that does not parse, returns false with no exception
			// passed to the caller.
			return false;
		} 
	}
    
    // Delete the cache file
    public String ClearCache()
    {
    	// Always returns an empty string; no result from the delete reaches the caller.
    	String ReturnValue = "";
    	File FileToDelete = new File(CacheFilePath);
    	
    	// The boolean from File.delete is ignored, so a file that is missing or cannot be deleted
    	// does not stop Submitted being set.
    	FileToDelete.delete();
    	Submitted = true;
    	
    	return ReturnValue;
    }
}
