/*
 * Shows a sign-in form in a retained fragment, checks the typed username and password, and on
 * success signs in on a background task before going to the home screen, sometimes behind a
 * disclaimer popup. The LogIn task posts a sign-in request and stores the result, then posts a
 * citizen lookup and stores that too. If the lookup fails, the stored user data and sign-in row
 * are cleared again. Because the fragment is retained, onSaveInstanceState closes any open
 * progress or disclaimer dialog and sets a flag, and onActivityCreated reopens it on the new
 * activity. Each navigation target starts another activity with AddToIntent data from s and wr,
 * then finishes this one.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.ForgotPassword;
import com.vallero.CitizenApp.ForgotUsername;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.NewAccount;
import com.vallero.Data.Prefs;
import com.vallero.Data.User;
import com.vallero.Data.UserInput;
import com.vallero.sqlite.CitizenInfoSQL;
import com.vallero.sqlite.SignInResultSQL;
import com.vallero.support.DataValidation;
import com.vallero.support.Settings;
import com.vallero.support.SignInResult;
import com.vallero.support.Validate;
import com.vallero.support.WorkRequest;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.WS;

import org.apache.http.HttpResponse;

/**
 * Acts as the click listener for its own views, and onClick picks the action by view id.
 */
public class SignInFragment extends Fragment implements View.OnClickListener
{
    // ##### Fields ##### //
    LinearLayout header;
    private TextView h_signIn, error, forgotPassword, forgotUsername, copyright;
    private EditText username, password;
    private Button btnSignIn, btnCancel, btnCreateAccount;

    Settings s = new Settings();
    WorkRequest wr = new WorkRequest();
    SignInResultSQL signInResultDb;
    CitizenInfoSQL citizenInfoDb;
    private ProgressDialog progressBar = null;
    /**
     * Neither flag is written to the Bundle; they survive rotation only because setRetainInstance
     * keeps this same object alive.
     */
    private boolean isprogressBarShowing = false;
    private boolean isDialogShowing = false;
    private Dialog dialog = null;

    // ##### New Methods ##### /
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this object, its flags, database helpers and any running LogIn task when the
        // activity is recreated; onCreateView still runs again and rebinds every view field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // Order matters: getViews sets header, which setHeader fills, and setHeader sets h_signIn,
        // which setOnClickListeners needs.
        getViews(view);
        setHeader();
        setOnClickListeners();
        loadInstance(savedInstanceState);
        createDatabaseObjects();
        setCopyright();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        //check to see if indeterminate progress dialog was showing
        if(isprogressBarShowing == true)
        {
            // The old dialog was closed in onSaveInstanceState, so a new one is shown on the new
            // activity; LogIn later closes it through the same progressBar field.
            progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Signing In...");
        }

        //check to see if notification dialog was showing
        if(isDialogShowing == true){
            // showMessage builds a new Dialog and replaces the dialog field, so the accept button
            // acts on the visible popup.
            showMessage();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        wr.SaveToInstanceState(outState);
        s.SaveToInstanceState(outState);

        //check to see if indeterminate progress dialog is showing and dismiss it
        //so that it can be reinstated upon the "new" calling activity
        if(progressBar != null){
            if(progressBar.isShowing()){
                isprogressBarShowing=true;
                progressBar.dismiss();
            }

        }

        //check to see if notification dialog is showing
        //so that it can be reinstated upon the "new" calling activity
        if(dialog != null){
            if(dialog.isShowing()){
                isDialogShowing = true;
                dialog.dismiss();

            }
        }
    }

    private void getViews( View view )
    {
        header = (LinearLayout) view.findViewById(R.id.header);
        error = (TextView) view.findViewById(R.id.error);
        forgotPassword = (TextView) view.findViewById(R.id.forgotPassword);
        forgotUsername = (TextView) view.findViewById(R.id.forgotUsername);
        username = (EditText) view.findViewById(R.id.username1);
        password = (EditText) view.findViewById(R.id.password3);
        btnSignIn = (Button) view.findViewById(R.id.btnSignIn);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCreateAccount = (Button) view.findViewById(R.id.btnCreateAccount);
        copyright = (TextView) view.findViewById(R.id.copyright);
    }

    private void setHeader()
    {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        // The header layout is inflated with attachToRoot false and then added by hand, so its
        // child views can be looked up first.
        LayoutInflater li = (LayoutInflater)getActivity().getSystemService(infService);
        View v = li.inflate(R.layout.header, header, false);
        h_signIn = (TextView) v.findViewById(R.id.h_signin);
        header.addView(v);
    }

    private void setOnClickListeners()
    {
        h_signIn.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        forgotUsername.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);
        btnSignIn.setOnClickListener(this);
    }

    private void loadInstance( Bundle savedInstanceState )
    {
        // On first creation there is no saved bundle, so the launching intent's extras are read
        // instead; getExtras returns null if the intent carried none.
        if (savedInstanceState != null)
        {
            wr.LoadFromInstanceState(savedInstanceState);
            s.LoadFromInstanceState(savedInstanceState);
        }
        else
        {
            Bundle bun = getActivity().getIntent().getExtras();
            wr.LoadFromInstanceState(bun);
            s.LoadFromInstanceState(bun);
        }
    }

    private void createDatabaseObjects()
    {
        // The application context is used so the SQL helpers do not hold a reference to the
        // activity.
        signInResultDb = new SignInResultSQL(getActivity().getApplicationContext());
        citizenInfoDb = new CitizenInfoSQL(getActivity().getApplicationContext());
    }

    private void setCopyright()
    {
        copyright.setText(Html.fromHtml(Settings.strCopyright));
        copyright.setClickable(true);
        copyright.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick( View v )
    {
        // Ids without a case fall through with no action.
        switch(v.getId()){
            case R.id.forgotPassword:
                goToForgotPassword();
                break;
            case R.id.forgotUsername:
                goToForgotUsername();
                break;
            case R.id.btnCancel:
                goToHome();
                break;
            case R.id.btnCreateAccount:
                goToCreateAccount();
                break;
            case R.id.btnSignIn:
                signIn();
                break;
        }

    }

    private void goToHome()
    {
        Intent i = new Intent(getActivity(), MainActivity.class);
        s.AddToIntent(i);
        wr.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void signIn()
    {
        // The input is read before the old error is cleared, then validated. The network is only
        // checked once validation passes.
        UserInput ui = getUserInput();

        clearErrors();


        if(Validate.signIn(ui))
        {
            if (Settings.isNetworkConnected(getActivity()))
            {
                // The UserInput arrives in doInBackground as params[0].
                new LogIn().execute(ui);
            }
            else
                Settings.MsgBox( getActivity(), "No Network", "No network connection detected.\nPlease check your connection and try again." );
        }
        else
        {
            // The full package name is needed because a plain Error would mean java.lang.Error,
            // which every Java file imports without asking.
            error.setText(com.vallero.support.Error.signIn(ui, getActivity()));
            error.setVisibility(View.VISIBLE);
        }
    }

    private void goToCreateAccount()
    {
        Intent i = new Intent(getActivity(), NewAccount.class);
        s.AddToIntent(i);
        wr.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void goToForgotPassword()
    {
        Intent i = new Intent(getActivity(), ForgotPassword.class);
        s.AddToIntent(i);
        wr.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void goToForgotUsername()
    {
        Intent i = new Intent(getActivity(), ForgotUsername.class);
        s.AddToIntent(i);
        wr.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private UserInput getUserInput()
    {
        UserInput ui = new UserInput();
        // The raw text is stored as typed, with no trimming.
        ui.setUserName(username.getText().toString());
        ui.setPassword(password.getText().toString());
        return ui;
    }

    private void clearErrors()
    {
        error.setVisibility(View.GONE);
        error.setText("");
    }

    private void showMessage() {
        // The accept listener clears isDialogShowing before leaving, so a later save will not
        // bring the popup back.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_disclaimer);
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        TextView disclaimer = (TextView) dialog.findViewById(R.id.txtDisclaimer);
        // The popup text comes from the CitizenDisclaimer preference, not from a resource.
        disclaimer.setText(Prefs.getString(getActivity().getApplicationContext(), "CitizenDisclaimer"));
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                isDialogShowing = false;
                goToHome();
            }
        });

        dialog.show();
    }



    // ##### AsyncTasks ##### //
    private class LogIn extends AsyncTask<UserInput, String, Void>
    {
        /**
         * An empty errorMessage means success, and onPostExecute chooses its branch by checking
         * the length.
         */
        String errorMessage = "";
        // Taken while attached; getActivity() is null while a rotation re-attaches the fragment
        private Context c;

        /**
         * Runs on the UI thread. It reuses a progress dialog that is already showing, such as one
         * reopened by onActivityCreated, and otherwise shows a new one, so only one is open at a
         * time.
         */
        @Override
        protected void onPreExecute()
        {
            c = getActivity().getApplicationContext();
            //check to see if progress dialog was previously made
            if(progressBar != null){
                //make sure progress dialog is not showing before starting AsyncTask
                if(!progressBar.isShowing()){
                    //if it's not - show it
                    progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Signing In...");
                }
            }else{
                //if progress dialog doesn't exist - create it
                progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Signing In...");
            }
        }

        @Override
        protected Void doInBackground( UserInput... params )
        {
            // First request: the sign-in JSON is wrapped by WS.f_template, sent, and parsed into a
            // DataSetF.
            String strJson = CreateJSONObject.signIn(params[0]);
            String template = WS.f_template(strJson);
            HttpResponse response = ServerRequest.sendToServer( template );
            DataSetF data = ServerRequest.parseResponse( response );
            if( Validate.isResponseValid(data) )
            {
                SignInResult sir = new SignInResult();
                // The sign-in result is stored only when the response is valid, and before the
                // lookup request is built from the context.
                sir.saveLogInData(c, data.getData(), signInResultDb);

                String strJson1 = CreateJSONObject.findCitizen(c);
                String template1 = WS.f_template(strJson1);
                HttpResponse response1 = ServerRequest.sendToServer(template1);
                DataSetF data1 = ServerRequest.parseResponse(response1);
                if (Validate.isResponseValid(data1))
                {
                    SignInResult sir1 = new SignInResult();
                    sir1.saveFindCitizenData(c, data1.getData(), citizenInfoDb);
                }
                else
                {
                    // If the lookup fails, the sign-in already stored is undone by clearing user
                    // data and deleting the sign-in row, and the lookup's error is reported.
                    errorMessage = DataValidation.getErrors(c, data1);
                    User.clearUserData(c);
                    signInResultDb.deleteSignIn();
                }
            }
            else
                errorMessage = DataValidation.getErrors(c, data);
            return null;
        }

        @Override
        protected void onPostExecute( Void result )
        {
            // This closes whichever dialog progressBar points to now, which after a rotation is
            // the reopened one. Clearing the flag stops a later save from showing it again.
            progressBar.dismiss();
            isprogressBarShowing = false;
            if (getActivity() == null)
                return;	// the user has left the screen
            if(errorMessage.length() > 0){
                // A message equal to Settings.VALIDATION_REQUIRED is shown in a dialog box, and
                // any other message goes in the inline error view.
                if(errorMessage.equals( Settings.VALIDATION_REQUIRED )){
                    //display dialog
                    Settings.ValidateMsgBox(getActivity(), "Sign In Error", errorMessage);
                }else{
                    error.setText( errorMessage );
                    error.setVisibility(View.VISIBLE);
                }

                // On any failure the password is cleared but the username is kept.
                password.setText("");
            }else
            {
                // On success, if the EnableCitizenDisclaimer preference is set, the home screen is
                // reached only through the popup's accept button.
                if (Prefs.getBoolean(getActivity().getApplicationContext(), "EnableCitizenDisclaimer"))
                {
                    showMessage();
                }else{
                    goToHome();
                }

            }

        }
    }

}
