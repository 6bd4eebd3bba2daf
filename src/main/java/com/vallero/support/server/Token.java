/*
 * Fetches the service and guest sign-in tokens and keeps each one, with its expiry, in Prefs.
 * serviceToken and guestToken each build the sign-in JSON, wrap it with WS.f_template, post and
 * parse it, then pass the reply's Data text to the matching set method. The clear methods remove
 * both keys, and the network calls run on the caller's thread.
 */
package com.vallero.support.server;

import android.content.Context;

import com.vallero.Data.Prefs;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class Token {
    public final static void serviceToken(Context c){
	    String strJson = CreateJSONObject.getServiceToken();
     	String template = WS.f_template(strJson);
     	HttpResponse response = ServerRequest.sendToServer(template);
     	DataSetF serviceToken = ServerRequest.parseResponse(response);
     	setServiceData(c,serviceToken.getData());
    	 }
 	public final static void guestToken(Context c){
 		String strJson = CreateJSONObject.getGuestToken();
 		String template = WS.f_template(strJson);
 		HttpResponse response = ServerRequest.sendToServer(template);
 		DataSetF guestToken = ServerRequest.parseResponse(response);
 		setGuestData(c,guestToken.getData());  
 	}
	 /**
	  * Data must be JSON with string fields Token and TokenExpiration. Token is stored first, so a
	  * reply without TokenExpiration updates the token but keeps the old expiry; for example
	  * "/Date(123)/" is stored as "123".
	  */
	 public static void setGuestData (Context c, String data){
		JSONObject j;
		try {
				j = new JSONObject(data);
				Prefs.setString(c, "GuestToken",  j.getString("Token"));
				// strip the "/Date(" prefix and ")/" suffix
				Prefs.setString(c, "GuestTokenExpiration",j.getString("TokenExpiration").substring(6, j.getString("TokenExpiration").length() - 2));
			   
		} catch (JSONException e) {
				e.printStackTrace();
		}
	 }
	 public static void clearGuestData(Context c){
		 Prefs.removeKey(c, "GuestToken");
		 Prefs.removeKey(c, "GuestTokenExpiration");
		
	 }
	 public static void setServiceData (Context c, String data){
	 JSONObject j;
	 try {
	        j = new JSONObject(data);
	        Prefs.setString(c, "ServiceToken",  j.getString("Token"));
	        Prefs.setString(c, "ServiceTokenExpiration",j.getString("TokenExpiration").substring(6, j.getString("TokenExpiration").length() - 2));
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	 }
	 public static void clearServiceData(Context c){
	 Prefs.removeKey(c, "ServiceToken");
     Prefs.removeKey(c, "ServiceTokenExpiration");
	 }
}
