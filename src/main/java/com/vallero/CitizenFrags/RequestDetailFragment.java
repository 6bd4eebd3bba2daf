/*
 * Shows one citizen request with its details, notes and a three-column grid of photo thumbnails,
 * and lets the user attach a note or a camera or gallery photo. Request fields come from Prefs,
 * notes from the local notes table, and thumbnail paths from the launching intent's "imagePaths"
 * extra. Uploads run in the AddImage and AddNote AsyncTasks, which post to the server, refresh the
 * local tables on the worker thread, then redraw thumbnails or notes in onPostExecute. The
 * fragment is retained: onSaveInstanceState records which dialogs were up and dismisses them, and
 * onActivityCreated reopens them on the new activity. Header and menu clicks go through onClick to
 * screen switches that usually pass Settings along and finish this activity.
 */
package com.vallero.CitizenFrags;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.MyRequests;
import com.vallero.CitizenApp.RequestMap;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.Request;
import com.vallero.Data.User;
import com.vallero.sqlite.FindCitizenRequestSQL;
import com.vallero.sqlite.ImageIdSQL;
import com.vallero.sqlite.ImageSQL;
import com.vallero.sqlite.NotesSQL;
import com.vallero.support.FindCitizenRequest;
import com.vallero.support.Images;
import com.vallero.support.Notes;
import com.vallero.support.Settings;
import com.vallero.support.Validate;
import com.vallero.support.WorkRequest;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.WS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDetailFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "Status";
	
	// region Button Controls
	private Button btnHome;
	private Button btnRequest;
	private Button btnRequests;
	private Button btnCamera;
	private Button btnGallery;
	private Button btnNote;
	// endregion

	// region TextView Controls
	private TextView crID;
	private TextView crPosted;
	private TextView crRequest;
	private TextView crAddress;
	private TextView crStatus;
	private TextView crDescription;
	private TextView copyright;
	// endregion
	
	// region Header Textviews
	private TextView h_signIn;
	private TextView h_signOut;
	private TextView h_account;
	private TextView h_user;
	// endregion

	// region LinearLayout Controls
	private LinearLayout notes;
	private LinearLayout thumbnails;
	private TableLayout thumbnailTable;
	private LinearLayout header;
	// endregion

	// region Database Objects
	FindCitizenRequestSQL findCitizenRequestDb;
	ImageIdSQL imageIdDb;
	NotesSQL notesDb;
	ImageSQL imageDb;
	// endregion

	// region Classes
	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	FindCitizenRequest cr = new FindCitizenRequest();
	Notes n = new Notes();
	// endregion

	// region Dialogs
	private Dialog noteDialog = null;
	private ProgressDialog updateNotesProgress = null;
	private ProgressDialog addImageProgress = null;
	private ProgressDialog addNoteProgress = null;
	
	/**
	 * Kept so onSaveInstanceState can tell that a photo popup was opened; a Builder has no
	 * isShowing, so selectedThumbnail is checked as well.
	 */
	AlertDialog.Builder imageDialog = null;
	// endregion

	// region Local Variables
	private String[] imagePaths;
	/**
	 * Text typed in the note dialog; AddNote sends it, and it is copied on save so the dialog can
	 * be refilled after a rotation.
	 */
	private String strNote = "";
	/**
	 * Path of the photo in the full-size popup; the popup's Close button resets it to empty, which
	 * means no popup.
	 */
	private String selectedThumbnail = "";
	private String imageBytes;
	/**
	 * Request key from Prefs "cGuid"; image ids are stored and looked up under it.
	 */
	private String guid = "";
	private String filename;
	/**
	 * Ids read back from imageIdDb for guid; its length sets the size of the rebuilt imagePaths.
	 */
	private String[] imageIDs;
	private String[] updatedThumbPaths = null;
	private String[] updatedImagePaths = null;
	private EditText newNote;
	private TextView noteError;

	private ByteArrayOutputStream out;
	private byte[] myPicture;
	private Uri imageUri;
	Point p;

	/**
	 * Set in onSaveInstanceState for each dialog still showing and read in onActivityCreated to
	 * reopen it.
	 */
	private boolean isUpdateNotesProgressShowing = false;
	private boolean isAddImageProgressShowing = false;
	private boolean isAddNoteProgressShowing = false;
	private boolean isNoteDialogShowing = false;
	private boolean isPhotoPopupShowing = false;
	private int rowCount = 0;

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult.
	 */
	protected static final int REQUEST_CAMERA = 0;
	protected static final int SELECT_FILE = 1;
	// endregion

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, this + ": onCreate()");

		// The fragment is kept across a configuration change, so a running task reports to it and
		// the flags and typed note survive; dialogs are brought back through the flags.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_request_detail, container, false);

		// Order matters here. getViews fills header before setHeader adds to it, and setHeader
		// fills the h_ views before listeners are set on them. loadInstance sets imagePaths before
		// displayThumbnails uses it, and setDatabaseObjects opens notesDb before displayUserNotes
		// reads it.
		getViews(view);
		setHeader();
		setOnClickListeners();
		loadInstance(savedInstanceState);
		setDatabaseObjects();
		checkLoginStatus();

		// Each display step is guarded on its own, so one failure, such as a "crDate" that is not
		// a number, still lets the notes and thumbnails draw.
		try {
			displayRequestId();
		} catch (Exception e) {e.printStackTrace();}

		try {
			displayUserNotes();
		} catch (Exception e) {e.printStackTrace();}

		try {
			displayThumbnails(imagePaths);
		} catch (Exception e) {e.printStackTrace();}

		setCopyright();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		s.LoadFromInstanceState(savedInstanceState);

		// The old dialogs were dismissed with the old activity, so each flagged one is shown again
		// on the new one. A running task's onPostExecute dismisses whichever instance the field
		// holds then.
		if(isAddImageProgressShowing){
			addImageProgress = ProgressDialog.show(getActivity(), "Contacting Server", "Uploading Image...");
		}
		if(isAddNoteProgressShowing){
			addNoteProgress = ProgressDialog.show(getActivity(), "Contacting Server", "Uploading Note...");
		}
		if(isUpdateNotesProgressShowing){
			updateNotesProgress = ProgressDialog.show(getActivity(), "Contacting Server", "Updating...");
		}
		// addNote builds a fresh dialog and a new newNote view, so the text saved in strNote is
		// put back into it.
		if(isNoteDialogShowing){
			addNote(getActivity());

			if(noteDialog != null){
				newNote.setText(strNote);
			}
		}
		// isPhotoPopupShowing is not in the reset below; it stays true until the popup's Close
		// button clears it.
		if(isPhotoPopupShowing){
			loadPhoto(selectedThumbnail);
		}
		// Set again by onSaveInstanceState only for dialogs still up then
		isAddImageProgressShowing = isAddNoteProgressShowing = isUpdateNotesProgressShowing = isNoteDialogShowing = false;
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// wr and s are both written; loadInstance reads both back when the view is rebuilt.
		super.onSaveInstanceState(outState);
		wr.SaveToInstanceState(outState);

		// Each visible dialog is flagged and dismissed before its activity goes away; the flags
		// outlive the rotation because the instance is retained.
		if(updateNotesProgress != null && updateNotesProgress.isShowing()){
			isUpdateNotesProgressShowing = true;
			updateNotesProgress.dismiss();
		}
		if(addImageProgress != null && addImageProgress.isShowing()){
			isAddImageProgressShowing = true;
			addImageProgress.dismiss();
		}
		if(addNoteProgress != null && addNoteProgress.isShowing()){
			isAddNoteProgressShowing = true;
			addNoteProgress.dismiss();
		}
		if(noteDialog != null && noteDialog.isShowing()){
			isNoteDialogShowing = true;
			strNote = newNote.getText().toString();
			noteDialog.dismiss();
		}
		// The popup counts as up whenever a builder exists and its path has not been cleared by
		// Close.
		if(imageDialog != null && !selectedThumbnail.equals("")){
			isPhotoPopupShowing = true;
		}
		s.SaveToInstanceState(outState);
	}

	/**
	 * Binds every view field; all later setup methods use these fields, so this has to run first.
	 */
	private void getViews(View view){
		this.notes = (LinearLayout) view.findViewById(R.id.NotesLayout);
		this.thumbnails = (LinearLayout) view.findViewById(R.id.ImageLayout);
		this.thumbnailTable = (TableLayout) view.findViewById(R.id.tblImage);
		this.crID = (TextView) view.findViewById(R.id.RequestIDA);
		this.crPosted = (TextView) view.findViewById(R.id.PostedA);
		this.crRequest = (TextView) view.findViewById(R.id.RequestTypeA);
		this.crAddress = (TextView) view.findViewById(R.id.AddressA);
		this.crStatus = (TextView) view.findViewById(R.id.StatusA);
		this.crDescription = (TextView) view.findViewById(R.id.DescriptionA);
		this.header = (LinearLayout) view.findViewById(R.id.header);
		this.btnNote = (Button) view.findViewById(R.id.btnNote);
		this.btnRequests = (Button) view.findViewById(R.id.btnRequests);
		this.btnRequest = (Button) view.findViewById(R.id.btnRequest);
		this.btnCamera = (Button) view.findViewById(R.id.btnCamera);
		this.btnGallery = (Button) view.findViewById(R.id.btnGallery);
		this.btnHome = (Button) view.findViewById(R.id.btnHome);
		this.copyright = (TextView) view.findViewById(R.id.copyright);
	}
	
	/**
	 * Inflates the header layout without attaching it, takes its h_ views, then adds it to the
	 * header container so those fields point at the displayed children.
	 */
	private void setHeader() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View view = inflater.inflate(R.layout.header, header, false);
		
		this.h_signIn = (TextView) view.findViewById(R.id.h_signin);
		this.h_signOut = (TextView) view.findViewById(R.id.h_signout);
		this.h_account = (TextView) view.findViewById(R.id.h_account);
		this.h_user = (TextView) view.findViewById(R.id.h_user);
		
		header.addView(view);
	}

	private void setOnClickListeners(){
		this.btnNote.setOnClickListener(this);
		this.btnRequests.setOnClickListener(this);
		this.btnRequest.setOnClickListener(this);
		this.btnCamera.setOnClickListener(this);
		this.btnGallery.setOnClickListener(this);
		this.btnHome.setOnClickListener(this);
		this.h_signIn.setOnClickListener(this);
		this.h_signOut.setOnClickListener(this);
		this.h_account.setOnClickListener(this);
	}

	/**
	 * imagePaths always comes from the launching intent, even after a rotation. wr and s come from
	 * the saved bundle when there is one, otherwise from the same intent extras.
	 */
	private void loadInstance(Bundle saved){
		Bundle bun = getActivity().getIntent().getExtras();
		imagePaths = bun.getStringArray("imagePaths");

		if(saved != null){
			wr.LoadFromInstanceState(saved);
			s.LoadFromInstanceState(saved);
		} else {
			wr.LoadFromInstanceState(bun);
			s.LoadFromInstanceState(bun);
		}
	}
	
	/**
	 * Each helper gets the application context, which outlives this activity.
	 */
	private void setDatabaseObjects(){
		// Initialize the database.
		this.findCitizenRequestDb = new FindCitizenRequestSQL(getActivity().getApplicationContext());
		this.imageIdDb = new ImageIdSQL(getActivity().getApplicationContext());
		this.notesDb = new NotesSQL(getActivity().getApplicationContext());
		this.imageDb = new ImageSQL(getActivity().getApplicationContext());
	}

	/**
	 * A valid "TokenExpiration" shows the user name, account and sign-out links; otherwise only
	 * sign-in is made visible and the others keep the layout's visibility.
	 */
	private void checkLoginStatus(){
		// Check login status to display appropriate links in header
		if(Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))){
			h_user.setVisibility(View.VISIBLE);
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);
			h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName") + " |");
		}else{
			h_signIn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * "crDate" is read as epoch milliseconds; 0 formats as "01/01/1970 12:00:00 AM" on a device
	 * set to UTC, since hh is the 12-hour clock and a adds AM or PM.
	 */
	@SuppressLint("SimpleDateFormat")
	private void displayRequestId() {

		// Formatters enable internal formatting of strings for dates
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

		// Date must be parsed
		long millis = Long.parseLong(Prefs.getString(getActivity().getApplicationContext(), "crDate"));
		Date date = new Date(millis);

		// Populate the request details
		this.crID.setText(Prefs.getString(getActivity().getApplicationContext(), "crId"));
		this.crPosted.setText(formatter.format(date));
		this.crRequest.setText(Prefs.getString(getActivity().getApplicationContext(), "crWorkTypeName"));
		this.crAddress.setText(Prefs.getString(getActivity().getApplicationContext(), "crAddress"));
		this.crStatus.setText(Prefs.getString(getActivity().getApplicationContext(), "crStatus"));
		this.crDescription.setText(Prefs.getString(getActivity().getApplicationContext(), "crDescription"));

		guid = Prefs.getString(getActivity().getApplicationContext(), "cGuid");

		s.reload = false;
	}

	/**
	 * Clears the notes area and inflates one row per stored note. Notes are read by 1-based
	 * position, so a count of 3 reads notes 1, 2 and 3. Each one is assigned to the shared field
	 * n, which AddNote later uses to save a fresh list.
	 */
	private void displayUserNotes(){
		View view;

		this.notes.removeAllViews();

		rowCount = notesDb.getCount();

		for(int i=0; i < rowCount; i++) {

			n = notesDb.getNote(i+1);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			view = inflater.inflate(R.layout.details_note, this.notes, false);

			TextView user = (TextView) view.findViewById(R.id.noteUser);
			TextView date = (TextView) view.findViewById(R.id.noteDate);
			TextView description = (TextView) view.findViewById(R.id.noteDescription);

			user.setText(n.getUsername());
			date.setText(s.convertTicksToDateNote(n.getDatePosted()));	// Date must be parsed

			description.setText(n.getNote());

			this.notes.addView(view);
		}
	}

	/**
	 * Lays the paths out three per TableRow: a row starts when i % 3 is 0 and is added when (i +
	 * 1) % 3 is 0. With 5 paths, the row of i 0 to 2 is added at i = 2, and the row of i 3 and 4
	 * is added after the loop because isRowAdded is false. With 6 paths the last row is added
	 * inside the loop and nothing is added after it. A path that fails to decode still uses up its
	 * slot count, so its row just holds fewer images. An empty array draws nothing and leaves
	 * imagePaths as it was.
	 */
	private void displayThumbnails(String[] path){
		Bitmap bitmap = null;
		List<String> foundImages = new ArrayList<String>();

		this.thumbnails.removeAllViews();
		this.thumbnailTable.removeAllViews();

		if(path.length > 0) {

			boolean isRowAdded = false;
			int rowMargin = 15;
			this.thumbnails.setPadding(0,rowMargin,0,0);

			TableRow tr = new TableRow(getActivity());
			TableRow.LayoutParams rowParams;

			rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			tr.setLayoutParams(rowParams);

			for(int i=0; i < path.length; i++){

				isRowAdded = false;
				final ImageView imgPhoto;

				if(i % 3 == 0){
					tr = new TableRow(getActivity());
					tr.setLayoutParams(rowParams);
				}

				// A sample size of 2 decodes at half width and half height, a quarter of the
				// pixels, before the fixed 250 by 250 scale, which does not keep the aspect ratio.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				bitmap = BitmapFactory.decodeFile(path[i], options);

				if(bitmap != null){

					// Scale the decoded image down to thumbnail size
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 250, 250, false);
					bitmap.recycle();

					imgPhoto = new ImageView(getActivity());
					imgPhoto.setImageBitmap(scaled);

					// The id is the position among the decoded paths. photoPopup finds the pressed
					// thumbnail by looking up this id and reads imagePaths at the same position.
					imgPhoto.setId(foundImages.size());
					imgPhoto.setPadding(10, 10, 10, 10);
					imgPhoto.setClickable(true);
					imgPhoto.setOnClickListener(photoPopup);

					tr.addView(imgPhoto);

					foundImages.add(path[i]);
				}

				// Adds the row after its third slot.
				if((i+1) % 3 == 0){
					thumbnailTable.addView(tr);
					isRowAdded = true;
				}
			}

			if(isRowAdded == false){
				thumbnailTable.addView(tr);
			}

			this.thumbnails.addView(thumbnailTable);
			// Keeps only the decoded paths, in grid order. For paths a, b and c where b fails, ids
			// 0 and 1 go to a and c, and imagePaths becomes a and c.
			imagePaths = foundImages.toArray(new String[foundImages.size()]);
		}
	}

	private void setCopyright(){
		this.copyright.setText(Html.fromHtml(Settings.strCopyright));
		this.copyright.setClickable(true);
		this.copyright.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id. Thumbnails are not handled here; they use photoPopup.
		switch(v.getId()) {
		
		// region Upper Menu
		case R.id.btnCamera:
			cameraImage();
			break;
		case R.id.btnGallery:
			galleryImage();
			break;
		case R.id.btnRequests:
			goToMyRequests();
			break;
		case R.id.btnHome:
			goToHome();
			break;
		case R.id.btnRequest:
			goToNewRequest();
			break;
		case R.id.btnNote:
			addNote(getActivity());
			break;
		// endregion
				
		// region Header Menu
		case R.id.h_account:
			goToAccountSettings();
			break;
		case R.id.h_signin:
			goToSignIn();
			break;
		case R.id.h_signout:
			signOut();
			break;
		// endregion
		}
	}
	
	/**
	 * Unlike the other menu targets, going home keeps the current request data.
	 */
	private void goToHome() {
		Intent i = new Intent(getActivity(), MainActivity.class);
		startNextActivity(i);
	}
	
	private void goToNewRequest() {
		Intent i = new Intent(getActivity(), RequestMap.class);
		
		Request.clearCurrentRequest(getActivity().getApplicationContext());
		startNextActivity(i);
	}
	
	private void goToMyRequests() {
		Intent i = new Intent(getActivity(), MyRequests.class);
		
		Request.clearCurrentRequest(getActivity().getApplicationContext());
		startNextActivity(i);
	}
	
	private void goToSignIn(){
		Intent i = new Intent(getActivity(), SignIn.class);
		
		Request.clearCurrentRequest(getActivity().getApplicationContext());
		startNextActivity(i);
	}
	
	/**
	 * Clears the local database, client, user and request data, then opens MainActivity without
	 * adding Settings to the intent, and finishes this activity.
	 */
	private void signOut() {
		
		this.s.clearDatabase(getActivity());
		Client.clearClientData(getActivity().getApplicationContext());
		User.clearUserData(getActivity().getApplicationContext());
		Request.clearCurrentRequest(getActivity().getApplicationContext());
		
		Intent i = new Intent(getActivity(), MainActivity.class);
		startActivity(i);
		getActivity().finish();
	}
	
	private void goToAccountSettings() {
		Intent i = new Intent(getActivity(), UpdateAccount.class);
		
		Request.clearCurrentRequest(getActivity().getApplicationContext());
		startNextActivity(i);
	}
	
	/**
	 * Settings travel in the intent so the next screen can load them, and this activity is
	 * finished so Back does not return to it.
	 */
	private void startNextActivity(Intent i){
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	/**
	 * Builds a new dialog on each call and replaces the newNote and noteError fields. Attach with
	 * blank or whitespace-only text shows the error and keeps the dialog open. With a valid token
	 * and a network it starts AddNote, which reads strNote, and closes the dialog. With no network
	 * it shows a toast and stays open. An expired token clears user data and goes to sign in.
	 */
	private void addNote(Activity context){
		Button btnAttach, btnCancel;

		this.noteDialog = new Dialog(context);
		this.noteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.noteDialog.setContentView(R.layout.popup_note);

		this.newNote = (EditText) this.noteDialog.findViewById(R.id.note);
		this.noteError = (TextView) this.noteDialog.findViewById(R.id.noteRequired);

		btnAttach = (Button) this.noteDialog.findViewById(R.id.btnAttachNote);
		btnCancel = (Button) this.noteDialog.findViewById(R.id.btnCancelNote);

		btnAttach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				strNote = newNote.getText().toString();

				if(strNote.trim().equals("")){
					noteError.setVisibility(View.VISIBLE);
				} else {
					getActivity().getApplicationContext();
					if(Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(),"TokenExpiration"))){
						if(Settings.isNetworkConnected(getActivity())){
							new AddNote().execute();
							noteDialog.dismiss();
							isNoteDialogShowing = false;
						} else {
							showToast("No network connection detected.\nPlease check your connection and try again.");
						}
					} else {
						User.clearUserData(getActivity().getApplicationContext());
						goToSignIn();
					}
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				noteDialog.dismiss();
				isNoteDialogShowing = false;
			}
		});

		this.noteDialog.show();
	}

	/**
	 * Scans ids 0 up to imagePaths.length - 1 in the table and opens the pressed one; this depends
	 * on displayThumbnails giving each view its index in imagePaths as id.
	 */
	View.OnClickListener photoPopup = new View.OnClickListener(){
		public void onClick(View v) {
			for(int i=0; i < imagePaths.length; i++){
				if(thumbnailTable.findViewById(i).isPressed()){
					selectedThumbnail = imagePaths[i];
					loadPhoto(selectedThumbnail);
					isPhotoPopupShowing = true;
					break;
				}
			}
		}
	};

	/**
	 * Same lookup as photoPopup, but over the thumbnails layout, with updatedThumbPaths giving the
	 * count and updatedImagePaths the path.
	 */
	View.OnClickListener updatePhotoPopup = new View.OnClickListener(){
		public void onClick(View v) {
			for(int i=0; i < updatedThumbPaths.length; i++){
				if(thumbnails.findViewById(i).isPressed()){
					selectedThumbnail = updatedImagePaths[i];
					loadPhoto(selectedThumbnail);
					isPhotoPopupShowing = true;
					break;
				}
			}
		}
	};

	/**
	 * Decodes the whole file without sampling and shows it in an AlertDialog built from
	 * popup_image. Close clears selectedThumbnail and the flag, so a later save does not reopen
	 * it.
	 */
	protected void loadPhoto(String filePath){
		Bitmap bitmap = BitmapFactory.decodeFile(filePath); 
		ImageView im = new ImageView(getActivity());
		im.setImageBitmap(bitmap);

		this.imageDialog = new AlertDialog.Builder(getActivity());
		
		getActivity();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_image, (ViewGroup) getActivity().findViewById(R.id.imagepopup));
		ImageView image = (ImageView) layout.findViewById(R.id.fullimage);

		image.setImageDrawable(im.getDrawable());
		this.imageDialog.setView(layout);
		this.imageDialog.setPositiveButton(getActivity().getString(R.string.btnClose),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				selectedThumbnail = "";
				isPhotoPopupShowing = false;
			}
		});

		this.imageDialog.create();
		this.imageDialog.show();
	}

	@SuppressLint("SimpleDateFormat")
	private void cameraImage(){
		
		try {
			this.filename = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
			Prefs.setString(getActivity().getApplicationContext(), "crPictureName", this.filename);
			Prefs.setString(getActivity().getApplicationContext(), "cGuid", guid);
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Settings.IMAGE_PATH.mkdirs();

			File f = new File(Settings.IMAGE_PATH.toString(), Prefs.getString(getActivity().getApplicationContext(), "crPictureName"));
			
			if (Build.VERSION.SDK_INT >= 24) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
						getActivity(), "com.vallero.Citizen.SanLeandro.provider", f));
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			}
			
			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivityForResult(intent, REQUEST_CAMERA);
			}			
		} catch(SecurityException e){
			showToast(getString(R.string.no_camera_permission));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * From API 19 the system document picker is used with read and persistable grants; older
	 * versions use ACTION_PICK on external images through a chooser. The generated name becomes
	 * the upload's file name.
	 */
	private void galleryImage() {
		this.filename = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		Prefs.setString(getActivity().getApplicationContext(), "crPictureName", filename);

		if (Build.VERSION.SDK_INT >= 19) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("image/*");
			startActivityForResult(intent, SELECT_FILE);
		}
		else {
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i,"Select File"), SELECT_FILE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		filename = Prefs.getString(getActivity().getApplicationContext(), "crPictureName");
		
		try {
			super.onActivityResult(requestCode, resultCode, data);
			Activity activity = getActivity();

			if (resultCode == Activity.RESULT_OK) {

				if (requestCode == REQUEST_CAMERA) {
					// A camera image is read from its file, not from an earlier gallery pick
					imageUri = null;
					getCameraImage();

					if(validateImageExtension()){
						new AddImage().execute();
					}
				} else if (requestCode == SELECT_FILE) {
					imageUri = data.getData();

					new AddImage().execute();
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Looks in IMAGE_PATH for the file named filename; if none matches, f stays the folder itself.
	 * The scaled image's path goes into wr.PictureDirectory and filename is taken from it. If the
	 * folder cannot be listed, listFiles returns null, the loop throws, and onActivityResult's
	 * catch means no upload starts.
	 */
	private void getCameraImage(){
		File f = new File(Settings.IMAGE_PATH.toString());

		for(File temp : f.listFiles()) {
			if(temp.getName().equals(filename)){
				f = temp;
				break;
			}
		}

		try {
			wr.PictureDirectory = Images.scaleCameraImage(this.filename, f);
		} catch (Exception e) {e.printStackTrace();}

		this.filename = Images.getImageName(wr.PictureDirectory);
	}

	/**
	 * The check ignores case: "photo.JPEG" passes, while "photo.png" shows a toast and returns
	 * false.
	 */
	private boolean validateImageExtension(){
		boolean isValidImage = false;
		String ext = Images.getFileExtension(filename);

		if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")){
			isValidImage = true;
		} else {
			showToast("JPEG or JPG files only.\nPlease choose another image");
		}

		return isValidImage;
	}
	
	/**
	 * For {"Id":"42"} this returns "42"; bad JSON or a missing "Id" key returns "".
	 */
	private String getImageId(String data){
		
		String ID = "";
		
		try{
			// The image file id is returned from the server as a JSON object with an "Id" field.
			JSONObject temp = new JSONObject(data);	
			ID = temp.getString("Id");
		} catch(JSONException e){
			e.printStackTrace();
		}
		
		return ID;
	}

	/**
	 * Uploads one image. onPreExecute shows progress. doInBackground checks the token, uploads
	 * through createFile, then fetches the request's file ids and saves them locally with
	 * saveImageData. onPostExecute redraws the thumbnails or shows the error.
	 */
	private class AddImage extends AsyncTask<Void, String, Void> {
		private String errorMessage = "";
		// Taken while attached; getActivity() is null while a rotation re-attaches the fragment
		private Context c;
		
		/**
		 * A new progress dialog is shown only if none is already showing, such as one reopened by
		 * onActivityCreated.
		 */
		protected void onPreExecute() {
			c = getActivity().getApplicationContext();
			if(addImageProgress != null){
				if(!addImageProgress.isShowing()){
					addImageProgress = ProgressDialog.show(getActivity(), "Uploading Image", "");
				}
			} else {
				addImageProgress = ProgressDialog.show(getActivity(), "Uploading Image", "");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			DataSetF image;

			try {
				// Check if the token expired
				if(Settings.isTokenValid(Prefs.getString(c,"TokenExpiration"))){
					
					// Upload the file
					publishProgress("Preparing Image");
					// createFile can set errorMessage itself, for a failed SD write, and returns
					// null on any exception, which leads to "Unable to load image." below.
					image = createFile(c);
	
					// Save image data
					if(errorMessage.length() <= 0){
						
						if(image != null){
							if(Validate.isResponseValid(image)){
								
								DataSetF fileIds = findFileIds();
						
								if(Validate.isResponseValid(fileIds)){
									saveImageData(fileIds);
								} else {
									errorMessage = com.vallero.support.Error.processErrors(fileIds);
								}
							} else {
								errorMessage = com.vallero.support.Error.processErrors(image);
							}					
						} else {
							errorMessage = "Unable to load image.";
						}
					}
				} else {
					User.clearUserData(c);
					goToSignIn();
				}
			} catch (Exception e) {
				// Any exception's text becomes the toast message.
				errorMessage = e.toString();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Both branches dismiss the dialog and clear its flag; only success redraws from the
			// rebuilt imagePaths.
			if(errorMessage.equals("")){
				addImageProgress.dismiss();
				isAddImageProgressShowing = false;
				displayThumbnails(imagePaths);
			} else {
				addImageProgress.dismiss();
				isAddImageProgressShowing = false;
				showToast(errorMessage);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first string is shown; a second value such as "Saving" is ignored.
			addImageProgress.setMessage(values[0]);
		}

		/**
		 * A gallery pick is decoded from its Uri, compressed to JPEG at quality 80 and
		 * Base64-encoded. A camera image is read from wr.PictureDirectory, set by getCameraImage.
		 * The bytes go to the server with the token, guid and file name. The "Id" in the reply is
		 * used for a second request, whose data, unless "none", is saved to imageDb and the SD
		 * card.
		 */
		private DataSetF createFile(Context c){
			
			DataSetF image;
			guid = Prefs.getString(c, "cGuid");
			
			try {
				// An image picked from the gallery is read through its content Uri;
				// a camera image is read from its file path.
				if(imageUri != null){
					// Format image
					out = new ByteArrayOutputStream();

					Bitmap bmpPhoto = getBitmapFromUri(imageUri);
					bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 80, out);
					myPicture = out.toByteArray();

					out.flush();

					imageBytes = Base64.encodeToString(myPicture, Base64.DEFAULT);
					wr.PictureDirectory = Settings.IMAGE_PATH + "/" + filename;
					wr.PictureName = filename;
				} else {
					imageBytes = CreateJSONObject.ImageAsBase64(wr.PictureDirectory);
				}

				String strJson = CreateJSONObject.createFile(
						Prefs.getString(c, "Token"), guid, imageBytes, filename);
				String fTemplate = WS.f_template(strJson);
				
				// Send Request to Server
				publishProgress("Uploading Image");
				
				HttpResponse response = ServerRequest.sendToServer(fTemplate);
				image = ServerRequest.parseResponse(response);
				
				// If getImageId returned "", that empty id is what the lookup sends.
				DataSetF imageData = saveImageData(getImageId(image.getExtractedString()));
				
				if(!imageData.getExtractedString().equals("none")){
					// Save to internal database
					Images.saveImageIdName(imageData.getExtractedString(), imageDb);
										
					// Save image to SD
					publishProgress("Saving image to SD card.", "Saving");
					
					// A false result sets errorMessage but still returns the image, so
					// doInBackground skips the file-id step because errorMessage is no longer
					// empty.
					if(!Images.saveImageToSD(imageData.getExtractedString(), imagePaths.length, imagePaths)){
						errorMessage = getString(R.string.no_write_permission);
					}
				}
			} catch(Exception e){
				// Any failure here returns null, so doInBackground reports "Unable to load image."
				// unless an error was already set.
				image = null;
			}
					
			return image;
		}
		
		/**
		 * Opens the Uri read-only through the content resolver, decodes it at full size, then
		 * closes the descriptor. If the data is not an image, the decode gives null and the
		 * compress call in createFile throws, which ends with a null result.
		 */
		private Bitmap getBitmapFromUri(Uri uri) throws IOException {
	        ParcelFileDescriptor parcelFileDescriptor =
	            c.getContentResolver().openFileDescriptor(uri, "r");
	        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
	        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
	        parcelFileDescriptor .close();
	        return image;
	    }

		/**
		 * Asks the server for every file id under guid; the reply is checked in doInBackground
		 * before saveImageData uses it.
		 */
		private DataSetF findFileIds(){
			
			String strJson = CreateJSONObject.findFileIds(
					Prefs.getString(c, "Token"), guid);
			String sTemplate = WS.f_template(strJson);
			HttpResponse response = ServerRequest.sendToServer(sTemplate);
			
			return ServerRequest.parseResponse(response);				
		}
		
		/**
		 * Sends a lookup for one image id and returns the parsed reply; createFile uses it.
		 */
		private DataSetF saveImageData(String imageId){
			String strJson = CreateJSONObject.findImage(c, s, imageId);
			String sTemplate = WS.f_template(strJson);
			HttpResponse response = ServerRequest.sendToServer(sTemplate);
			
			return ServerRequest.parseResponse(response);
		}
		
		/**
		 * Stores the returned ids under guid and maps them to wr.PictureName in imageDb, then
		 * rebuilds imagePaths from the stored ids.
		 */
		private void saveImageData(DataSetF fileIds){
			Images.saveImageIds(fileIds.getExtractedString(), guid, imageIdDb);
			Images.saveImageIdName(fileIds.getExtractedString(), wr.PictureName, imageDb);
		
			// Re-fill the paths array to display all thumbnails
			imageIDs = imageIdDb.getImageIds(guid);
			// The newest upload goes first. The old paths shift one place right and the new
			// picture fills index 0. With 3 old paths and 4 ids on the server, the new array has 4
			// slots and the old entries land in slots 1 to 3. This needs at least one id; with
			// fewer old paths than that, the last slots stay empty.
			String[] temp = imagePaths;
			imagePaths = new String[imageIDs.length];
			System.arraycopy(temp, 0, imagePaths, 1, Math.min(temp.length, imagePaths.length-1));		// Fill up imagePaths array
			imagePaths[0] = wr.PictureDirectory;
		}
	}
	
	/**
	 * Posts strNote to the server. On success it fetches the full note list, replaces the local
	 * notes table and redraws. On any failure it shows the error and reopens the note dialog.
	 */
	private class AddNote extends AsyncTask<Void, String, Void> {
		private String errorMessage = "";
		// Taken while attached; getActivity() is null while a rotation re-attaches the fragment
		private Context c;
		
		@Override
		protected void onPreExecute() {
			c = getActivity().getApplicationContext();
			if(addNoteProgress != null){
				if(!addNoteProgress.isShowing()){
					addNoteProgress = ProgressDialog.show(getActivity(), "Contacting Server", "Adding Note...");
				}
			} else {
				addNoteProgress = ProgressDialog.show(getActivity(), "Contacting Server", "Adding Note...");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			DataSetF note = createNote();
			
			if(Validate.isResponseValid(note)){
				DataSetF findNotes = findNotes();
				
				if(Validate.isResponseValid(findNotes)){
					// The table is emptied first so it holds exactly the server's list, with no
					// rows from an earlier fetch.
					notesDb.deleteNotes();
					n.saveNote(findNotes.getExtractedString(), notesDb);
				} else {
					errorMessage = com.vallero.support.Error.processErrors(findNotes);
				}
			} else {
				errorMessage = com.vallero.support.Error.processErrors(note);
			}
			
			return null;
		}
		
		private DataSetF findNotes(){
			// The notes lookup uses s.crGuid from Settings, not the guid field.
			cr.setGuid(s.crGuid);
			
			String strJson = CreateJSONObject.findNotes(c, cr);
			String template = WS.f_template(strJson);
			HttpResponse response = ServerRequest.sendToServer(template);
			return ServerRequest.parseResponse(response);
		}
		
		private DataSetF createNote(){
			
			// Sends the text captured when Attach was pressed.
			String strJson = CreateJSONObject.createNote(c, s, strNote);
			String template = WS.f_template(strJson);
			
			HttpResponse response = ServerRequest.sendToServer(template);
			return ServerRequest.parseResponse(response);
		}

		@Override
		protected void onPostExecute(Void result) {
			if(errorMessage.equals("")){
				addNoteProgress.dismiss();
				isAddNoteProgressShowing = false;
				displayUserNotes();
			} else {
				addNoteProgress.dismiss();
				isAddNoteProgressShowing = false;
				showToast(errorMessage);
				addNote(getActivity());
			}
		}
	}
	
	private void showToast(String message){
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
}
