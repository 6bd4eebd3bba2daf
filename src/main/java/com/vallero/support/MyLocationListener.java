/*
 * Recenters the map on each incoming device location unless the activity title is "My Requests",
 * and reports provider changes as toasts. A fix only counts when its great-circle distance from
 * the current map center exceeds 0.01 miles. In that case it is projected from WGS84 into the wm
 * reference and zoomed to at resolution 0.5. It is then passed to a FindAddress task together with
 * the map center read right after the zoom call.
 */
package com.vallero.support;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.vallero.support.async.FindAddress;

import java.util.Locale;

public class MyLocationListener implements LocationListener
{
	final SpatialReference wm = SpatialReference.create(102100);
	final SpatialReference egs = SpatialReference.create(SpatialReference.WKID_WGS84);
	
	private Activity mActivity;
	private MapView mMap;
	private Settings mSetting;
	
    public MyLocationListener(Activity activity, MapView map, Settings setting)
    {
        mActivity = activity;
        mMap = map;
        mSetting = setting;
    }

	@Override
	public void onLocationChanged(Location location) 
	{
		if (location != null) 
		{
			if(!mActivity.getTitle().equals("My Requests"))
			{
				 // 0.01 miles is about 16 metres, so small drift between fixes does not refire the
				 // zoom and the address lookup.
				 if(getDistance(location) > 0.01){
					 Point mLocation = new Point(location.getLongitude(), location.getLatitude());
					 Point p = (Point) GeometryEngine.project(mLocation, egs, wm);
					 mMap.zoomToResolution(p, 0.5);
					 FindAddress fa = new FindAddress(0, mMap, mSetting, mActivity, mMap.getCenter());
					 fa.execute(location);
				 }
			}
			
			Log.d("LOCATION CHANGED", location.getLatitude() + "");
			Log.d("LOCATION CHANGED", location.getLongitude() + "");
		}
	}
	
	// Great-circle distance in miles between the map center and the location
	private double getDistance(Location location){
		 Point p1 = getLatLong();
		 Point p2 = new Point(location.getLongitude(), location.getLatitude());
		 double theta = 0;
		 double dist = 0;
		 
		 try
		 {
			 theta = (p1.getX() - p2.getX());
			 dist = Math.sin(deg2rad(p1.getY())) * Math.sin(deg2rad(p2.getY())) + Math.cos(deg2rad(p1.getY())) * Math.cos(deg2rad(p2.getY())) * Math.cos(deg2rad(theta));
			 // Rounding can push the cosine just above 1 for nearly identical points, and acos
			 // then returns NaN. NaN compares false against 0.01, so such a fix counts as no
			 // movement.
			 dist = Math.acos(dist);
			 dist = rad2deg(dist);
			 // Converts degrees of arc to miles: one degree gives 60 × 1.1515 = 69.09.
			 dist = dist * 60 * 1.1515;
		 }
		 catch (Exception E)
		 {
			 E.printStackTrace();
		 }
		return dist;
	}
	
	@Override
	public void onProviderDisabled(String provider) 
	{
        Toast.makeText( mActivity, provider.toUpperCase(Locale.US) + " Disabled", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
        Toast.makeText( mActivity, provider.toUpperCase(Locale.US) + " Enabled", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
	
	private double rad2deg(double rad) 
	{
	        return (rad * 180.0 / Math.PI);
	}
	
	private double deg2rad(double deg)
	{
	    return (deg * Math.PI / 180.0);
	}
	
	private Point getLatLong()
	{
		Geometry g = mMap.getCenter();
		// Gives x as longitude and y as latitude, the same order as p2 in getDistance.
		Point p = (Point) GeometryEngine.project(g, mMap.getSpatialReference(), 
				SpatialReference.create(SpatialReference.WKID_WGS84));
		
		return p;
	}
}
