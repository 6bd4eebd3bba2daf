/*
 * Robolectric tests that drive the account screens the way a user would, against the replacement
 * CityData service that AppTest starts fresh before each test. Most tests first create a validated
 * citizen with citizen(), then move through screens with clickThrough and next. They check error
 * text, toasts, the latest dialog, Prefs, and the service's own records, which they read by
 * calling its commands directly. Validation and email-change links that the service logs are
 * opened with fetch, as a browser would.
 */
package com.vallero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.ForgotPasswordSuccess;
import com.vallero.CitizenApp.ForgotUsernameSuccess;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.NewAccountSuccess;
import com.vallero.CitizenApp.SignIn;
import com.vallero.CitizenApp.UpdateAccount;
import com.vallero.Data.Prefs;
import com.vallero.sqlite.CitizenInfoSQL;
import com.vallero.support.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets its own CityData, so accounts made in one test do not exist in another.
 */
public class AccountTest extends AppTest {

	@Test
	public void signInRejectsBlankFieldsWrongPasswordAndUnvalidatedAccount() throws Exception {
		// citizen creates "pat" and fetches the validation link, so any failure here comes from
		// the form or the password, not from validation.
		citizen("pat", "secret");
		Activity signIn = next(clickThrough(home(), R.id.btnSignIn));
		// With the form empty, the name is checked first, so usernameBlank is expected even though
		// the password is also blank.
		click(signIn, R.id.btnSignIn);
		assertEquals(signIn.getString(R.string.usernameBlank), text(signIn, R.id.error));
		type(signIn, R.id.username1, "pat");
		click(signIn, R.id.btnSignIn);
		assertEquals(signIn.getString(R.string.passwordBlank), text(signIn, R.id.error));

		// A wrong password passes the form checks and is refused by the service. The service's
		// message is shown and the password field is cleared.
		type(signIn, R.id.password3, "wrong");
		click(signIn, R.id.btnSignIn);
		assertTrue(text(signIn, R.id.error).contains("Invalid user name or password"));
		assertEquals("", text(signIn, R.id.password3));

		// sam registers but the validation link is never fetched, so signing in as sam ends in the
		// validation-required dialog.
		Activity newAccount = next(clickThrough(home(), R.id.btnCreateAccount));
		fillNewAccount(newAccount, "sam", "sam@mail.example", "555-000-1111");
		next(clickThrough(newAccount, R.id.btnRegister));
		// The earlier sign-in screen object is reused for this attempt.
		type(signIn, R.id.username1, "sam");
		type(signIn, R.id.password3, "pw1");
		click(signIn, R.id.btnSignIn);
		assertTrue(dialogText().contains(Settings.VALIDATION_REQUIRED));
	}

	@Test
	public void signInStoresTheAccountAndShowsTheSignedInMainScreen() throws Exception {
		citizen("pat", "secret");
		// signIn goes from home through the sign-in form and returns the screen started after the
		// submit.
		Activity main = signIn("pat", "secret");
		assertTrue(main instanceof MainActivity);
		assertTrue(Prefs.getBoolean(main, "isSignedIn"));
		assertEquals("pat |", text(main, R.id.h_user));
		assertTrue(shown(main, R.id.btnRequests) && shown(main, R.id.btnSettings) && shown(main, R.id.h_signout));
		assertFalse(shown(main, R.id.btnSignIn) || shown(main, R.id.h_signin));
		// getLastCitizenInfo copies the stored citizen record into Prefs. "Pat" is the first name
		// that citizen() registers.
		new CitizenInfoSQL(main).getLastCitizenInfo(main);
		assertEquals("Pat", Prefs.getString(main, "FirstName"));

		// The token and the signed-in flag are cleared so that getLastLogin has to restore them
		// from the stored sign-in result.
		Prefs.setString(main, "Token", "");
		Prefs.setBoolean(main, "isSignedIn", false);
		new com.vallero.sqlite.SignInResultSQL(main).getLastLogin(main);
		assertFalse(Prefs.getString(main, "Token").isEmpty());
		assertTrue(Prefs.getBoolean(main, "isSignedIn"));
	}

	@Test
	public void enabledDisclaimerIsShownBeforeGoingHome() throws Exception {
		// With the service's disclaimer enabled, sign-in shows the disclaimer dialog, and only
		// accepting it opens the main screen.
		service.disclaimer = true;
		citizen("pat", "secret");
		Activity signIn = next(clickThrough(home(), R.id.btnSignIn));
		type(signIn, R.id.username1, "pat");
		type(signIn, R.id.password3, "secret");
		click(signIn, R.id.btnSignIn);
		assertTrue(dialogText().contains("Call 911 for emergencies."));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		assertTrue(next(signIn) instanceof MainActivity);
	}

	@Test
	public void signOutFromTheHeaderClearsTheAccount() throws Exception {
		citizen("pat", "secret");
		// btnSettings opens the account screen, and sign-out is pressed from that screen's header.
		Activity account = next(clickThrough(signIn("pat", "secret"), R.id.btnSettings));
		Activity main = next(clickThrough(account, R.id.h_signout));
		assertEquals("", Prefs.getString(main, "Token"));
		assertTrue(shown(main, R.id.btnSignIn) && shown(main, R.id.h_signin));
		assertFalse(shown(main, R.id.btnRequests));
	}

	/**
	 * Both password fields get "pw1" and both email fields get the same address. Only the name,
	 * the address and the phone number vary between calls.
	 */
	private static void fillNewAccount(Activity a, String user, String email, String phone) {
		type(a, R.id.userName, user);
		type(a, R.id.password1, "pw1");
		type(a, R.id.password2, "pw1");
		type(a, R.id.email1, email);
		type(a, R.id.email2, email);
		type(a, R.id.firstName, "Sam");
		type(a, R.id.lastName, "Roe");
		type(a, R.id.phone, phone);
	}

	@Test
	public void createAccountChecksItsRulesAndSignsInOnceValidated() throws Exception {
		Activity form = next(clickThrough(home(), R.id.btnCreateAccount));
		// On an empty form, username_blank is the first rule that fails.
		click(form, R.id.btnRegister);
		assertEquals(form.getString(R.string.username_blank), text(form, R.id.txtError));
		// Every field is filled, so the undashed phone number is the only rule broken.
		fillNewAccount(form, "sam", "sam@mail.example", "5550001111");
		click(form, R.id.btnRegister);
		assertEquals(form.getString(R.string.phoneError), text(form, R.id.txtError));
		// The password mismatch is checked before the phone number, so its message replaces
		// phoneError.
		type(form, R.id.password2, "other");
		click(form, R.id.btnRegister);
		assertEquals(form.getString(R.string.password_match_error), text(form, R.id.txtError));
		fillNewAccount(form, "sam", "sam@mail.example", "");
		// These addresses differ only in case. They pass the case-insensitive check but fail the
		// exact comparison at the end of Error.createCitizen.
		type(form, R.id.email2, "SAM@mail.example");
		click(form, R.id.btnRegister);
		assertEquals(form.getString(R.string.email_match_error), text(form, R.id.txtError));
		// The form passes, so this message comes from the service's answer.
		fillNewAccount(form, "guest", "x@mail.example", "");
		click(form, R.id.btnRegister);
		assertTrue(text(form, R.id.txtError).contains("That user name is taken"));

		fillNewAccount(form, "sam", "sam@mail.example", "555-000-1111");
		assertTrue(next(clickThrough(form, R.id.btnRegister)) instanceof NewAccountSuccess);
		// After registering, the stored new-account passwords are cleared.
		assertEquals("", Prefs.getString(form, "nPassword") + Prefs.getString(form, "nConfirmPassword"));
		// Fetching the logged link validates sam, which lets the sign-in below succeed.
		fetch(lastLink());
		Activity main = signIn("sam", "pw1");
		assertEquals("sam |", text(main, R.id.h_user));
	}

	@Test
	public void forgotPasswordChecksTheNameAndSendsTheLink() throws Exception {
		citizen("pat", "secret");
		Activity forgot = next(clickThrough(next(clickThrough(home(), R.id.btnSignIn)), R.id.forgotPassword));
		click(forgot, R.id.btnSubmit);
		assertTrue(shown(forgot, R.id.blankUsername));
		type(forgot, R.id.username, "nobody");
		click(forgot, R.id.btnSubmit);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("No account has that user name"));
		type(forgot, R.id.username, "pat");
		// an expired service token is refreshed first
		Prefs.setString(forgot, "ServiceToken", "expired");
		Prefs.setString(forgot, "ServiceTokenExpiration", "0");
		assertTrue(next(clickThrough(forgot, R.id.btnSubmit)) instanceof ForgotPasswordSuccess);
		// The last logged line ends with the reset link the service built.
		assertTrue(lastLink().startsWith("http://examplecity.provider.example/Account/ResetPassword.aspx?code="));
	}

	@Test
	public void signInRestoredAfterTheAppWasStoppedKeepsTheRequestItCarries() throws Exception {
		// The Description extra stands for request state carried in the launching intent.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), SignIn.class).putExtra("Description", "Deep hole");
		Bundle saved = new Bundle();
		Robolectric.buildActivity(SignIn.class, launch).setup().saveInstanceState(saved);
		// The second instance gets the bundle saved from the first one, so the test shows the
		// extra survives into the next intent through saved state.
		Activity restored = Robolectric.buildActivity(SignIn.class, launch).setup(saved).get();
		click(restored, R.id.forgotPassword);
		assertEquals("Deep hole", shadowOf(restored).getNextStartedActivity().getStringExtra("Description"));
	}

	@Test
	public void forgotPasswordLeftWhileSendingStillSendsTheLink() throws Exception {
		citizen("pat", "secret");
		// The controller is kept so that the screen can be destroyed while the request is in
		// flight.
		ActivityController<? extends Activity> forgot = nextController(clickThrough(next(clickThrough(home(), R.id.btnSignIn)), R.id.forgotPassword));
		type(forgot.get(), R.id.username, "pat");
		// The click does not idle. AppTest's executor runs the background work at once, and the
		// idle after destroy then delivers its result to a screen that is already gone.
		forgot.get().findViewById(R.id.btnSubmit).performClick();
		forgot.get().onBackPressed();
		forgot.pause().stop().destroy();
		idle();
		assertTrue(lastLink().startsWith("http://examplecity.provider.example/Account/ResetPassword.aspx?code="));
	}

	@Test
	public void forgotUserNameChecksTheEmailAndSendsTheName() throws Exception {
		citizen("pat", "secret");
		Activity forgot = next(clickThrough(next(clickThrough(home(), R.id.btnSignIn)), R.id.forgotUsername));
		click(forgot, R.id.btnSubmit);
		assertTrue(shown(forgot, R.id.blankUsernameEmail));
		type(forgot, R.id.editText_email_user_name, "nobody@mail.example");
		click(forgot, R.id.btnSubmit);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("No account uses that email address"));
		type(forgot, R.id.editText_email_user_name, "pat@mail.example");
		assertTrue(next(clickThrough(forgot, R.id.btnSubmit)) instanceof ForgotUsernameSuccess);
		// The last log line ends with the user name that was sent.
		assertTrue(service.log.get(service.log.size() - 1).endsWith("is pat"));
	}

	@Test
	public void updateAccountStoresNameAndPhone() throws Exception {
		citizen("pat", "secret");
		Activity account = next(clickThrough(signIn("pat", "secret"), R.id.btnSettings));
		// The form opens already filled from the stored citizen record.
		assertEquals("Pat", text(account, R.id.updateFirstName));
		type(account, R.id.updateFirstName, "Patricia");
		type(account, R.id.updatePhoneNumber, "555-999-8888");
		click(account, R.id.btnUpdate);
		assertEquals("Update Successful!", ShadowToast.getTextOfLatestToast());
		// After a successful update, the cancel button is relabelled.
		assertEquals("Return Home", text(account, R.id.btnCancel));
		// The name is cleared and then reloaded, to show that the update reached the local citizen
		// table.
		Prefs.setString(account, "FirstName", "");
		new CitizenInfoSQL(account).getLastCitizenInfo(account);
		assertEquals("Patricia", Prefs.getString(account, "FirstName"));
		String token = Prefs.getString(account, "Token");
		// The phone number is read back from the service itself with the same token.
		JSONObject me = new JSONObject(service.call(new JSONObject().put("cmd", "findcitizen").put("token", token)).data);
		assertEquals("555-999-8888", me.getString("PhoneNumber"));
	}

	@Test
	public void changePasswordChecksTheRulesAndTheOldPassword() throws Exception {
		citizen("pat", "secret");
		Activity change = next(clickThrough(next(clickThrough(signIn("pat", "secret"), R.id.btnSettings)), R.id.btnChangePassword));
		// On an empty form, the old password is checked first.
		click(change, R.id.btnUpdate);
		assertEquals(change.getString(R.string.oldPassError), text(change, R.id.error));
		type(change, R.id.oldPassword, "secret");
		type(change, R.id.newPassword, "new1");
		// Mismatched new passwords are caught by the form before the service is called.
		type(change, R.id.confirmNewPassword, "new2");
		click(change, R.id.btnUpdate);
		assertEquals(change.getString(R.string.newPassMatchError), text(change, R.id.error));
		// This form is valid, so the service checks the old password, refuses it and shows a toast
		// instead of a field error.
		type(change, R.id.oldPassword, "wrong");
		type(change, R.id.confirmNewPassword, "new1");
		click(change, R.id.btnUpdate);
		assertEquals(change.getString(R.string.passChangeError), ShadowToast.getTextOfLatestToast());
		type(change, R.id.oldPassword, "secret");
		type(change, R.id.newPassword, "new1");
		type(change, R.id.confirmNewPassword, "new1");
		click(change, R.id.btnUpdate);
		assertTrue(dialogText().contains(change.getString(R.string.passwordSuccess)));
		// A direct sign-in with the new password succeeds at the service. The client id matches
		// the one citizen() uses.
		assertEquals("Success", service.call(new JSONObject().put("cmd", "signin").put("username", "pat")
				.put("password", "new1").put("clientid", 308)).status);
	}

	@Test
	public void changeEmailTakesEffectOnceItsLinkIsFetched() throws Exception {
		citizen("pat", "secret");
		Activity change = next(clickThrough(next(clickThrough(signIn("pat", "secret"), R.id.btnSettings)), R.id.btnChangeEmail));
		type(change, R.id.newEmail, "new@mail.example");
		type(change, R.id.confirmNewEmail, "old@mail.example");
		click(change, R.id.btnUpdate);
		assertEquals(change.getString(R.string.email_match_error), text(change, R.id.txtError));
		type(change, R.id.confirmNewEmail, "new@mail.example");
		click(change, R.id.btnUpdate);
		assertTrue(dialogText().contains(change.getString(R.string.emailChangeMessage)));
		String token = Prefs.getString(change, "Token");
		JSONObject findCitizen = new JSONObject().put("cmd", "findcitizen").put("token", token);
		// The address stays unchanged until the link the service logged is fetched.
		assertEquals("pat@mail.example", new JSONObject(service.call(findCitizen).data).getString("Email"));
		fetch(lastLink());
		assertEquals("new@mail.example", new JSONObject(service.call(findCitizen).data).getString("Email"));
	}

	@Test
	public void changeEmailRotatedWhileSendingShowsOnlyItsResultAfterAnotherRotation() throws Exception {
		citizen("pat", "secret");
		ActivityController<? extends Activity> change = nextController(clickThrough(next(clickThrough(signIn("pat", "secret"), R.id.btnSettings)), R.id.btnChangeEmail));
		type(change.get(), R.id.newEmail, "new@mail.example");
		type(change.get(), R.id.confirmNewEmail, "new@mail.example");
		change.get().findViewById(R.id.btnUpdate).performClick();
		// Two recreations follow the click before any check is made, and the latest dialog must
		// still hold the email change message.
		rotate(change);
		rotate(change);
		assertTrue(dialogText().contains(change.get().getString(R.string.emailChangeMessage)));
	}

	/**
	 * accountItemShown runs the create and prepare menu callbacks, as the framework would, on a
	 * fresh RoboMenu, then reads whether the account item is visible.
	 */
	private static boolean accountItemShown(Activity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_account).isVisible();
	}

	@Test
	public void optionsMenuOffersUpdateAccountOnlyWhileSignedIn() throws Exception {
		Activity signedOut = home();
		assertFalse(accountItemShown(signedOut));
		// The sign-in screen also hides the item while the user is signed out.
		assertFalse(accountItemShown(next(clickThrough(signedOut, R.id.btnSignIn))));
		citizen("pat", "secret");
		Activity main = signIn("pat", "secret");
		assertTrue(accountItemShown(main));
		// Choosing the item opens UpdateAccount, and that screen offers the item too.
		shadowOf(main).clickMenuItem(R.id.action_account);
		Activity account = next(main);
		assertTrue(account instanceof UpdateAccount);
		assertTrue(accountItemShown(account));
	}
}
