/*
 * Shows the sign-in screen and carries two objects, Settings s and WorkRequest wr, through it.
 * onCreate restores both from the saved state on recreation, or from the launch extras otherwise,
 * and onSaveInstanceState writes both back. Only s is passed on, through AddToIntent: to
 * UpdateAccount from the menu, and to MainActivity on Back, which also finishes this screen.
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

public class SignIn extends FragmentActivity {

	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	Menu mnu;
	View v;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		// Both objects read from the one bundle chosen here: the saved state when the activity is
		// being recreated, otherwise the launch intent's extras.
		if (savedInstanceState != null) {
			wr.LoadFromInstanceState(savedInstanceState);
			s.LoadFromInstanceState(savedInstanceState);
		} else {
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
 
		if (Build.VERSION.SDK_INT >= 11) {	
			getMenuInflater().inflate(R.menu.main, menu);
			return super.onCreateOptionsMenu(menu);
		} else {
			menu.add(Menu.NONE, 3, 3, "Quit");
			// This is checked only when the menu is created, because the pre-API-11 path gets no
			// update in onPrepareOptionsMenu. A token that expires later leaves the item in place
			// until the menu is rebuilt.
			if (Settings.isTokenValid(Prefs.getString(getApplicationContext(), "TokenExpiration"))) {
				menu.add(Menu.NONE, 1, 1, "Update Account");
			}	
			mnu = menu;
			mnu.setGroupEnabled(Menu.NONE, true);			
		}		
		return true;
	}	
	
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	
    	if (Build.VERSION.SDK_INT >= 11) {

    		MenuItem updateAccount = (MenuItem) menu.findItem(R.id.action_account);
        	updateAccount.setVisible(Settings.isTokenValid(Prefs.getString(getApplicationContext(), "TokenExpiration")));

    	}
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retValue = true;
		
		// ids 1 and 3 belong to the menu built in code before API 11
		switch (item.getItemId()) {
			case 1:
			case R.id.action_account:
				mySettings(v);
				break;
				
			case 3:
			case R.id.action_exit:
				Settings.closeApp(this);
				break;
				
			default:
				retValue = false;
				break;		
		}
		return retValue;
	}	

	public void mySettings(View v) {
		
		Intent settings = new Intent(this, UpdateAccount.class);
		s.AddToIntent(settings);
		startActivity(settings);
	}	
	
	@Override
	public void onBackPressed() {
		
		Intent i = new Intent(this, MainActivity.class);
		s.AddToIntent(i);
		startActivity(i);
		// finish() takes sign-in off the back stack once MainActivity is started.
		finish();
	}
}
