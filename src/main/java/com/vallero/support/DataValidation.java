package com.vallero.support;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallero.Data.Prefs;
import com.vallero.Data.UserInput;
import com.vallero.support.server.DataSetF;

/**
 * The message for a failed answer, and the check of the new-account form that NewAccountFragment
 * stored under the n... keys.
 */
public class DataValidation {

	public static String getErrors(Context c, DataSetF data) {
		if (data.getSecurityStatus().equalsIgnoreCase("notvalidated"))
			return Settings.VALIDATION_REQUIRED;
		return Error.processErrors(data);
	}

	// Shows the first broken rule in error and returns false, or returns true
	public static boolean validateCreateCitizen(Activity activity, TextView error) {
		UserInput ui = new UserInput();
		ui.setUserName(Prefs.getString(activity, "nUserName"));
		ui.setPassword(Prefs.getString(activity, "nPassword"));
		ui.setConfirmPassword(Prefs.getString(activity, "nConfirmPassword"));
		ui.setEmail(Prefs.getString(activity, "nEmail"));
		ui.setConfirmEmail(Prefs.getString(activity, "nConfirmEmail"));
		ui.setPhone(Prefs.getString(activity, "nPhoneNumber"));
		if (Validate.createCitizen(ui))
			return true;
		error.setText(Error.createCitizen(ui, activity));
		error.setVisibility(View.VISIBLE);
		return false;
	}
}
