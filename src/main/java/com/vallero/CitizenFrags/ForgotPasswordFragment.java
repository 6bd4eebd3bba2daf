/*
 * Shows a form that asks the server to send a password reset link for a typed user name, under a
 * shared header with sign-in, sign-out and account links. onCreateView inflates the layout, adds
 * the header, wires clicks and restores the Settings and WorkRequest state, either from saved
 * state or from the launching intent's extras. It then sets the header for the current sign-in
 * status. Submit validates the input, checks the network and runs GetPassword, which posts the
 * request in the background and then opens the success screen or toasts an error. The retained
 * fragment keeps the progress dialog's showing flag across rotation.
 */
package com.vallero.CitizenFrags;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.ForgotPasswordSuccess;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.User;
import com.vallero.support.Settings;
import com.vallero.support.Validate;
import com.vallero.support.WorkRequest;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.Token;
import com.vallero.support.server.WS;

import org.apache.http.HttpResponse;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener{

	private TextView h_signIn, h_signOut, h_account, h_user;
	LinearLayout header;
	private TextView copyright;
	private TextView error;
	private EditText username;
	private Button btnSubmit, btnCancel;
	/**
	 * Set on the UI thread just before GetPassword starts, and read by doInBackground to build the
	 * request.
	 */
	private String strUsername;

	/**
	 * Loaded from saved state or intent extras, saved with instance state, and copied into
	 * outgoing intents so the next screen gets the same settings.
	 */
	Settings s = new Settings();
	/**
	 * Restored and saved with instance state like s, but no intent started from this fragment
	 * carries it.
	 */
	WorkRequest wr = new WorkRequest();
	
	//Progress Bar
	private ProgressDialog progressBar = null;
	/**
	 * Set true when onSaveInstanceState dismisses a visible dialog, read by onActivityCreated to
	 * show it again, and cleared in onPostExecute.
	 */
	private boolean isProgressBarShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Because the instance is retained, the fields and a running GetPassword survive rotation
		// and only the views are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		
		// Order matters: getViews assigns header before setHeader uses it, and setHeader assigns
		// the h_ views before the listeners and checkLoginStatus touch them.
		getViews(view);		
		setHeader();
		setOnClickListeners();
		loadInstance(savedInstanceState);
		checkLoginStatus();
		setCopyright();

		return view;
	}
	
	//This is called when the screen rotates. 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		// The earlier dialog was dismissed before rotation, so a new one is shown on the new
		// activity.
		if(isProgressBarShowing == true){
			progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Requesting Password Reset Link...");
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		wr.SaveToInstanceState(outState);
		s.SaveToInstanceState(outState);
		
		// The dialog is tied to the outgoing activity, so it is dismissed here and the flag
		// records that it must be shown again.
		if (progressBar != null) {
			if(progressBar.isShowing()){	
				isProgressBarShowing = true;
				progressBar.dismiss();
			}
		}
	}

	private void getViews(View view) {
		error = (TextView) view.findViewById(R.id.blankUsername);
		copyright = (TextView) view.findViewById(R.id.copyright);
		header = (LinearLayout) view.findViewById(R.id.header);
		username = (EditText) view.findViewById(R.id.username);
		btnSubmit = (Button)view.findViewById(R.id.btnSubmit);
		btnCancel = (Button)view.findViewById(R.id.btnCancel);
	}
	
	private void setHeader() {
		LayoutInflater headerInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, then added by addView so it takes layout params from the
		// header container.
		View view = headerInflater.inflate(R.layout.header, header, false);
		h_signIn = (TextView) view.findViewById(R.id.h_signin);
		h_signOut = (TextView) view.findViewById(R.id.h_signout);
		h_account = (TextView) view.findViewById(R.id.h_account);
		h_user = (TextView) view.findViewById(R.id.h_user);
		header.addView(view);
	}

	private void setOnClickListeners() {
		h_signIn.setOnClickListener(this);
		h_signOut.setOnClickListener(this);
		h_account.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	private void loadInstance(Bundle savedInstanceState) {
		Bundle bun = getActivity().getIntent().getExtras();
		// Saved state wins after a rotation; on a fresh start the state comes from the intent that
		// opened the screen.
		if (savedInstanceState != null) {
			wr.LoadFromInstanceState(savedInstanceState);
			s.LoadFromInstanceState(savedInstanceState);
		} else {
			wr.LoadFromInstanceState(bun);
			s.LoadFromInstanceState(bun);
		}
	}
	
	private void checkLoginStatus() {
		
		//Build visibility for header depending on user's sign in status
		if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
			// Signed in: the user name, account and sign-out links are shown and sign-in is
			// hidden.
			h_user.setVisibility(View.VISIBLE);
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);
			h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName") + " |");
		} else {
			// Otherwise only sign-in is made visible; the other header items keep the visibility
			// set in the layout.
			h_signIn.setVisibility(View.VISIBLE);
		}
	}
	
	private void setCopyright() {
		copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	// Sets up all the events for onClick actions
	@Override
	public void onClick(View v) {
		// Cancel and the header's sign-in link both lead to the sign-in screen.
		switch (v.getId()) {
			case R.id.h_signin:
				goToSignIn();
				break;
			case R.id.h_signout:
				signOut();
				break;
			case R.id.h_account:
				goToAccountUpdate();
				break;
			case R.id.btnCancel:
				goToSignIn();
				break;
			case R.id.btnSubmit:
				sendPasswordResetLink();
				break;
		}
	}
	
	private void goToSignIn() {
		Intent i = new Intent(getActivity(), SignIn.class);
		s.AddToIntent(i);
		startActivity(i);
		// Finishing removes this screen, so Back does not return to it.
		getActivity().finish();
	}
	
	private void sendPasswordResetLink() {
		// Any earlier error label is hidden before the input is checked again.
		error.setVisibility(View.GONE);
		
		//Get input from screen fields
		strUsername = username.getText().toString();
		
		//Validate User Input
		boolean isDataValid = Validate.forgotPassword(strUsername);
		
		//If data is valid, invoke async task to send data to server
		if (isDataValid == true) {
			// Without a connection no task starts and only a toast is shown.
			if(Settings.isNetworkConnected(getActivity())){
				GetPassword gp = new GetPassword();
				gp.execute();
			} else {
				String strMsg = "No network connection detected.\nPlease check your connection and try again.";
				Toast.makeText(getActivity(), strMsg, Toast.LENGTH_SHORT).show();
			}
		} else {
			//Validation failed show error on screen.
			error.setVisibility(View.VISIBLE);
		}
	}
	
	private class GetPassword extends AsyncTask<Void, String, Void> {
		public HttpResponse response = null;
		/**
		 * An empty string after doInBackground means success; every failure path sets some text.
		 */
		String errorMessage = "";
		// Taken while attached; getActivity() is null once the user has left the screen
		private Context c;

		protected void onPreExecute() {
			// The application context is taken on the UI thread so doInBackground does not need
			// the fragment to stay attached.
			c = getActivity().getApplicationContext();
			//A null progress bar throws here, so a new dialog is shown when none exists or when
			//the last one was dismissed.
			try{
				if(!progressBar.isShowing()){
					progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Requesting Password Reset Link...");
				}
			}catch(Exception e){
				progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Requesting Password Reset Link...");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The service token is refreshed first if it has expired. The JSON, the template, the
			// POST and the parse then each feed the next step.
			try {
				//Check is service token is valid
				if (!Settings.isTokenValid(Prefs.getString(c, "ServiceTokenExpiration"))) {
					Token.serviceToken(c);
				}
				
				//Create JSON String
				String strJson = CreateJSONObject.sendPasswordResetLink(c, strUsername); 

				//Convert JSON String to post template for web services
				String template = WS.f_template(strJson);
				
				//Send POST to server
				response = ServerRequest.sendToServer(template);

				//Parse server's response and prepare results for display
				DataSetF forgotPass = ServerRequest.parseResponse(response);
				
				// Was the request successful?
				if (!Validate.isResponseValid(forgotPass)) {
					// Display error
					errorMessage = com.vallero.support.Error.processErrors(forgotPass);
				}
			} catch (Exception E) {
				// Any exception becomes the toast text, which is never empty, so onPostExecute
				// takes the failure branch.
				errorMessage = E + "here!";
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			// The dialog is closed and the flag cleared before the attachment check, so both
			// happen even when the screen is gone.
			progressBar.dismiss();
			isProgressBarShowing = false;
			if (getActivity() == null)
				return;	// the user has left the screen
			
			//Determine what screen to launch next depending on success or failure of post operation.
			if (errorMessage.equals("")) {
				// On success the success screen opens with the Settings extras and this screen
				// finishes.
				Intent i = new Intent(getActivity(), ForgotPasswordSuccess.class);
				s.AddToIntent(i);
				startActivity(i);
				getActivity().finish();
			} else {
				Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void signOut() {
		// Clears the stored database, client and user data, then returns to the main screen
		// without passing any extras.
		s.clearDatabase(getActivity());
		Client.clearClientData(getActivity().getApplicationContext());
		User.clearUserData(getActivity().getApplicationContext());
		Intent i = new Intent(getActivity(), MainActivity.class);
		startActivity(i);
		getActivity().finish();
	}
	
	private void goToAccountUpdate() {
		// Only the Settings extras are passed to the account screen.
		Intent i = new Intent(getActivity(), UpdateAccount.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
}
