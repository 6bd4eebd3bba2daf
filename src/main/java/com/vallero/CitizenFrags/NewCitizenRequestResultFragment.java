/*
 * Shows the result screen after a citizen request. The header's sign-in, account and sign-out
 * links depend on whether the stored TokenExpiration is still valid. The screen shows the work
 * type's custom message, then either a status link built from the stored request guid or a My
 * Requests button. Each click first clears the saved request, then navigates. The My Requests path
 * fetches the user's requests in GetMyWorkRequestTask, saves them to the local database and opens
 * MyRequests. The fragment is retained, and a flag keeps the progress dialog across configuration
 * changes.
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
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.MyRequests;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.Request;
import com.vallero.Data.User;
import com.vallero.sqlite.FindCitizenRequestSQL;
import com.vallero.sqlite.WorkTypeSQL;
import com.vallero.support.FindCitizenRequest;
import com.vallero.support.Settings;
import com.vallero.support.Validate;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.WS;

import java.net.URL;

import org.apache.http.HttpResponse;

public class NewCitizenRequestResultFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Both helpers are built in createDatabaseObject. That step must run before setCustomMessage,
	 * which reads workTypeDb, and before the task, which writes to findCitizenRequestDb.
	 */
	FindCitizenRequestSQL findCitizenRequestDb;
	WorkTypeSQL workTypeDb;
	Settings s = new Settings();
	
	TextView h_signIn, h_signOut, h_account, h_user, customMessage, requestReview, status, copyright, link; 
	Button  btnRequests, btnHome;
	URL url;
	ProgressDialog progressBar;
	LinearLayout header;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_new_citizen_request_result, container, false);
		getViews(view);
		setHeader();
		setOnClickListeners();
		loadInstance(savedInstanceState);
		// The databases are created after loadInstance and before any step that queries them.
		createDatabaseObject();
		setCustomMessage();
		checkLoginStatus();
		setViews();
		setLinkProperties();
		
		return view;
	}
	
	private void getViews(View view)
	{
		header = (LinearLayout)view.findViewById(R.id.header);
		customMessage = (TextView)view.findViewById(R.id.lblCustomMessage);
		copyright = (TextView)view.findViewById(R.id.copyright);
		link = (TextView)view.findViewById(R.id.link);
		status = (TextView)view.findViewById(R.id.lblStatus);
		requestReview = (TextView)view.findViewById(R.id.lblReviewRequest);
		btnRequests = (Button)view.findViewById(R.id.btnRequest);
		btnHome = (Button)view.findViewById(R.id.btnHome);
	}
	
	private void setHeader()
	{
		View view;
		LayoutInflater inflater =(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.header, header, false);
		h_signIn = (TextView)view.findViewById(R.id.h_signin);
		h_signOut = (TextView)view.findViewById(R.id.h_signout);
		h_account = (TextView)view.findViewById(R.id.h_account);
		h_user = (TextView)view.findViewById(R.id.h_user);
		header.addView(view);
	}
	
	private void setCustomMessage()
	{
		String workTypeId = Prefs.getString(getActivity().getApplicationContext(), "wrWorkTypeId");
		String message = workTypeDb.getCustomMessage(workTypeId);
		
		// An empty message hides the view with GONE, so it takes no space. A non-empty one gets
		// 35-pixel side padding, and its web, email, phone and map addresses become links.
		if(!message.isEmpty())
		{
			customMessage.setText(message);
			customMessage.setPadding(35, 0, 35, 0);
			Linkify.addLinks(customMessage, Linkify.ALL);
		}
		else
		{
			customMessage.setVisibility(View.GONE);
		}
	}
	
	private void setOnClickListeners()
	{
		btnRequests.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		// All five listeners are set, though checkLoginStatus and setViews may hide some; hidden
		// views receive no taps.
		h_account.setOnClickListener(this);
		h_signIn.setOnClickListener(this);
		h_signOut.setOnClickListener(this);
	}
	
	private void loadInstance(Bundle savedInstanceState)
	{
		Bundle bun;
		if(savedInstanceState != null)
		{
			s.LoadFromInstanceState(savedInstanceState);
		}
		else
		{
			bun = getActivity().getIntent().getExtras();
			s.LoadFromInstanceState(bun);
		}
	}
	
	private void createDatabaseObject()
	{
		findCitizenRequestDb = new FindCitizenRequestSQL(getActivity().getApplicationContext());
		workTypeDb = new WorkTypeSQL(getActivity().getApplicationContext());
	}
	
	private void checkLoginStatus()
	{
		String strSessionExpiration = Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration");
		boolean isTokenValid = Settings.isTokenValid(strSessionExpiration);
		
		// With a valid token, user, account and sign-out are shown and sign-in is hidden.
		// Otherwise only sign-in is made visible, and the other three keep their layout
		// visibility.
		if(isTokenValid)
		{
			h_user.setVisibility(View.VISIBLE);
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);
			h_account.setText(Html.fromHtml("<u>Account</u> |"));
			h_user.setText(Prefs.getString(getActivity().getApplicationContext(), "UserName") + " |");
		}
		else
		{
			h_signIn.setVisibility(View.VISIBLE);
		}
	}
	
	private void setViews()
	{
		// There are three cases. With anonymous requests off, the link and status are hidden. With
		// them on and no valid token, the review text and button are hidden, leaving the status
		// link. With them on and a valid token, the link and status are hidden.
		if(!Prefs.getBoolean(getActivity().getApplicationContext(), "EnableAnonymousRequests"))
		{
			link.setVisibility(View.GONE);
			status.setVisibility(View.GONE);
		}
		else
		{
			String strSessionExpiration = Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration");
			boolean isTokenValid = Settings.isTokenValid(strSessionExpiration);
			
			if(!isTokenValid)
			{
				requestReview.setVisibility(View.GONE);
				btnRequests.setVisibility(View.GONE);
			}
			else
			{
				link.setVisibility(View.GONE);
				status.setVisibility(View.GONE);
			}
		}
	}
	
	private void setLinkProperties()
	{
		//Get links to be active
		link.setText("http://requests.example/Requests/RequestStatus.aspx?guid=" + Prefs.getString(getActivity().getApplicationContext(), "wrGuid"));
		// The link text ends with the stored wrGuid, and Linkify turns the whole URL into a
		// tappable span.
		Linkify.addLinks(link, Linkify.ALL);
		link.setClickable(true);
		link.setMovementMethod(LinkMovementMethod.getInstance());
		
		copyright.setText(Html.fromHtml(Settings.strCopyright));
		copyright.setClickable(true);
		copyright.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v)
	{
		//Clears the saved request
		Request.clearRequest(getActivity().getApplicationContext());
		
		// The request is cleared before branching, so it is gone even when the My Requests fetch
		// later fails.
		switch(v.getId())
		{
			case R.id.btnHome:
				toHome();
				break;
			case R.id.btnRequest:
				toMyRequests();
				break;
			case R.id.h_account:
				toSettings();
				break;
			case R.id.h_signin:
				toSignIn();
				break;
			case R.id.h_signout:
				toSignOut();
				break;	
		}
	}
	
	private void toHome()
	{
		Intent i = new Intent(getActivity(), MainActivity.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void toMyRequests()
	{
		// The token is checked again at tap time because it can expire after the view was built;
		// an expired token clears the user data and opens sign-in.
		String strSessionExpiration = Prefs.getString(getActivity().getApplicationContext(), "TokenExpiration");
		boolean isTokenValid = Settings.isTokenValid(strSessionExpiration);
		
		if(isTokenValid)
		{
			if(Settings.isNetworkConnected(getActivity()))
				new GetMyWorkRequestTask().execute();
			else
				Toast.makeText(getActivity(), "No network connection detected.\nPlease check your connection and try again.", Toast.LENGTH_SHORT).show();	
		}
		else
		{
			User.clearUserData(getActivity().getApplicationContext());
			toSignIn();
		}
	}
	
	private void toSignIn()
	{
		Intent i = new Intent(getActivity(), SignIn.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	private void toSignOut()
	{
		// Sign-out clears the database, client and user data, and unlike the other paths it passes
		// no Settings extras to MainActivity.
		s.clearDatabase(getActivity());
		Client.clearClientData(getActivity().getApplicationContext());
		User.clearUserData(getActivity().getApplicationContext());
		Intent i = new Intent(getActivity(), MainActivity.class);
		startActivity(i);
		getActivity().finish();
	}
	
	private void toSettings()
	{
		Intent i = new Intent(getActivity(), UpdateAccount.class);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}
	
	//Handles retrieving my work requests
	private class GetMyWorkRequestTask extends AsyncTask<Void, String, Void>
	{
		/**
		 * An empty string means the fetch succeeded; onPostExecute uses it to choose between
		 * opening MyRequests and showing a toast.
		 */
		String errorMessage = "";

		protected void onPreExecute()
		{
			try
			{
				// On the first run progressBar is null, so isShowing throws, and the catch shows a
				// new dialog; a dialog that is already showing is reused.
				if(!progressBar.isShowing())
					progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving Citizen Requests...");
			}
			catch(Exception e)
			{
				progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving Citizen Requests...");
			}
		}

		protected Void doInBackground(Void... params)
		{
			try
			{
				String strJson = "";
				String template;
				HttpResponse response = null;
				DataSetF parsedDataSetF;

				// The request body is built from the stored Token. A valid response is saved
				// through FindCitizenRequest into findCitizenRequestDb; an invalid one becomes an
				// error string.
				strJson = CreateJSONObject.findCitizenRequests(Prefs.getString(getActivity().getApplicationContext(), "Token"));
				template = WS.f_template(strJson);
				response = ServerRequest.sendToServer(template);
				parsedDataSetF = ServerRequest.parseResponse(response);

				if (Validate.isResponseValid(parsedDataSetF))
				{
					new FindCitizenRequest().saveMyRequests(parsedDataSetF.getData(), s, findCitizenRequestDb);
				}
				else
				{
					errorMessage = com.vallero.support.Error.processErrors(parsedDataSetF);
				}
			}
			catch(Exception e)
			{
				// Any exception in building, sending, parsing or saving yields this generic
				// message instead of ending the task.
				errorMessage = "Error retrieving data";
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{
			// The flag is reset so onActivityCreated does not show the dialog again. On failure a
			// short toast appears and this screen stays open.
			progressBar.dismiss();
			isProgressBarShowing = false;
			
			if(errorMessage.equals(""))
			{
				Intent i = new Intent(getActivity(), MyRequests.class);
				s.AddToIntent(i);
				startActivity(i);
				getActivity().finish();
			}
			else
			{
				Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
		
		protected void onCancelled()
		{
			// Only the base behaviour runs; the dialog is not dismissed here.
			super.onCancelled();
		}	
	}
		
	//##### Keeps the progress dialog across configuration changes
	private boolean isProgressBarShowing = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{	
		// A dialog that was showing before rotation is shown again on the new activity.
		if(isProgressBarShowing)
		{
			progressBar = ProgressDialog.show(getActivity(), "Contacting Server", "Retrieving Citizen Requests...");
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		s.SaveToInstanceState(outState);
		// The dialog belongs to the old activity's window, so it is dismissed here and the flag
		// records that it must be re-created.
		if (progressBar != null)
		{
			if (progressBar.isShowing())
			{
				isProgressBarShowing = true;
				progressBar.dismiss();
			}
		}
	}	
}
