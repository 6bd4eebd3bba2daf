/*
 * Shows the signed-in citizen's first name, last name and phone number for editing, and sends the
 * edits to the server on a background task. setFields calls getLastCitizenInfo, then fills the
 * form from preferences. updateAccount writes the form back into the same preference keys before
 * UpdateCitizen builds its request from the context. The task posts the update, then reruns the
 * citizen lookup, and only when both succeed does it call updateCitizen on the local database. The
 * fragment is retained, so a running update's progress dialog is closed on save and reopened in
 * onActivityCreated, and the header shows user, account and sign-out links only while the token is
 * valid.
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
import com.vallero.CitizenApp.ChangeEmail;
import com.vallero.CitizenApp.ChangePassword;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.SignIn;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.User;
import com.vallero.sqlite.CitizenInfoSQL;
import com.vallero.sqlite.SignInResultSQL;
import com.vallero.support.Settings;
import com.vallero.support.Validate;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.WS;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the buttons and header links, and onClick picks the action by
 * view id.
 */
public class UpdateAccountFragment extends Fragment implements View.OnClickListener {
	// ##### Fields ##### //
	ProgressDialog progressBar;
	LinearLayout header;
	private EditText fName, lName, phone;
	private TextView h_signIn, h_signOut, h_user, h_account, copyright;
	private Button btnUpdate, btnCancel, btnChangePassword, btnChangeEmail;
	Settings s = new Settings();
	/**
	 * Set after a successful update. Since the instance is retained, checkLoginStatus can relabel
	 * the cancel button when the view is rebuilt after rotation.
	 */
	private boolean updateComplete = false;
	/**
	 * Kept only in the retained instance, not in the Bundle, and set by onSaveInstanceState when
	 * it closes a showing dialog.
	 */
	private boolean isProgressBarShowing = false;
	
	SignInResultSQL signInResultDb;
	CitizenInfoSQL citizenInfoDb;
	
	// ##### New Methods ##### //
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_settings, container, false);
		
		getViews(view);
		// This must run before setOnClickListeners and checkLoginStatus, which use the header
		// views assigned here.
		setHeader();
		setOnClickListeners();
		loadInstance(savedInstanceState);
		// createDatabaseObjects must run before setFields, which reads through citizenInfoDb.
		createDatabaseObjects();
		setFields();
		checkLoginStatus();
		setCopyright();
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The progress dialog was dismissed with the old activity while the update still runs
		if (isProgressBarShowing) {
			// Reopened on the new activity; UpdateCitizen's onPostExecute closes it through the
			// progressBar field.
			progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Account Information...");
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		s.SaveToInstanceState(outState);
		// The dialog belongs to the window being torn down, so it is closed here and the flag
		// tells onActivityCreated to show it again.
		if (progressBar != null && progressBar.isShowing()) {
			isProgressBarShowing = true;
			progressBar.dismiss();
		}
	}
	
	private void getViews(View view) {
		fName = (EditText) view.findViewById(R.id.updateFirstName);
		lName = (EditText) view.findViewById(R.id.updateLastName);
		phone = (EditText) view.findViewById(R.id.updatePhoneNumber);
		header = (LinearLayout) view.findViewById(R.id.header);
		copyright = (TextView) view.findViewById(R.id.copyright);
		btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnChangePassword = (Button) view.findViewById(R.id.btnChangePassword);
		btnChangeEmail = (Button) view.findViewById(R.id.btnChangeEmail);
	}
	
	private void setHeader() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)getActivity().getSystemService(infService);
		View v = li.inflate(R.layout.header, header, false);
		h_signIn = (TextView) v.findViewById(R.id.h_signin);
		h_signOut = (TextView) v.findViewById(R.id.h_signout);
		h_account = (TextView) v.findViewById(R.id.h_account);
		h_user = (TextView) v.findViewById(R.id.h_user);
		header.addView(v);
	}
	
	private void setOnClickListeners() {
		btnUpdate.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnChangePassword.setOnClickListener(this);
		btnChangeEmail.setOnClickListener(this);
		h_signIn.setOnClickListener(this);
		h_signOut.setOnClickListener(this);
		h_account.setOnClickListener(this);
	}
	
	private void loadInstance(Bundle savedInstanceState) {
		// The extras are fetched every time but used only when there is no saved bundle; getExtras
		// returns null if the intent carried none.
		Bundle bun = getActivity().getIntent().getExtras();
		
		if (savedInstanceState != null) {
			s.LoadFromInstanceState(savedInstanceState);
		} else {
			s.LoadFromInstanceState(bun);
		}
	}
	
	private void createDatabaseObjects() {
		signInResultDb = new SignInResultSQL(getActivity().getApplicationContext());
		citizenInfoDb = new CitizenInfoSQL(getActivity().getApplicationContext());
	}
	
	private void setFields() {
		// Any return value is ignored; the form is then filled from the FirstName, LastName and
		// PhoneNumber preferences.
		citizenInfoDb.getLastCitizenInfo(getActivity().getApplicationContext());
		fName.setText(Prefs.getString(getActivity().getApplicationContext(), "FirstName"));
		lName.setText(Prefs.getString(getActivity().getApplicationContext(), "LastName"));
		phone.setText(Prefs.getString(getActivity().getApplicationContext(), "PhoneNumber"));
	}
	
	private void checkLoginStatus() {
		// With a valid token the sign-in link is hidden and the user link shows the UserName
		// preference followed by " |". Otherwise user data is cleared and header visibility stays
		// as the layout sets it.
		if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration")) == true) {
			h_user.setVisibility(View.VISIBLE);
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);
			h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName") + " |");
		} else {
			User.clearUserData(getActivity().getApplicationContext());
		}
		
		// This keeps the "Return Home" label after the view is rebuilt, because updateComplete
		// survives in the retained instance.
		if (updateComplete) {
			btnCancel.setText("Return Home");
		}
	}
	
	private void setCopyright() {
		copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnUpdate:
			updateAccount();
			break;
		case R.id.btnCancel:
			goToHome();
			break;
		case R.id.btnChangePassword:
			goToChangePassword();
			break;
		case R.id.btnChangeEmail:
			goToChangeEmail();
			break;
		case R.id.h_signin:
			goToSignIn();
			break;
		case R.id.h_signout:
			signOut();
			break;
		}
	}
	
	private void goToHome() {
		Intent i = new Intent(getActivity(), MainActivity.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void updateAccount() {
		// The edits are written to preferences before the token and network checks, so they stay
		// stored locally even when no request is sent.
		getUserInput();
		
		if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
			if (Settings.isNetworkConnected(getActivity())) {
				// No arguments are passed; the task builds its request from the preferences just
				// written, via the context.
				new UpdateCitizen().execute();
			} else {
				Toast.makeText(getActivity(), "No network connection detected.\nPlease check your connection and try again.",
					Toast.LENGTH_LONG).show();
			}
		} else {
			// With an expired token, user data is cleared and the user is sent to sign in instead
			// of sending the update.
			User.clearUserData(getActivity().getApplicationContext());
			goToSignIn();
		}
	}
	
	private void getUserInput() {
		Prefs.setString(getActivity().getApplicationContext(), "FirstName", fName.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "LastName", lName.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "PhoneNumber", phone.getText().toString());
	}
	
	private void goToChangePassword() {
		Intent i = new Intent(getActivity(), ChangePassword.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void goToChangeEmail() {
		Intent i = new Intent(getActivity(), ChangeEmail.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void goToSignIn() {
		Intent i = new Intent(getActivity(), SignIn.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void signOut() {
		// Sign-out clears the database, client data and user data. The intent to MainActivity
		// carries no AddToIntent data from s.
		s.clearDatabase(getActivity());
		Client.clearClientData(getActivity().getApplicationContext());
		User.clearUserData(getActivity().getApplicationContext());
		Intent i = new Intent(getActivity(), MainActivity.class);
		startActivity(i);
		getActivity().finish();
	}
	
	// ##### AsyncTasks ##### //
	private class UpdateCitizen extends AsyncTask<Void, String, Void> {
		/**
		 * An empty string means success, and onPostExecute checks it with equals("").
		 */
		String errorMessage = "";
		// Taken while attached; getActivity() is null while a rotation re-attaches the fragment
		private Context c;
		
		@Override
		protected void onPreExecute() {
			c = getActivity().getApplicationContext();
			// On the first run progressBar is still null, so isShowing throws and the catch block
			// shows the dialog; a dialog already showing is reused.
			try {
				if (!progressBar.isShowing()) {
					progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Account Information...");
				}
			} catch (Exception ex) {
				progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Account Information...");
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// The requests run in order: the update first, and the lookup only if the update
			// response is valid.
			DataSetF update = updateCitizen();
			if (Validate.isResponseValid(update)) {
				DataSetF citizen = getCitizenInfo();
				if (Validate.isResponseValid(citizen))
				{
					// The local record is updated only after both server responses are valid.
					citizenInfoDb.updateCitizen(c);
				}
				else
					errorMessage = com.vallero.support.Error.processErrors(citizen);
			} else {
				// Each failing step reports its own errors through Error.processErrors, with the
				// full package name so java.lang.Error is not used.
				errorMessage = com.vallero.support.Error.processErrors(update);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The toasts use the context captured in onPreExecute rather than getActivity().
			progressBar.dismiss();
			isProgressBarShowing = false;
			if (errorMessage.equals("")) {
				Toast.makeText(c, "Update Successful!", Toast.LENGTH_SHORT).show();
				btnCancel.setText("Return Home");
				// Setting updateComplete here keeps the relabelled cancel button if the view is
				// later rebuilt.
				updateComplete = true;
			} else {
				Toast.makeText(c, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
		
		private DataSetF updateCitizen()
		{
			// The update JSON is built from the context alone, wrapped by WS.f_template, sent, and
			// parsed into a DataSetF.
			String strJson = CreateJSONObject.updateCitizen(c);
			String template = WS.f_template(strJson);		
			HttpResponse response = ServerRequest.sendToServer(template);
			DataSetF data = ServerRequest.parseResponse(response);
			return data;
		}
		
		private DataSetF getCitizenInfo()
		{
			String strJson = CreateJSONObject.findCitizen(c);
			String template = WS.f_template(strJson);			
			HttpResponse response = ServerRequest.sendToServer(template);
			DataSetF data = ServerRequest.parseResponse(response);
			return data;
		}
		
		private Boolean updateCitizenResult(String data) {
			try {
				JSONObject response = new JSONObject(data);
				if (response.getString("Result").equals("true")) {
					updateComplete = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return updateComplete;
		}
	}
}
