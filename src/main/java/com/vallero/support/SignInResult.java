package com.vallero.support;

import android.content.Context;

import com.vallero.Data.Prefs;
import com.vallero.sqlite.CitizenInfoSQL;
import com.vallero.sqlite.SignInResultSQL;
import com.vallero.support.server.DataSetF;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in fields, plus helpers that copy parsed server JSON into Prefs and SQLite.
 */
public class SignInResult {

	/**
	 * Stays 0 until set from the SQLite row.
	 */
	private int id;	//Primary Key
	private String ClientId; 
	private String LoginId;
	private String UserName;
	private String Email;
	private String Token;
	private String TokenExpiration;
	private String MobileSecurity;
	private String WebSecurity;
	
	//Empty Constructor
	public SignInResult() {
		super();
	}

	//Full Constructor
	public SignInResult(String ClientId, String LoginId, String UserName, String Email, String Token, String TokenExpiration, String MobileSecurity, String WebSecurity) {
		super();
		this.ClientId = ClientId;
		this.LoginId = LoginId;
		this.UserName = UserName;
		this.Email = Email;
		this.Token = Token;
		this.TokenExpiration = TokenExpiration;
		this.MobileSecurity = MobileSecurity;
		this.WebSecurity = WebSecurity;
	}

	/*--getters and setters--*/
	//Get and set Id (Primary Key for SQLite)
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
	
	//Get and set ClientId
	public String getClientId() {
		return ClientId;
	}
	public void setClientId(String ClientId) {
		this.ClientId = ClientId;
	}
	
	//Get and set LoginId
	public String getLoginId() {
		return LoginId;
	}
	public void setLoginId(String LoginId) {
		this.LoginId = LoginId;
	}
	
	//Get and set UserName
	public String getUsername() {
		return UserName;
	}
	public void setUsername(String UserName) {
		this.UserName = UserName;
	}
	
	//Get and set Email
	public String getEmail() {
		return Email;
	}
	public void setEmail(String Email) {
		this.Email = Email;
	}
	
	//Get and set Token
	public String getToken() {
		return Token;
	}
	public void setToken(String Token) {
		this.Token = Token;
	}
	
	//Get and set TokenExpiration
	public String getTokenExpiration() {
		return TokenExpiration;
	}
	public void setTokenExpiration(String TokenExpiration) {
		this.TokenExpiration = TokenExpiration;
	}
	
	//Get and set MobileSecurity
	public String getMobileSecurity() {
		return MobileSecurity;
	}
	public void setMobileSecurity(String MobileSecurity) {
		this.MobileSecurity = MobileSecurity;
	}
	
	//Get and set WebSecurity
	public String getWebSecurity() {
		return WebSecurity;
	}
	public void setWebSecurity(String WebSecurity) {
		this.WebSecurity = WebSecurity;
	}
	
		@Override
		public String toString() {
			return "Submit Received [id=" + id + ", ClientId= " + ClientId + ", LoginId= " + LoginId + ", Username= " + UserName + ", Email= " + Email + ", Token= " + Token + ", Token Expiration= " + TokenExpiration + ", Mobile Security Level= " + MobileSecurity + ", Web Security Level= " + WebSecurity + "]";
		}
	
	/** Save SignIn Result Data. **/
	public void saveLogInData(Context c, String data, SignInResultSQL db){
		JSONObject j;
		try {
			 // Every key must exist. A missing one throws JSONException, leaving earlier prefs
			 // written but isSignedIn and the table untouched. TokenExpiration loses 6 leading and
			 // 2 trailing characters, so "/Date(1234)/" becomes "1234" for isTokenValid. Values
			 // shorter than 8 characters throw an uncaught StringIndexOutOfBoundsException.
			 j = new JSONObject(data);
    		 //The id of the client.
    		Prefs.setString(c, "ClientId", j.getString("ClientId")); 
   		 	//The id of the user.
    		Prefs.setString(c, "LoginId", j.getString("LoginId"));
   			//A string that represents the user name of the user. 
    		Prefs.setString(c, "UserName", j.getString("UserName"));
    		//A string that contains the email address of the user.
    		Prefs.setString(c, "Email", j.getString("Email"));
    		//A string that represents the mobile security level of the user.
    		Prefs.setString(c, "MobileSecurityLevel", j.getString("MobileSecurityLevel"));
    		//A string that represents the security level of the user.
    		Prefs.setString(c, "WebSecurityLevel", j.getString("WebSecurityLevel"));
    		//A string that represents the authentication key for the session.
    		Prefs.setString(c, "Token", j.getString("Token"));
    		//When the authentication key will expire; the wrapper around the tick value is stripped.
    		Prefs.setString(c, "TokenExpiration", j.getString("TokenExpiration").substring(6, j.getString("TokenExpiration").length()-2));
    		Prefs.setBoolean(c, "isSignedIn", true);
    		
    		// Deleting first makes the new row replace earlier sign-ins rather than join them.
    		db.deleteSignIn();
    		db.addSignInResult(c);
    		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the same "Email" pref key as saveLogInData, so it overwrites the signed-in email.
	 */
	public void saveFindCitizenData(Context c, String data, CitizenInfoSQL db){
		JSONObject j;
		try {
			 j = new JSONObject(data);
			 
           //A string that represents the first name of the guest.
    		Prefs.setString(c, "FirstName", j.getString("FirstName"));
   			//A string that represents the last name of the guest.
    		Prefs.setString(c, "LastName", j.getString("LastName"));
    		//A string that represents the phone number of the guest.
    		Prefs.setString(c, "PhoneNumber", j.getString("PhoneNumber"));
    		//A string that contains the email address of the guest
    		Prefs.setString(c, "Email", j.getString("Email"));
    		
    		// Reached only when all four keys parsed. Otherwise the prefs may be partly updated
    		// and no row is added.
    		db.addCitizenInfo(c);
    		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//Extracts the token from a guest token response
	public static String setTempToken(DataSetF guestToken){
		String token = "";
		JSONObject j;
		String data = guestToken.getExtractedString();
		try {
			j = new JSONObject(data);
    		//A string that represents the authentication key.
    		token = j.getString("Token");
		} catch (JSONException e) {}
    	return token;
	}
}
