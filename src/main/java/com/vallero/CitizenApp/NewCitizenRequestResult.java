/*
 * Shows the result screen after a new request and carries a Settings object, s, between screens.
 * onCreate restores s from the saved state when the activity is recreated, or from the launch
 * intent's extras otherwise. onSaveInstanceState writes s back, and every outgoing Intent gets s
 * through AddToIntent. The options menu has two builds chosen by API level, and its account item
 * appears only while the stored "TokenExpiration" preference passes Settings.isTokenValid. Back
 * returns to NewCitizenRequest.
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

public class NewCitizenRequestResult extends FragmentActivity {

	Settings s = new Settings();
	Menu mnu;
	View v;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_request_result);
		if (savedInstanceState != null) {
			s.LoadFromInstanceState(savedInstanceState);
		} else {
			Bundle bun = getIntent().getExtras();
			s.LoadFromInstanceState(bun);
		}
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		s.SaveToInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
 
		// API 11 and up inflate R.menu.main. Older devices get a menu built here, where "Update
		// Account" (order 1, placed before "Quit" at order 3) is added only if the token checks
		// valid when the menu is first created.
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
	public void mySettings(View view) {
		Intent i = new Intent(this, UpdateAccount.class);
		s.AddToIntent(i);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, NewCitizenRequest.class);
		s.AddToIntent(i);
		startActivity(i);
		// finish() drops this screen from the back stack, so pressing Back on NewCitizenRequest
		// does not land here again.
		finish();
	}
}
