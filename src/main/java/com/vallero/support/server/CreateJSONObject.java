/*
 * Builds the JSON command strings sent to the web service. Each static method fills a fresh
 * JSONObject with a "cmd" name, usually a "token", and that command's fields, then returns the
 * object's text. Most values come from Prefs, so the keys must be stored before the call.
 * Signed-in user commands read the "Token" key, while createCitizen, the account recovery
 * commands, findClient and findNearByWorkRequests read "ServiceToken". A JSONException is printed
 * and swallowed, so the returned string then holds only the fields put before the failure. As
 * Token and ServerRequest.getToken show, the result is wrapped by WS.f_template and posted through
 * ServerRequest.sendToServer.
 */
package com.vallero.support.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Base64;
import android.widget.EditText;

import com.vallero.Data.Prefs;
import com.vallero.Data.UserInput;
import com.vallero.support.FindCitizenRequest;
import com.vallero.support.Settings;
import com.vallero.support.WorkRequest;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateJSONObject {
	
	/**
	 * Sends the registration form values kept under the "n"-prefixed Prefs keys, together with a
	 * fixed validation page address for confirming the new account.
	 */
	public static String createCitizen(Context c) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", Prefs.getString(c, "ServiceToken"));
			j.put("username", Prefs.getString(c, "nUserName"));
			j.put("password", Prefs.getString(c, "nPassword"));
			j.put("email", Prefs.getString(c, "nEmail"));
			j.put("firstName", Prefs.getString(c, "nFirstName"));
			j.put("lastName", Prefs.getString(c, "nLastName"));
			j.put("phoneNumber", Prefs.getString(c, "nPhoneNumber"));
			j.put("validationurl", "http://examplecity.provider.example/Account/RegistrationComplete.aspx");
			j.put("cmd", "createcitizen");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	
	/**
	 * Attaches an image to an existing work request: guid must be that request's guid, and
	 * bImageData is sent unchanged under "data".
	 */
	public static String createFile(String cToken, String guid, String bImageData, String sFileName) {

		JSONObject j = new JSONObject();
		Date d = new Date();
		try {
			j.put("token", cToken);
			j.put("name", sFileName);
			j.put("isImage", true);
			// collection time shifted back by four hours
			j.put("datecollected", "/Date(" + String.valueOf(d.getTime()-14400000) + ")/");
			j.put("WorkRequestGuid", guid);
			j.put("cmd", "createfile");
			j.put("extension", ".jpg");
			j.put("data", bImageData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	
	/**
	 * Same upload as createFile, but with cmd "createtempfile" and no WorkRequestGuid, so no
	 * request is named; the extension here is "jpg" without the dot that createFile uses.
	 */
	public static String createTempFile(String cToken, String bImageData, String sFileName) {

		JSONObject j = new JSONObject();
		Date d = new Date();
		try {
			j.put("token", cToken);
			j.put("name", sFileName);
			j.put("extension", "jpg");
			j.put("isImage", true);
			j.put("datecollected", "/Date(" + String.valueOf(d.getTime()-14400000) + ")/");
			j.put("cmd", "createtempfile");
			j.put("data", bImageData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	
	/**
	 * Adds a note, as the signed-in user, to the work request whose guid is held in
	 * Settings.crGuid.
	 */
	public static String createNote(Context c, Settings s, String note) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", Prefs.getString(c, "Token"));
			j.put("WorkRequestGuid", s.crGuid);
			j.put("note", note);
			j.put("cmd", "createworkrequestnote");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	
	/**
	 * Builds a new citizen work request from the "wr"-prefixed Prefs values. Work type and
	 * coordinates go as the stored strings, fields the form does not collect go as empty strings,
	 * and priority, statusid and workrequestid take the fixed values "5", "-1" and "-1".
	 */
	public static String createWorkRequest(Context c, String cToken) {

		JSONObject j = new JSONObject();
		Date d = new Date();
		// A guid is generated only when wrGuid is empty and is stored before it is read below, so
		// repeated calls reuse it and findFileIds(Context) later searches by that same value;
		// nothing here clears it.
		if(Prefs.getString(c, "wrGuid").equals(""))Prefs.setString(c, "wrGuid", UUID.randomUUID().toString());
		try {
			j.put("cmd", "createworkrequest");
			j.put("token", cToken );
			j.put("guid", Prefs.getString(c, "wrGuid"));
			j.put("worktypeid", Prefs.getString(c, "wrWorkTypeId"));
			j.put("citizenrequest", true);
			j.put("datecollected", "/Date(" + String.valueOf(d.getTime()-14400000) + ")/");
			j.put("address", "");
			j.put("city", "");
			j.put("state", "");
			j.put("zip", "");
			j.put("longitude", Prefs.getString(c, "wrLongitude"));
			j.put("latitude", Prefs.getString(c, "wrLatitude"));
			j.put("priority", "5");
			j.put("description", Prefs.getString(c, "wrDescription"));
			j.put("comment", "");
			j.put("assetid", "");
			j.put("gislayer", "");
			j.put("gpsinfo", "");
			j.put("programstatus", "");
			j.put("firstname", Prefs.getString(c, "wrFirstName"));
			j.put("lastname", Prefs.getString(c, "wrLastName"));
			j.put("email", Prefs.getString(c, "wrEmail"));
			j.put("phonenumber", Prefs.getString(c, "wrPhoneNumber"));
			j.put("statusid","-1");
			j.put("workrequestid", "-1");
			j.put("fileguid", Prefs.getString(c, "wrFileGuid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	
	/**
	 * CLT is passed straight through as the token for the work type list request.
	 */
	public static String dropdownCitizenWorktypes(String CLT) {
		JSONObject j = new JSONObject();
		try {
			j.put("cmd", "dropdowncitizenworktypes");
			j.put("token", CLT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();

	}

	public static String findCitizen(Context c) {
		JSONObject j = new JSONObject();
		try {
			
			// Only the stored user token is sent; the command carries no other field.
			j.put("token", Prefs.getString(c, "Token"));
			j.put("cmd", "findcitizen");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	
	public static String findAllMessages(String cToken) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", cToken);
			j.put("cmd", "findallmessages");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	public static String findAddresses(String cToken, Location location) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", cToken);
			j.put("cmd", "findaddresses");
			// Coordinates from the Location go in as JSON numbers, whereas createWorkRequest sends
			// the stored coordinate strings.
			j.put("longitude", location.getLongitude());
			j.put("latitude", location.getLatitude());
		} catch (Exception e) {
			e.printStackTrace();
			j = null;
		}
		return  j.toString();
	}
	
	/**
	 * Asks for the client record with the fixed id 308, the same client id that the sign-in
	 * builders send.
	 */
	public static String findClient(Context c) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", Prefs.getString(c, "ServiceToken"));
			j.put("id", 308);
			j.put("cmd", "findclient");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	/**
	 * Sends no token, so this command can be built before any sign-in.
	 */
	public static String findClientidByName() {
		JSONObject j = new JSONObject();
		try {
			j.put("name", "ExampleCity");
			j.put("cmd", "findclientidbyname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	public static String findCitizenRequests(String cToken) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", cToken);
			j.put("cmd", "findallcitizenrequests");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	/**
	 * Both overloads send the same command and ask for image files only; this one takes the token
	 * and guid as arguments, while the Context version reads them from the "Token" and "wrGuid"
	 * Prefs keys.
	 */
	public static String findFileIds(String cToken, String guid) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", cToken);
			j.put("guid", guid);
			j.put("imagesonly", true);
			j.put("cmd", "findworkrequestfileidsbyguid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	public static String findFileIds(Context c) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", Prefs.getString(c, "Token"));
			j.put("guid", Prefs.getString(c, "wrGuid"));
			j.put("imagesonly", true);
			j.put("cmd", "findworkrequestfileidsbyguid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	/**
	 * Requests one file at full size, since "returnThumbnail" is false. imageID must hold a
	 * decimal integer, because a NumberFormatException from Integer.parseInt is not caught by the
	 * JSONException handler and leaves the method.
	 */
	public static String findImage( Context c,Settings s, String imageID) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", Prefs.getString(c, "Token"));
			j.put("fileId", Integer.parseInt(imageID));
			j.put("returnThumbnail", false);
			j.put("cmd", "findfileminimumresponse");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	/**
	 * Searches around the position and work type stored by the request form, with a fixed
	 * searchDistance of 50. The three Prefs values must parse as an int and two doubles; an empty
	 * or malformed value throws a NumberFormatException out of the method.
	 */
	public static String findNearByWorkRequests(Context c, Settings s, WorkRequest wr) {
		JSONObject j = new JSONObject();
		try {
			j.put("cmd", "findnearbyworkrequest");
			j.put("token", Prefs.getString(c, "ServiceToken"));
			j.put("workTypeId", Integer.parseInt(Prefs.getString(c, "wrWorkTypeId")));
			j.put("longitude", Double.parseDouble(Prefs.getString(c, "wrLongitude")));
			j.put("latitude", Double.parseDouble(Prefs.getString(c, "wrLatitude")));
			j.put("searchDistance", 50);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return  j.toString();
	}
	/**
	 * Lists the notes of the work request identified by cr's guid.
	 */
	public static String findNotes( Context c, FindCitizenRequest cr) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", Prefs.getString(c, "Token"));
			j.put("guid", cr.getGuid());
			j.put("cmd", "findworkrequestnotesbyguid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	/**
	 * Asks for a username reminder to be sent to email, using the service token so that no user
	 * sign-in is needed.
	 */
	public static String forgotUsername(Context c, String email){
		
		JSONObject j = new JSONObject();
		try {
			
			j.put("token",Prefs.getString(c, "ServiceToken"));
			j.put("email", email);
			j.put("cmd", "usernamereminder");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return  j.toString();
	}
	/**
	 * Sign-in for the guest account with an empty password and client id 308; Token.guestToken
	 * sends it and stores the resulting token.
	 */
	public static String getGuestToken() {
		JSONObject j = new JSONObject();
		try {
			j.put("username", "guest");
			j.put("password", "");
			j.put("clientid", 308);
			j.put("cmd", "signin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	/**
	 * Sign-in for the service account; Token.serviceToken stores the resulting token under
	 * "ServiceToken", and ServerRequest.getToken also sends this command.
	 */
	public static String getServiceToken() {
		JSONObject j = new JSONObject();
		try {
			j.put("username", "SERVICE_USERNAME");
			j.put("password", "SERVICE_PASSWORD");
			j.put("clientid", 308);
			j.put("cmd", "signin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	
	/**
	 * Requests a password reset message for username, with a fixed reset page address for the
	 * link.
	 */
	public static String sendPasswordResetLink(Context c, String username) {

		JSONObject j = new JSONObject();
		try {
			
			j.put("token", Prefs.getString(c, "ServiceToken"));
			j.put("validationurl", "http://examplecity.provider.example/Account/ResetPassword.aspx");
			j.put("cmd", "sendpasswordresetlink");
			j.put("username", username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return j.toString();
	}
	/**
	 * Signs in with the credentials entered in UserInput, under the same client id as the guest
	 * and service sign-ins.
	 */
	public static String signIn(UserInput ui) {
		
		JSONObject j = new JSONObject();
		try {
			j.put("username", ui.getUserName());
			j.put("password", ui.getPassword());
			j.put("cmd", "signin");
			j.put("clientid", 308);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	/**
	 * Reads the unprefixed Prefs keys FirstName, LastName and PhoneNumber, which differ from the
	 * "n"-prefixed keys used at registration.
	 */
	public static String updateCitizen(Context c) {
		JSONObject j = new JSONObject();
		try {
			j.put("token", Prefs.getString(c, "Token"));
			j.put("firstname", Prefs.getString(c, "FirstName"));
			j.put("lastname", Prefs.getString(c, "LastName"));
			j.put("phonenumber", Prefs.getString(c, "PhoneNumber"));
			j.put("cmd", "updatecitizen");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	public static String updateEmail(Context c, EditText email){
		JSONObject j = new JSONObject();
		try {
			
			j.put("token",Prefs.getString(c, "Token"));
			// The new address is taken from the EditText's current text at the moment of the call.
			j.put("newEmail", email.getText().toString());
			j.put("validationUrl", "http://examplecity.provider.example/Account/EmailReset.aspx");
			j.put("cmd", "sendemailresetlink");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	/**
	 * The old password comes from getOldPassword and the new one from getPassword of the same
	 * UserInput.
	 */
	public static String updatePassword(Context c,UserInput ui) {
		
		JSONObject j = new JSONObject();
		try {
			
			j.put("token",Prefs.getString(c, "Token"));
			j.put("oldPassword", ui.getOldPassword());
			j.put("newPassword", ui.getPassword());
			j.put("cmd", "resetpassword");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  j.toString();
	}
	
	
	/**
	 * Re-encodes the picture at path PicDir as a JPEG at quality 80 and returns it in Base64,
	 * where Base64.DEFAULT breaks lines every 76 characters. If the file cannot be decoded,
	 * decodeFile yields null, compress then throws, and the method returns an empty string.
	 */
	public static String ImageAsBase64(String PicDir) {
		String imageEncoded = "";
		Bitmap bitmapOrg = null;
		try {
			bitmapOrg = BitmapFactory.decodeFile(PicDir);
		} catch (Exception ex) {
		}
		byte[] imageByte;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			imageByte = baos.toByteArray();

			imageEncoded = Base64.encodeToString(imageByte,
					Base64.DEFAULT);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return imageEncoded;
	}
}
