package com.vallero.CitizenApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallero.Citizen.R;
import com.vallero.Data.Prefs;
import com.vallero.support.Settings;
import com.vallero.support.WorkRequest;

public class Messages extends Activity {

	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	LinearLayout header;
	View v;

	Menu mnu;
	
	TextView h_signIn;
	TextView h_signOut;
	TextView h_account;
	TextView h_user;
	
	ProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);

		Bundle bun = getIntent().getExtras();
		// Both sources are applied every time, saved state first and then the extras, for
		// WorkRequest and for Settings.
		wr.LoadFromInstanceState(savedInstanceState);
		wr.LoadFromInstanceState(bun);
		s.LoadFromInstanceState(savedInstanceState);
		s.LoadFromInstanceState(bun);
		
		// The container must be found before setHeader, which adds the inflated header to it and
		// assigns the h_ fields read just below. In the other order those fields would still be
		// null.
		header = (LinearLayout)findViewById(R.id.header);
		  
		//  Header view is added dynamically
		setHeader();
			
		// A valid token hides the sign-in link and shows the account and sign-out links with the
		// user name; otherwise the header keeps its layout defaults.
		if (Settings.isTokenValid(Prefs.getString(getApplicationContext(), "TokenExpiration"))) {
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);
			h_user.setText(Prefs.getString(getApplicationContext(), "UserName"));
				
		}
		
		TextView copyright = (TextView)findViewById(R.id.copyright);
		copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());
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
		// API 11 and later inflate the menu resource; older versions add Quit (id 3) and, when
		// signed in, Update Account (id 1) in code.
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
			// Rechecked on every display so the account item follows the current token state.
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
	
	private void setHeader(){

	    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  	  	// With attachToRoot false the header view itself is returned, so its children can be
  	  	// looked up before addView attaches it.
  	  	View view=inflater.inflate(R.layout.header, header, false);

  	  	h_signIn = (TextView)view.findViewById(R.id.h_signin);
  	  	h_signOut = (TextView)view.findViewById(R.id.h_signout);
  	  	h_account = (TextView)view.findViewById(R.id.h_account);
  	  	h_user = (TextView)view.findViewById(R.id.h_user);
  	  	
  	  	header.addView(view);
	}
	
	//  Takes user to the main activity (menu).
	public void returnHome(View view) {
	    Intent i = new Intent(Messages.this, com.vallero.CitizenApp.MainActivity.class);  //MainActivity
	    s.AddToIntent(i);
	    wr.AddToIntent(i);
	    startActivity(i);
	}
	
	public void signIn(View view) {
	    Intent i = new Intent(Messages.this, SignIn.class);  //SignIn
		wr.AddToIntent(i);
		s.AddToIntent(i);
		startActivity(i);
	}
	
	public void mySettings(View view) {
	    Intent i = new Intent(Messages.this, UpdateAccount.class);  //  UpdateAccount
		s.AddToIntent(i);
		startActivity(i);
	}
	  
	public void signOut(View view) {
		
		// Stored data is cleared before the jump home, and no extras are passed, so MainActivity
		// starts without this screen's Settings.
		s.clearDatabase(this);

		Intent i = new Intent(Messages.this, MainActivity.class);  //SignOut
		startActivity(i);
	}
	
	@Override
    public void onBackPressed() {

        // Starts home with Settings, then finishes so this screen leaves the back stack.
        Intent i = new Intent(Messages.this, MainActivity.class);
    	s.AddToIntent(i);
		startActivity(i);	
        finish();
    }

}
