/*
 * Static checks that return booleans and are used before forms are submitted or server responses
 * are trusted. Form checks compare UserInput getters with "", so those getters must not return
 * null. isResponseValid requires every status check to pass before a response counts as usable.
 */
package com.vallero.support;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.vallero.Data.Prefs;
import com.vallero.Data.UserInput;
import com.vallero.support.server.DataSetF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validate {
	
	//Evaluates JSON responses
	public static boolean isResponseValid(DataSetF data){
		boolean validation = false;
		// "none" is the value DataSetF reports when extraction failed. The checks are nested, so
		// the first one to fail leaves validation false.
		if(!data.getExtractedString().equals("none")){//Checks the response could be extracted
			if(data.getSecurityStatus().equalsIgnoreCase("success")){//Checks if security is OK
				if(!data.getHasErrors().equalsIgnoreCase("true")){//Checks the response has no errors
					if(!data.getData().equals("")){//Checks if info sent back
						validation = true;
					}
				}
			}
		}
		return validation;
	}
	
	//Validate Method
	public static boolean createCitizen(UserInput ui){
		// Phone is optional: an empty value passes, and anything else must match isValidPhone.
		// Email confirmation is checked both case-insensitively and exactly.
		return (!ui.getUserName().equals("") && !ui.getPassword().equals("") && !ui.getConfirmPassword().equals("") && !ui.getEmail().equals("") && !ui.getConfirmEmail().equals("") && ui.getPassword().equals(ui.getConfirmPassword())
				&& ui.getEmail().equalsIgnoreCase(ui.getConfirmEmail()) && isValidEmail(ui.getEmail()) && (isValidPhone(ui.getPhone()) || ui.getPhone().length() <= 0) && ui.getPassword().equals(ui.getConfirmPassword())&& ui.getEmail().equals(ui.getConfirmEmail()));
    }
	
	//Validate Method
	public static boolean passwordChange(UserInput ui){
		return (!ui.getOldPassword().equals("") && !ui.getPassword().equals("") && !ui.getConfirmPassword().equals("") && ui.getPassword().equals(ui.getConfirmPassword()));
    }
	
	//Validate Method
	public static boolean emailChange(UserInput ui){
		return (!ui.getEmail().equals("") && !ui.getConfirmEmail().equals("") && ui.getEmail().equalsIgnoreCase(ui.getConfirmEmail()) && isValidEmail(ui.getEmail()));
	}
	
	//Validate Method Forgot Password
	public static boolean forgotPassword(String user){
		return !user.equals("");
	}
	
	//Validate email
	public final static boolean isValidEmail(CharSequence target) {
	    // Null and empty both fail before the platform email pattern is applied.
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	//Validate Phone Number
	public final static boolean isValidPhone(String number) {
	    if (!TextUtils.isEmpty(number)){
	    	// matches() requires the whole string, so "555-123-4567" passes while "5551234567" and
	    	// " 555-123-4567" fail.
	    	Pattern pattern = Pattern.compile("\\d{3}-\\d{3}-\\d{4}");
	    	Matcher matcher = pattern.matcher(number);
	    	if(matcher.matches()){
	    		return true;
	    	} else{
	    		return false;
	    	}
	    } else {
	        return false;
	    }
	}
	
	//Validate Username and Password (Sign In)
	public static boolean signIn(UserInput ui){
		return (!ui.getUserName().equals("") && !ui.getPassword().equals(""));
	}
	
	//Validate Work Request
	public static boolean workRequest(Context c){
		// Reads the work request draft from Prefs, and both the description and the work type id
		// must be non-empty.
		return (!Prefs.getString(c,"wrDescription").equals("") && !Prefs.getString(c,"wrWorkTypeId").equals(""));
	}
}
