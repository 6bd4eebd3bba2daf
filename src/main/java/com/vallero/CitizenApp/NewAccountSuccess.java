package com.vallero.CitizenApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.vallero.Citizen.R;
import com.vallero.Data.Prefs;
import com.vallero.support.Settings;
import com.vallero.support.WorkRequest;

public class NewAccountSuccess extends Activity {
	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	View v;

	Menu mnu;
	
	TextView h_signIn;
	TextView h_signOut;
	TextView h_account;
	TextView h_user;
	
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
		// Rechecked each time the menu is shown.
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
			h=false;
	    }
	    return h;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account_success);
		
		TextView copyright = (TextView)findViewById(R.id.copyright);
		copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());

		Bundle bun = getIntent().getExtras();	
		// Both sources are applied, saved state first and then the extras, for WorkRequest and for
		// Settings.
		wr.LoadFromInstanceState(savedInstanceState);
		wr.LoadFromInstanceState(bun);
		s.LoadFromInstanceState(savedInstanceState);
		s.LoadFromInstanceState(bun);
				
		// The header links are part of this activity's layout, so they are found directly instead
		// of through an inflated header.
		h_signIn = (TextView)findViewById(R.id.h_signin);
		h_signOut = (TextView)findViewById(R.id.h_signout);
		h_account = (TextView)findViewById(R.id.h_account);
		h_user = (TextView)findViewById(R.id.h_user);
		
		// A valid token hides the sign-in link, shows the account and sign-out links, and fills in
		// the user name; otherwise the layout defaults stay.
		if (Settings.isTokenValid(Prefs.getString(getApplicationContext(), "TokenExpiration"))) {
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);
			// Underlines "Account" and adds a trailing separator; the user name gets the same " |"
			// suffix, e.g. a stored name Ana shows as "Ana |".
			h_account.setText(Html.fromHtml("<u>Account</u> |"));
			h_user.setText(Prefs.getString(getApplicationContext(), "UserName") + " |");
		}
	}
	
	//  Takes user to the main activity (menu).
	public void returnHome(View view) {
	    Intent i = new Intent(NewAccountSuccess.this, com.vallero.CitizenApp.MainActivity.class);  //MainActivity
	    // Passes both objects home but does not finish, so this screen stays on the back stack.
	    s.AddToIntent(i);
	    wr.AddToIntent(i);
	    startActivity(i);
	}
	
	public void signIn(View view) {
	    Intent i = new Intent(NewAccountSuccess.this, SignIn.class);  //SignIn
		// Only Settings travels to SignIn.
		s.AddToIntent(i);
		startActivity(i);
	}
	  
	public void signOut(View view) {
		  
		// Stored data is cleared before the jump home, and no extras are passed.
		s.clearDatabase(this);

		Intent i = new Intent(NewAccountSuccess.this, MainActivity.class);  //SignOut
		startActivity(i);
	}
	
	public void mySettings(View view) {
	    Intent i = new Intent(NewAccountSuccess.this, UpdateAccount.class);  //  UpdateAccount
		s.AddToIntent(i);
		startActivity(i);
	}
}
