/*
 * Copies a client configuration, given as a JSON string, into the shared "Client" preference store
 * one key at a time, and can remove those same keys again. setClientData parses the string once,
 * reads each field with a typed getter and writes it through Prefs, and each write is committed on
 * its own. Because the fields are handled in a fixed order, a missing or mistyped field raises
 * JSONException at that point: the fields before it are already saved, and the ones after it keep
 * whatever values they had before.
 */
package com.vallero.Data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Client {
	
	//converts JSON string to client prefs
	public static void setClientData(Context ctx, String ClientData)
	{
		// One try block covers every field, so the first failure stops all the writes that follow
		// it instead of skipping just that one field.
		try {
				JSONObject jo = new JSONObject(ClientData);	
				// getInt throws if the key is absent or its value cannot be read as a number,
				// which sends control straight to the catch.
				Prefs.setInt(ctx, "Id", jo.getInt("Id"));
				Prefs.setString(ctx, "ClientName", jo.getString("ClientName"));
				Prefs.setString(ctx, "BasemapUrl", jo.getString("BasemapUrl"));
				Prefs.setString(ctx, "SatelliteUrl", jo.getString("SatelliteUrl"));
				Prefs.setString(ctx, "AgsMapUrl", jo.getString("AgsMapUrl"));
				Prefs.setString(ctx, "AgsMapClientUrl", jo.getString("AgsMapClientUrl"));
				Prefs.setString(ctx, "GeocodeUrl", jo.getString("GeocodeUrl"));
				Prefs.setString(ctx, "GeocodeClientUrl", jo.getString("GeocodeClientUrl"));
				Prefs.setInt(ctx, "GeocodeType", jo.getInt("GeocodeType"));
				Prefs.setInt(ctx, "GeocodeMaxResults", jo.getInt("GeocodeMaxResults"));
				// Prefs has no double setter, so the double is narrowed to a float before it is
				// stored.
				Prefs.setFloat(ctx, "GeocodeSearchDistance", (float) jo.getDouble("GeocodeSearchDistance"));
				Prefs.setString(ctx, "GeometryUrl", jo.getString("GeometryUrl"));
				Prefs.setString(ctx, "GeocodeDisplayField", jo.getString("GeocodeDisplayField"));
				Prefs.setString(ctx, "GeocodeAddressField", jo.getString("GeocodeAddressField"));
				Prefs.setString(ctx, "GeocodeCityField", jo.getString("GeocodeCityField"));
				Prefs.setString(ctx, "GeocodeStateField", jo.getString("GeocodeStateField"));
				Prefs.setString(ctx, "GeocodeZipField", jo.getString("GeocodeZipField"));
				Prefs.setString(ctx, "DefaultCity", jo.getString("DefaultCity"));
				Prefs.setString(ctx, "DefaultState", jo.getString("DefaultState"));
				Prefs.setString(ctx, "DefaultZip", jo.getString("DefaultZip"));
				// A float keeps only about seven significant digits.
				Prefs.setFloat(ctx, "ExtentXMin", (float) jo.getDouble("ExtentXMin"));
				// For example, an X of 2345678.91 is stored as 2345679.0, because floats of that
				// size are spaced 0.25 apart.
				Prefs.setFloat(ctx, "ExtentYMin", (float) jo.getDouble("ExtentYMin"));
				Prefs.setFloat(ctx, "ExtentXMax", (float) jo.getDouble("ExtentXMax"));
				Prefs.setFloat(ctx, "ExtentYMax", (float) jo.getDouble("ExtentYMax"));
				Prefs.setString(ctx, "UniqueWorkRequestFormat", jo.getString("UniqueWorkRequestFormat"));
				Prefs.setInt(ctx, "InputCoordinateSystem", jo.getInt("InputCoordinateSystem"));
				Prefs.setInt(ctx, "OutputCoordinateSystem", jo.getInt("OutputCoordinateSystem"));
				Prefs.setBoolean(ctx, "EnableCitizenSite", jo.getBoolean("EnableCitizenSite"));
				Prefs.setString(ctx, "FriendlyName", jo.getString("FriendlyName"));
				Prefs.setBoolean(ctx, "Suspended", jo.getBoolean("Suspended"));
				Prefs.setInt(ctx, "DefaultZoomLevel", jo.getInt("DefaultZoomLevel"));
				// Read by sign-in, which shows the disclaimer first when it is enabled
				Prefs.setBoolean(ctx, "EnableCitizenDisclaimer", jo.getBoolean("EnableCitizenDisclaimer"));
				Prefs.setString(ctx, "CitizenDisclaimer", jo.getString("CitizenDisclaimer"));
		} catch (JSONException e) {
			// The error is only printed and the method returns normally, so the caller cannot tell
			// a full save from a partial one.
			e.printStackTrace();
		}
	}
	
	//clears client pref data
	public static void clearClientData(Context ctx)
	{
		// These keys must stay the same as the ones setClientData writes; a field added there has
		// to be removed here too. Removing a key that was never written does nothing.
		Prefs.removeKey(ctx, "Id");
		Prefs.removeKey(ctx, "ClientName");
		Prefs.removeKey(ctx, "BasemapUrl");	
		Prefs.removeKey(ctx, "SatelliteUrl");
		Prefs.removeKey(ctx, "AgsMapUrl");	
		Prefs.removeKey(ctx, "AgsMapClientUrl");	
		Prefs.removeKey(ctx, "GeocodeUrl");	
		Prefs.removeKey(ctx, "GeocodeClientUrl");	
		Prefs.removeKey(ctx, "GeocodeType");
		Prefs.removeKey(ctx, "GeocodeMaxResults");	
		Prefs.removeKey(ctx, "GeocodeSearchDistance");	
		Prefs.removeKey(ctx, "GeometryUrl");	
		Prefs.removeKey(ctx, "GeocodeDisplayField");
		Prefs.removeKey(ctx, "GeocodeAddressField");
		Prefs.removeKey(ctx, "GeocodeCityField");
		Prefs.removeKey(ctx, "GeocodeStateField");
		Prefs.removeKey(ctx, "GeocodeZipField");
		Prefs.removeKey(ctx, "DefaultCity");	
		Prefs.removeKey(ctx, "DefaultState");	
		Prefs.removeKey(ctx, "DefaultZip");	
		Prefs.removeKey(ctx, "ExtentXMin");	
		Prefs.removeKey(ctx, "ExtentYMin");	
		Prefs.removeKey(ctx, "ExtentXMax");	
		Prefs.removeKey(ctx, "ExtentYMax");	
		Prefs.removeKey(ctx, "UniqueWorkRequestFormat");	
		Prefs.removeKey(ctx, "InputCoordinateSystem");	
		Prefs.removeKey(ctx, "OutputCoordinateSystem");	
		Prefs.removeKey(ctx, "EnableCitizenSite");	
		Prefs.removeKey(ctx, "FriendlyName");	
		Prefs.removeKey(ctx, "Suspended");	
		Prefs.removeKey(ctx, "DefaultZoomLevel");
		Prefs.removeKey(ctx, "EnableCitizenDisclaimer");
		Prefs.removeKey(ctx, "CitizenDisclaimer");
	}		

}
