/*
 * Drives the home screen against the test service held in service. Each test opens it with home(),
 * then checks the stored preferences, the work-type table, which buttons are visible and any
 * dialog raised.
 */
package com.vallero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.Messages;
import com.vallero.Data.Prefs;
import com.vallero.sqlite.WorkTypeSQL;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class MainScreenTest extends AppTest {

	@Test
	public void firstLoadStoresWorkTypesAndShowsSignedOutButtons() throws Exception {
		Activity main = home();
		assertEquals(Arrays.asList("Pothole", "Streetlight Out", "Graffiti"), new WorkTypeSQL(main).getWorkTypeText());
		assertTrue(Prefs.getBoolean(main, "EnableAnonymousRequests"));
		assertFalse(Prefs.getString(main, "ServiceToken").isEmpty());
		assertEquals("ExampleCity", Prefs.getString(main, "DefaultCity"));
		// Asks the service directly for the client record the app loaded, so the stored extent is
		// compared with the service's own value rather than a copied constant.
		JSONObject client = new JSONObject(service.call(new JSONObject().put("cmd", "findclient")
				.put("token", Prefs.getString(main, "ServiceToken")).put("id", 308)).data);
		// Prefs keeps the extent as a float, so the double from the service is compared within 0.5
		// to absorb the precision lost in that narrowing.
		assertEquals(client.getDouble("ExtentXMin"), Prefs.getFloat(main, "ExtentXMin"), 0.5);
		assertTrue(shown(main, R.id.btnNewRequest) && shown(main, R.id.btnSignIn) && shown(main, R.id.btnCreateAccount));
		assertFalse(shown(main, R.id.btnRequests) || shown(main, R.id.btnSettings));
		assertTrue(shown(main, R.id.h_signin));
	}

	@Test
	public void portalOffShowsItsMessageInsteadOfButtons() {
		// The portal flag is cleared before home() runs, so the first load has to report the
		// missing portal in a dialog and leave the request and sign-in buttons hidden.
		service.citizenSite = false;
		Activity main = home();
		assertTrue(dialogText().contains("We're sorry! We are unable to find the Citizen portal"));
		assertFalse(shown(main, R.id.btnNewRequest) || shown(main, R.id.btnSignIn));
	}

	@Test
	public void helpShowsTheHelpText() {
		Activity main = home();
		click(main, R.id.btnHelp);
		assertTrue(dialogText().contains(main.getString(R.string.help_text)));
	}

	@Test
	public void messagesScreenShowsTheHeaderAndReturnsHome() throws Exception {
		Activity messages = next(clickThrough(home(), R.id.btnMessage));
		assertTrue(messages instanceof Messages);
		assertTrue(shown(messages, R.id.h_signin));
		assertTrue(next(clickThrough(messages, R.id.btn_return)) instanceof MainActivity);
	}
}
