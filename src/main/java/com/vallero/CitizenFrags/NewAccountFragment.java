/*
 * Runs the new-account form: on Register it copies every field into Prefs under "n"-prefixed keys,
 * checks them with DataValidation, and, if the network is up, starts CreateCitizen. The background
 * task refreshes the service token when it has expired, builds and sends the request, removes the
 * stored passwords, and saves the returned UserId as LoginId. On success it opens
 * NewAccountSuccess; on failure it shows the error and empties the password boxes. Settings and
 * WorkRequest state travel with every intent this screen starts. The fragment is retained, and a
 * flag re-creates the progress dialog after a configuration change.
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
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.NewAccountSuccess;
import com.vallero.CitizenApp.SignIn;
import com.vallero.Data.Prefs;
import com.vallero.Data.UserInput;
import com.vallero.support.DataValidation;
import com.vallero.support.Settings;
import com.vallero.support.Validate;
import com.vallero.support.WorkRequest;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.Token;
import com.vallero.support.server.WS;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAccountFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Both objects are filled in loadInstance from the saved state or the launching intent's
	 * extras, written back in onSaveInstanceState, and added to every outgoing intent.
	 */
	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	
	private EditText user, password, confirmPassword, email, confirmEmail, first, last, phone;
	private TextView  error, h_signIn, copyright;
	private LinearLayout header;
	private Button btnRegister, btnCancel;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining keeps this object, with its running task and dialog fields, across rotation;
		// onCreateView rebuilds only the views.
		setRetainInstance(true);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_create_account, container, false);
		// getViews must run first because the later steps use the fields it fills, and setHeader
		// must come before setOnClickListeners because it sets h_signIn.
		getViews(view);
		setHint();
		setHeader();
		setOnClickListeners();
		loadInstance(savedInstanceState);
		setLinkProperties();		
		
		return view;
	}
	
	private void getViews(View view)
	{
		user = (EditText)view.findViewById(R.id.userName);
		password = (EditText)view.findViewById(R.id.password1);
		confirmPassword = (EditText)view.findViewById(R.id.password2);
		email = (EditText)view.findViewById(R.id.email1);
		confirmEmail = (EditText)view.findViewById(R.id.email2);
		first = (EditText)view.findViewById(R.id.firstName);
		last = (EditText)view.findViewById(R.id.lastName);
		phone = (EditText)view.findViewById(R.id.phone);
		error = (TextView)view.findViewById(R.id.txtError);
		header = (LinearLayout)view.findViewById(R.id.header);
		btnRegister = (Button)view.findViewById(R.id.btnRegister);
		btnCancel = (Button)view.findViewById(R.id.btnCancel);
		copyright = (TextView)view.findViewById(R.id.copyright);
	}
	
	private void setHint()
	{
		last.setHint(getString(R.string.last));	
		first.setHint(getString(R.string.first));
		phone.setHint(getString(R.string.phoneNumber));		
	}
		
	private void setHeader()
	{
		View view;
		LayoutInflater inflater =(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated with the container for its layout parameters but not attached, so
		// addView attaches it; h_signIn is found inside the inflated header.
		view = inflater.inflate(R.layout.header, header, false);
		h_signIn = (TextView)view.findViewById(R.id.h_signin);
		header.addView(view);
	}
	
	private void setOnClickListeners()
	{
		btnRegister.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		h_signIn.setOnClickListener(this);		
	}
	
	private void loadInstance(Bundle savedInstanceState)
	{
		Bundle bun;
		// After rotation the saved state is used; on a fresh start the extras passed by the
		// previous screen are used.
		if(savedInstanceState != null)
		{
			wr.LoadFromInstanceState(savedInstanceState);
			s.LoadFromInstanceState(savedInstanceState);
		}
		else
		{
			bun = getActivity().getIntent().getExtras();
			wr.LoadFromInstanceState(bun);
			s.LoadFromInstanceState(bun);
		}
	}
	
	private void setLinkProperties()
	{
		//Get links to be active
		copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the three views given this listener reach here; any other id falls through and does
		// nothing.
		switch(v.getId())
		{
			case R.id.btnCancel:
				goToHome();
				break;
			case R.id.btnRegister:
				createNewAccount();
				break;
			case R.id.h_signin:
				goToSignIn();
				break;
		}
	}
	
	//##### ONCLICK METHODS
	private void goToHome()
	{
		Intent i = new Intent(getActivity(), MainActivity.class);
		s.AddToIntent(i);
		wr.AddToIntent(i);
		startActivity(i);
		// Finishing removes this form, so Back does not return to it.
		getActivity().finish();
	}
	
	private void createNewAccount()
	{
		// The values go into Prefs before validation and the task, because those receive only a
		// Context.
		getUserInput();
		clearErrors();
		// Both failure branches remove the stored passwords, but the text in the form's boxes
		// stays as typed.
		if(DataValidation.validateCreateCitizen(getActivity(), error))
		{
			if(Settings.isNetworkConnected(getActivity()))
				new CreateCitizen().execute();
			else
			{
				clearPasswords(getActivity().getApplicationContext());
				Toast.makeText(getActivity(), "No network connection detected.\nPlease check your connection and try again.", Toast.LENGTH_LONG).show();	
			}
		}
		else
			clearPasswords(getActivity().getApplicationContext());
	}
	
	private void goToSignIn()
	{
		Intent i = new Intent(getActivity(), SignIn.class);
		wr.AddToIntent(i);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	//##### OTHER METHODS
	private void getUserInput()
	{
		Prefs.setString(getActivity().getApplicationContext(), "nUserName", user.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "nPassword", password.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "nConfirmPassword", confirmPassword.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "nEmail", email.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "nConfirmEmail", confirmEmail.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "nFirstName", first.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "nLastName", last.getText().toString());
		Prefs.setString(getActivity().getApplicationContext(), "nPhoneNumber", phone.getText().toString());
	}
	
	private void clearErrors()
	{
		error.setText("");
	}
	
	// The passwords are stored only until they are checked and sent
	private static void clearPasswords(Context c)
	{
		// Static, so the task can call it with its own saved context without going through the
		// fragment.
		Prefs.removeKey(c, "nPassword");
		Prefs.removeKey(c, "nConfirmPassword");
	}
	
	//##### ASYNC TASK: CREATE CITIZEN
	private class CreateCitizen extends AsyncTask<Void, String, Void>
	{
		public HttpResponse response = null;
		private UserInput ui = new UserInput();
		private String template, strJSON;
		/**
		 * An empty string means success; doInBackground sets a message on a JSON error or an
		 * invalid response, and onPostExecute branches on it.
		 */
		String errorMessage = "";
		DataSetF createCitizen;
		// Taken while attached; getActivity() is null while a rotation re-attaches the fragment
		private Context c;
	
		@Override
		protected void onPreExecute()
		{
			c = getActivity().getApplicationContext();
			// A dialog that is already showing is reused, so a second one is not stacked on it.
			if (createCitizenProgressBar != null)
			{
				if (!createCitizenProgressBar.isShowing())
					createCitizenProgressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Creating Account...");
			}
			else
				createCitizenProgressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Creating Account...");
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			// The service token is renewed before the request when its stored expiry is no longer
			// valid.
			String strSessionExpiration = Prefs.getString(c, "ServiceTokenExpiration");
			boolean isTokenValid = Settings.isTokenValid(strSessionExpiration);
			DataSetF dataSet;
			String strJson, template;
			HttpResponse response;
			
			if (!isTokenValid)
				Token.serviceToken(c);

			strJson = CreateJSONObject.createCitizen(c);
			// Passwords are removed right after the body is built and before the network call, so
			// they leave Prefs whatever the server answers.
			clearPasswords(c);
			template = WS.f_template(strJson);
			response = ServerRequest.sendToServer(template);
		    dataSet = ServerRequest.parseResponse(response);

			// On a valid response the data must be a JSON object with a UserId; a malformed body
			// or a missing key throws JSONException, which becomes a generic message.
			if(Validate.isResponseValid(dataSet))
			{
				JSONObject citizen;
				try
				{
					citizen = new JSONObject(dataSet.getData());
					Prefs.setString(c, "LoginId", citizen.getString("UserId"));
				}
				catch (JSONException e)
				{
					errorMessage = "Error creating account";
				}
			}
			else
			{
				errorMessage = DataValidation.getErrors(c, dataSet);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// The dialog and flag belong to the retained fragment, so they are reset before the
			// detached check; the reset flag stops onActivityCreated from showing the dialog
			// again.
			createCitizenProgressBar.dismiss();
			isCreateCitizenProgressBarShowing = false;
			if (getActivity() == null)
				return;	// the user has left the screen
			
			if(errorMessage.equals(""))
			{
				Intent i = new Intent(getActivity(), NewAccountSuccess.class);
				s.AddToIntent(i);
				wr.AddToIntent(i);
				startActivity(i);
				getActivity().finish();
			}
			else
			{
				error.setText(errorMessage);
				error.setVisibility(View.VISIBLE);
				// After a failure only the password boxes are emptied, so the user keeps the other
				// fields and retypes the passwords.
				password.setText("");
				confirmPassword.setText("");
			}
		}
	}
	
	//##### Keeps the progress dialog across configuration changes
	ProgressDialog createCitizenProgressBar = null;
	/**
	 * Set to true only in onSaveInstanceState when the dialog was up, and set back to false in
	 * onPostExecute.
	 */
	private boolean isCreateCitizenProgressBarShowing = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{	
		// After rotation the new activity exists here, so a dialog that was showing is shown again
		// on it.
		if(isCreateCitizenProgressBarShowing)
		{
			createCitizenProgressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Creating Account...");
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		wr.SaveToInstanceState(outState);
		s.SaveToInstanceState(outState);
		// The showing dialog belongs to the old activity's window, so it is dismissed here and the
		// flag records that it must be re-created.
		if (createCitizenProgressBar != null)
		{
			if (createCitizenProgressBar.isShowing())
			{
				isCreateCitizenProgressBarShowing = true;
				createCitizenProgressBar.dismiss();
			}
		}
	}

}
