/*
 * Saves the signed-in user's JSON fields into the shared "Client" store and marks the session as
 * signed in; clearUserData removes those keys and sets the flag back to false.
 */
package com.vallero.Data;

import android.content.Context;

import org.json.JSONObject;

public class User {
	//converts JSON string to user pref data
	public static void setUserData(Context ctx, String UserData) {
		try
		{		
			JSONObject jo = new JSONObject(UserData);				
			// The ids are read as ints but stored as strings, for example 42 becomes "42", so code
			// that reads them must use Prefs.getString.
			Prefs.setString(ctx, "ClientId", String.valueOf(jo.getInt("ClientId")));
			Prefs.setString(ctx, "LoginId", String.valueOf(jo.getInt("LoginId")));
			Prefs.setString(ctx, "UserName", jo.getString("UserName"));
			Prefs.setString(ctx, "Email", jo.getString("Email"));
			Prefs.setString(ctx, "Token", jo.getString("Token"));
			// Drops the first six and the last two characters; for example "/Date(123)/" becomes
			// "123". A value shorter than eight characters throws, and the broad catch handles it.
			Prefs.setString(ctx, "TokenExpiration", jo.getString("TokenExpiration").substring(6, jo.getString("TokenExpiration").length() - 2));  
			Prefs.setInt(ctx, "MobileSecurityLevel", jo.getInt("MobileSecurityLevel"));
			Prefs.setInt(ctx, "WebSecurityLevel", jo.getInt("WebSecurityLevel"));
			Prefs.setBoolean(ctx, "EnableMobileApp", jo.getBoolean("EnableMobileApp"));
			Prefs.setBoolean(ctx, "EnableWebsite", jo.getBoolean("EnableWebsite"));	
			
			// These are reset to "" on every sign-in instead of being read from the JSON.
			Prefs.setString(ctx, "FirstName", "");
			Prefs.setString(ctx, "LastName", "");
			Prefs.setString(ctx, "PhoneNumber", "");
			// This line is reached only if every read before it succeeded, so a failed parse never
			// sets the flag.
			Prefs.setBoolean(ctx, "isSignedIn", true);

		}
		catch (Exception e)  {
			e.printStackTrace();
		}
	}
	
	//clears user pref data	
	public static void clearUserData(Context ctx)
	{
		Prefs.removeKey(ctx, "ClientId");
		Prefs.removeKey(ctx, "LoginId");
		Prefs.removeKey(ctx, "UserName");
		Prefs.removeKey(ctx, "Email");
		Prefs.removeKey(ctx, "Token");
		Prefs.removeKey(ctx, "TokenExpiration");
		Prefs.removeKey(ctx, "MobileSecurityLevel");
		Prefs.removeKey(ctx, "WebSecurityLevel");
		Prefs.removeKey(ctx, "EnableMobileApp");
		Prefs.removeKey(ctx, "EnableWebsite");
		Prefs.removeKey(ctx, "FirstName");
		Prefs.removeKey(ctx, "LastName");
		Prefs.removeKey(ctx, "PhoneNumber");
		// The flag is set to false rather than removed, though a missing key also reads as false.
		Prefs.setBoolean(ctx, "isSignedIn", false);		
	}

}
