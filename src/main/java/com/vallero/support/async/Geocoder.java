/*
 * Runs an Esri Locator find on a background thread while a progress dialog is shown. It then moves
 * the map to the first result and passes that result's address, in upper case, to
 * RequestMapFragment. When the find fails or returns nothing, it shows a "No Results Found" toast
 * instead.
 */
package com.vallero.support.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.esri.android.map.MapView;
import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.vallero.CitizenFrags.RequestMapFragment;

import java.util.List;
import java.util.Locale;

public class Geocoder extends AsyncTask<LocatorFindParameters, Void,
List<LocatorGeocodeResult>> {

	private Locator mLocator;
	private MapView mMap;
	private ProgressDialog mDialog;
	private Activity mActivity;
	public Geocoder(ProgressDialog dialog, MapView map, Locator mLocator,
			Activity activity) {
		super();
		mMap = map;
		mDialog = dialog;
		this.mLocator = mLocator;
		mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		// A dialog that is already showing is reused; a null or hidden one is replaced by a new
		// dialog on the map's context, which onPostExecute dismisses.
		if (mDialog != null) {
			if (!mDialog.isShowing()){
				mDialog = ProgressDialog.show(mMap.getContext(), "Search",
						"Searching for address ...");
			}
		} else{
			mDialog = ProgressDialog.show(mMap.getContext(), "Search",
					"Searching for address ...");
		}
	}

	@Override
	protected void onPostExecute(List<LocatorGeocodeResult> result) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (result != null) {
			String[] data = new String[result.size()];
			for (int i = 0; i < result.size(); i++) {
				data[i] = result.get(i).toString();
			}
		}
		if (result != null && result.size() != 0) {
			// At a resolution of 0.6 or finer the map only recenters; a coarser one, such as 2.0,
			// is zoomed to 0.6 at the result.
			if (mMap.getResolution() <= 0.6) {

				mMap.centerAt(result.get(0).getLocation(), true);
			} else {
				mMap.zoomToResolution(result.get(0).getLocation(), 0.6);

			}
			// Locale.US keeps the upper-casing the same whatever the device locale is.
			RequestMapFragment.setAddress(result.get(0).getAddress().toUpperCase(Locale.US));

		} else {
			// Also reached when find throws, since the result is then null.
			Toast.makeText(this.mActivity, "No Results Found", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected List<LocatorGeocodeResult> doInBackground(LocatorFindParameters... params) {

		// perform the geocode request on the background thread
		List<LocatorGeocodeResult> results = null;
		try {
			// Only the first parameter set is searched; any others are ignored.
			results = mLocator.find(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}

}
