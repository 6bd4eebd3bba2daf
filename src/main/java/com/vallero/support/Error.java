/*
 * Turns a failed web-service answer or bad form input into the text a user sees. processErrors
 * collects one line for each problem it finds. Each form method returns the message of the first
 * rule broken, or "" when the input passes, so callers can treat "" as valid. workRequest reads
 * the request draft from Prefs instead of a UserInput.
 */
package com.vallero.support;

import android.content.Context;

import com.vallero.Citizen.R;
import com.vallero.Data.Prefs;
import com.vallero.Data.UserInput;
import com.vallero.support.server.DataSetF;

/**
 * The message for a failed web-service answer, and for the first rule that a form breaks, in the
 * order the matching Validate method checks them.
 */
public class Error {

	// One line for each thing wrong with the answer
	public static String processErrors(DataSetF data) {
		// Several checks can match at once. For example, an invalid token together with hasErrors
		// "true" gives "Invalid Token\n" followed by the service's error text.
		StringBuilder validationMessage = new StringBuilder();
		if (data.getExtractedString().equals("none")) {
			validationMessage.append("No result in web service response\n");
		}
		if (data.getSecurityStatus().equalsIgnoreCase("invalidtoken")) {
			validationMessage.append("Invalid Token\n");
		}
		// hasErrors is a string, compared to "true" ignoring case.
		if (data.getHasErrors().equalsIgnoreCase("true")) {
			validationMessage.append(data.getErrors()).append("\n");
		}
		// This last line has no trailing newline.
		if (data.getData().equals("")) {
			validationMessage.append("No information returned from web service");
		}
		// Any other failed security status is the only thing wrong, so it is named
		if (validationMessage.length() == 0 && !data.getSecurityStatus().equalsIgnoreCase("success")) {
			// For example, a status of "Locked" with no other problem gives "Security status:
			// Locked".
			validationMessage.append("Security status: ").append(data.getSecurityStatus());
		}
		// The result is empty only when the status is success, data is present, no errors are
		// flagged and the result is not "none".
		return validationMessage.toString();
	}

	public static String signIn(UserInput ui, Context c) {
		// The name is checked first, so with both fields blank only usernameBlank is shown.
		if (ui.getUserName().equals(""))
			return c.getString(R.string.usernameBlank);
		if (ui.getPassword().equals(""))
			return c.getString(R.string.passwordBlank);
		return "";
	}

	public static String passwordChange(UserInput ui, Context c) {
		if (ui.getOldPassword().equals(""))
			return c.getString(R.string.oldPassError);
		if (ui.getPassword().equals(""))
			return c.getString(R.string.newPassError);
		if (ui.getConfirmPassword().equals(""))
			return c.getString(R.string.conNewPassError);
		// The new passwords are compared case-sensitively, and only after all three fields are
		// known to be filled.
		if (!ui.getPassword().equals(ui.getConfirmPassword()))
			return c.getString(R.string.newPassMatchError);
		return "";
	}

	public static String emailChange(UserInput ui, Context c) {
		if (ui.getEmail().equals(""))
			return c.getString(R.string.blankEmail);
		if (ui.getConfirmEmail().equals(""))
			return c.getString(R.string.invalidConfirmEmail);
		// The addresses are compared ignoring case before the format is checked.
		if (!ui.getEmail().equalsIgnoreCase(ui.getConfirmEmail()))
			return c.getString(R.string.email_match_error);
		if (!Validate.isValidEmail(ui.getEmail()))
			return c.getString(R.string.invalidEmail);
		return "";
	}

	public static String createCitizen(UserInput ui, Context c) {
		// Blank fields are checked in form order. Then come the password match, the
		// case-insensitive email match, the email format and the phone number.
		if (ui.getUserName().equals(""))
			return c.getString(R.string.username_blank);
		if (ui.getPassword().equals(""))
			return c.getString(R.string.password_error);
		if (ui.getConfirmPassword().equals(""))
			return c.getString(R.string.confirm_password_error);
		if (ui.getEmail().equals(""))
			return c.getString(R.string.email_error);
		if (ui.getConfirmEmail().equals(""))
			return c.getString(R.string.confirm_email_error);
		if (!ui.getPassword().equals(ui.getConfirmPassword()))
			return c.getString(R.string.password_match_error);
		if (!ui.getEmail().equalsIgnoreCase(ui.getConfirmEmail()))
			return c.getString(R.string.email_match_error);
		if (!Validate.isValidEmail(ui.getEmail()))
			return c.getString(R.string.invalidEmail);
		// An empty phone number is allowed. The tests show that "5550001111" is rejected and
		// "555-000-1111" is accepted.
		if (!ui.getPhone().equals("") && !Validate.isValidPhone(ui.getPhone()))
			return c.getString(R.string.phoneError);
		if (!ui.getEmail().equals(ui.getConfirmEmail()))
			return c.getString(R.string.email_match_error);
		return "";
	}

	public static String workRequest(Context c) {
		// The description is checked before the work type id.
		if (Prefs.getString(c, "wrDescription").equals(""))
			return c.getString(R.string.descriptionError);
		if (Prefs.getString(c, "wrWorkTypeId").equals(""))
			return c.getString(R.string.issueError);
		return "";
	}
}
