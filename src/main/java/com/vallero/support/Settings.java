/*
 * Keeps the app's shared state for the current request and the session token as plain fields,
 * along with static helpers for time, dialogs, the network, the keyboard, the local tables and
 * closing the app. An instance moves between activities through AddToIntent. It survives activity
 * recreation through SaveToInstanceState and LoadFromInstanceState, and all three use the same key
 * for each field. The token check in isTokenValid compares the stored expiration against getTicks,
 * so both must be epoch milliseconds. Most static helpers need no instance, but
 * convertTicksToDateNote and clearDatabase are instance methods.
 */
package com.vallero.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.sqlite.CitizenInfoSQL;
import com.vallero.sqlite.FindCitizenRequestSQL;
import com.vallero.sqlite.ImageIdSQL;
import com.vallero.sqlite.NotesSQL;
import com.vallero.sqlite.SignInResultSQL;
import com.vallero.sqlite.WorkTypeSQL;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Settings {
/*-----------Settings and variables------------*/
    public final static String NO_CONNECTION = "Could not contact server";
    public static final String NO_WEB_SERVICE = "No result in web service response";
    public final static String NO_NETWORK = "No network connection detected.\nPlease check your connection and try again.";
    public final static String VALIDATION_REQUIRED = "Your account has not been validated.\n\nPlease check your email for the link to complete the process.\n\n(... and be sure to check your junk filter if you do not see it in your inbox.)\n\nLook for an email from noreply@helpdesk.example.\n";
    /**
     * Resolved once, when the class loads, to the public Pictures directory on external storage.
     */
    public static final File IMAGE_PATH = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
    /**
     * Static initializers run in textual order, so IMAGE_PATH is already set when this "thumb"
     * subfolder is built from it.
     */
    public static final File THUMBNAIL_PATH = new File (Settings.IMAGE_PATH.toString() + "/thumb");
    static Calendar c = Calendar.getInstance();
    static int year = c.get(Calendar.YEAR);
    public static final String strCopyright = "<a href=\"http://www.vendor.example\">Copyright 2012-"
            + String.valueOf(Settings.year) + "  Example Vendor. All Rights Reserved.</a>";
      /**
       * A "Citizen" folder at the external storage root, separate from IMAGE_PATH. It is not
       * written to intents or bundles, so every new instance recomputes it.
       */
      public File imagePath;
      public boolean reload;
      public boolean isClientChecked;
      public String init;
      public String requestInit;
      public String StringWorkTypes;
      /**
       * The cr fields mirror the current request. setCurrentRequest and getCurrentRequest cover
       * eight of them; crUserName, crModifiedUserName, crModifiedDate, crWebX and crWebY move only
       * through intents and bundles.
       */
      public String crId;
      public String crGuid;
      public String crUserName;
      public String crModifiedUserName;
      public String crCreateDate;
      public String crModifiedDate;
      public String crWorkTypeName;
      public String crWorkTypeColor;
      public String crStatus;
      public String crWebX;
      public String crWebY;
      public String crDescription;
      public String crAddress;
      public String Token;
      /**
       * Epoch milliseconds as a decimal string, read by isTokenValid; an empty string counts as no
       * token.
       */
      public String TokenExpiration;
      
	/**
	 * Every string starts as "" rather than null, so the equals("") checks elsewhere and the
	 * extras put into intents never see null from a fresh instance.
	 */
	public Settings(){
		imagePath = new File (Environment.getExternalStorageDirectory().toString(),"/Citizen");
		reload = false;
		isClientChecked = false;
		init = "";
		requestInit= ""; 
		StringWorkTypes = ""; 
		crId = "";
		crGuid = ""; 
		crUserName ="";
		crModifiedUserName ="";
		crCreateDate = "";
		crModifiedDate = "";
		crWorkTypeName = "";
		crWorkTypeColor = "";
		crStatus = "";
		crWebX = "";
		crWebY = ""; 
		crDescription = "";
		crAddress = "";	 
		Token = "";
		TokenExpiration = ""; 
	}
	
    public void AddToIntent(Intent i)
    {
    	// A null intent is skipped silently. The keys match those in SaveToInstanceState, so an
    	// intent's extras Bundle can be read by LoadFromInstanceState.
    	if (i != null)
    	{
    		i.putExtra("reload", reload);
    		i.putExtra("isClientChecked", isClientChecked);
    		i.putExtra("init", init);
    		i.putExtra("requestInit", requestInit);
    		i.putExtra("StringWorkTypes", StringWorkTypes);
    		i.putExtra("crId", crId);
    		i.putExtra("crGuid", crGuid);
    		i.putExtra("crUserName", crUserName);
    		i.putExtra("crModifiedUserName", crModifiedUserName);
    		i.putExtra("crCreateDate", crCreateDate);
    		i.putExtra("crModifiedDate", crModifiedDate);
    		i.putExtra("crWorkTypeName", crWorkTypeName);
    		i.putExtra("crWorkTypeColor", crWorkTypeColor);
    		i.putExtra("crStatus", crStatus);
    		i.putExtra("crWebX", crWebX);
    		i.putExtra("crWebY", crWebY);
    		i.putExtra("crDescription", crDescription);
    		i.putExtra("crAddress", crAddress);
    		i.putExtra("Token", Token);
    		i.putExtra("TokenExpiration", TokenExpiration);
    	}
    }
     
    public void SaveToInstanceState(Bundle outState)
    {
    	// Writes the same twenty keys as AddToIntent; a null bundle is ignored.
    	if (outState != null)
    	{
			outState.putBoolean("reload", reload);
			outState.putBoolean("isClientChecked", isClientChecked);
			outState.putString("init", init);
			outState.putString("requestInit", requestInit);
			outState.putString("StringWorkTypes", StringWorkTypes);
			outState.putString("crId", crId);
			outState.putString("crGuid", crGuid);
			outState.putString("crUserName", crUserName);
			outState.putString("crModifiedUserName", crModifiedUserName);
			outState.putString("crCreateDate", crCreateDate);
			outState.putString("crModifiedDate", crModifiedDate);
			outState.putString("crWorkTypeName", crWorkTypeName);
			outState.putString("crWorkTypeColor", crWorkTypeColor);
			outState.putString("crStatus", crStatus);
			outState.putString("crWebX", crWebX);
			outState.putString("crWebY", crWebY);
			outState.putString("crDescription", crDescription);
			outState.putString("crAddress", crAddress);
			outState.putString("Token", Token);
			outState.putString("TokenExpiration", TokenExpiration);
     	}		
    }

    
    public void LoadFromInstanceState(Bundle savedInstanceState)
    {
    	if (savedInstanceState != null)
    	{
			// Each field is overwritten only when its key is present, so a bundle holding only
			// some keys leaves the other fields at their current values instead of resetting them.
			if (savedInstanceState.containsKey("reload"))
				reload = savedInstanceState.getBoolean("reload");
			if (savedInstanceState.containsKey("isClientChecked"))
				isClientChecked = savedInstanceState.getBoolean("isClientChecked");
			if (savedInstanceState.containsKey("init"))
				init = savedInstanceState.getString("init");
			if (savedInstanceState.containsKey("requestInit"))
				requestInit = savedInstanceState.getString("requestInit");
			if (savedInstanceState.containsKey("StringWorkTypes"))
				StringWorkTypes = savedInstanceState.getString("StringWorkTypes");
			if (savedInstanceState.containsKey("crId"))
				crId = savedInstanceState.getString("crId");
			if (savedInstanceState.containsKey("crGuid"))
				crGuid = savedInstanceState.getString("crGuid");
			if (savedInstanceState.containsKey("crUserName"))
				crUserName = savedInstanceState.getString("crUserName");
			if (savedInstanceState.containsKey("crModifiedUserName"))
				crModifiedUserName = savedInstanceState.getString("crModifiedUserName");
			if (savedInstanceState.containsKey("crCreateDate"))
				crCreateDate = savedInstanceState.getString("crCreateDate");
			if (savedInstanceState.containsKey("crModifiedDate"))
				crModifiedDate = savedInstanceState.getString("crModifiedDate");
			if (savedInstanceState.containsKey("crWorkTypeName"))
				crWorkTypeName = savedInstanceState.getString("crWorkTypeName");
			if (savedInstanceState.containsKey("crWorkTypeColor"))
				crWorkTypeColor = savedInstanceState.getString("crWorkTypeColor");
			if (savedInstanceState.containsKey("crStatus"))
				crStatus = savedInstanceState.getString("crStatus");
			if (savedInstanceState.containsKey("crWebX"))
				crWebX = savedInstanceState.getString("crWebX");
			if (savedInstanceState.containsKey("crWebY"))
				crWebY = savedInstanceState.getString("crWebY");
			if (savedInstanceState.containsKey("crDescription"))
				crDescription = savedInstanceState.getString("crDescription");
			if (savedInstanceState.containsKey("crAddress"))
				crAddress = savedInstanceState.getString("crAddress");
			if (savedInstanceState.containsKey("Token"))
				Token = savedInstanceState.getString("Token");
			if (savedInstanceState.containsKey("TokenExpiration"))
				TokenExpiration = savedInstanceState.getString("TokenExpiration");
     	}    	
    }
    
    
	public static void WriteTextLog(String msg) 
	{
	  // Opens the file in append mode, and try-with-resources closes the writer even when the
	  // write fails.
	  try (FileWriter writer = new FileWriter
			(Environment.getExternalStorageDirectory().getPath()+  "/ErrorLog.txt",true))
	  {
			// Each message ends with CRLF plus eleven spaces, so every entry after the first in
			// the file starts indented on a new line.
			writer.write(msg + "\r\n           ");
			writer.flush();

	  } catch (IOException e) 
	  {
	    // IOException is only printed, so callers never learn that logging failed.
	    e.printStackTrace();
	  }
	}

    /**** Current time in milliseconds ****/
	public static long getTicks()
    {
		// Milliseconds since the epoch in UTC, the same scale that isTokenValid compares against.
		GregorianCalendar BreadcrumbDate = new GregorianCalendar();
		long Ticks = BreadcrumbDate.getTimeInMillis();
		return Ticks;}

	public static long getOffsetTicks() {
		GregorianCalendar BreadcrumbDate = new GregorianCalendar();
		// Shifts UTC milliseconds to local wall-clock milliseconds. For example, at UTC-5 with DST
		// active, ZONE_OFFSET is -18,000,000 and DST_OFFSET is 3,600,000, so the result is
		// 14,400,000 ms (four hours) below getTicks.
		long Ticks = BreadcrumbDate.getTimeInMillis() + (BreadcrumbDate.get(Calendar.ZONE_OFFSET)+BreadcrumbDate.get(Calendar.DST_OFFSET));
		return Ticks;
	}

	@SuppressLint("SimpleDateFormat")
	public static String convertTicksToDate(String input)
	{
		GregorianCalendar BreadcrumbDate = new GregorianCalendar();
		// hh is a 12-hour field, with the AM/PM marker supplied by a.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		long millis;
		// Removes only the DST offset in effect right now, not the one for the input's date, and
		// the date is then formatted in the default zone. Non-numeric input throws
		// NumberFormatException.
		millis = (Long.parseLong(input)) - BreadcrumbDate.get(Calendar.DST_OFFSET);
		Date date = new Date(millis);
		return sdf.format(date);
	}

	@SuppressLint("SimpleDateFormat")
	public String convertTicksToDateNote(String input)
	{
		GregorianCalendar BreadcrumbDate = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		long millis;
		// Subtracts both offsets, the inverse of getOffsetTicks. A value stored from
		// getOffsetTicks (for example, 14,400,000 ms below UTC) returns to UTC and formats as
		// local time, provided the offsets have not changed since it was stored.
		millis = (Long.parseLong(input)) - BreadcrumbDate.get(Calendar.ZONE_OFFSET)-BreadcrumbDate.get(Calendar.DST_OFFSET);
		Date date = new Date(millis);
		return sdf.format(date);
	}

	
	//NetworkConnect function = Checks Network State. 
	public static boolean isNetworkConnected(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only a null active network counts as disconnected; the connection state of the returned
        // info is not examined.
        return ni != null;
	}
   
	//Stores the fields of the given request in these settings
    public void setCurrentRequest(FindCitizenRequest cr)
    {
		// Copies eight fields from the request. The other cr fields keep whatever they held
		// before.
		crGuid = cr.getGuid();
		crId = cr.getRequestId();
		crCreateDate = cr.getCreateDate();
		crWorkTypeName = cr.getWorkTypeName();
		crWorkTypeColor = cr.getWorkTypeColor();
		crAddress = cr.getAddress(); 
		crStatus =cr.getStatus();
		crDescription = cr.getDescription();
    }
    //Copies the stored request fields back into the given request
    public FindCitizenRequest getCurrentRequest(FindCitizenRequest cr)
    {
		// Fills and returns the same object passed in, so a caller can hand over a new instance.
		// Stored empty strings overwrite whatever the request held.
		cr.setRequestId(crId); 
		cr.setCreateDate(crCreateDate);
		cr.setWorkTypeName(crWorkTypeName);
		cr.setWorkTypeColor(crWorkTypeColor);
		cr.setAddress(crAddress);
		cr.setStatus(crStatus);
		cr.setDescription(crDescription);
		cr.setGuid(crGuid);
		return cr;
    }
    
    public String FindTokenExpiration(String token){
    	return "";
    }

   public static void MsgBox(final Activity context, String Title, String msg) {
       AlertDialog.Builder msgBox = new AlertDialog.Builder(context);
       msgBox.setTitle(Title);
       // The message goes into a custom TextView, centered with 40 px of horizontal padding,
       // instead of setMessage.
       msgBox.setIcon(R.drawable.ic_launcher);
       // Set up the message view
       final TextView message = new TextView(context);
       message.setText(msg);
       message.setGravity(Gravity.CENTER_HORIZONTAL);
       message.setPadding(40, 0, 40, 0);
       msgBox.setView(message);
       // Set up the buttons
       msgBox.setNegativeButton("Close", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
           }
       }).show();
   }
   
   public static void ValidateMsgBox(final Activity context, String Title, String msg) {
	       AlertDialog.Builder msgBox = new AlertDialog.Builder(context);
	       msgBox.setTitle(Title);
	       msgBox.setIcon(R.drawable.ic_launcher);
	       // Set up the message view
	       final TextView message = new TextView(context);
	       message.setText(msg);
	       message.setGravity(Gravity.CENTER_HORIZONTAL);
	       message.setPadding(40, 0, 40, 0);
	       msgBox.setView(message);
	       msgBox.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
	               // Closing this dialog opens MainActivity and finishes the calling activity, so
	               // Back from MainActivity does not return to it.
	               Intent i = new Intent(context, MainActivity.class);
	               context.startActivity(i);
	               context.finish();
	           }
	       }).show();
	       
	   }
   
   public static boolean isTokenValid(String expiration){
	   boolean valid = false;
	   // An empty expiration returns false without parsing. A null value throws
	   // NullPointerException, and non-numeric text throws NumberFormatException.
	   if (!expiration.equals("")){
		   long Expiration =Long.parseLong(expiration);
		   // Still valid at the exact expiry millisecond. For example, expiration "1000" against
		   // now 999 or 1000 gives true, and against now 1001 gives false.
		   if (Expiration >= Settings.getTicks()){
			   valid = true;
		   }
	   }
	   return valid;
   }
   
   public void clearDatabase (Context c){
	   
		CitizenInfoSQL citizenInfoDb = new CitizenInfoSQL(c);
		FindCitizenRequestSQL findCitizenRequestDb = new FindCitizenRequestSQL(c);
		SignInResultSQL signInResultDb = new SignInResultSQL(c);
		NotesSQL notesDb = new NotesSQL(c);
		ImageIdSQL imageIdDb = new ImageIdSQL(c);
		WorkTypeSQL workTypeDb = new WorkTypeSQL(c);
		// Clears each of the six tables before closing any helper. Only table rows are touched;
		// values in Prefs are left as they are.
		citizenInfoDb.deleteCitizenInfo();
		findCitizenRequestDb.deleteRequests();
		signInResultDb.deleteSignIn();
		notesDb.deleteNotes();
		imageIdDb.deleteImageIds();
		workTypeDb.deleteAllWorkType();
		citizenInfoDb.close();
		findCitizenRequestDb.close();
		signInResultDb.close();
		notesDb.close();
		imageIdDb.close();
		workTypeDb.close();
	   
   }
   
   public static void closeKeyboard (FragmentActivity activity){
	   // Hides the soft keyboard only when the configuration reports the hardware keyboard hidden.
	   if (activity.getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
	        
		    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		    // The decor view's window token works whichever view has focus. HIDE_NOT_ALWAYS leaves
		    // the keyboard up if the user explicitly forced it open.
		    inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
   }
   
   public static void closeApp (Activity activity){
	   activity.finish();
	   // Kills the process right after finish(), so code after this call does not run.
	   System.exit(0);
   }
}
