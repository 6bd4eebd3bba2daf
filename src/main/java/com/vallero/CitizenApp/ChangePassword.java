/*
 * Shows the activity_change_password layout and passes the shared Settings values through it. On
 * creation it reads them from saved state if present and otherwise from the launching intent's
 * extras. It saves them again whenever the system asks for instance state. Its options menu comes
 * from XML on API 11 and up and from code on older versions, and shows Update Account only while
 * Settings.isTokenValid accepts the stored TokenExpiration. Menu choices, like the Back key, lead
 * to UpdateAccount or to Settings.closeApp.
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

public class ChangePassword extends FragmentActivity {
	
	/**
	 * Shared session values; loaded in onCreate and copied into every intent this screen starts,
	 * so later screens see the same state.
	 */
	Settings s  = new Settings();
	 View v;
	 
	 android.view.Menu mnu;
		
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_change_password);
	        // Recreated activities restore from their own saved bundle; a fresh launch falls back
	        // to the extras UpdateAccount or another caller attached.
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
			// Saving after super keeps the framework's view state and these values in the same
			// bundle that onCreate later reads.
			s.SaveToInstanceState(outState);
		}
	 
	 public boolean onCreateOptionsMenu(android.view.Menu menu) {
       
	        boolean retVal = true;
	        // API 11 split: newer versions inflate R.menu.main, while older ones build the two
	        // items by hand with Menu.FIRST-based ids.
	        if (android.os.Build.VERSION.SDK_INT >= 11)
	
	        {
	              getMenuInflater().inflate(R.menu.main, menu);
	               retVal = super.onCreateOptionsMenu(menu);
	
	         }
	         else
	
	         {
	              // Quit gets id Menu.FIRST + 2 and order 3, and Update Account gets Menu.FIRST
	              // and order 1, so Update Account is listed first.
	              menu.add(Menu.NONE, Menu.FIRST + 2, 3, "Quit");
	             
	             // disable if access token is invalid or it is null or not set
	             String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	             // With an invalid or missing expiration the item is never added, so on old
	             // devices the menu holds only Quit.
	             if (Settings.isTokenValid(tkExpiration)){      menu.add(Menu.NONE, Menu.FIRST, 1, "Update Account"); }
	             
	            mnu= menu; 
	            mnu.setGroupEnabled(Menu.NONE, true); 
	         }

	         return retVal;
			
		       
		
		}


	   // disable menu is token is invalid
	   @Override
	       public boolean onPrepareOptionsMenu (android.view.Menu menu){

	        // Only the inflated menu has R.id.action_account, so the lookup is limited to API 11
	        // and up; older menus were filtered at creation.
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
	      // Code ids and XML ids share cases, so Menu.FIRST and action_account both open
	      // UpdateAccount, and Menu.FIRST + 2 and action_exit both quit.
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
		  * Back leads forward to UpdateAccount with the settings attached, then finish() keeps
		  * this screen off the back stack.
		  */
		 @Override        
		 public void onBackPressed() {
			 Intent i = new Intent(this, UpdateAccount.class);           
		        s.AddToIntent(i);           
				startActivity(i);	     
			    finish();}
		 

}
