/*
 * Shows the activity_forgot_password layout with the shared Settings values restored from saved
 * state or from the launch extras. It also keeps a WorkRequest whose state is written into the
 * saved bundle along with the settings. The options menu is built from XML on API 11+ or in code
 * below that. Update Account is shown only for a valid stored token. Menu actions open
 * UpdateAccount or close the app. Back returns to SignIn with the current settings.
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
import com.vallero.support.WorkRequest;

public class ForgotPassword extends FragmentActivity {
	
	Settings s  = new Settings();
	/**
	 * Second piece of state saved alongside s; onCreate here only restores s.
	 */
	WorkRequest wr = new WorkRequest();
	 View v;
	 
	 Menu mnu;
		

	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_forgot_password);
		 // Restore state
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
			s.SaveToInstanceState(outState);
			// Both objects write into the same bundle, so their keys share one namespace.
			wr.SaveToInstanceState(outState);
		}
		

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			boolean retVal = true;
			// On API 11 and up the XML menu supplies action_account and action_exit; below that
			// the code adds Menu.FIRST (Update Account) and Menu.FIRST + 2 (Quit).
			if (android.os.Build.VERSION.SDK_INT >= 11)

			{
				getMenuInflater().inflate(R.menu.main, menu);
				retVal = super.onCreateOptionsMenu(menu);
				
			} else

			{
				menu.add(Menu.NONE, Menu.FIRST + 2, 3, "Quit");
				
	             // disable if access token is invalid or it is null or not set
	             String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	             // Order 1 versus Quit's order 3 puts Update Account first when the token is
	             // valid; otherwise only Quit appears.
	             if (Settings.isTokenValid(tkExpiration)){      menu.add(Menu.NONE, Menu.FIRST, 1, "Update Account"); } 

				mnu = menu;
				mnu.setGroupEnabled(Menu.NONE, true);
			}

			return retVal;

		}
 
		// disable menu is token is invalid
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {

			// Called before every menu display, so visibility follows the current TokenExpiration
			// in Prefs; older APIs skip this because their items were filtered when created.
			if (Build.VERSION.SDK_INT >= 11) {
				MenuItem updateAccount = menu.findItem(R.id.action_account);

	              // disable Update Account if access token is invalid or it is null or not set
	              String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	              updateAccount.setVisible(Settings.isTokenValid(tkExpiration)); 
			}

			return true;

		}

		
		 @Override 
	     public boolean onOptionsItemSelected(MenuItem item) {
	      // One switch handles both id schemes by stacking the code-added and XML ids on shared
	      // cases.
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
	    	// The activity is not finished here, so leaving UpdateAccount with Back returns to
	    	// this screen.
	    	Intent settings = new Intent(this, UpdateAccount.class);  
		     s.AddToIntent(settings);      
		
		startActivity(settings);
		 
	    }

 
	 @Override        
	 public void onBackPressed() {
	 // Back goes to SignIn, not to the system's previous activity, and finish() drops this screen
	 // so SignIn does not return here on its own Back.
	 Intent i = new Intent(this, SignIn.class);  
	 s.AddToIntent(i); 
	 startActivity(i);
	 finish();
	}
}
