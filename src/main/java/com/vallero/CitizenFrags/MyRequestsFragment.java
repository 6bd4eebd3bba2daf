/*
 * Shows the locally stored citizen requests as a list, with a header whose links depend on whether
 * the saved sign-in token is still valid. onCreateView runs its setup in a fixed order: it finds
 * the views, builds the header, sets listeners, restores the shared Settings s, opens the
 * databases, checks the sign-in state and fills the list. Each navigation click copies s into the
 * outgoing intent, starts the next screen and finishes the host activity. Pressing Details, while
 * online, starts a background task that fetches the request's notes and image ids, reuses stored
 * images and downloads the others, then opens RequestDetail with the image paths.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.RequestDetail;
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
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.WS;

/**
 * Lists the citizen's requests that MainActivity stored, one row each. Details makes a request the
 * current one, loads its notes and images and opens RequestDetail with the image paths.
 */
public class MyRequestsFragment extends Fragment implements View.OnClickListener {

	/**
	 * header is the container the separate header layout is added to, and requests receives one
	 * inflated row per stored request.
	 */
	private LinearLayout header, requests;
	private TextView h_signIn, h_signOut, h_account, h_user, copyright;
	private Button btnHome, btnRequest;
	/**
	 * s carries the app state between screens: loadInstance fills it, onSaveInstanceState writes
	 * it out, and startNextActivity copies it into every intent it sends.
	 */
	Settings s = new Settings();
	FindCitizenRequestSQL requestDb;
	ImageIdSQL imageIdDb;
	ImageSQL imageDb;
	NotesSQL notesDb;
	/**
	 * Shared by GetRequestDetails: onPreExecute creates the dialog and onPostExecute dismisses it,
	 * so it is null until a Details press starts a task.
	 */
	private ProgressDialog progressBar = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_requests, container, false);
		// getViews must run before setHeader, because setHeader adds to header; setHeader must run
		// before setOnClickListeners and checkLoginStatus, because the h_ views only exist once
		// the header is inflated.
		getViews(view);
		setHeader();
		setOnClickListeners();
		loadInstance(savedInstanceState);
		// The databases must exist before displayRequests reads requestDb and before any Details
		// press uses the other three.
		createDatabaseObjects();
		checkLoginStatus();
		displayRequests(inflater);
		setCopyright();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving s lets loadInstance restore it after the activity is recreated, instead of
		// reading the launching intent's extras again.
		s.SaveToInstanceState(outState);
	}

	private void getViews(View view) {
		header = (LinearLayout) view.findViewById(R.id.header);
		requests = (LinearLayout) view.findViewById(R.id.llrequests);
		btnHome = (Button) view.findViewById(R.id.btnHome);
		btnRequest = (Button) view.findViewById(R.id.btnRequest);
		copyright = (TextView) view.findViewById(R.id.copyright);
	}

	private void setHeader() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated with header as parent so that it gets that container's layout
		// parameters, but it is not attached until addView below.
		View view = inflater.inflate(R.layout.header, header, false);
		h_signIn = (TextView) view.findViewById(R.id.h_signin);
		h_signOut = (TextView) view.findViewById(R.id.h_signout);
		h_account = (TextView) view.findViewById(R.id.h_account);
		h_user = (TextView) view.findViewById(R.id.h_user);
		header.addView(view);
	}

	private void setOnClickListeners() {
		btnHome.setOnClickListener(this);
		btnRequest.setOnClickListener(this);
		h_signIn.setOnClickListener(this);
		h_signOut.setOnClickListener(this);
		h_account.setOnClickListener(this);
	}

	private void loadInstance(Bundle savedInstanceState) {
		// On first creation there is no saved state, so the extras of the intent that started the
		// host activity supply the state instead.
		if (savedInstanceState != null)
			s.LoadFromInstanceState(savedInstanceState);
		else
			s.LoadFromInstanceState(getActivity().getIntent().getExtras());
	}

	private void createDatabaseObjects() {
		requestDb = new FindCitizenRequestSQL(getActivity().getApplicationContext());
		imageIdDb = new ImageIdSQL(getActivity().getApplicationContext());
		imageDb = new ImageSQL(getActivity().getApplicationContext());
		notesDb = new NotesSQL(getActivity().getApplicationContext());
	}

	private void checkLoginStatus() {
		// When the token is valid, the user name, account and sign-out links are shown and sign-in
		// is hidden. Otherwise only sign-in is made visible, and the other links keep the
		// visibility the layout gives them.
		if (Settings.isTokenValid(Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration"))) {
			h_user.setVisibility(View.VISIBLE);
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);
			// For the user "pat" the header reads "pat |".
			h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName") + " |");
		} else {
			h_signIn.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * saveMyRequests dropped the table before filling it, so the rows are 1 to getCount().
	 */
	private void displayRequests(LayoutInflater inflater) {
		// A count of 0 adds no rows. A count of 3 reads rows 1, 2 and 3.
		int count = requestDb.getCount();
		for (int i = 1; i <= count; i++) {
			// cr is final so that each row's listener captures its own request, not the last one
			// read.
			final FindCitizenRequest cr = requestDb.getRequest(i);
			View row = inflater.inflate(R.layout.details_request, requests, false);
			((TextView) row.findViewById(R.id.crId)).setText(cr.getRequestId());
			((TextView) row.findViewById(R.id.crPosted)).setText(Settings.convertTicksToDate(cr.getCreateDate()));
			((TextView) row.findViewById(R.id.crRequest)).setText(cr.getWorkTypeName());
			((TextView) row.findViewById(R.id.crAddress)).setText(cr.getAddress());
			((TextView) row.findViewById(R.id.crStatus)).setText(cr.getStatus());
			((TextView) row.findViewById(R.id.crDescription)).setText(cr.getDescription());
			row.findViewById(R.id.btnDetails).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each Details button opens the request of the row it sits in.
					showDetails(cr);
				}
			});
			requests.addView(row);
		}
	}

	private void setCopyright() {
		copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here are ignored.
		switch (v.getId()) {
			case R.id.btnHome:
				startNextActivity(new Intent(getActivity(), MainActivity.class));
				break;
			case R.id.btnRequest:
				startNextActivity(new Intent(getActivity(), RequestMap.class));
				break;
			case R.id.h_account:
				startNextActivity(new Intent(getActivity(), UpdateAccount.class));
				break;
			case R.id.h_signin:
				startNextActivity(new Intent(getActivity(), SignIn.class));
				break;
			case R.id.h_signout:
				signOut();
				break;
		}
	}

	private void startNextActivity(Intent i) {
		s.AddToIntent(i);
		startActivity(i);
		// Finishing the host activity removes this screen from the back stack. Both the navigation
		// clicks and a successful details load leave through here.
		getActivity().finish();
	}

	private void signOut() {
		// Sign-out does not go through startNextActivity, so s is not added to the intent and
		// MainActivity starts without these extras.
		s.clearDatabase(getActivity());
		Client.clearClientData(getActivity().getApplicationContext());
		User.clearUserData(getActivity().getApplicationContext());
		Intent i = new Intent(getActivity(), MainActivity.class);
		startActivity(i);
		getActivity().finish();
	}

	private void showDetails(FindCitizenRequest cr) {
		// The chosen request becomes the current one before the network check, so it stays current
		// even when the offline toast is shown instead.
		s.setCurrentRequest(cr);
		Request.setCurrentRequest(getActivity().getApplicationContext(), s);
		if (Settings.isNetworkConnected(getActivity()))
			new GetRequestDetails().execute(cr);
		else
			Toast.makeText(getActivity(), Settings.NO_NETWORK, Toast.LENGTH_LONG).show();
	}

	/*
	 * Loads the request's notes and image ids, reuses the images already saved, downloads the
	 * others and opens the detail screen with their paths.
	 */
	private class GetRequestDetails extends AsyncTask<FindCitizenRequest, String, String[]> {
		/**
		 * An empty string means success. doInBackground sets it and onPostExecute reads it on the
		 * main thread.
		 */
		String errorMessage = "";

		@Override
		protected void onPreExecute() {
			// The dialog is shown before the background work starts, and onPostExecute dismisses
			// it on either outcome.
			progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving Request Details...");
		}

		@Override
		protected String[] doInBackground(FindCitizenRequest... params) {
			Context c = getActivity().getApplicationContext();
			FindCitizenRequest cr = params[0];
			// Notes are requested first. If either answer is invalid, the task returns before
			// notesDb is cleared, so the notes stored earlier survive the failure.
			DataSetF notes = send(CreateJSONObject.findNotes(c, cr));
			if (!Validate.isResponseValid(notes)) {
				errorMessage = com.vallero.support.Error.processErrors(notes);
				return null;
			}
			DataSetF fileIds = send(CreateJSONObject.findFileIds(Prefs.getString(c, "Token"), cr.getGuid()));
			if (!Validate.isResponseValid(fileIds)) {
				errorMessage = com.vallero.support.Error.processErrors(fileIds);
				return null;
			}
			// The notes table is emptied only once both answers are valid, and it is then refilled
			// from the new notes.
			notesDb.deleteNotes();
			new Notes().saveNote(notes.getExtractedString(), notesDb);
			Images.saveImageIds(fileIds.getExtractedString(), cr.getGuid(), imageIdDb);
			// The ids are saved and then read back for this request's guid, and their count sets
			// the length of the paths array.
			String[] imageIds = Images.getImageIds(cr.getGuid(), imageIdDb);
			String[] imagePaths = new String[imageIds.length];
			for (int i = 0; i < imageIds.length; i++) {
				// An image that is already stored is reused by its path. Any other image is
				// downloaded. If a download fails, that slot stays null as the array starts and
				// errorMessage is not set, so the detail screen still opens.
				if (Images.fileExistsLocally(imageIds[i], imageDb)) {
					imagePaths[i] = Images.getImagePath(imageIds[i], imageDb);
				} else {
					DataSetF image = send(CreateJSONObject.findImage(c, s, imageIds[i]));
					if (Validate.isResponseValid(image)) {
						Images.saveImageIdName(image.getExtractedString(), imageDb);
						Images.saveImageToSD(image.getExtractedString(), i, imagePaths);
					}
				}
			}
			return imagePaths;
		}

		private DataSetF send(String json) {
			// Wraps the JSON command in the SOAP envelope, posts it and parses the reply into a
			// DataSetF that Validate and Error can inspect.
			return ServerRequest.parseResponse(ServerRequest.sendToServer(WS.f_template(json)));
		}

		@Override
		protected void onPostExecute(String[] imagePaths) {
			progressBar.dismiss();
			// On failure doInBackground returned null, and that value is not used. Only the toast
			// is shown and this screen stays open.
			if (errorMessage.equals("")) {
				Intent i = new Intent(getActivity(), RequestDetail.class);
				i.putExtra("imagePaths", imagePaths);
				// startNextActivity also adds s to the intent and finishes this activity.
				startNextActivity(i);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
