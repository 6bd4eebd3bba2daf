/*
 * Shows one request's detail screen and passes a Settings object, s, between screens. onCreate
 * hands s the launch intent's extras and any saved state. onSaveInstanceState writes s and a
 * WorkRequest, wr, into the outgoing bundle, and each started Intent carries s via AddToIntent.
 * The options menu and its token-gated account item work as on the other screens, and Back goes to
 * MyRequests.
 */
package com.vallero.CitizenApp;

import android.annotation.SuppressLint;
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

@SuppressLint("SimpleDateFormat")
public class RequestDetail extends FragmentActivity {

	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	Menu mnu;
	View v;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_detail);
		
		Bundle bun = getIntent().getExtras();
		// Both bundles go to s on every create, the saved state first and the launch extras
		// second, rather than one or the other.
		s.LoadFromInstanceState(savedInstanceState);
		s.LoadFromInstanceState(bun);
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
    	
    	// From API 11 the menu is inflated once and this runs before it is shown, so the account
    	// item's visibility follows the token's current validity. Below API 11 nothing here
    	// changes the menu after it is created.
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
		Intent settings = new Intent(this, UpdateAccount.class);
		s.AddToIntent(settings);
		startActivity(settings);
	}	

	@Override
	public void onBackPressed() {
		
		Intent i = new Intent(this, MyRequests.class);
		s.AddToIntent(i);
		startActivity(i);
		finish();
	}
}
