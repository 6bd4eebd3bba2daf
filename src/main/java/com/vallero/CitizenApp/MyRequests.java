/*
 * Holds the screen for the user's requests and keeps Settings and WorkRequest across recreation.
 * onCreate loads both from saved state when there is one, else from the intent extras, and
 * onSaveInstanceState writes them back. The options menu opens UpdateAccount or closes the app.
 * Back returns to MainActivity carrying both objects.
 */
package com.vallero.CitizenApp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.vallero.Citizen.R;
import com.vallero.Data.Prefs;
import com.vallero.support.Settings;
import com.vallero.support.WorkRequest;

/**
 * Turns off the lint warning about SimpleDateFormat without an explicit locale for this class.
 */
@SuppressLint("SimpleDateFormat") 
public class MyRequests extends FragmentActivity {

	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	View v;

	Menu mnu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_requests);
		
		// Saved state is read only on recreation; the intent extras are read only on first
		// creation.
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		// Also passed to onRestoreInstanceState if the activity is being restored.
		super.onSaveInstanceState(savedInstanceState);
		s.SaveToInstanceState(savedInstanceState);
		wr.SaveToInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean result = true;
		// API 11 and later inflate the menu resource; older versions add Quit (id 3) and, while
		// the token is valid, Update Account (id 1).
		if(Build.VERSION.SDK_INT>=11)
		{
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.main, menu);
		    result = super.onCreateOptionsMenu(menu);
		}
		else
		{
			menu.add(Menu.NONE, 3, 3, "Quit");   // groupId, itemId, order, title
			if (Settings.isTokenValid(Prefs.getString(getApplicationContext(), "TokenExpiration"))) {
				menu.add(Menu.NONE, 1, 1, "Update Account");
			}//groupId, itemId, order, title
			//  Save the menu reference
			mnu = menu;
			//  Enable the menu group
			mnu.setGroupEnabled(Menu.NONE, true);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    if(Build.VERSION.SDK_INT>=11)
	    {
		MenuItem mi = menu.findItem(R.id.action_account);
		// Evaluated each time the menu opens, so the account item follows the current token state.
		mi.setVisible(Settings.isTokenValid(Prefs.getString(getApplicationContext(), "TokenExpiration")));
	    }
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean h=true;
	    switch (item.getItemId()) 
	    {
		case R.id.action_account:
			//  Start Account activity
			mySettings(v);
			break;
		case 1:
			//  Start Account activity
			mySettings(v);
			break;
		case R.id.action_exit:
			Settings.closeApp(this);
			break;
		case 3:
			Settings.closeApp(this);
			break;
		default:
			// False leaves unknown items to the framework.
			h=false;
	    }
	    return h;
	}
	
	public void mySettings(View view) {
	    Intent i = new Intent(MyRequests.this, UpdateAccount.class);  //  UpdateAccount
		s.AddToIntent(i);
		startActivity(i);
	}
	
	@Override
    public void onBackPressed() {

        // Starts home with both objects, then finishes so this screen leaves the back stack.
        Intent i = new Intent(MyRequests.this, MainActivity.class);
    	s.AddToIntent(i);
    	wr.AddToIntent(i);
		startActivity(i);	
        finish();
    }
}
