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

/**
 * Screen that carries both Settings and a WorkRequest and saves both with its state.
 */
public class ForgotUsername extends FragmentActivity {
	
	Settings s  = new Settings();
	WorkRequest wr = new WorkRequest();
	 View v;
	 
	 Menu mnu;
		

	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_forgot_username);
	     // Restore state
	        	if (savedInstanceState != null) {
	        	   wr.LoadFromInstanceState(savedInstanceState);
	        	   s.LoadFromInstanceState(savedInstanceState);
	        	}
	        	else
	        	{
	        		Bundle bun = getIntent().getExtras();
	        		wr.LoadFromInstanceState(bun);
	        		s.LoadFromInstanceState(bun);
	        	}
	    }
	 
	 
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			s.SaveToInstanceState(outState);
			wr.SaveToInstanceState(outState);
		}
	
		

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			boolean retVal = true;
			// API 11 and later use the XML menu. Older releases build it here.
			if (android.os.Build.VERSION.SDK_INT >= 11)

			{
				getMenuInflater().inflate(R.menu.main, menu);
				retVal = super.onCreateOptionsMenu(menu);
				
			} else

			{
				// Menu.FIRST + 2 and Menu.FIRST line up with the cases in onOptionsItemSelected.
				// Orders 1 and 3 put Update Account above Quit.
				menu.add(Menu.NONE, Menu.FIRST + 2, 3, "Quit");
				
	             // disable if access token is invalid or it is null or not set
	           String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	           // On older releases the token is checked only when the menu is built, so the item
	           // is fixed afterwards.
	           if (Settings.isTokenValid(tkExpiration)){      menu.add(Menu.NONE, Menu.FIRST, 1, "Update Account"); }
				

				mnu = menu;
				mnu.setGroupEnabled(Menu.NONE, true);
			}

			return retVal;

		
		}

	   // disable menu is token is invalid
	       @Override
	       public boolean onPrepareOptionsMenu (android.view.Menu menu){

	        if (Build.VERSION.SDK_INT >= 11){
	              // Assumes R.menu.main includes action_account, since no null check follows.
	              MenuItem updateAccount = menu.findItem(R.id.action_account);

	              // disable Update Account if access token is invalid or it is null or not set
	              String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	              updateAccount.setVisible(Settings.isTokenValid(tkExpiration)); 
	        }
	       
	        return true;
	   }

	
	   @Override 
	     public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {

	      // Code-built and XML ids share cases so both menu paths act alike.
	      case Menu.FIRST:
	      case R.id.action_account:            mySettings(v);  return true;

	      case Menu.FIRST + 2:
	      case R.id.action_exit:               Settings.closeApp(this);                      return true;
	      default: return false;
	     }
	     }

		public void mySettings(View view) {
			Intent settings = new Intent(this, UpdateAccount.class);

			s.AddToIntent(settings);

			startActivity(settings);

		}
		 
		
		 /**
		  * Back goes to SignIn with the current settings, not to the previous screen, and finishes
		  * this one.
		  */
		 @Override        
		 public void onBackPressed() {
			 // back to sign in page
			 Intent i = new Intent(this, SignIn.class);  
			 s.AddToIntent(i); 
			 startActivity(i);
			 finish();

		 }
}
