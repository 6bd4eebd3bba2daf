/*
 * Shows the account update screen, which is opened from the menu of the other screens, and keeps a
 * Settings object, s, across recreation. onCreate passes both the saved state and the launch
 * extras to s, and onSaveInstanceState writes it back. The screen shares the same menu, whose
 * account item is shown only while the stored token is valid. Back starts MainActivity with s
 * attached and finishes this screen.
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

public class UpdateAccount extends FragmentActivity {

	Menu mnu;
	View v;
	Settings s = new Settings();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		s.SaveToInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
 
		if (Build.VERSION.SDK_INT >= 11) {	
			getMenuInflater().inflate(R.menu.main, menu);
			return super.onCreateOptionsMenu(menu);
		} else {
			menu.add(Menu.NONE, 3, 3, "Quit");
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
        	// findItem looks the item up in the inflated R.menu.main. The token string is read
        	// from Prefs under "TokenExpiration" on every call, so an expiry between openings
        	// hides the item.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_account);
		Bundle bun = getIntent().getExtras();
		// The saved state goes first and the launch extras second, both on every create.
		s.LoadFromInstanceState(savedInstanceState);
		s.LoadFromInstanceState(bun);
	}

	public void mySettings(View v) {

	}

	@Override
	public void onBackPressed() {
		
		Intent i = new Intent(this, MainActivity.class);
		s.AddToIntent(i);
		startActivity(i);
		finish();
	}
}
