/*
 * Shows the activity_change_email layout and carries the shared Settings values through it. Those
 * values come from saved state or launch extras, are written back in onSaveInstanceState, and are
 * passed on to UpdateAccount when the user leaves by the menu or Back. The options menu is
 * inflated from XML on API 11 and later and built in code below that. Both paths hide or leave out
 * Update Account unless the stored TokenExpiration passes Settings.isTokenValid.
 * onOptionsItemSelected maps both menu id schemes to the same two actions.
 */
package com.vallero.CitizenApp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vallero.Citizen.R;
import com.vallero.Data.Prefs;
import com.vallero.support.Settings;

public class ChangeEmail extends FragmentActivity  {
	
	/**
	 * Holds the session values this screen forwards; each outgoing intent gets them through
	 * AddToIntent, so they must be loaded in onCreate before any navigation.
	 */
	Settings s  = new Settings();
	 View v;
	 
	 android.view.Menu mnu;
		
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_change_email);
	        // A non-null bundle means the activity is being recreated, so the saved copy is used
	        // instead of the original launch extras.
	        if (savedInstanceState != null) {
	        	   s.LoadFromInstanceState(savedInstanceState);
	        	}
	        	else
	        	{
	        		Bundle bun = getIntent().getExtras();
	        		s.LoadFromInstanceState(bun);
	        	}

	    }
	
	 @Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Writing s here is what lets the first branch of onCreate rebuild it after
			// recreation.
			s.SaveToInstanceState(outState);
		}
	 
	 public boolean onCreateOptionsMenu(android.view.Menu menu) {
       
	        boolean retVal = true;
	        // Below API 11 no XML menu is inflated, so items are added in code with ids Menu.FIRST
	        // and Menu.FIRST + 2, which onOptionsItemSelected also handles.
	        if (android.os.Build.VERSION.SDK_INT >= 11)
	
	        {
	              getMenuInflater().inflate(R.menu.main, menu);
	               retVal = super.onCreateOptionsMenu(menu);
	
	         }
	         else
	
	         {
	              // The order values 3 here and 1 below put Update Account ahead of Quit, even
	              // though Quit is added first.
	              menu.add(Menu.NONE, Menu.FIRST + 2, 3, "Quit");
	             
	            // disable if access token is invalid or it is null or not set
	             String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	             // On this path the item is decided only once, when the menu is created, because
	             // onPrepareOptionsMenu does nothing below API 11.
	             if (Settings.isTokenValid(tkExpiration)){      menu.add(Menu.NONE, Menu.FIRST, 1, "Update Account"); }

	            mnu= menu; 
	            mnu.setGroupEnabled(Menu.NONE, true); 
	         }

	         return retVal;
			
		       
		
		}


	   
	 // disable menu is token is invalid
	 @Override
	    public boolean onPrepareOptionsMenu (android.view.Menu menu){

	     // This runs before each showing of the menu, so on newer devices Update Account follows
	     // the current token expiration rather than the value at creation.
	     if (Build.VERSION.SDK_INT >= 11){
	           MenuItem updateAccount = menu.findItem(R.id.action_account);

	           // disable Update Account if access token is invalid or it is null or not set
	           String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	           updateAccount.setVisible(Settings.isTokenValid(tkExpiration));   
	     }
	    
	     return true;
     }

	
	   @Override 
	     public boolean onOptionsItemSelected(MenuItem item) {
	      // Each action is listed under both its code-added id and its XML id, so one switch
	      // serves both menu paths.
	      switch (item.getItemId()) {

	      case Menu.FIRST:
	      case R.id.action_account:            mySettings(v);  return true;

	      case Menu.FIRST + 2:
	      case R.id.action_exit:               Settings.closeApp(this);                      return true;
	      default: return false;
	     }
	     }
	
	    
	  public void mySettings (View view)
	    {
		  Intent i = new Intent(this, UpdateAccount.class);  
	        s.AddToIntent(i);         
		    startActivity(i);
	    }
	  
	  
		 /**
		  * Back opens UpdateAccount with the current settings, and finish() removes this screen
		  * from the stack so the user does not return to it from there.
		  */
		 @Override        
		 public void onBackPressed() {
			 Intent i = new Intent(this, UpdateAccount.class);  
			 s.AddToIntent(i); 
			 startActivity(i);
			 finish();
			 }
}
