/*
 * Shows the request map screen and keeps a Settings object, s, across recreation and into
 * UpdateAccount. onCreate restores s from the saved state or the launch extras,
 * onSaveInstanceState writes it back, and mySettings adds it to the outgoing Intent. The class
 * overrides no onBackPressed, so Back uses the default FragmentActivity behaviour of finishing
 * this screen.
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

public class RequestMap extends FragmentActivity {

	private View v;
	private Menu mnu;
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
			// Enables every item added under group Menu.NONE, which here means both items.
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
		
		// Stays true for the four handled ids. For example, "Quit" on an API 10 device has id 3,
		// reaches Settings.closeApp and returns true. Any other id returns false, so the framework
		// goes on with its normal handling.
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
		setContentView(R.layout.activity_map);
		
		if (savedInstanceState != null) {
			s.LoadFromInstanceState(savedInstanceState);
		} else {
			Bundle bun = getIntent().getExtras();
			s.LoadFromInstanceState(bun);
		}
	}	

	public void mySettings(View v) {
		
		Intent settings = new Intent(this, UpdateAccount.class);
		s.AddToIntent(settings);
		startActivity(settings);
	}
}
