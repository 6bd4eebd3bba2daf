package com.vallero.CitizenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallero.Citizen.R;
import com.vallero.Data.Prefs;
import com.vallero.support.Settings;

public class ForgotPasswordSuccess extends Activity implements View.OnClickListener {
	
	/**
	 * Session values restored in onCreate and attached to each intent except the one opened after
	 * sign out.
	 */
	Settings s  = new Settings();

	 View v;
	 
	 Menu mnu;
	
	 /**
	  * Container filled by setHeader; the four TextViews below point into the inflated header and
	  * stay null until setHeader has run.
	  */
	 LinearLayout header;
		TextView h_signIn;
		TextView h_signOut;
		TextView h_account;
		TextView h_user;
	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_forgot_password_success);
	     // Restore state
	        	if (savedInstanceState != null) {
	        	   s.LoadFromInstanceState(savedInstanceState);
	        	}
	        	else
	        	{
	        		Bundle bun = getIntent().getExtras();
	        		s.LoadFromInstanceState(bun);
	        	}
	        	
	        	header = (LinearLayout) findViewById(R.id.header);
				// Must come before the listener calls below, since it assigns h_signIn, h_signOut,
				// h_account and h_user.
				setHeader();
				
				h_signIn.setOnClickListener(this);
	     		h_signOut.setOnClickListener(this);
	     		h_account.setOnClickListener(this);
	     		
	     		// hide sign in
	     	    // determine whether token is valid or invalid and set the sign in or user link accordingly
	     	     String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	     		// With a valid token the user name, account and sign-out links show and sign-in is
	     		// hidden; otherwise only sign-in is made visible and the others keep their layout
	     		// visibility.
	     		if (Settings.isTokenValid(tkExpiration))
	     		{
	     			 h_user.setVisibility(View.VISIBLE);
	     			 h_signIn.setVisibility(View.GONE);
	     			 h_account.setVisibility (View.VISIBLE);
	     			 h_signOut.setVisibility(View.VISIBLE);
	     			 // The stored UserName gets a " |" suffix, so a name "ana" shows as "ana |".
	     			 h_user.setText(Prefs.getString(getApplicationContext(), "UserName") + " |");
	     		}
	     		else
	     		{
	     			h_signIn.setVisibility(View.VISIBLE);
	     		}
	     		
	     		TextView copyright  = (TextView) findViewById(R.id.copyright);
	     		copyright.setText(Html.fromHtml(Settings.strCopyright)); 
	     		copyright.setClickable(true);
	     		copyright.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	 
	 @Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			s.SaveToInstanceState(outState);
		}
	 
	 public boolean onCreateOptionsMenu(Menu menu) {
	       
	        boolean retVal = true;
	        // API 11 and later use the XML menu; older devices get Quit (Menu.FIRST + 2, order 3)
	        // and, with a valid token, Update Account (Menu.FIRST, order 1) added in code.
	        if (android.os.Build.VERSION.SDK_INT >= 11)
	
	        {
	              getMenuInflater().inflate(R.menu.main, menu);
	               retVal = super.onCreateOptionsMenu(menu);
	
	         }
	         else
	
	         {
	              menu.add(Menu.NONE, Menu.FIRST + 2, 3, "Quit");
	              
	               // disable if access token is invalid or it is null or not set
		             String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
		             if (Settings.isTokenValid(tkExpiration)){      menu.add(Menu.NONE, Menu.FIRST, 1, "Update Account"); }

	             
	            mnu= menu; 
	            mnu.setGroupEnabled(Menu.NONE, true); 
	         }

	         return retVal;
			
		       
		
		}


	   // disable menu is token is invalid
	   @Override
	       public boolean onPrepareOptionsMenu (android.view.Menu menu){

	        // Rechecked before each menu display on newer devices, so signing in or out elsewhere
	        // changes whether Update Account is visible.
	        if (Build.VERSION.SDK_INT >= 11){
	              MenuItem updateAccount = menu.findItem(R.id.action_account);

	              // disable Update Account if access token is invalid or it is null or not set
	              String tkExpiration = Prefs.getString(getApplicationContext(), "TokenExpiration");
	              updateAccount.setVisible(Settings.isTokenValid(tkExpiration));   
	        }
	       
	        return true;
	   }
	
	   @Override 
	     public boolean onOptionsItemSelected(MenuItem item) {
	      // The code-added and XML ids share cases, so either menu path reaches the same action.
	      switch (item.getItemId()) {

	      case Menu.FIRST:
	      case R.id.action_account:            mySettings(v);  return true;

	      case Menu.FIRST + 2:
	      case R.id.action_exit:               Settings.closeApp(this);                      return true;
	      default: return false;
	     }
	     }
	
	  
	  
	    
	   /**
	    * Inflating with the header as parent but attachToRoot false gives the view the container's
	    * layout params, then addView attaches it once; attaching here as well would add it twice.
	    */
	   private void setHeader() {
			// get my layout inflater
			LayoutInflater inflater = (LayoutInflater)
			getSystemService
					(Context.
			LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.header, 
			header, //parent
			            false); // attach to root
			
			h_signIn = (TextView) view.findViewById(R.id.h_signin);
			h_signOut = (TextView) view.findViewById(R.id.h_signout);
			h_account = (TextView) view.findViewById(R.id.h_account);
			h_user = (TextView) view.findViewById(R.id.h_user);
			
			// set to header
			header.addView(view);
		    } 
		
		public void signIn (View view)
		{
		    Intent i = new Intent(this, SignIn.class);    
		    s.AddToIntent(i); 
		    startActivity(i);
		    finish();
		}
		
		  /**
		   * Unlike the request screens, this one finishes itself when opening UpdateAccount.
		   */
		  public void mySettings (View view)
		    {
			  Intent i = new Intent(this, UpdateAccount.class);      
		        s.AddToIntent(i);   
			    startActivity(i);
			    finish();
		    }
			 
			@Override
			public void onClick(View v) {

				

				// Listener matches by reference against the header views stored by setHeader, so
				// only those three links trigger navigation.
				if (v == h_signIn) {
					Intent i = new Intent(this, SignIn.class); 
					s.AddToIntent(i);		
							    startActivity(i);
							    finish();
				}
				

				if (v == h_signOut) {
						// Stored data is cleared before MainActivity starts, and no settings are
						// attached to that intent.
						s.clearDatabase(this);
						
						Intent i = new Intent(this, MainActivity.class);  
			    startActivity(i);
			    finish();
				}
				
				if (v == h_account) {
					 Intent i = new Intent(this, UpdateAccount.class);   
			        s.AddToIntent(i);   
				    startActivity(i);
				    finish();
				}

	
			}
}
