/*
 * Builds the app's home screen: a row of navigation buttons plus a header with sign-in, sign-out
 * and account links. onCreateView finds the views, attaches the header, creates the SQLite helpers
 * and restores the shared Settings object. It then either runs the Loading task to fetch the
 * portal flags, client data and work types, or goes straight to setButtons. setButtons chooses
 * which buttons and header links to show from stored preferences and token expiry. Clicks either
 * open another activity, passing settings along and finishing this one, or start
 * GetMyWorkRequestTask, which saves the user's requests and opens the MyRequests screen.
 */
package com.vallero.CitizenFrags;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.Messages;
import com.vallero.CitizenApp.MyRequests;
import com.vallero.CitizenApp.NewAccount;
import com.vallero.CitizenApp.RequestMap;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.Request;
import com.vallero.Data.User;
import com.vallero.sqlite.CitizenInfoSQL;
import com.vallero.sqlite.FindCitizenRequestSQL;
import com.vallero.sqlite.ImageIdSQL;
import com.vallero.sqlite.ImageSQL;
import com.vallero.sqlite.SignInResultSQL;
import com.vallero.sqlite.WorkTypeSQL;
import com.vallero.support.FindCitizenRequest;
import com.vallero.support.Settings;
import com.vallero.support.Validate;
import com.vallero.support.WorkType;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.Token;
import com.vallero.support.server.WS;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFragment extends Fragment implements View.OnClickListener {

    /*Variables*/
    private Button btnNewRequest, btnAccount, btnMyRequests, btnMessages, btnHelp, btnSignIn, btnSettings;
    /**
     * Views found in getViews; the h_ fields come from the header layout that setHeader inflates.
     */
    private TextView version, copyright, no_account;
    private TextView h_account, h_signOut, h_signIn, h_user;
    private String versionName;
    private LinearLayout header;
    /**
     * Shared state that is passed to every activity this screen opens and saved across rotation;
     * its isClientChecked flag decides whether the startup download runs again.
     */
    Settings settings = new Settings();
    /**
     * progressBar and isProgressBarShowing work as a pair: onSaveInstanceState dismisses the
     * dialog and sets the flag, and onActivityCreated shows a new dialog on the new activity while
     * the flag is set.
     */
    private ProgressDialog progressBar = null;
    private boolean isProgressBarShowing = false;

    /**
     * Holds the request-download task started from toMyRequests.
     */
    private GetMyWorkRequestTask myRequests = null;

    // Create objects for the various databases
    WorkTypeSQL workTypeDb;
    SignInResultSQL signInResultDb;
    CitizenInfoSQL citizenInfoDb;
    FindCitizenRequestSQL findCitizenRequestDb;
    ImageSQL imageDb;
    ImageIdSQL imageIdDb;


    // Methods
    public MainActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, fields such as settings, the progress flag and the running
        // tasks survive a rotation, while onCreateView still runs again to rebuild the views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // The order matters: getViews must fill header before setHeader, setHeader must create the
        // h_ views before setOnClickListeners, and loadInstance and createDatabaseObject must run
        // before checkSettingsAndButtons, which reads settings and signInResultDb.
        getViews(view);

        new Prefs(getActivity());
        setHeader();
        setVersion();
        setOnClickListeners();
        createDatabaseObject();
        loadInstance(savedInstanceState);
        setCopyright();
        checkSettingsAndButtons();

        return view;
    }

    /**
     * A first run, where isClientChecked is false, clears any stored request and downloads client
     * data in the background; setButtons runs only after that download succeeds. Later runs reuse
     * the stored data and set the buttons at once.
     */
    private void checkSettingsAndButtons() {
        // load and set the portal access info if the ClientSettings haven't been set yet
        if(!settings.isClientChecked) {
            Request.clearRequest(getActivity().getApplicationContext());

            new Loading().execute();
        } else {
            signInResultDb.getLastLogin(getActivity().getApplicationContext());
            setButtons();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // if there's a progress bar then reset it if the screen flips
        if(isProgressBarShowing) {
            // The dialog is shown on the current activity, because the one dismissed in
            // onSaveInstanceState belonged to the activity that was destroyed.
            progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving Citizen Requests...");
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the state if screen orientation changes
        super.onSaveInstanceState(outState);
        settings.SaveToInstanceState(outState);
        // If the progress bar is showing then dismiss it
        if(progressBar != null) {
            // Dismissing before the activity goes away keeps the dialog window from outliving it;
            // the flag records that it must come back in onActivityCreated.
            if (progressBar.isShowing()) {
                isProgressBarShowing = true;
                progressBar.dismiss();
            }
        }
    }

    private void getViews(View view) {
        btnNewRequest = (Button) view.findViewById(R.id.btnNewRequest);
        btnAccount = (Button) view.findViewById(R.id.btnCreateAccount);
        btnSignIn = (Button) view.findViewById(R.id.btnSignIn);
        btnMyRequests = (Button) view.findViewById(R.id.btnRequests);
        btnSettings = (Button) view.findViewById(R.id.btnSettings);
        btnMessages = (Button) view.findViewById(R.id.btnMessage);
        btnHelp = (Button) view.findViewById(R.id.btnHelp);
        version = (TextView) view.findViewById(R.id.version);
        no_account = (TextView) view.findViewById(R.id.no_account);
        copyright = (TextView) view.findViewById(R.id.copyright);
        header = (LinearLayout) view.findViewById(R.id.header);
    }

    public void setHeader() {
        // The header layout is inflated against header for its layout parameters but attached by
        // hand with addView; h_signIn stays disabled until setButtons enables it.
        LayoutInflater inflator = (LayoutInflater) (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.header, header, false);

        h_signIn = (TextView) view.findViewById(R.id.h_signin);
        h_signIn.setEnabled(false);
        h_signOut = (TextView) view.findViewById(R.id.h_signout);
        h_account = (TextView) view.findViewById(R.id.h_account);
        h_user = (TextView) view.findViewById(R.id.h_user);

        header.addView(view);
    }

    private void setOnClickListeners() {
        btnNewRequest.setOnClickListener(this);
        btnAccount.setOnClickListener(this);
        btnSignIn.setOnClickListener(this);
        h_signOut.setOnClickListener(this);
        h_signIn.setOnClickListener(this);
        h_account.setOnClickListener(this);
        btnMyRequests.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnMessages.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
    }

    /**
     * A saved state, present after rotation, wins over the launching intent's extras; on a fresh
     * start the settings come from whichever screen opened this activity.
     */
    private void loadInstance(Bundle savedInstanceState) {
        Bundle bun = getActivity().getIntent().getExtras();

        if(savedInstanceState != null) {
            settings.LoadFromInstanceState(savedInstanceState);
        } else {
            settings.LoadFromInstanceState(bun);
        }
    }

    private void setVersion() {
        try {
            // If the package lookup throws, versionName keeps its earlier value and the label is
            // still set below.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText("Version "+ versionName );
    }

    private void setButtons() {
        /*
         * Set the button visibility of the header and the main screen
         */

        if (Prefs.getBoolean(getActivity().getApplicationContext(), "EnableCitizenSite")) {

            // With anonymous requests allowed, New Request and the no-account text are shown
            // without signing in. Otherwise only the sign-in and create-account paths are shown,
            // and btnNewRequest keeps its visibility from the layout unless the token check below
            // shows it.
            if (Prefs.getBoolean(getActivity().getApplicationContext(), "EnableAnonymousRequests")) {
                h_user.setVisibility(View.VISIBLE);
                h_signIn.setVisibility(View.VISIBLE);
                h_signIn.setEnabled(true);

                btnNewRequest.setVisibility(View.VISIBLE);
                no_account.setVisibility(View.VISIBLE);
                btnMessages.setVisibility(View.GONE);
                btnSignIn.setVisibility(View.VISIBLE);
                btnAccount.setVisibility(View.VISIBLE);
            } else {
                h_signIn.setVisibility(View.VISIBLE);
                h_signIn.setEnabled(true);
                h_user.setText("");
                btnMessages.setVisibility(View.GONE);
                btnSignIn.setVisibility(View.VISIBLE);
                btnAccount.setVisibility(View.VISIBLE);
            }

            // This check runs after the anonymous branch and overrides it: a valid user token
            // swaps the sign-in and create-account controls for account, sign-out, My Requests and
            // settings, and puts the user name before a " |" separator in the header.
            if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
                h_account.setVisibility(View.VISIBLE);
                h_signOut.setVisibility(View.VISIBLE);
                h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName") + " |");
                h_user.setVisibility(View.VISIBLE);
                h_signIn.setVisibility(View.GONE);
                btnNewRequest.setVisibility(View.VISIBLE);
                btnAccount.setVisibility(View.GONE);
                btnSignIn.setVisibility(View.GONE);
                no_account.setVisibility(View.GONE);
                btnMyRequests.setVisibility(View.VISIBLE);
                btnSettings.setVisibility(View.VISIBLE);

            } else {
                // When the token is not valid, any stored user data is cleared, so a stale login
                // does not stay in preferences.
                User.clearUserData(getActivity().getApplicationContext());
            }
        } else {
            Settings.MsgBox(getActivity(), "Error", "We're sorry! We are unable to find the Citizen portal");
        }
    }

    private void createDatabaseObject() {
		/*
		 * Create the objects that will retrieve the appropriate data
		 * from their databases.
		 */
        workTypeDb = new WorkTypeSQL(getActivity().getApplicationContext());
        // Each helper is built on the application context rather than the activity, so it does not
        // hold on to an activity that a rotation replaces.
        signInResultDb = new SignInResultSQL(getActivity().getApplicationContext());
        citizenInfoDb = new CitizenInfoSQL(getActivity().getApplicationContext());
        findCitizenRequestDb = new FindCitizenRequestSQL(getActivity().getApplicationContext());
        imageDb = new ImageSQL(getActivity().getApplicationContext());
        imageIdDb = new ImageIdSQL(getActivity().getApplicationContext());
    }
    private void setCopyright() {
        copyright.setText(Html.fromHtml(Settings.strCopyright));
        copyright.setClickable(true);
        copyright.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /*
     * Retrieve the data that the client settings require to be displayed
     * in the application. Trigger the http requests to retrieve the data.
     * Set the visibility of the buttons upon the client settings.
     */
    private class Loading extends AsyncTask<Void, String, Void> {
        /**
         * An empty string means success; each step writes its error here, and a later step can
         * overwrite an earlier one, so onPostExecute shows only the last error set.
         */
        String errorMessage = "";

		/*
		 * Retrieve the Client-data and the various table data from the WS.
		 */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (Settings.isNetworkConnected(getActivity())) {

                    // Retrieve the client settings
                    getClientSettings();

                    // The flag read here was just written by getClientSettings; if that call
                    // failed, the value already in preferences is used.
                    if (Prefs.getBoolean(getActivity().getApplicationContext(), "EnableCitizenSite")) {

                        // Ensure that the ServiceSite token exists
                        if (!Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "ServiceTokenExpiration")))
                            Token.serviceToken(getActivity().getApplicationContext());

                        // Retrieve and save the client data
                        getClient();

                        // Set and save the request WorkTypes
                        getCitizenWorkTypes();
                    } else {
                        errorMessage = "We're sorry! We are unable to find the Citizen portal";
                    }
                } else
                    errorMessage = "No network connection detected.\nPlease check your connection and try again.";
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the download chain becomes the generic data error, which still
                // makes onPostExecute show a message box instead of the buttons.
                errorMessage = getActivity().getString(R.string.error_data);
            }
            return null;
        }

		/*
		 * Depending on the ability to successfully pull the data from the WS
		 * allow the user to use the application or display an error message.
		 */
        @Override
        protected void onPostExecute(Void result) {
            // isClientChecked is set only on full success, so a failed load is tried again the
            // next time the view is created.
            if (errorMessage.equals("")) {
                settings.isClientChecked = true;
                setButtons();
            } else
                Settings.MsgBox(getActivity(), "Error", errorMessage);
        }

        /*
         * Get the client settings
         */
        private void getClientSettings() {
            // Asks the web service for the client's portal flags and stores them as the
            // EnableCitizenSite and EnableAnonymousRequests preferences that setButtons and
            // doInBackground read.
            String strJson = CreateJSONObject.findClientidByName();
            String template = WS.f_template(strJson);
            HttpResponse response = ServerRequest.sendToServer(template);
            if (response == null) {
                errorMessage = getResources().getString(R.string.loadError);
            } else {
                DataSetF findClientId = ServerRequest.parseResponse(response);
                // The parser reports an empty answer by returning the text "none", which is
                // treated as an error.
                if (findClientId.getExtractedString().equals("none")) {
                    errorMessage = "No result in web service response";
                } else {
                    try {
                        JSONObject j = new JSONObject(findClientId.getData());

                        Prefs.setBoolean(getActivity().getApplicationContext(), "EnableCitizenSite", j.getBoolean("EnableCitizenSite"));
                        Prefs.setBoolean(getActivity().getApplicationContext(), "EnableAnonymousRequests", j.getBoolean("EnableAnonymousRequests"));
                    } catch (JSONException e) {
                        // On malformed JSON the flags stay as they were and no error message is
                        // set.
                        e.printStackTrace();
                    }
                }
            }
        }


        /*
         * Get information relating to the client
         */
        private void getClient() {
            String strJson = CreateJSONObject.findClient(getActivity().getApplicationContext());
            String template = WS.f_template(strJson);
            HttpResponse response = ServerRequest.sendToServer(template);
            if (response != null) {
                DataSetF client = ServerRequest.parseResponse(response);
                // A valid response is stored through Client.setClientData; an invalid one is
                // turned into a readable message by the error processor.
                if (Validate.isResponseValid(client)) {
                    Client.setClientData(getActivity().getApplicationContext(), client.getData());
                } else
                    errorMessage = com.vallero.support.Error.processErrors(client);
            } else
                errorMessage = getResources().getString(R.string.loadError);
        }


        /*
         * Find and set the request WorkTypes
         */
        private void getCitizenWorkTypes() {

            // Ensure that the service token is valid
            if (!Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "ServiceTokenExpiration")))
                Token.serviceToken(getActivity().getApplicationContext());

            // The token is checked again here because this task may run well after the one checked
            // in doInBackground.
            String strJSON = CreateJSONObject.dropdownCitizenWorktypes(Prefs.getString(getActivity().getApplicationContext(), "ServiceToken"));
            String template = WS.f_template(strJSON);
            HttpResponse response = ServerRequest.sendToServer(template);
            DataSetF workTypes = ServerRequest.parseResponse(response);
            if (workTypes.getExtractedString().equals("none")) {
                errorMessage = "No result in web service response";
            } else {
                // The extracted string holds the work-type list that WorkType saves into the local
                // work-type table.
                new WorkType().saveWorkTypes(workTypes.getExtractedString(), workTypeDb);
            }
        }
    }

    /*
     * Retrieve the signed-in citizen's requests from the WS and
     * open the MyRequests screen when they have been saved.
     */
    private class GetMyWorkRequestTask extends AsyncTask<Void, String, Void> {
        String errorMessage = "";

        /*
         * Display the progress dialog
         */
        @Override
        protected void onPreExecute() {
            try {
                // A dialog is created when progressBar is not showing. While it is still null,
                // calling isShowing() on it throws, and the catch shows it.
                if (!progressBar.isShowing())
                    progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving Citizen Requests...");
            } catch (Exception e) {
                // Display the dialog
                progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving Citizen Requests...");
            }
        }


        /*
         * Get the citizen's requests and save them
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The request uses the signed-in user's "Token" preference, not the service token,
                // so it relies on setButtons having shown My Requests only for a valid login.
                String strJson = CreateJSONObject.findCitizenRequests(Prefs.getString(getActivity().getApplicationContext(), "Token"));
                String template = WS.f_template(strJson);
                HttpResponse response = ServerRequest.sendToServer(template);
                if (response != null) {
                    DataSetF requests = ServerRequest.parseResponse(response);
                    if (Validate.isResponseValid(requests)) {
                        // The parsed requests are written to the find-citizen-request table
                        // together with settings, ready for MyRequests to read.
                        new FindCitizenRequest().saveMyRequests(requests.getData(), settings, findCitizenRequestDb);
                    } else
                        errorMessage = com.vallero.support.Error.processErrors(requests);
                } else
                    errorMessage = getActivity().getString(R.string.loadError);
            } catch (Exception e) {
                // Any exception, including one from saving, is reported as the generic data error.
                errorMessage = getActivity().getString(R.string.error_data);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... pres) {
        }

        /*
         * Display an error message if there's a problem
         */
        @Override
        protected void onPostExecute(Void res) {
            // progressBar here is whichever dialog is current, including one shown again in
            // onActivityCreated after a rotation; clearing the flag stops it from being shown on
            // the next rotation.
            progressBar.dismiss();
            isProgressBarShowing = false;

            if (errorMessage.equals("")) {
                // Display the citizen's requests
                Intent i = new Intent(getActivity(), MyRequests.class);
                // On success settings go along with the intent, and finish removes this screen
                // from the back stack.
                settings.AddToIntent(i);
                startActivity(i);
                getActivity().finish();

            } else {
                // On failure the user stays on this screen and sees a short toast.
                Toast.makeText(getActivity().getApplicationContext(), errorMessage,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private class GuestToken extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Token.guestToken(getActivity().getApplicationContext());

            return null;
        }


    }

    @Override
    public void onClick(View v) {
        // Some actions have two triggers: btnSettings and h_account both open account settings,
        // and btnSignIn and h_signin both open sign-in.
        switch (v.getId()) {
            case R.id.btnNewRequest:
                toNewRequest();
                break;
            case R.id.btnCreateAccount:
                toCreateAccount();
                break;
            case R.id.btnSignIn:
                toSignIn();
                break;
            case R.id.btnRequests:
                toMyRequests();
                break;
            case R.id.btnSettings:
                toAccountSettings();
                break;
            case R.id.btnMessage:
                toMessage();
                break;
            case R.id.btnHelp:
                toHelp();
                break;
            case R.id.h_account:
                toAccountSettings();
                break;
            case R.id.h_signin:
                toSignIn();
                break;
            case R.id.h_signout:
                toSignOut();
                break;
        }

    }

    private void toNewRequest() {
        // Like the other navigation methods, it copies settings into the intent and finishes this
        // activity, so back does not return to this screen.
        Intent i = new Intent(getActivity(), RequestMap.class);
        settings.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void toCreateAccount() {
        Intent i = new Intent(getActivity(), NewAccount.class);
        settings.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void toMyRequests() {
        // Check to see if there's a network connection
        if (Settings.isNetworkConnected(getActivity())) {
            myRequests = new GetMyWorkRequestTask();
            myRequests.execute();
        } else {
            Toast.makeText(
                    getActivity(),
                    "No network connection detected.\nPlease check your connection and try again.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void toMessage() {
        Intent i = new Intent(getActivity(), Messages.class);
        settings.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void toHelp() {
        // Help is shown as a message box in place, without leaving the screen.
        Settings.MsgBox(getActivity(), "Help", getString(R.string.help_text));
    }

    private void toSignIn() {
        Intent i = new Intent(getActivity(), SignIn.class);
        settings.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void toAccountSettings() {
        Intent i = new Intent(getActivity(), UpdateAccount.class);
        settings.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void toSignOut() {
        // Sign-out clears the local database, client data and user data, then starts MainActivity
        // again.
        settings.clearDatabase(getActivity());

        Client.clearClientData(getActivity().getApplicationContext());
        User.clearUserData(getActivity().getApplicationContext());

        // Unlike the other navigation methods, no settings are added to this intent, so the new
        // screen's loadInstance reads only whatever extras the intent carries.
        Intent i = new Intent(getActivity(), MainActivity.class);
        startActivity(i);
        getActivity().finish();
    }
}
