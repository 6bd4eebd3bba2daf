/*
 * Drives the form for filing a new citizen request: an issue type from a spinner filled from the
 * local work-type table, a description, contact fields and an optional photo. Before any action
 * the form is copied into Prefs under wr* keys, and setTextFields reads those keys back, so the
 * form survives leaving for sign-in, the map or a picker. A photo from the camera or gallery is
 * uploaded at once by AddImage, whose returned Guid is kept in Prefs. Sending runs
 * FindNearByWorkRequests, which checks for duplicates and either chains to CreateCitizenRequest or
 * shows a dialog that can still submit. Progress and duplicate dialogs are dismissed and flagged
 * in onSaveInstanceState, and onActivityCreated shows them again on the new activity.
 */
package com.vallero.CitizenFrags;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.NewCitizenRequestResult;
import com.vallero.CitizenApp.RequestMap;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.Request;
import com.vallero.Data.User;
import com.vallero.sqlite.CitizenInfoSQL;
import com.vallero.sqlite.ImageSQL;
import com.vallero.sqlite.SignInResultSQL;
import com.vallero.sqlite.WorkTypeSQL;
import com.vallero.support.Images;
import com.vallero.support.Settings;
import com.vallero.support.Validate;
import com.vallero.support.WorkRequest;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.Token;
import com.vallero.support.server.WS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCitizenRequestFragment extends Fragment implements View.OnClickListener {

    protected static final int REQUEST_CAMERA = 0;
    protected static final int SELECT_FILE = 1;
    /**
     * Request code used by both branches of galleryImage; onActivityResult matches it to read the
     * picked image's Uri from the result Intent.
     */
    private final int GALLERY_SELECT_SAF = 42;

    LinearLayout header;
    // Initialize variables
    Settings s = new Settings();
    WorkRequest wr = new WorkRequest();
    WorkTypeSQL workTypeDb;
    SignInResultSQL signInResultDb;
    CitizenInfoSQL citizenInfoDb;
    ImageSQL imageDb;
    private Button btnCancel, btnSend, btnBack, btnCamera, btnGallery;
    private Spinner spinnerIssue;
    private EditText etDescription, etFirstname, etLastname, etEmail,
            etPhoneNumber;
    private TextView txtCopyright, txtSuccess, txtError, txtAddress, h_signIn,
            h_signOut, h_account, h_user;
    /**
     * JPEG bytes of a gallery image, recompressed at quality 80 in sendFile before Base64 encoding
     * into imageBytes.
     */
    private byte[] myPicture;
    /**
     * Set from a gallery result and cleared for a camera result, so sendFile knows whether to read
     * the Uri or the scaled camera file at wr.PictureDirectory.
     */
    private Uri imageUri;
    /**
     * Base64 text sent to the server by sendFile, taken either from myPicture or from the camera
     * file.
     */
    private String imageBytes;
    private ProgressDialog requestProgress = null;
    private ProgressDialog imageProgress = null;
    private Dialog dialog = null;
    /**
     * Name of the form IMG_<yyyyMMdd_HHmmss>.jpg, created before opening the camera or gallery and
     * mirrored in Prefs under crPictureName so onActivityResult can restore it.
     */
    private String filename = "";
    /**
     * Filled from Prefs wrFileGuid only when onSaveInstanceState runs after an upload has hidden
     * the camera button; onActivityCreated writes it back to both wrGuid and wrFileGuid.
     */
    private String guid = "";
    /**
     * These three flags are set in onSaveInstanceState when the matching dialog was up, and read
     * in onActivityCreated to show it again on the new activity.
     */
    private boolean isrequestProgressShowing = false;
    private boolean isDialogShowing = false;
    private boolean isimageProgressShowing = false;
    /**
     * Once true, checkUploadedImage and AddImage hide both picker buttons, so a request carries at
     * most one uploaded image.
     */
    private boolean imageUploadComplete = false;

    /**
     * Reused by sendFile; a new stream is created for each gallery upload.
     */
    private ByteArrayOutputStream out = null;

    public NewCitizenRequestFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment keeps this instance, with its flags, filename, guid and the outer
        // reference of running tasks, across a configuration change; onCreateView still runs again
        // and rebuilds the views for the new activity.
        this.setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_new_request,
                container, false);

        // Order matters: views must exist before setHeader adds to the header container and before
        // listeners are attached, and the instance state must be loaded before checkUploadedImage
        // reads wr.PictureDirectory.
        getViews(view);

        setHeader();

        setOnClickListeners();

        getInstanceState(savedInstanceState);

        // The database helpers must exist before setSpinner queries work types.
        setDatabaseObjects();

        setSpinner();

        // Runs before checkLoginStatus so that, for a signed-in user, the account's contact
        // details overwrite the saved form values.
        setTextFields();

        checkUploadedImage();

        checkLoginStatus();

        setCopyright();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The old dialogs were dismissed in onSaveInstanceState; new ones are shown here because
        // getActivity now returns the recreated activity.
        if (isimageProgressShowing) {
            imageProgress = ProgressDialog.show(getActivity(),
                    "Contacting Server", "Uploading Image...");
        }

        if (isrequestProgressShowing) {
            requestProgress = ProgressDialog.show(getActivity(),
                    "Contacting Server", "Sending Citizen Request...");
        }

        // The duplicate dialog is rebuilt with fresh button listeners, which still start
        // CreateCitizenRequest on submit.
        if (isDialogShowing) {
            showMessage();
            // Set again by onSaveInstanceState only while the dialog is still up
            isDialogShowing = false;
        }

        // guid is only non-empty after an upload finished before the rotation, so the image Guid
        // is restored to both keys that the request builders may read.
        if (!guid.equals("")) {
            Prefs.setString(getActivity().getApplicationContext(), "wrGuid",
                    guid);
            Prefs.setString(getActivity().getApplicationContext(),
                    "wrFileGuid", guid);
        }

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        wr.SaveToInstanceState(outState);
        s.SaveToInstanceState(outState);

        // A dialog left showing on the old activity would leak its window, so each showing dialog
        // is dismissed here and its flag records that it must reappear.
        if (imageProgress != null) {
            if (imageProgress.isShowing()) {
                isimageProgressShowing = true;
                imageProgress.dismiss();
            }
        }

        if (requestProgress != null) {
            if (requestProgress.isShowing()) {
                isrequestProgressShowing = true;
                requestProgress.dismiss();
            }
        }

        // The camera button is hidden only after an upload, so this captures the uploaded image's
        // Guid only when one exists.
        if (!btnCamera.isShown()) {
            guid = Prefs.getString(getActivity().getApplicationContext(), "wrFileGuid");
        }


        if (dialog != null) {
            if (dialog.isShowing()) {
                isDialogShowing = true;
                dialog.dismiss();
            }
        }

    }

    private void getViews(View view) {

        // Setup Layout components
        header = (LinearLayout) view.findViewById(R.id.header);
        etDescription = (EditText) view.findViewById(R.id.txtDescription);
        etFirstname = (EditText) view.findViewById(R.id.txtFirstName);
        etLastname = (EditText) view.findViewById(R.id.txtLastName);
        etEmail = (EditText) view.findViewById(R.id.txtEmail);
        etPhoneNumber = (EditText) view.findViewById(R.id.txtPhoneNumber);
        txtAddress = (TextView) view.findViewById(R.id.requestAddress);
        txtCopyright = (TextView) view.findViewById(R.id.copyright);
        txtSuccess = (TextView) view.findViewById(R.id.imageSuccess);
        txtError = (TextView) view.findViewById(R.id.txtError);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnSend = (Button) view.findViewById(R.id.btnSend);
        btnBack = (Button) view.findViewById(R.id.btnBackToMap);
        btnCamera = (Button) view.findViewById(R.id.btnCamera);
        btnGallery = (Button) view.findViewById(R.id.btnGallery);
        spinnerIssue = (Spinner) view.findViewById(R.id.issue_spinner);

    }

    private void setHeader() {
        // Set Header
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The local header view shadows the field; this.header is the container from the fragment
        // layout, and attachToRoot is false because addView below attaches it.
        View header = inflater.inflate(R.layout.header, this.header, false);

        h_signIn = (TextView) header.findViewById(R.id.h_signin);
        h_signOut = (TextView) header.findViewById(R.id.h_signout);
        h_account = (TextView) header.findViewById(R.id.h_account);
        h_user = (TextView) header.findViewById(R.id.h_user);

        this.header.addView(header);
    }

    /**
     * Saved state wins over intent extras, so after a rotation the values held by wr and s come
     * from the bundle, and on first creation from the extras of the launching Intent.
     */
    private void getInstanceState(Bundle savedInstanceState) {
        // get bundle
        Bundle bun = getActivity().getIntent().getExtras();

        if (savedInstanceState != null) {
            // Extract data from saved state
            wr.LoadFromInstanceState(savedInstanceState);
            s.LoadFromInstanceState(savedInstanceState);
        } else {
            // Extract data from intent
            wr.LoadFromInstanceState(bun);
            s.LoadFromInstanceState(bun);
        }
    }

    private void setOnClickListeners() {
        // Setup link buttons
        btnCancel.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        h_signIn.setOnClickListener(this);
        h_signOut.setOnClickListener(this);
        h_account.setOnClickListener(this);
    }

    /**
     * Reads the keys getFormInfo writes, so text typed before going to sign-in, the map or a
     * picker reappears when the form is rebuilt.
     */
    private void setTextFields() {

        // Setup Text fields
        etDescription.setText(Prefs.getString(getActivity()
                        .getApplicationContext(), "wrDescription"));
        etFirstname.setText(Prefs.getString(getActivity()
                        .getApplicationContext(), "wrFirstName"));
        etLastname.setText(Prefs.getString(getActivity()
                        .getApplicationContext(), "wrLastName"));
        etEmail.setText(Prefs.getString(getActivity().getApplicationContext(),
                "wrEmail"));
        etPhoneNumber.setText(Prefs.getString(getActivity()
                        .getApplicationContext(), "wrPhoneNumber"));
        txtAddress.setText(Prefs.getString(getActivity()
                        .getApplicationContext(), "wrAddress"));
    }

    /**
     * A non-empty wr.PictureDirectory is set by getCameraImage, so a rebuilt form keeps the picker
     * buttons hidden after an image was chosen; on a retained instance the flag itself also
     * survives.
     */
    private void checkUploadedImage() {
        // Check if image has already been uploaded
        if (!wr.PictureDirectory.equals("")) {
            imageUploadComplete = true;
        }

        if (imageUploadComplete) {
            txtSuccess.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.GONE);
            btnGallery.setVisibility(View.GONE);
        }
    }

    private void setDatabaseObjects() {
        // Get local database
        workTypeDb = new WorkTypeSQL(getActivity().getApplicationContext());
        signInResultDb = new SignInResultSQL(getActivity()
                .getApplicationContext());
        citizenInfoDb = new CitizenInfoSQL(getActivity().getApplicationContext());
        imageDb = new ImageSQL(getActivity().getApplicationContext());
    }

    private void setSpinner() {
        // Setup Work Types spinner
        try {
            ArrayList<String> WorkTypes = workTypeDb.getWorkTypeText();
            // The placeholder at index 0 shifts every work type down by one; getFormInfo treats
            // position 0 as no selection and stores an empty id.
            WorkTypes.add(0, "Select Issue");

            // The listener copies each selected label, the placeholder included, into
            // s.StringWorkTypes.
            spinnerIssue.setOnItemSelectedListener(new OnIssuesListener());

            ArrayAdapter<String> aWorkTypes = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_spinner_item,
                    WorkTypes);

            aWorkTypes.setDropDownViewResource(R.layout.spinner_row);

            spinnerIssue.setAdapter(aWorkTypes);

            // Selects the first item whose work type id equals the stored wrWorkTypeId. Setting i
            // to the count ends the loop at that match.
            for (int i = 0; i < spinnerIssue.getCount(); i++) {
                // Each label is mapped back to its id through workTypeDb and compared with the id
                // getFormInfo saved, so a previous choice is restored after the form is rebuilt.
                if (workTypeDb.getIDNumber(spinnerIssue.getItemAtPosition(i).toString())
                        .equals(Prefs.getString(getActivity().getApplicationContext(), "wrWorkTypeId"))) {
                    spinnerIssue.setSelection(i);
                    i = spinnerIssue.getCount();
                }
            }
        } catch (Exception e) {
            // Any failure while loading or matching work types ends here, leaving the spinner as
            // far as it got and showing only a toast.
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    "Error Loading Work Request Types.  Check your network connection.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With an unexpired user token, the last citizen info is loaded and the header shows the user
     * name, account and sign-out links, and the contact fields are refilled from the account
     * Prefs; otherwise user data is cleared and only the sign-in link is made visible, the others
     * keeping their layout visibility.
     */
    private void checkLoginStatus() {
        // Check for authentication and Login status
        if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
            citizenInfoDb
                    .getLastCitizenInfo(getActivity().getApplicationContext());
            h_user.setVisibility(View.VISIBLE);
            h_signIn.setVisibility(View.GONE);
            h_account.setVisibility(View.VISIBLE);
            h_signOut.setVisibility(View.VISIBLE);

            // The trailing bar separates the user name from the links that follow in the header.
            h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName") + " |");
            etEmail.setText(Prefs.getString(getActivity().getApplicationContext(), "Email"));
            etFirstname.setText(Prefs.getString(getActivity().getApplicationContext(), "FirstName"));
            etLastname.setText(Prefs.getString(getActivity().getApplicationContext(), "LastName"));
            etPhoneNumber.setText(Prefs.getString(getActivity().getApplicationContext(), "PhoneNumber"));
        } else {
            User.clearUserData(getActivity().getApplicationContext());
            h_signIn.setVisibility(View.VISIBLE);
        }
    }

    private void setCopyright() {
        // Add copyright notice
        txtCopyright.setText(Html.fromHtml(Settings.strCopyright));
        txtCopyright.setClickable(true);
        txtCopyright.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {

        // The header links share this listener, so their ids are handled here beside the form
        // buttons.
        switch (v.getId()) {
            case R.id.btnCancel:
                goToHome();
                break;
            case R.id.btnBackToMap:
                goToRequestMap();
                break;
            case R.id.btnCamera:
                addCameraImage();
                break;
            case R.id.btnGallery:
                addGalleryImage();
                break;
            case R.id.btnSend:
                submitNewRequest();
                break;
            case R.id.h_account:
                goToAccountSettings();
                break;
            case R.id.h_signin:
                goToSignIn();
                break;
            case R.id.h_signout:
                signOut();
                break;
        }
    }

    /**
     * Only the state in s is passed on, and the current activity is finished so Back does not
     * return to this form.
     */
    private void goToAccountSettings() {
        Intent i = new Intent(getActivity(), UpdateAccount.class);
        s.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * All local request, client and user data plus the database are cleared before returning to
     * the main screen, so no signed-in state remains.
     */
    private void signOut() {
        s.clearDatabase(getActivity());
        Request.clearRequest(getActivity().getApplicationContext());
        Client.clearClientData(getActivity().getApplicationContext());
        User.clearUserData(getActivity().getApplicationContext());
        Intent i = new Intent(getActivity(), MainActivity.class);
        startActivity(i);
        getActivity().finish();
    }

    private void goToSignIn() {

        Intent i = new Intent(getActivity(), SignIn.class);
        wr.AddToIntent(i);
        s.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * The form is saved to Prefs first because Validate.workRequest and the JSON builders are
     * given only a context, not the views.
     */
    private void submitNewRequest() {
        getFormInfo();
        txtError.setText("");
        submitRequest();
    }

    /**
     * Saving the form before leaving for the picker lets setTextFields restore it if the activity
     * is recreated meanwhile.
     */
    private void addGalleryImage() {
        getFormInfo();
        galleryImage();
    }

    private void addCameraImage() {
        getFormInfo();
        cameraImage();
    }

    private void goToRequestMap() {
        Intent i = new Intent(getActivity(), RequestMap.class);
        wr.AddToIntent(i);
        s.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    private void goToHome() {
        // Get intent
        Intent onCancel = new Intent(getActivity(), MainActivity.class);
        // Add Location to intent
        s.AddToIntent(onCancel);
        startActivity(onCancel);
        // Quit current activity
        getActivity().finish();
    }

    /**
     * Position 0 is the Select Issue placeholder, so it stores an empty id; any other position
     * stores the id workTypeDb maps its label to.
     */
    private void getFormInfo() {

        // Get Form info
        if (spinnerIssue.getSelectedItemPosition() != 0) {
            Prefs.setString(getActivity().getApplicationContext(), "wrWorkTypeId", workTypeDb
                    .getIDNumber(spinnerIssue.getSelectedItem().toString()));
        } else {
            Prefs.setString(getActivity().getApplicationContext(), "wrWorkTypeId", "");
        }
        Prefs.setString(getActivity().getApplicationContext(), "wrDescription", etDescription
                .getText().toString());
        Prefs.setString(getActivity().getApplicationContext(), "wrFirstName", etFirstname
                .getText().toString());
        Prefs.setString(getActivity().getApplicationContext(), "wrLastName", etLastname.getText()
                .toString());
        Prefs.setString(getActivity().getApplicationContext(), "wrEmail", etEmail.getText().toString());
        Prefs.setString(getActivity().getApplicationContext(), "wrPhoneNumber", etPhoneNumber
                .getText().toString());
        Prefs.setString(getActivity().getApplicationContext(), "wrAddress", txtAddress.getText()
                .toString());
    }

    private void goToRequestResult() {
        Intent i = new Intent(getActivity(), NewCitizenRequestResult.class);
        wr.AddToIntent(i);
        s.AddToIntent(i);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * Checks run in order: form validation, then network, then the duplicate search; a failed
     * validation shows the message from Error.workRequest and never contacts the server.
     */
    private void submitRequest() {
        // Validate form before contacting the server
        if (Validate.workRequest(getActivity().getApplicationContext())) {
            if (Settings.isNetworkConnected(getActivity())) {
                new FindNearByWorkRequests().execute();
            } else {
                Toast.makeText(getActivity(),
                        "No network connection detected.\nPlease check your connection and try again.",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            txtError.setText(com.vallero.support.Error.workRequest(getActivity()));
            txtError.setVisibility(View.VISIBLE);
        }
    }


    // -------------------- Submit Request Start --------------------

    class FindNearByWorkRequests extends AsyncTask<Void, String, Void> {

        /**
         * Both fields are written in doInBackground and read in onPostExecute; AsyncTask makes
         * background writes visible to onPostExecute.
         */
        String errorMessage = "";
        boolean duplicate = false;

        @Override
        protected void onPreExecute() {
            // A dialog already showing, such as one recreated in onActivityCreated, is reused;
            // otherwise a new one is shown.
            if (requestProgress != null) {
                if (!requestProgress.isShowing()) {
                    requestProgress = ProgressDialog.show(getActivity(),
                            "Contacting Server",
                            "Checking for duplicate requests...");
                }
            } else {
                requestProgress = ProgressDialog.show(getActivity(),
                        "Contacting Server", "Checking for duplicate requests...");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The service token is renewed only when the expiry stored in Prefs has passed.
            if (!Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "ServiceTokenExpiration"))) {
                Token.serviceToken(getActivity().getApplicationContext());
            }
            // Get request result
            DataSetF result = checkWorkRequests();
            // Valid result?
            if (isResponseValid(result)) {
                // Get duplicate status (true or false)
                duplicate = isDuplicate(result.getData());
            } else {
                // A non-empty message here makes onPostExecute show the error and stop instead of
                // submitting.
                errorMessage = com.vallero.support.Error.processErrors(result);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Three outcomes: an error is shown and nothing is sent; a non-duplicate chains
            // straight to CreateCitizenRequest, which shows a fresh progress dialog since this one
            // is dismissed; a duplicate opens the dialog whose Submit button starts the same task.
            requestProgress.dismiss();
            if (errorMessage.length() > 0) {
                txtError.setText(errorMessage);
            } else if (!duplicate) {
                // Finally upload request if error message is empty and it is not a duplicate
                new CreateCitizenRequest().execute();
            } else {
                // or show duplicate dialog
                showMessage();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {

            super.onProgressUpdate(values);
        }

        /**
         * Same round trip as uploadRequest, getFileIds and sendFile: build JSON, wrap it with
         * WS.f_template, send it and parse the reply into a DataSetF.
         */
        private DataSetF checkWorkRequests() {

            // Create JSON Object
            String strJSON = CreateJSONObject.findNearByWorkRequests(getActivity().getApplicationContext(), s, wr);

            // Send to server
            String template = WS.f_template(strJSON);
            HttpResponse response = ServerRequest.sendToServer(template);

            // return parsed response
            return ServerRequest.parseResponse(response);
        }


        /**
         * The data must be a JSON object with a Result string; only true in any case counts, so
         * {"Result":"True"} is a duplicate, while a parse failure leaves result empty and the
         * request goes ahead as not a duplicate.
         */
        private boolean isDuplicate(String data) {
            String result = "";
            try {
                JSONObject dupStatus = new JSONObject(data);
                result = dupStatus.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.equalsIgnoreCase("true");
        }

    }

    class CreateCitizenRequest extends AsyncTask<Void, String, Void> {

        String errorMessage = "";


        @Override
        protected void onPreExecute() {
            // Same reuse rule as the duplicate search: an already showing dialog is kept, else a
            // new one is shown.
            if (requestProgress != null) {
                if (!requestProgress.isShowing()) {
                    requestProgress = ProgressDialog.show(getActivity(),
                            "Contacting Server", "Packaging Data...");
                }
            } else {
                requestProgress = ProgressDialog.show(getActivity(),
                        "Contacting Server", "Packaging Data...");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            DataSetF reqData;

            try {
                publishProgress("Uploading request...");

                // Check Authorization Status
                String token = getToken();

                // An empty token means getToken found none to use and started sign-in instead, so
                // nothing is uploaded.
                if (!token.equals("")) {
                    // Submit request
                    reqData = uploadRequest(token);
                    // Valid result?
                    if (isResponseValid(reqData)) {
                        // Check for image id's
                        checkForFileIds();

                    } else {
                        errorMessage = com.vallero.support.Error.processErrors(reqData);
                    }
                } else {
                    errorMessage = "Token error";
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = "Error occured.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The flag is cleared so a later rotation does not recreate this dialog; success opens
            // the result screen, failure leaves the form with the error text.
            requestProgress.dismiss();
            isrequestProgressShowing = false;
            if (errorMessage.equals("")) {
                goToRequestResult();
            } else {
                txtError.setText(errorMessage);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first value is shown; each call replaces the dialog message.
            requestProgress.setMessage(values[0]);
        }

        /**
         * Choice of token: with anonymous requests enabled, a signed-in user with an unexpired
         * token uses Token, one whose token expired is sent to sign-in, and a guest uses
         * GuestToken, fetched first if expired; with anonymous requests disabled, an unexpired
         * Token is used, else sign-in. Each sign-in path returns an empty string.
         */
        private String getToken() {
            String token = "";

            if (Prefs.getBoolean(getActivity().getApplicationContext(), "EnableAnonymousRequests")) {

                if (Prefs.getBoolean(getActivity().getApplicationContext(), "isSignedIn")) {

                    if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
                        token = Prefs.getString(getActivity().getApplicationContext(), "Token");
                    } else {
                        // start sign in page
                        goToSignIn();
                    }

                } else if (!Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "GuestTokenExpiration"))) {
                    Token.guestToken(getActivity().getApplicationContext());
                    token = Prefs.getString(getActivity().getApplicationContext(), "GuestToken");
                } else {
                    token = Prefs.getString(getActivity().getApplicationContext(), "GuestToken");
                }
            } else if (!Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
                goToSignIn();
            } else {
                token = Prefs.getString(getActivity().getApplicationContext(), "Token");
            }

            return token;
        }

        /**
         * The builder receives only a context and the token, so the form content must already be
         * in Prefs from getFormInfo.
         */
        private DataSetF uploadRequest(String token) {
            // Create JSON Object
            String strJson = CreateJSONObject.createWorkRequest(getActivity().getApplicationContext(), token);

            // Send to server
            String sTemplate = WS.f_template(strJson);
            HttpResponse response = ServerRequest.sendToServer(sTemplate);

            // Sent once the server has answered, before the reply is parsed.
            publishProgress("Checking server response for errors.");

            // return parsed response
            return ServerRequest.parseResponse(response);
        }

        /**
         * Runs only while the user token in Prefs is unexpired; otherwise the step is skipped and
         * errorMessage is left unchanged. On a valid reply the extracted string and the current
         * filename are saved together through Images.saveImageIdName into imageDb.
         */
        private void checkForFileIds() {

            // Check for File Id
            if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
                DataSetF results = getFileIds();
                if (isResponseValid(results)) {
                    Images.saveImageIdName(results.getExtractedString(), filename, imageDb);
                } else {
                    errorMessage = com.vallero.support.Error.processErrors(results);
                }
            }
        }

        private DataSetF getFileIds() {
            DataSetF fileIds;
            // Create JSON Object
            String strJson = CreateJSONObject.findFileIds(getActivity().getApplicationContext());
            // Send to Server
            String sTemplate = WS.f_template(strJson);
            HttpResponse response = ServerRequest.sendToServer(sTemplate);
            // return parsed response
            fileIds = ServerRequest.parseResponse(response);

            return fileIds;
        }
    }

    // -------------------- Submit Request End --------------------

    // -------------------- Start Add Image--------------------

    class AddImage extends AsyncTask<Void, String, Void> {

        HttpResponse response = null;
        String errorMessage = "";

        @Override
        protected void onPreExecute() {
            // Same reuse rule as the request dialogs, applied to the image dialog.
            if (imageProgress != null) {
                if (!imageProgress.isShowing()) {
                    imageProgress = ProgressDialog.show(getActivity(),
                            "Contacting Server", "Preparing Image for upload.");
                }
            } else {
                imageProgress = ProgressDialog.show(getActivity(),
                        "Contacting Server", "Preparing Image for upload.");
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Check for anonymous activation
            if (Prefs.getBoolean(getActivity().getApplicationContext(), "EnableAnonymousRequests")) {

                if (!Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "ServiceTokenExpiration"))) {
                    Token.serviceToken(getActivity().getApplicationContext());
                }
                // Proceed with service token
                sendFile(Prefs.getString(getActivity().getApplicationContext(), "ServiceToken"));

            } else if (!Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
                // redirect to sign in page
                errorMessage = "Token error";
                goToSignIn();
            } else {

                // Proceed with normal token
                sendFile(Prefs.getString(getActivity().getApplicationContext(), "Token"));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            // Both branches dismiss the dialog and clear its flag; only success hides the picker
            // buttons and marks the upload complete.
            if (errorMessage.equals("")) {
                imageProgress.dismiss();
                isimageProgressShowing = false;
                Toast.makeText(getActivity().getApplicationContext(),
                        "Image upload successful.", Toast.LENGTH_SHORT).show();

                imageUploadComplete = true;
                txtSuccess.setVisibility(View.VISIBLE);
                btnCamera.setVisibility(View.GONE);
                btnGallery.setVisibility(View.GONE);
            } else {
                imageProgress.dismiss();
                isimageProgressShowing = false;
                Toast.makeText(getActivity().getApplicationContext(),
                        errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            imageProgress.setMessage(values[0]);
        }

        /**
         * A gallery Uri is decoded to a Bitmap, recompressed as JPEG at quality 80 and Base64
         * encoded with DEFAULT flags, which insert line breaks; without a Uri the camera file at
         * wr.PictureDirectory is encoded by CreateJSONObject.ImageAsBase64.
         */
        private void sendFile(String token) {

            try {

                if (imageUri != null) {
                    out = new ByteArrayOutputStream();
                    getBitmapFromUri(imageUri).
                            compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
                    myPicture = out.toByteArray();
                    out.flush();
                    imageBytes = android.util.Base64.encodeToString(myPicture,
                            android.util.Base64.DEFAULT);
                } else {
                    imageBytes = CreateJSONObject.ImageAsBase64(wr.PictureDirectory);
                }

                // Create JSON Object
                String strJson = CreateJSONObject.createTempFile(token, imageBytes, filename);
                // An empty JSON string from the builder is treated as an unreadable image, and
                // nothing is sent.
                if (strJson.length() > 0) {
                    // Send to server
                    String template = WS.f_template(strJson);
                    publishProgress("Uploading Image...");
                    HttpResponse response = ServerRequest.sendToServer(template);
                    // Parse response
                    DataSetF responseData = ServerRequest.parseResponse(response);
                    // Valid Response
                    if (isResponseValid(responseData)) {
                        // Save File Id for future use
                        try {
                            // The reply's extracted string must be JSON with a Guid, stored under
                            // both wrFileGuid and wrGuid; a missing Guid turns into the exception
                            // text as the error.
                            JSONObject image = new JSONObject(responseData.getExtractedString());
                            Prefs.setString(getActivity().getApplicationContext(), "wrFileGuid", image.getString("Guid"));
                            Prefs.setString(getActivity().getApplicationContext(), "wrGuid", image.getString("Guid"));
                        } catch (JSONException e) {
                            errorMessage = e.toString();
                        }
                    } else {
                        errorMessage = com.vallero.support.Error.processErrors(responseData);
                    }
                } else {
                    errorMessage = "Could not load image";
                }

            } catch (Exception e) {
                errorMessage = "Could not load image";
            }

        }
    }

    /**
     * The timestamped name uses Locale.US so the digits stay ASCII, and it is kept in Prefs
     * because onActivityResult reads it back from there.
     */
    private void cameraImage() {
        try {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat timeStampFormat =
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            Date now = new Date();
            filename = "IMG_"
                    + timeStampFormat.format(now) + ".jpg";

            Prefs.setString(getActivity().getApplicationContext(), "crPictureName", filename);

            // Get image from camera
            Intent i = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);

            // The directory must exist before the camera app writes the photo into it.
            Settings.IMAGE_PATH.mkdirs();

            File f = new File(
                    Settings.IMAGE_PATH.toString(), Prefs.getString(getActivity().getApplicationContext(),
                    "crPictureName"));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                i.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getActivity(), "com.vallero.Citizen.SanLeandro.provider", f));
            } else {
                i.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(f));
            }

            // With no app able to take a picture, nothing starts and the form stays as it is.
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(i, REQUEST_CAMERA);
            }

        } catch (SecurityException e) {
            Toast.makeText(getActivity(),
                    R.string.no_camera_permission,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("error cameraImage", e.toString());
        }
    }

    /**
     * A fresh name is generated here too, since sendFile passes filename with the gallery image.
     * KitKat and later use the document picker with read and persistable grants; older releases
     * use ACTION_PICK through a chooser, both under the same request code.
     */
    private void galleryImage() {
        // Create Image name
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.US);
        Date now = new Date();
        filename = "IMG_" + timeStampFormat.format(now)
                + ".jpg";

        Prefs.setString(getActivity().getApplicationContext(), "crPictureName", filename);
        // Create intent and choose photos to be the data
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            startActivityForResult(intent, GALLERY_SELECT_SAF);
        } else {
            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(
                    Intent.createChooser(i, "Select File"),
                    GALLERY_SELECT_SAF);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // filename is restored from Prefs, where cameraImage or galleryImage stored it before
        // leaving.
        filename = Prefs.getString(getActivity().getApplicationContext(), "crPictureName");

        try {
            if (resultCode == Activity.RESULT_OK) {
                // For the camera, imageUri is cleared, the photo is found and scaled, and only a
                // jpg or jpeg name is uploaded.
                if (requestCode == REQUEST_CAMERA) {
                    // A camera image is read from its file, not from an earlier gallery pick
                    imageUri = null;
                    getCameraImage();
                    if (validateImageExtension()) {
                        // Add image
                        new AddImage().execute();
                    }
                }
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery pick is uploaded from its Uri without an extension check; a null
                    // result Intent throws here and ends in the catch below, which only logs.
                    if (requestCode == GALLERY_SELECT_SAF) {
                        imageUri = data.getData();
                        // Add image
                        new AddImage().execute();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("error onActivityResult", e.toString());
        }
    }

    /**
     * Whatever Images.getFileExtension returns for filename must equal jpg or jpeg, ignoring case;
     * IMG_x.JPG passes, while a png extension shows a toast and returns false.
     */
    private boolean validateImageExtension() {
        boolean isValid = false;
        String ext = Images.getFileExtension(filename);
        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            isValid = true;
        } else {
            Toast.makeText(getActivity(),
                    "JPEG or JPG files only.\nPlease choose another image",
                    Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }

    /**
     * Looks for the file named filename in the image directory; with no match f is left as the
     * directory itself. File.listFiles returns null when the directory cannot be read, which
     * throws into the catch of onActivityResult.
     */
    private void getCameraImage() {

        File f = new File(Settings.IMAGE_PATH.toString());
        for (File temp : f.listFiles()) {
            if (temp.getName().equals(filename)) {
                f = temp;
                break;
            }
        }

        try {
            // A failed scale is only printed, leaving PictureDirectory as it was, and filename is
            // then taken from that path.
            wr.PictureDirectory = Images.scaleCameraImage(filename, f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        filename = Images.getImageName(wr.PictureDirectory);
    }

    /**
     * Copies the selected label into s.StringWorkTypes each time the spinner selection changes,
     * including when setAdapter first selects the placeholder.
     */
    public class OnIssuesListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> view, View row, int rowPos,
                                   long arg3) {
            s.StringWorkTypes = spinnerIssue.getSelectedItem().toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    }

    /**
     * The dialog is kept in a field so onSaveInstanceState can detect and dismiss it; Submit
     * starts CreateCitizenRequest despite the duplicate, Cancel just closes it and leaves the form
     * filled in.
     */
    private void showMessage() {

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_duplicate_request);

        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new CreateCitizenRequest().execute();
                dialog.dismiss();
                isDialogShowing = false;
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isDialogShowing = false;
            }
        });

        dialog.show();
    }


    /**
     * All four checks must pass: an extracted string other than none, a security status of
     * success, hasErrors not true, and non-empty data; a status of InvalidToken alone makes it
     * false.
     */
    protected boolean isResponseValid(DataSetF data) {
        // filter extracted string
        // filter security status
        // filter has errors
        // filter data
        boolean valid = false;
        if (!data.getExtractedString().equals("none")) {
            if (data.getSecurityStatus().equalsIgnoreCase("success")) {
                if (!data.getHasErrors().equalsIgnoreCase("true")) {
                    if (!data.getData().equals("")) {
                        valid = true;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Appends one line per failed check, so an extracted string of none with empty data yields two
     * lines; a security failure other than invalidtoken adds nothing.
     */
    protected String processErrors(DataSetF data) {

        StringBuilder validationMessage = new StringBuilder();

        // Check if results were returned
        if (data.getExtractedString().equals("none")) {
            validationMessage.append("No result in web service response\n");
        }
        // Check security status
        if (!data.getSecurityStatus().equalsIgnoreCase("success")) {
            if (data.getSecurityStatus().equalsIgnoreCase("invalidtoken")) {
                validationMessage.append("Invalid Token\n");
            }
        }
        // Check error report
        if (data.getHasErrors().equalsIgnoreCase("true")) {
            validationMessage.append(data.getErrors()).append("\n");
        }
        //check data
        if (data.getData().equals("")) {
            validationMessage.append("No information returned from web service");
        }

        return validationMessage.toString();
    }

    /**
     * The descriptor is opened read-only through the content resolver, which throws
     * FileNotFoundException, an IOException, for an unknown Uri; BitmapFactory returns null when
     * the data cannot be decoded.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }
}
