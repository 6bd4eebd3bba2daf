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
import com.vallero.CitizenApp.ForgotUsernameSuccess;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.User;
import com.vallero.support.Settings;
import com.vallero.support.WorkRequest;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.Token;
import com.vallero.support.server.WS;

import org.apache.http.HttpResponse;

/**
 * Screen that takes an email address and asks the server to send the user name. On success it
 * moves to ForgotUsernameSuccess and finishes itself.
 */
public class ForgotUsernameFragment extends Fragment implements View.OnClickListener {
	
	//UI fields
	private TextView h_signIn, h_signOut, h_user, h_account;
	private TextView copyright;
	private EditText email;
	private TextView error;
	LinearLayout header;
	private Button btnSubmit, btnCancel;
	private String userEmail;
	
	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	
	//Progress Bar
	private ProgressDialog progressBar = null;
	private boolean isProgressBarShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance across rotation, with its progress fields and any running
		// EmailUsername task, so the dialog can be shown again in onActivityCreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_username, container, 
				false);
		
		// Retrieves needed views and assign to appropriate UI features
		getViews(view);
		
		// Sets up the views to the header
		setHeader();
		
		// Sets up the views for their on click events
		setOnClickListener();
		
		// Load in the instance state for the activity
		loadInstance(savedInstanceState);
		
		checkLoginStatus();
		
		setCopyright();

		return view;
	}
	
	//This is called when the screen rotates. A progress dialog dismissed in onSaveInstanceState()
	//is recreated here after the rotation is complete.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		if(isProgressBarShowing == true){
			// The new dialog replaces the field so that onPostExecute dismisses the one now on
			// screen.
			progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving User Name...");
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		wr.SaveToInstanceState(outState);
		s.SaveToInstanceState(outState);
		
		// Dismissed before the old activity goes away, since the dialog is tied to its window. The
		// flag carries over because the instance is retained.
		if (progressBar != null) {
			if(progressBar.isShowing()){	
				isProgressBarShowing = true;
				progressBar.dismiss();
			}
		}
	}

	private void getViews(View view) {
		error = (TextView) view.findViewById(R.id.blankUsernameEmail);
		header = (LinearLayout) view.findViewById(R.id.header);
		email = (EditText) view.findViewById(R.id.editText_email_user_name);
		btnSubmit = (Button)view.findViewById(R.id.btnSubmit);
		btnCancel = (Button)view.findViewById(R.id.btnCancel);
		copyright = (TextView) view.findViewById(R.id.copyright);
	}
	
	private void setHeader() {
		LayoutInflater headerInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = headerInflater.inflate(R.layout.header, header, false);
		h_signIn = (TextView) view.findViewById(R.id.h_signin);
		h_signOut = (TextView) view.findViewById(R.id.h_signout);
		h_account = (TextView) view.findViewById(R.id.h_account);
		h_user = (TextView) view.findViewById(R.id.h_user);
		header.addView(view);
	}
	
	private void setOnClickListener() {
		h_signIn.setOnClickListener(this);
		h_signOut.setOnClickListener(this);
		h_account.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	private void loadInstance(Bundle savedInstanceState) {
		// Saved state takes priority; intent extras are read only on first creation.
		if (savedInstanceState != null) {
			wr.LoadFromInstanceState(savedInstanceState);
			s.LoadFromInstanceState(savedInstanceState);
		} else {
			Bundle bun = getActivity().getIntent().getExtras();
			wr.LoadFromInstanceState(bun);
			s.LoadFromInstanceState(bun);
		}
	}
	
	private void checkLoginStatus() {
		
		//Build visibility for header depending on login status
		if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
			h_user.setVisibility(View.VISIBLE);
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);
			h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName") + " |");
		} else {
			h_signIn.setVisibility(View.VISIBLE);
		}
	}
	
	private void setCopyright() {
		copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.h_signin:
				goToSignIn();
				break;
			case R.id.h_signout:
				signOut();
				break;
			case R.id.h_account:
				goToAccountSettings();
				break;
			case R.id.btnSubmit:
				requestUsername();
				break;
			case R.id.btnCancel:
				goToSignIn();
				break;
		}
	}
	
	private void goToSignIn() {
		Intent i = new Intent(getActivity(), SignIn.class);
		s.AddToIntent(i);
		// Unlike the other navigation methods, this also forwards the work request values to
		// sign-in.
		wr.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void requestUsername(){
		// Retrieve information from screen fields
		userEmail = email.getText().toString();
		
		//Validate User Input
		boolean isDataValid = validateUserInput(userEmail);
		
		// Invalid input needs no extra handling here, because validateUserInput has already shown
		// the error label.
		if (isDataValid == true) {
			if(Settings.isNetworkConnected(getActivity())) {
				EmailUsername ev = new EmailUsername();
				ev.execute();
			} else {
				String strMsg = "No network connection detected.\nPlease check your connection and try again.";
				Toast.makeText(getActivity(), strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Clears stored settings, client and user data before returning to the main screen; no extras
	 * are passed.
	 */
	private void signOut() {
		s.clearDatabase(getActivity());
		Client.clearClientData(getActivity().getApplicationContext());
		User.clearUserData(getActivity().getApplicationContext());
		Intent i = new Intent(getActivity(), MainActivity.class);
		startActivity(i);
		getActivity().finish();
	}
	
	private void goToAccountSettings() {
		Intent i = new Intent(getActivity(), UpdateAccount.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	//Shows the error label when the entered value is blank
	private boolean validateUserInput(String email) {
		boolean isInputValid = false;

		// Hidden first so a previous error disappears once the input is accepted.
		error.setVisibility(View.GONE);

		// Trimmed, so input of only spaces, such as "   ", counts as blank and is rejected.
		if (email.trim().equals("")) {
			error.setVisibility(View.VISIBLE);
		} else {
			isInputValid = true;
		}
		return isInputValid;
	}
	
	private class EmailUsername extends AsyncTask<Void, String, Void> {
		public HttpResponse response = null;
		/**
		 * Empty means success. onPostExecute shows any other value as a long toast and stays on
		 * this screen.
		 */
		String errorMessage = "";
		// Taken while attached; getActivity() is null once the user has left the screen
		private Context c;

		protected void onPreExecute() {
			c = getActivity().getApplicationContext();
			//Only create a new progress dialog when none is on the screen.
			if(progressBar != null){
				if(progressBar.isShowing()){
					//do nothing, the progress bar is already on the screen.
				} else {
					progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving User Name...");
				}
			}else{
				progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving User Name...");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				//Check is service token is valid
				if (!Settings.isTokenValid(Prefs.getString(c, "ServiceTokenExpiration"))) {
					// Refreshes the service token before the request when the stored expiration is
					// no longer valid.
					Token.serviceToken(c);
				}
				//Create JSON String
				String strJson = CreateJSONObject.forgotUsername(c, userEmail);

				//Convert JSON String to post template for web services
				String template = WS.f_template(strJson);
				
				//Send POST to server
				response = ServerRequest.sendToServer(template);
				
				//Parse server's response and prepare results for display
				DataSetF forgotUser = ServerRequest.parseResponse(response);
				
				// A response whose extracted string is "none" or whose data is empty is treated as
				// failure. Any other response leaves errorMessage empty and counts as success.
				if (forgotUser.getExtractedString().equals("none")) {
					//Checking to see if there's a result.
					errorMessage = "No result in web service response";
				} else {
					if (forgotUser.getData().equals("")) {
						errorMessage = com.vallero.support.Error.processErrors(forgotUser);
					}
				}
			} catch (Exception E) {
				// Any exception, including a network or parse failure, becomes a non-empty
				// message, so it is reported rather than treated as success.
				errorMessage = "Error: " + E;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			progressBar.dismiss();			
			// Cleared so a later rotation does not show the dialog again.
			isProgressBarShowing = false;
			if (getActivity() == null)
				return;	// the user has left the screen
			
			if (errorMessage.equals("")) {
				Intent i = new Intent(getActivity(), ForgotUsernameSuccess.class);
				s.AddToIntent(i);
				startActivity(i);
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
