/*
 * Shows a map where a citizen picks the place for a new request, then passes the chosen point and
 * address to the next screen. onCreateView builds the views, the two tiled base layers and the
 * online locator, and restores the request (wr) and settings (s) objects from the saved state or
 * the launching intent. Once layers load, the status listener zooms to the start location; zooms,
 * drags and address searches then turn following off, and the go-to-location button turns it back
 * on and re-registers GPS updates. Moving forward saves the map centre and the typed address to
 * Prefs, copies wr and s into the intent and finishes the activity.
 */
package com.vallero.CitizenFrags;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.NewCitizenRequest;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Client;
import com.vallero.Data.Prefs;
import com.vallero.Data.Request;
import com.vallero.Data.User;
import com.vallero.sqlite.CitizenInfoSQL;
import com.vallero.support.MyLocationListener;
import com.vallero.support.Settings;
import com.vallero.support.WorkRequest;
import com.vallero.support.async.FindAddress;
import com.vallero.support.async.Geocoder;

/**
 * Map screen fragment that reacts to its own buttons and header links through one onClick switch
 * on view ids.
 */
public class RequestMapFragment extends Fragment implements View.OnClickListener {

	private MapView mMap;

	LinearLayout header;
	private TextView h_signOut, h_signIn, h_user, h_account;
	private Button btnNext, btnCancel, btnSatOff, btnGoToAddress;
	private ImageButton btnPlus, btnMinus, btnGoToLocation;

	/**
	 * Static so the static setAddress and getAddress can reach it; each onCreateView replaces it
	 * with the newest view.
	 */
	static EditText txtAddress;

	private LocationManager lm = null;
	private LocationListener ll = null;
	/**
	 * While extent is null, the start-up and go-to-location paths zoom to the point they compute.
	 */
	private Polygon extent = null;
	private Locator locator;

	ProgressDialog dialog;

	/**
	 * Filled from getCurrentLocation on the first layer-loaded event and used on a later one to
	 * zoom there.
	 */
	Location startLocation = null;
	Settings s = new Settings();
	WorkRequest wr = new WorkRequest();
	ArcGISTiledMapServiceLayer satelliteLayer = null;
	ArcGISTiledMapServiceLayer streetLayer = null;

	/**
	 * Target reference for points built as WGS84 longitude/latitude (egs) before the map zooms to
	 * them.
	 */
	final SpatialReference wm = SpatialReference.create(102100);
	final SpatialReference egs = SpatialReference.create(SpatialReference.WKID_WGS84);
	/**
	 * Written by onSaveInstanceState and read by configureMapview and onActivityCreated, so a
	 * recreated view keeps the same base layer.
	 */
	boolean isStreetMapOn = false;
	/**
	 * True while GPS updates are meant to be on and the map follows the device; setFollowMe clears
	 * it and goToLocation sets it again.
	 */
	boolean followMe = true;
	boolean isMapConfigured = false;
	/**
	 * True when the visible layer is chosen from the map scale instead of by the user.
	 */
	boolean isMapAuto = true;

	/**
	 * Map state from retainState, restored on any status change other than the first layer load.
	 */
	private String mapState = "";

	CitizenInfoSQL db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the flags, mapState and startLocation above survive a rotation while the
		// views are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map, container, false);

		db = new CitizenInfoSQL(getActivity().getApplicationContext());
		// Order matters: mMap and header must exist before configureMapview and setHeader, the
		// header links before setOnClickListeners, and s must be loaded before checkLoginStatus
		// reads its token check.
		getViews(view);
		configureMapview();
		setHeader();
		setOnClickListeners();
		getInstanceState(savedInstanceState);

		checkLoginStatus();
		// An empty wrAddress means no request point was stored yet, so a reverse lookup starts
		// from startLocation.
		if (Prefs.getString(getActivity().getApplicationContext(), "wrAddress")
				.equals(""))
			getAddress(startLocation);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both objects write into the same bundle; getInstanceState reads them back as the same
		// pair.
		wr.SaveToInstanceState(outState);
		s.SaveToInstanceState(outState);

		mapState = mMap.retainState();

		if (streetLayer.isVisible()) {
			isStreetMapOn = true;
		} else {
			isStreetMapOn = false;
		}
		// This only sets isMapAuto to true; only changeMap turns it off.
		if (btnSatOff.getText().equals(getString(R.string.autoMap))) {
			isMapAuto = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Rebuilds the mode label from the flags, for example isStreetMapOn true with isMapAuto
		// false shows the street label, which is the state changeMap expects next.
		if (isStreetMapOn && !isMapAuto)
			btnSatOff.setText(getString(R.string.streetMap));
		else if (isMapAuto)
			btnSatOff.setText(getString(R.string.autoMap));
		else
			btnSatOff.setText(R.string.satelliteMap);
		// Following was off before recreation, so setFollowMe shows the go-to-location button
		// again and removes any updates.
		if (!followMe) {
			setFollowMe();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Updates are removed in onPause, onStop and onDestroy, and come back in onResume. A
		// SecurityException here only shows a toast.
		super.onDestroy();
		try {
			lm.removeUpdates(ll);
		} catch (SecurityException e) {
			showToast(getString(R.string.no_gps_access));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location updates are requested only while following, here on every resume, since
		// onPause and onStop remove them.
		if (followMe)
			startLocationServices();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			lm.removeUpdates(ll);
		} catch (SecurityException e) {
			showToast(getString(R.string.no_gps_access));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			lm.removeUpdates(ll);
		} catch (SecurityException e) {
			showToast(getString(R.string.no_gps_access));
		}
	}

	private void getViews(View view) {
		mMap = (MapView) view.findViewById(R.id.map);
		header = (LinearLayout) view.findViewById(R.id.header);
		btnPlus = (ImageButton) view.findViewById(R.id.btnPlus);
		btnMinus = (ImageButton) view.findViewById(R.id.btnMinus);
		btnGoToLocation = (ImageButton) view.findViewById(R.id.btnGoToLocation);
		btnGoToAddress = (Button) view.findViewById(R.id.btnGoToAddress);
		btnSatOff = (Button) view.findViewById(R.id.btnSatOnOff);
		btnNext = (Button) view.findViewById(R.id.btnNext);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		txtAddress = (EditText) view.findViewById(R.id.txtRequestAddress);
	}

	/**
	 * Inflates the header layout into the header container; the h_ views it finds are used by
	 * setOnClickListeners and checkLoginStatus.
	 */
	private void setHeader() {
		Context context = getActivity();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.header, header, false);

		h_signIn = (TextView) view.findViewById(R.id.h_signin);
		h_signOut = (TextView) view.findViewById(R.id.h_signout);
		h_account = (TextView) view.findViewById(R.id.h_account);
		h_user = (TextView) view.findViewById(R.id.h_user);
		header.addView(view);

	}

	private void setOnClickListeners() {

		btnPlus.setOnClickListener(this);
		btnMinus.setOnClickListener(this);
		btnGoToLocation.setOnClickListener(this);
		btnGoToAddress.setOnClickListener(this);
		btnSatOff.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		h_signIn.setOnClickListener(this);
		h_signOut.setOnClickListener(this);
		h_account.setOnClickListener(this);

	}

	/**
	 * A saved bundle takes priority over the launching intent's extras, and wr and s always load
	 * from the same source.
	 */
	private void getInstanceState(Bundle savedInstanceState) {
		Bundle bun = getActivity().getIntent().getExtras();
		if (savedInstanceState != null) {
			wr.LoadFromInstanceState(savedInstanceState);
			s.LoadFromInstanceState(savedInstanceState);
		} else {
			wr.LoadFromInstanceState(bun);
			s.LoadFromInstanceState(bun);
		}
	}

	private void startLocationServices() {

		lm = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// A listener made earlier is removed first, so only the new one stays registered.
		if (ll != null)
			lm.removeUpdates(ll);
		ll = new MyLocationListener(getActivity(), mMap, s);
		try {
			// GPS updates arrive at most every 90000 ms and only after at least 10 m of movement;
			// MyLocationListener receives the map and settings.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 90000, 10,
					ll);

		} catch (SecurityException e) {
			showToast(getString(R.string.no_gps_access));
		}
	}

	private void configureMapview() {
		satelliteLayer = new ArcGISTiledMapServiceLayer(
				"http://services.arcgisonline.com/arcgis/rest/services/World_Imagery/MapServer");
		streetLayer = new ArcGISTiledMapServiceLayer(
				"http://services.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer");

		// Only one base layer is visible at a time, and isStreetMapOn picks which one.
		if (isStreetMapOn) {
			streetLayer.setVisible(true);
			satelliteLayer.setVisible(false);
		} else {
			streetLayer.setVisible(false);
			satelliteLayer.setVisible(true);
		}

		mMap.addLayer(streetLayer);
		mMap.addLayer(satelliteLayer);
		ArcGISRuntime.setClientId("YOUR_CLIENT_ID");

		mMap.setSaveEnabled(true);
		mMap.enableWrapAround(true);
		mMap.setEsriLogoVisible(true);

		locator = Locator
				.createOnlineLocator("http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer");

		mMap.setOnStatusChangedListener(new OnStatusChangedListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onStatusChanged(Object source, STATUS status) {

				// The first layer-loaded event only reads the last known fix; a later one (the
				// second layer loading) zooms there if following and installs MyTouchListener. If
				// no fix was found, the next load event tries again.
				if ((OnStatusChangedListener.STATUS.LAYER_LOADED == status)
						&& extent == null) {
					if (startLocation == null) {
						startLocation = getCurrentLocation();
					} else {
						if (followMe)
							goToLocation(startLocation);

						MyTouchListener tl = new MyTouchListener(
								getActivity(), mMap);
						mMap.setOnTouchListener(tl);
					}
				} else {
					mMap.restoreState(mapState);
				}
			}
		});

		mMap.setOnZoomListener(new OnZoomListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void preAction(float pivotX, float pivotY, double factor) {
			}

			@Override
			public void postAction(float pivotX, float pivotY, double factor) {
				// Every zoom, including the plus and minus buttons, stops following; in auto mode
				// the layer is then chosen from the new scale.
				setFollowMe();
				if (isMapAuto) {
					setMapForScale(mMap.getScale());
				}
			}
		});
	}

	/**
	 * Scales above 15000 (zoomed farther out) show streets, and 15000 or below show satellite, so
	 * the 2500 used when zooming to a location gives satellite; nothing changes before the map has
	 * loaded.
	 */
	protected void setMapForScale(Double scale) {
		if (scale > 15000) {
			if (mMap.isLoaded()) {
				streetLayer.setVisible(true);
				satelliteLayer.setVisible(false);
			}

		} else

		{
			if (mMap.isLoaded()) {
				streetLayer.setVisible(false);
				satelliteLayer.setVisible(true);
			}
		}
	}

	/**
	 * A valid TokenExpiration shows the user name, account and sign-out links; otherwise stored
	 * user data is cleared and the sign-in link is shown.
	 */
	private void checkLoginStatus() {
		if (s.isTokenValid(Prefs.getString(getActivity()
				.getApplicationContext(), "TokenExpiration"))) {
			db.getLastCitizenInfo(getActivity().getApplicationContext());

			h_user.setVisibility(View.VISIBLE);
			h_signIn.setVisibility(View.GONE);
			h_account.setVisibility(View.VISIBLE);
			h_signOut.setVisibility(View.VISIBLE);

			h_user.setText(Prefs.getString(getActivity()
					.getApplicationContext(), "UserName") + " |");
		} else {
			User.clearUserData(getActivity().getApplicationContext());

			h_signIn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The button label holds the mode and cycles auto, satellite, street, auto: leaving auto
	 * forces satellite, the street step shows streets, and returning to auto picks the layer again
	 * from the scale. Clicks do nothing before the map loads.
	 */
	private void changeMap() {
		if (mMap.isLoaded()) {
			if (btnSatOff.getText().equals(getString(R.string.autoMap))) {
				isMapAuto = false;
				if (streetLayer.isVisible()) {
					satelliteLayer.setVisible(true);
					streetLayer.setVisible(false);
				}
				btnSatOff.setText(getString(R.string.satelliteMap));
			} else if (btnSatOff.getText()
					.equals(getString(R.string.satelliteMap))) {
				satelliteLayer.setVisible(false);
				streetLayer.setVisible(true);
				btnSatOff.setText(getString(R.string.streetMap));

			} else if (btnSatOff.getText()
					.equals(getString(R.string.streetMap))) {
				isMapAuto = true;
				btnSatOff.setText(getString(R.string.autoMap));
				setMapForScale(mMap.getScale());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			goToHome();
			break;
		case R.id.btnGoToLocation:
			goToLocation();
			break;
		case R.id.btnPlus:
			mMap.zoomin();
			break;
		case R.id.btnMinus:
			mMap.zoomout();
			break;
		case R.id.btnSatOnOff:
			changeMap();
			break;
		case R.id.btnGoToAddress:
			goToAddress();
			break;
		case R.id.btnNext:
			goToNewRequest();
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
	 * Geocodes the typed address and stops following; the go-to-location button appears so the
	 * user can return.
	 */
	private void goToAddress() {
		address2Pnt();
		followMe = false;
		btnGoToLocation.setVisibility(View.VISIBLE);

	}

	/**
	 * Recentres on the current fix, hides the button and registers GPS updates again because
	 * following is back on.
	 */
	private void goToLocation() {
		goBackToLocation();
		btnGoToLocation.setVisibility(View.INVISIBLE);
		followMe = true;
		startLocationServices();
	}

	/**
	 * Centre and address are written to Prefs before the intent is built, so the next screen can
	 * read them.
	 */
	private void goToNewRequest() {
		getRequestDetails();
		Intent i = new Intent(getActivity(), NewCitizenRequest.class);
		startNextActivity(i);
	}

	private void goToHome() {
		Request.clearRequest(getActivity().getApplicationContext());
		Intent i = new Intent(getActivity(), MainActivity.class);
		startNextActivity(i);
	}

	private void goToSignIn() {
		Intent i = new Intent(getActivity(), SignIn.class);
		startNextActivity(i);
	}

	/**
	 * Clears the database, request, client and user data, then starts the main screen without
	 * copying wr or s into the intent.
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

	private void goToAccountSettings() {
		Intent i = new Intent(getActivity(), UpdateAccount.class);
		startNextActivity(i);
	}

	/**
	 * Forward navigation except sign-out passes wr and s along and finishes this activity, so
	 * pressing back does not return here.
	 */
	private void startNextActivity(Intent i) {
		wr.AddToIntent(i);
		s.AddToIntent(i);
		startActivity(i);
		getActivity().finish();
	}

	/**
	 * A stored wrAddress takes precedence: its saved coordinates are used, following stops and the
	 * address text is restored. Otherwise the given fix is used and its address is looked up. A
	 * parse failure or a null loc is caught and only printed.
	 */
	private void goToLocation(Location loc) {
		boolean zoomToMe = false;
		if (extent == null)
			zoomToMe = true;

		try {
			Point mLocation;

			if (!Prefs.getString(getActivity().getApplicationContext(),
					"wrAddress").equals("")) {
				mLocation = new Point(Double.parseDouble(Prefs.getString(
						getActivity().getApplicationContext(), "wrLongitude")),
						Double.parseDouble(Prefs.getString(getActivity()
								.getApplicationContext(), "wrLatitude")));
				setFollowMe();
				btnGoToLocation.setVisibility(View.VISIBLE);
				txtAddress.setText(Prefs.getString(getActivity()
						.getApplicationContext(), "wrAddress"));
			}

			else {
				mLocation = new Point(loc.getLongitude(), loc.getLatitude());
				getAddress(loc);
			}

			if (zoomToMe) {
				// Longitude/latitude are projected from egs into wm, then the map zooms to scale
				// 2500 around that point.
				Point p = (Point) GeometryEngine.project(mLocation, egs, wm);
				mMap.zoomToScale(p, 2500);
				if (isMapAuto)
					setMapForScale(2500D);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always uses the live last-known fix and ignores any stored wrAddress, unlike
	 * goToLocation(Location). The layer is reset for scale 2500 even when the zoom was skipped or
	 * threw.
	 */
	protected void goBackToLocation() {

		Location loc = getCurrentLocation();
		boolean zoomToMe = false;

		if (extent == null) {
			zoomToMe = true;
		}
		try {
			Point mLocation = new Point(loc.getLongitude(), loc.getLatitude());
			getAddress(loc);

			if (zoomToMe) {
				Point p = (Point) GeometryEngine.project(mLocation, egs, wm);
				mMap.zoomToScale(p, 2500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isMapAuto) {
			setMapForScale(2500D);
		}
	}

	/**
	 * Projects the map centre from the map's reference to WGS84 and writes it into l, returning
	 * the same object.
	 */
	private Location setMapCenterLocation(Location l) {

		Geometry g = mMap.getCenter();
		Point p = (Point) GeometryEngine.project(g, mMap.getSpatialReference(),
				SpatialReference.create(SpatialReference.WKID_WGS84));
		l.setLatitude(p.getY());
		l.setLongitude(p.getX());
		return l;
	}

	/**
	 * Coordinates are stored as decimal strings, which goToLocation parses back with
	 * Double.parseDouble.
	 */
	private void getRequestDetails() {
		Geometry g = mMap.getCenter();
		Point p = (Point) GeometryEngine.project(g, mMap.getSpatialReference(),
				SpatialReference.create(SpatialReference.WKID_WGS84));

		Prefs.setString(getActivity().getApplicationContext(), "wrLongitude",
				String.valueOf(p.getX()));
		Prefs.setString(getActivity().getApplicationContext(), "wrLatitude",
				String.valueOf(p.getY()));
		Prefs.setString(getActivity().getApplicationContext(), "wrAddress",
				txtAddress.getText().toString());

	}

	/**
	 * Tries GPS, then passive, then network, and takes the first enabled provider that has a last
	 * known fix; the result is null if none has one or if permission is denied.
	 */
	private Location getCurrentLocation() {
		Location l = null;
		try {

			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
				l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			else if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
					&& lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
				l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}

			else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					&& lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
				l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			showToast(getString(R.string.no_gps_access));
			l = null;
		}

		return l;
	}

	/**
	 * Builds the query from the typed text plus ", city", ", state" and " zip" defaults, skipping
	 * null or empty ones; for example "12 Main St" with Springfield, IL and 62701 becomes "12 Main
	 * St, Springfield, IL 62701".
	 */
	private void address2Pnt() {
		StringBuilder sbAddress = new StringBuilder();
		sbAddress.append(txtAddress.getText().toString());

		String city, state, zip;
		city = Prefs.getString(getActivity(), "DefaultCity");
		state = Prefs.getString(getActivity(), "DefaultState");
		zip = Prefs.getString(getActivity(), "DefaultZip");

		if (city != null && city.isEmpty() == false)
			sbAddress.append(", " + city);
		if (state != null && state.isEmpty() == false)
			sbAddress.append(", " + state);
		if (zip != null && zip.isEmpty() == false)
			sbAddress.append(" " + zip);

		try {
			LocatorFindParameters findParams = new LocatorFindParameters(
					sbAddress.toString());
			findParams.setSourceCountry("USA");
			// Asks for at most three US candidates, returned in the map's own spatial reference.
			findParams.setMaxLocations(3);
			findParams.setOutSR(mMap.getSpatialReference());

			if (s.isNetworkConnected(getActivity())) {
				Geocoder geo = new Geocoder(dialog, mMap, locator,
						getActivity());
				geo.execute(findParams);
			} else
				s.MsgBox(getActivity(),
						null,
						"No network connection detected.\nPlease check your connection and try again.");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverse lookup with flag 0 and the current map centre; without a network connection only a
	 * message box is shown.
	 */
	private void getAddress(Location l) {
		if (s.isNetworkConnected(getActivity())) {
			FindAddress fa = new FindAddress(0, mMap, s, getActivity(),
					mMap.getCenter());
			fa.execute(l);
		} else
			s.MsgBox(getActivity(), null,
					"No network connection detected.\nPlease check your connection and try again.");
	}

	/**
	 * Turns following off: shows the button and removes GPS updates, so onResume will not register
	 * them again until goToLocation sets followMe.
	 */
	protected void setFollowMe() {
		btnGoToLocation.setVisibility(View.VISIBLE);
		followMe = false;
		try {
			lm.removeUpdates(ll);
		} catch (SecurityException e) {
			showToast(getString(R.string.no_gps_access));
		}
	}

	public static void setAddress(String str) {
		txtAddress.setText(str);
	}

	/**
	 * Returns the field text with surrounding whitespace removed.
	 */
	public static String getAddress() {
		return txtAddress.getText().toString().trim();
	}

	private void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Installed once the start location is reached. Dragging stops following, and lifting a finger
	 * starts a reverse lookup of the new centre.
	 */
	public class MyTouchListener extends MapOnTouchListener {

		public MyTouchListener(Context c, MapView m) {
			super(c, m);
		}

		@Override
		public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
			setFollowMe();
			return super.onDragPointerMove(from, to);
		}

		@Override
		public boolean onFling(MotionEvent from, MotionEvent to,
				float velocityX, float velocityY) {
			// ACTION_DOWN stops following; ACTION_UP starts a lookup with flag 1, passing a
			// Location with an empty provider name along with the map centre.
			Location loc = new Location("");
			switch (to.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setFollowMe();
				break;
			case MotionEvent.ACTION_UP:
				if (s.isNetworkConnected(getActivity())) {
					FindAddress fa = new FindAddress(1, mMap, s,
							getActivity(), mMap.getCenter());
					if (fa.getStatus() == AsyncTask.Status.RUNNING) {
						fa.cancel(true);
						fa.execute(loc);
					} else
						fa.execute(loc);
				} else
					s.MsgBox(getActivity(),
							null,
							"No network connection detected.\nPlease check your connection and try again.");
				break;
			}
			return super.onFling(from, to, velocityX, velocityY);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
				// On finger lift, the map centre becomes a WGS84 Location and is looked up with
				// flag 0, the same as getAddress.
				Location loc = new Location("");
				loc = setMapCenterLocation(loc);
				if (loc != null) {
					if (s.isNetworkConnected(getActivity())) {
						FindAddress fa = new FindAddress(0, mMap, s,
								getActivity(), mMap.getCenter());
						if (fa.getStatus() == AsyncTask.Status.RUNNING) {
							fa.cancel(true);
							fa.execute(loc);
						} else
							fa.execute(loc);
					} else
						s.MsgBox(getActivity(),
								null,
								"No network connection detected.\nPlease check your connection and try again.");
				}
				break;
			}
			// The base handler runs for every event so panning still works, but true is returned
			// regardless of its result.
			super.onTouch(v, event);
			return true;
		}
	}
}
