/*
 * Checks, under Robolectric, the messages that Error and DataValidation give for user forms, the
 * stored work request and failed service answers. Most tests feed forms that fix one more rule per
 * assertion, so each assertion expects the first rule still broken, ending with an empty string
 * when none is.
 */
package com.vallero;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.vallero.Citizen.R;
import com.vallero.Data.Prefs;
import com.vallero.Data.UserInput;
import com.vallero.support.DataValidation;
import com.vallero.support.Error;
import com.vallero.support.Settings;
import com.vallero.support.server.DataSetF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first broken rule of each form, and the message for a failed answer. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The Robolectric application supplies the string resources, so expected messages are read by
	 * id rather than written out.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	/**
	 * Builds a form with the user name fixed to sam; the five arguments fill old password, new
	 * password, its confirmation, email and its confirmation, in that order.
	 */
	private static UserInput form(String old, String password, String confirm, String email, String confirmEmail) {
		UserInput ui = new UserInput();
		ui.setUserName("sam");
		ui.setOldPassword(old);
		ui.setPassword(password);
		ui.setConfirmPassword(confirm);
		ui.setEmail(email);
		ui.setConfirmEmail(confirmEmail);
		return ui;
	}

	@Test
	public void passwordChangeRulesInOrder() {
		assertEquals(c.getString(R.string.newPassError), Error.passwordChange(form("old", "", "", "", ""), c));
		assertEquals(c.getString(R.string.conNewPassError), Error.passwordChange(form("old", "new", "", "", ""), c));
		assertEquals("", Error.passwordChange(form("old", "new", "new", "", ""), c));
	}

	@Test
	public void emailChangeRulesInOrder() {
		assertEquals(c.getString(R.string.blankEmail), Error.emailChange(form("", "", "", "", "a@b.example"), c));
		assertEquals(c.getString(R.string.invalidConfirmEmail), Error.emailChange(form("", "", "", "a@b.example", ""), c));
		// Both emails are equal ignoring case, so only the format rule can fail here.
		assertEquals(c.getString(R.string.invalidEmail), Error.emailChange(form("", "", "", "not-an-email", "NOT-AN-EMAIL"), c));
		// A confirmation that differs only in case is accepted by emailChange.
		assertEquals("", Error.emailChange(form("", "", "", "a@b.example", "A@b.example"), c));
	}

	@Test
	public void createCitizenRulesIncludeTheCaseOfTheEmail() {
		assertEquals(c.getString(R.string.password_error), Error.createCitizen(form("", "", "pw", "a@b.example", "a@b.example"), c));
		assertEquals(c.getString(R.string.invalidEmail), Error.createCitizen(form("", "pw", "pw", "a@b", "a@b"), c));
		// Unlike emailChange, createCitizen rejects an email confirmation that differs only in
		// case.
		assertEquals(c.getString(R.string.email_match_error), Error.createCitizen(form("", "pw", "pw", "a@b.example", "A@b.example"), c));
		assertEquals("", Error.createCitizen(form("", "pw", "pw", "a@b.example", "a@b.example"), c));
	}

	@Test
	public void workRequestNeedsADescriptionFirst() {
		assertEquals(c.getString(R.string.descriptionError), Error.workRequest(c));
		// workRequest reads its fields from Prefs, so each stored key moves the expected message
		// on by one rule.
		Prefs.setString(c, "wrDescription", "Hole");
		assertEquals(c.getString(R.string.issueError), Error.workRequest(c));
		Prefs.setString(c, "wrWorkTypeId", "1");
		assertEquals("", Error.workRequest(c));
	}

	private static DataSetF answer(String status, String hasErrors, String errors) {
		DataSetF d = new DataSetF();
		d.setSecurityStatus(status);
		d.setHasErrors(hasErrors);
		d.setErrors(errors);
		d.setMyFResult(status + hasErrors + errors);
		return d;
	}

	@Test
	public void failedAnswersNameTheirCause() {
		assertEquals(Settings.VALIDATION_REQUIRED, DataValidation.getErrors(c, answer("NotValidated", "true", "not validated")));
		// An invalid token gives three lines: a fixed heading, the answer's own error text and a
		// line saying nothing came back.
		assertEquals("Invalid Token\nInvalid token\nNo information returned from web service",
				DataValidation.getErrors(c, answer("InvalidToken", "true", "Invalid token")));
		DataSetF none = new DataSetF();
		none.setMyFResult("none");
		assertEquals("No result in web service response\nNo information returned from web service", Error.processErrors(none));
	}
}
