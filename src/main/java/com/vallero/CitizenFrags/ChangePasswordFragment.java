/*
 * Lets a signed-in user change their password by entering the old one and the new one twice.
 * submitNewPassword validates the fields locally, then checks the stored token expiry and the
 * network before PasswordUpdate sends the request; an expired token clears user data and moves to
 * SignIn. The instance is retained, and onSaveInstanceState and onActivityCreated close and reopen
 * the progress and success dialogs across rotation through two flags. The background task judges
 * success by both the response validity and the Result field of its payload, and the form is
 * cleared after either outcome, with success shown as a popup and failure as a toast.
 */
package com.vallero.CitizenFrags;

import android.app.Dialog;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.User;
import com.vallero.Data.UserInput;
import com.vallero.support.Settings;
import com.vallero.support.Validate;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.WS;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment implements OnClickListener {

	private Button btnUpdate;
	private Button btnCancel;
	private EditText oldPass;
	private EditText newPass;
	private EditText conNewPass;
	private TextView error;
	
	//==HEADER VIEWS==//
	private TextView h_signIn;
	private TextView h_signOut;
	private TextView h_account;
	private TextView h_user;
	private TextView copyright;
	LinearLayout header;
	
	/**
	 * s holds navigation state: filled in loadInstance, saved in onSaveInstanceState and copied
	 * into each intent started here except the one for MainActivity on sign-out.
	 */
	Settings s = new Settings();
	private Dialog passwordDialog = null; //check to see if a dialog is showing
	private ProgressDialog progressBar;
	/**
	 * Set only in onSaveInstanceState when the dialog was up; onPostExecute clears it when the
	 * task ends.
	 */
	private boolean isProgressBarShowing = false;
	private boolean isPasswordDialogShowing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the flags and the running PasswordUpdate's outer reference
		// through rotation.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_password, container, false);
		
		getViews(view);
		
        setHeader();
		setOnClickListeners();
		
		loadInstance(savedInstanceState);
		checkLoginStatus();
		
		setLinkProperties();
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if(isProgressBarShowing){
			// This new dialog is stored in progressBar, which PasswordUpdate's onPostExecute
			// dismisses when it finishes.
			progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Information...");
		}
		if(isPasswordDialogShowing){
			successfulPasswordChange();
			// Cleared once shown so a later rebuild does not open the popup again.
			isPasswordDialogShowing = false;
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writing Settings here lets loadInstance read them back from savedInstanceState after
		// recreation.
		s.SaveToInstanceState(outState);
		// Dialogs are dismissed before their activity is torn down, and the flags tell
		// onActivityCreated to show them again.
		if(progressBar != null && progressBar.isShowing()){
			isProgressBarShowing = true;
			progressBar.dismiss();
		}
		if(passwordDialog != null && passwordDialog.isShowing()){
			isPasswordDialogShowing = true;
			passwordDialog.dismiss();
		}
	}
	
	private void getViews(View view){
		oldPass = (EditText)view.findViewById(R.id.oldPassword);
		newPass = (EditText)view.findViewById(R.id.newPassword);
		conNewPass = (EditText)view.findViewById(R.id.confirmNewPassword);
		copyright = (TextView)view.findViewById(R.id.copyright);
		error = (TextView)view.findViewById(R.id.error);
		header = (LinearLayout)view.findViewById(R.id.header);
		btnCancel = (Button)view.findViewById(R.id.btnCancel);
		btnUpdate = (Button)view.findViewById(R.id.btnUpdate);
	}
	
	private void setHeader(){
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.header, header, false);
        
        h_signIn = (TextView)view.findViewById(R.id.h_signin);
        h_signOut = (TextView)view.findViewById(R.id.h_signout);
        h_account = (TextView)view.findViewById(R.id.h_account);
        h_user = (TextView)view.findViewById(R.id.h_user);
        
        header.addView(view);
	}
	
	private void setOnClickListeners(){
		h_signIn.setOnClickListener(this);
		h_signOut.setOnClickListener(this);
		h_account.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
	}
	
	private void loadInstance(Bundle savedInstanceState){
		Bundle bun = getActivity().getIntent().getExtras();
        
		// Saved state wins; the launching intent's extras are used only on first creation.
		if(savedInstanceState != null)
			s.LoadFromInstanceState(savedInstanceState);
		else
			s.LoadFromInstanceState(bun);
	}
	
	private void checkLoginStatus(){
        // The stored expiration string alone decides the header: when it is not valid, user data
        // is cleared and only the sign-in link is made visible.
        if(Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration")) ){
        	h_user.setVisibility(View.VISIBLE);
        	h_signIn.setVisibility(View.GONE);
        	h_account.setVisibility(View.VISIBLE);
        	h_signOut.setVisibility(View.VISIBLE);
        	h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName")+" |");
        }
        else{
        	//clear user data
        	User.clearUserData(getActivity().getApplicationContext());
        
        	h_signIn.setVisibility(View.VISIBLE);
        }
	}
	
	private void setLinkProperties(){
        copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());  
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btnUpdate:
			submitNewPassword();
			break;
		case R.id.btnCancel:
			goToUpdateAccount();
			break;
		case R.id.h_account:
			goToUpdateAccount();
			break;
		case R.id.h_signin:
			goToSignIn();
			break;
		case R.id.h_signout:
			signOut();
			break;
		}
	}
	
	private void submitNewPassword(){
		error.setText("");
		UserInput ui = getUserInputs();
		// Checks run in order: local validation, then token expiry, then network; for example an
		// expired token sends nothing, clears user data and opens SignIn.
		if(Validate.passwordChange(ui)){
			//check if the token is still valid
			if(Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration")) ){
				//check if network is enabled
				if(Settings.isNetworkConnected(getActivity()))
					new PasswordUpdate().execute(ui);
				else Settings.MsgBox(getActivity(), "Network Error", "No network connection detected.\nPlease check your connection and try again.");
				
			}
			else{
				User.clearUserData(getActivity().getApplicationContext());
				goToSignIn();
			}
		}
		else{
			// Error.passwordChange builds the message from the same UserInput that failed
			// validation.
			error.setText(com.vallero.support.Error.passwordChange(ui, getActivity()));
			error.setVisibility(View.VISIBLE);
		}
	}
	
	private UserInput getUserInputs(){
		UserInput ui = new UserInput();
		ui.setOldPassword(oldPass.getText().toString());
		ui.setPassword(newPass.getText().toString());
		ui.setConfirmPassword(conNewPass.getText().toString());
		return ui;
	}
	
	private void goToUpdateAccount(){
		// Each navigation finishes the current activity so back does not return to this form.
		Intent i = new Intent(getActivity(), UpdateAccount.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void goToSignIn(){
		Intent i = new Intent(getActivity(), SignIn.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void signOut(){
		//clear database
    	s.clearDatabase(getActivity()); 
    	//clear client data
    	Client.clearClientData(getActivity().getApplicationContext());
    	//clear user data
    	User.clearUserData(getActivity().getApplicationContext());
    	//go to main activity
    	Intent i = new Intent(getActivity(), MainActivity.class);
    	startActivity(i);
    	getActivity().finish();
	}
	
	private void clearFields(){
		// Called after both success and failure, so the user always retypes all three passwords.
		oldPass.setText("");
		newPass.setText("");
		conNewPass.setText("");
	}
	
	private void successfulPasswordChange(){
		// Built from getActivity() each time, which lets onActivityCreated rebuild it on the new
		// activity after rotation.
		passwordDialog = new Dialog(getActivity());
		passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		passwordDialog.setContentView(R.layout.popup_password_changed);
		
		Button btnContinue = (Button)passwordDialog.findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity(), UpdateAccount.class);
				s.AddToIntent(i);
				startActivity(i);
				getActivity().finish();
			}
		});
		passwordDialog.show();
	}
	
	private class PasswordUpdate extends AsyncTask<UserInput, String, Void>{
		/**
		 * Holds the raw server response after doInBackground sends the request.
		 */
		public HttpResponse response = null;
		/**
		 * An empty errorMessage means success; both the invalid-response path and processResult
		 * can set it.
		 */
		String errorMessage = "";
		// Taken while attached; getActivity() is null while a rotation re-attaches the fragment
		private Context c;
		
		@Override
		protected void onPreExecute() {
			// c is read later in doInBackground and processResult for the JSON body and resource
			// strings.
			c = getActivity().getApplicationContext();
			// If a progress dialog is already showing, for example one reopened after rotation, it
			// is kept rather than stacked with a second one.
			if(progressBar != null){
				if(!progressBar.isShowing()){
					progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Information...");
				}
			}
			else
				progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Information...");
		}
		
		@Override
		protected Void doInBackground(UserInput... params) {
			//get JSON string
			String strJson = CreateJSONObject.updatePassword(c, params[0]);
			//finish up template with string
			String template = WS.f_template(strJson);
			//send to server
			response = ServerRequest.sendToServer(template);
			//parse response
			DataSetF updatePassword = ServerRequest.parseResponse(response);
			
			// Failure has two levels: an invalid response uses processErrors, while a valid
			// response can still fail when processResult finds the server refused the change.
			if(Validate.isResponseValid(updatePassword)){
				errorMessage = processResult(updatePassword);
			}
			else{
				errorMessage = com.vallero.support.Error.processErrors(updatePassword);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressBar.dismiss();
			// Resetting the flag keeps a later rotation from reopening a progress dialog for a
			// finished task.
			isProgressBarShowing = false;
			if (getActivity() == null)
				return;	// the user has left the screen
			
			if(errorMessage.equals("")){
				successfulPasswordChange();
				clearFields();
			}
			else{
				// Failure is shown as a short toast with the error text rather than in the form's
				// error view.
				Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				clearFields();
			}
		}
		
		/**
		 * Returns the passChangeError text when Result is the string "false" or cannot be read. Any
		 * other value gives an empty string, which the caller treats as success.
		 */
		private String processResult(DataSetF data){
			String error = "";
			
			try {
				// The extracted payload must be a JSON object; any other text throws JSONException
				// and falls into the catch below.
				JSONObject JSObject = new JSONObject(data.getExtractedString());
				
				// With org.json, getString throws JSONException if Result is absent. The catch
				// below then reports the change as failed.
				String result = JSObject.getString("Result");
				// Only the exact lowercase string "false" counts as a refusal; "true" or "False"
				// leave error empty and are treated as success.
				if(result.equals("false"))
					error = c.getResources().getString(R.string.passChangeError);
				
			} catch (JSONException e) {
				e.printStackTrace();
				error = c.getResources().getString(R.string.passChangeError);
			}
			return error;
		}
	}

}
