/*
 * Lets a signed-in user type a new email address twice, checks the pair locally, and sends it to
 * the server on a background task. onCreateView wires the form and a shared header, restores
 * Settings from saved state or the launching intent, and shows header links according to the
 * stored token expiry. The instance is retained across configuration changes: onSaveInstanceState
 * closes any showing progress or success dialog and sets a flag, and onActivityCreated reopens
 * them on the new activity. A successful update shows a popup whose button returns to
 * UpdateAccount, and a failure writes the server's error text under the form.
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

public class ChangeEmailFragment extends Fragment implements OnClickListener{
	
	private EditText email;
	private EditText confirmEmail;
	private Button btnUpdate;
	private Button btnCancel;
	private TextView error;
	private ProgressDialog progress;
	
	//==HEADER VIEWS==//
	private TextView h_signIn;
	private TextView h_signOut;
	private TextView h_account;
	private TextView h_user;
	private TextView copyright;
	private LinearLayout header;
	
	/**
	 * s carries navigation state: loadInstance fills it, onSaveInstanceState writes it out, and it
	 * is copied into each intent this fragment starts except the MainActivity intent used on
	 * sign-out.
	 */
	Settings s = new Settings();
	
	/**
	 * These two flags record which dialog was up when state was saved. Because the instance is
	 * retained, they carry over to the next onActivityCreated, which clears them.
	 */
	private Dialog emailDialog = null; //check to see if a dialog is showing
	private boolean isEmailDialogShowing = false;
	private boolean isProgressShowing = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Dialogs are rebuilt here, not reused, because each one is created from getActivity() and
		// the old activity is gone after rotation.
		if(isEmailDialogShowing) showEmailPopup();
		// This replaces the shared progress field, so a still-running UpdateEmail dismisses the
		// new dialog in onPostExecute, since the task reads the field rather than keeping its own
		// copy.
		if(isProgressShowing) progress = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Email");
		// Clearing both flags keeps a later rebuild from reopening dialogs that were not showing
		// at that save.
		isEmailDialogShowing = isProgressShowing = false;
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fields, including the dialog flags and the outer
		// reference used by a running UpdateEmail, through rotation.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_email, container, false);
		
		getViews(view);
		
        setHeader();
		setOnClickListeners();
		
		loadInstance(savedInstanceState);
		checkLoginStatus();
		
		setCopyright();
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Settings are written on every save so that loadInstance can read them back from
		// savedInstanceState when the view is recreated.
		s.SaveToInstanceState(outState);
		// Each dialog is dismissed before the activity it belongs to is torn down, and its flag
		// records that onActivityCreated should show it again.
		if(progress != null && progress.isShowing()){
			isProgressShowing = true;
			progress.dismiss();
		}
		if(emailDialog != null && emailDialog.isShowing()){
			isEmailDialogShowing = true;
			emailDialog.dismiss();
		}
	}
	
	private void getViews(View view){
		email = (EditText)view.findViewById(R.id.newEmail);
		confirmEmail = (EditText)view.findViewById(R.id.confirmNewEmail);
		error = (TextView)view.findViewById(R.id.txtError);
		btnUpdate = (Button)view.findViewById(R.id.btnUpdate);
		btnCancel = (Button)view.findViewById(R.id.btnCancel);
		header = (LinearLayout)view.findViewById(R.id.header);
		copyright = (TextView)view.findViewById(R.id.copyright);
	}
	
	private void setHeader(){
		// The header is inflated as a separate child and appended to the header container, so the
		// h_* fields point into that child; setOnClickListeners needs this to have run first.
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
        
		// Saved state wins over the intent; the intent extras are only used on first creation,
		// when there is no saved Bundle.
		if(savedInstanceState != null)
			s.LoadFromInstanceState(savedInstanceState);
		else
			s.LoadFromInstanceState(bun);
	}
	
	private void checkLoginStatus(){
        // Only the stored expiration string decides the signed-in state; when it is not valid,
        // stored user data is cleared and only the sign-in link is made visible, leaving the other
        // links at their layout default.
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
	
	private void setCopyright(){
        // strCopyright is parsed as HTML and LinkMovementMethod makes its links respond to taps.
        copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());  
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnUpdate:
			submitNewEmail();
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
	
	private void submitNewEmail(){
		error.setText("");
		UserInput ui = getUserInput();
		// The server call starts only when Validate.emailChange accepts the input; otherwise
		// Error.emailChange builds the message from the same UserInput.
		if(Validate.emailChange(ui)) new UpdateEmail().execute();
		else{
			error.setText(com.vallero.support.Error.emailChange(ui, getActivity()));
			error.setVisibility(View.VISIBLE);
		}
	}
	
	private UserInput getUserInput(){
		UserInput form = new UserInput();
		form.setEmail(email.getText().toString());
		form.setConfirmEmail(confirmEmail.getText().toString());
		return form;
	}
	
	private void goToUpdateAccount(){
		// Each navigation finishes the current activity, so the back button does not return to
		// this form.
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
	
	private void showEmailPopup(){
		// emailDialog is kept so onSaveInstanceState can tell whether the popup is showing and
		// dismiss it.
		emailDialog = new Dialog(getActivity());
		emailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		emailDialog.setContentView(R.layout.popup_email_changed);
		
		Button btnContinue = (Button)emailDialog.findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), UpdateAccount.class);
				s.AddToIntent(i);
				startActivity(i);
				getActivity().finish();
			}
		});
		emailDialog.show();
	}
	
	private class UpdateEmail extends AsyncTask<Void, String, Void>{
		/**
		 * An empty errorMessage means success; doInBackground only sets it when the parsed
		 * response fails validation.
		 */
		String errorMessage = "";
		String JSONString;
		
		@Override
		protected void onPreExecute() {
			// Both branches show a new progress dialog and store it in the shared field.
			if(progress != null && !progress.isShowing())
				progress = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Email");
			else progress = ProgressDialog.show(getActivity(), "Contacting Server", "Updating Email");
			//create JSON object here, while the views and the activity are at hand
			JSONString = CreateJSONObject.updateEmail(getActivity().getApplicationContext(), email);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			//create f template
			String fTemplate = WS.f_template(JSONString);
			//send to server
			HttpResponse response = ServerRequest.sendToServer(fTemplate);
			//parse response
			DataSetF updateEmail = ServerRequest.parseResponse(response);
			
			//validate server response
			if(!Validate.isResponseValid(updateEmail)){
				// This text is shown under the form in onPostExecute in place of the success
				// popup.
				errorMessage = com.vallero.support.Error.processErrors(updateEmail);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Dismissal comes before the activity check so the dialog is closed even when the
			// screen has been left.
			progress.dismiss();
			if (getActivity() == null)
				return;	// the user has left the screen
			if(errorMessage.equals("")){
				showEmailPopup();
			}
			else{
				error.setVisibility(View.VISIBLE);
				error.setText(errorMessage);
			}
		}
	}
}
