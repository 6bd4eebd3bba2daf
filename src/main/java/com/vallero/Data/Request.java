/*
 * Saves the fields of the current citizen request from Settings as strings under "cr"-prefixed
 * keys, and builds a FindCitizenRequest back from those keys. It can also clear that set, or a
 * separate set of "wr"-prefixed work request keys that this class never writes. If
 * getCurrentRequest runs before any save, every field of the result is "".
 */
package com.vallero.Data;

import android.content.Context;

import com.vallero.support.FindCitizenRequest;
import com.vallero.support.Settings;

public class Request {
	public static void setCurrentRequest(Context ctx, Settings settings)
	{
		// A null Settings field passed to putString removes the key, so it reads back later as "".
		Prefs.setString(ctx, "crId", settings.crId);
		Prefs.setString(ctx, "crDate", settings.crCreateDate);
		Prefs.setString(ctx, "crWorkTypeName", settings.crWorkTypeName);
		Prefs.setString(ctx, "crWorkTypeColor", settings.crWorkTypeColor);
		Prefs.setString(ctx, "crAddress", settings.crAddress);
		Prefs.setString(ctx, "crStatus", settings.crStatus);
		Prefs.setString(ctx, "crDescription", settings.crDescription);
		// The guid is stored under "cGuid", not "crGuid"; the read and the clear use the same
		// spelling, and any change must be made in all three places.
		Prefs.setString(ctx, "cGuid", settings.crGuid);
	}
	
	public static FindCitizenRequest getCurrentRequest(Context ctx)
	{
		// A new object is built on every call, so changing it does not change the stored keys.
		FindCitizenRequest cr = new FindCitizenRequest();
		
		cr.setRequestId(Prefs.getString(ctx, "crId"));
		cr.setCreateDate(Prefs.getString(ctx, "crDate"));
		cr.setWorkTypeName(Prefs.getString(ctx, "crWorkTypeName"));
		cr.setWorkTypeColor(Prefs.getString(ctx, "crWorkTypeColor"));
		cr.setAddress(Prefs.getString(ctx, "crAddress"));
		cr.setStatus(Prefs.getString(ctx, "crStatus"));
		cr.setDescription(Prefs.getString(ctx, "crDescription"));
		cr.setGuid(Prefs.getString(ctx, "cGuid"));
		
		return cr;
	}
	
	//Current Request
	
	public static void clearCurrentRequest(Context ctx)
	{
		Prefs.removeKey(ctx, "crId");
		Prefs.removeKey(ctx, "crDate");
		Prefs.removeKey(ctx, "crWorkTypeName");
		Prefs.removeKey(ctx, "crWorkTypeColor");
		Prefs.removeKey(ctx, "crAddress");
		Prefs.removeKey(ctx, "crStatus");
		Prefs.removeKey(ctx, "crDescription"); 
		Prefs.removeKey(ctx, "cGuid");
		// "crPictureName" is removed here even though setCurrentRequest never writes it.
		Prefs.removeKey(ctx, "crPictureName");
	}	
	
	//Work Request
	
	public static void clearRequest(Context ctx)
	{
		// None of these "wr" keys are written in this class; this only removes them.
		Prefs.removeKey(ctx, "wrGuid");
		Prefs.removeKey(ctx, "wrWorkTypeId");
		Prefs.removeKey(ctx, "wrDateCollected");
		Prefs.removeKey(ctx, "wrAddressSource");
		Prefs.removeKey(ctx, "wrAddress");
		Prefs.removeKey(ctx, "wrCity");
		Prefs.removeKey(ctx, "wrState");
		Prefs.removeKey(ctx, "wrZip");
		Prefs.removeKey(ctx, "wrLongitude");
		Prefs.removeKey(ctx, "wrLatitude");
		Prefs.removeKey(ctx, "wrPriority");	
		Prefs.removeKey(ctx, "wrDescription");
		Prefs.removeKey(ctx, "wrFirstName");
		Prefs.removeKey(ctx, "wrLastName");
		Prefs.removeKey(ctx, "wrEmail");
		Prefs.removeKey(ctx, "wrPhoneNumber");
		Prefs.removeKey(ctx, "wrFileGuid");
	}		


}
