/*
 * Turns a location into a street address on a background thread and passes it to
 * RequestMapFragment.setAddress. For a fling, it first waits, then projects the stored map
 * geometry to WGS84 and writes that point's longitude and latitude into the given location. It
 * renews the service token if it has expired, sends a find-address request, and parses the JSON
 * array in the reply. The address field links the background work to onPostExecute: null means no
 * location, empty means not found.
 */
package com.vallero.support.async;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.vallero.CitizenFrags.RequestMapFragment;
import com.vallero.Data.Prefs;
import com.vallero.support.Settings;
import com.vallero.support.server.CreateJSONObject;
import com.vallero.support.server.DataSetF;
import com.vallero.support.server.ServerRequest;
import com.vallero.support.server.Token;
import com.vallero.support.server.WS;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class FindAddress extends AsyncTask<Location, String, Void> {
	private Settings mSetting;
	private int mCode;
	private String address = "";
	private MapView mMap;
	private Geometry mGeometry;
	private SpatialReference mSr;
	private Activity mActivity;
	public HttpResponse response = null;
	/**
	 * A code equal to 1 makes doInBackground use the stored geometry instead of the location it
	 * was given.
	 */
	private final int FLING_GESTURE = 1;

	public FindAddress(int code, MapView map, Settings setting, Activity activity,
			Geometry geometry) {
		super();
		mActivity = activity;
		mSetting = setting;
		mCode = code;
		mMap = map;
		mGeometry = geometry;
		// The map's spatial reference is read once here, so the projection later uses the
		// reference the map had when the task was built.
		mSr = mMap.getSpatialReference();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Location... params) {
		try {
			// Exactly one Location is expected; for a fling it must be non-null, because it is
			// written before the null test, and otherwise the outer catch leaves address empty and
			// "NOT FOUND" is shown.
			Location loc = params[0];
			if (mCode == FLING_GESTURE) {
				try {
					// If interrupted, the projection is skipped and the request uses the
					// location's own coordinates.
					Thread.sleep(700);
					Geometry g = mGeometry;
					// The geometry must be a Point; any other type throws ClassCastException,
					// which the outer catch swallows.
					Point p = (Point) GeometryEngine.project(g, mSr,
							SpatialReference.create(SpatialReference.WKID_WGS84));
					loc.setLongitude(p.getX());
					loc.setLatitude(p.getY());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(loc != null){
				// The token is renewed only when its stored expiration is no longer valid, and it
				// is read from Prefs after that call.
				if (!(Settings.isTokenValid(Prefs.getString(mActivity, "ServiceTokenExpiration"))))
					Token.serviceToken(mActivity);
				String findAddress = CreateJSONObject.findAddresses(
						Prefs.getString(mActivity, "ServiceToken"), loc);
				String fTemplate = WS.f_template(findAddress);
				response = ServerRequest.sendToServer(fTemplate);
				DataSetF parsedData = ServerRequest.parseResponse(response);

				// After this toast, address is still empty, so onPostExecute also shows "NOT
				// FOUND".
				if (parsedData.getExtractedString().equals("none")) {
					// Toasts must be shown from the UI thread
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									mActivity.getApplicationContext(),
									"No result in web service response!",
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// Strip the leading wrapper and the trailing character
					// from the response data, leaving the JSON array
					address = this.getAddress(parsedData.getData()
							.substring(13, parsedData.getData().length() - 1));
				}
			}else
				address = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// A null address means the location was null, and nothing is shown.
		if(address != null){
			if (address.length() > 0) {
				RequestMapFragment.setAddress(address);
			} else {
				RequestMapFragment.setAddress("NOT FOUND");
			}
		}

	}

	/**
	 * Each array element overwrites the result, so the address that comes back is from the last
	 * element read, or from the first one whose Score is -1.
	 */
	private String getAddress(String data) {

		String defaultCity = Prefs.getString(mActivity, "DefaultCity");
		String defaultState = Prefs.getString(mActivity, "DefaultState");
		String defaultZip = Prefs.getString(mActivity, "DefaultZip");
		String address = "";

		try {
			JSONArray object = new JSONArray(data);
			for (int i = 0; i < object.length(); i++) {
				JSONObject j = object.getJSONObject(i);

				/*
				 * Only show the city, state and zip if no defaults are set
				 * or the default city doesn't match
				 */
				if (defaultCity.length() <= 0
						&& defaultState.length() <= 0
						&& defaultZip.length() <= 0
						|| !defaultCity.toUpperCase().equals(
								j.getString("City").toUpperCase()))
					address = j.getInt("AddressNumber") + " "
							+ j.getString("Street") + " "
							+ j.getString("City") + " "
							+ j.getString("State") + " " + j.getString("Zip");
				else
					address = j.getInt("AddressNumber") + " "
							+ j.getString("Street");

				// Stops at the first element whose Score is -1, keeping that element's address.
				if (j.getInt("Score") == -1)
					break;
			}

		} catch (Exception e) {
			// If an element fails to parse, the address from earlier elements stays.
			e.printStackTrace();
		}

		return address;
	}
}
