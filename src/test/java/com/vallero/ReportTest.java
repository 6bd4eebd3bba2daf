/*
 * Follows a new report from the home screen through the map screen to the request form and its
 * result screen. Robolectric's shadow location manager supplies GPS fixes, and the Esri geometry
 * engine turns longitude and latitude into the Web Mercator coordinates the map uses. Most tests
 * open the map with a last known fix at 120 MAIN ST, and open the form by pressing Next there, so
 * each form starts at that address. After sending, tests read the service back to check what the
 * app submitted. Some rotate the form, use a stale token or expire the token to exercise failure
 * paths.
 */
package com.vallero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.CitizenApp.MyRequests;
import com.vallero.CitizenApp.NewCitizenRequest;
import com.vallero.CitizenApp.NewCitizenRequestResult;
import com.vallero.Data.Prefs;
import com.vallero.support.Images;
import com.vallero.support.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends AppTest {
	// 120 MAIN ST and 200 OAK AVE of the service's address table
	static final double MAIN_LON = -122.1556, MAIN_LAT = 37.7251, OAK_LON = -122.1530, OAK_LAT = 37.7270;

	/**
	 * Builds a GPS fix at the given point, stamped with the current wall time and the
	 * elapsed-realtime clock. Android counts a Location lacking either stamp as incomplete.
	 */
	private static Location fix(double longitude, double latitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(longitude);
		l.setLatitude(latitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Projects a WGS 84 longitude/latitude point (WKID 4326) to Web Mercator (WKID 102100), the
	 * units in which the map centre and the sent WebX are compared.
	 */
	private static Point webMercator(double longitude, double latitude) {
		return (Point) GeometryEngine.project(new Point(longitude, latitude), SpatialReference.create(4326), SpatialReference.create(102100));
	}

	/**
	 * Compares the two centres within 0.01 projected units on each axis, which allows for rounding
	 * in projection and panning.
	 */
	private static void assertCentre(Point expected, MapView map) {
		assertEquals(expected.getX(), map.getCenter().getX(), 0.01);
		assertEquals(expected.getY(), map.getCenter().getY(), 0.01);
	}

	/** The map screen opened from the main screen with a device fix at 120 MAIN ST. */
	private Activity mapAtMain(Activity main) throws Exception {
		return mapControllerAtMain(main).get();
	}

	/**
	 * GPS is enabled and the last known fix set before New Request is clicked, so the fix is
	 * already available when the map screen starts.
	 */
	private ActivityController<? extends Activity> mapControllerAtMain(Activity main) throws Exception {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(MAIN_LON, MAIN_LAT));
		return nextController(clickThrough(main, R.id.btnNewRequest));
	}

	/**
	 * Cycling the map activity through pause, stop, restart, start and resume must leave exactly
	 * one GPS listener, neither none nor a duplicate. A later fix at 200 OAK AVE must still
	 * recentre the map.
	 */
	@Test
	public void mapFollowsAgainWithOneListenerWhenTheUserComesBack() throws Exception {
		ActivityController<? extends Activity> map = mapControllerAtMain(home());
		map.pause().stop().restart().start().resume();
		idle();
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		shadowOf(locationManager()).simulateLocation(fix(OAK_LON, OAK_LAT));
		idle();
		assertCentre(webMercator(OAK_LON, OAK_LAT), (MapView) map.get().findViewById(R.id.map));
	}

	/**
	 * The first fix centres the map at scale 2500 and fills the address box with 120 MAIN ST. A
	 * simulated fix at 200 OAK AVE must then move both the centre and the address.
	 */
	@Test
	public void mapZoomsToTheFixAndFollowsANewOne() throws Exception {
		Activity map = mapAtMain(home());
		MapView mapView = (MapView) map.findViewById(R.id.map);
		assertTrue(mapView.isLoaded());
		assertCentre(webMercator(MAIN_LON, MAIN_LAT), mapView);
		assertEquals(2500, mapView.getScale(), 0.001);
		assertEquals("120 MAIN ST", text(map, R.id.txtRequestAddress));

		shadowOf(locationManager()).simulateLocation(fix(OAK_LON, OAK_LAT));
		idle();
		assertCentre(webMercator(OAK_LON, OAK_LAT), mapView);
		assertEquals("200 OAK AVE", text(map, R.id.txtRequestAddress));
	}

	@Test
	public void draggingTheMapStopsFollowingAndLooksUpTheNewCentre() throws Exception {
		Activity map = mapAtMain(home());
		MapView mapView = (MapView) map.findViewById(R.id.map);
		Point from = mapView.getCenter(), to = webMercator(OAK_LON, OAK_LAT);
		// The pixel drag is the projected distance divided by the resolution in map units per
		// pixel. Dragging the finger left moves the view east, so x is negated. Screen y grows
		// downward while map y grows upward, so a northward move drags the finger down and dy
		// keeps its sign. For example, 260 units east at 2 units per pixel gives dx = -130.
		float dx = (float) (-(to.getX() - from.getX()) / mapView.getResolution());
		float dy = (float) ((to.getY() - from.getY()) / mapView.getResolution());
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500 + dx, 500 + dy, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500 + dx, 500 + dy, 0));
		idle();
		assertCentre(to, mapView);
		// After the pan the map no longer follows the fix, so the go-to-location button shows and
		// the address is looked up for the new centre.
		assertTrue(shown(map, R.id.btnGoToLocation));
		assertEquals("200 OAK AVE", text(map, R.id.txtRequestAddress));
	}

	/**
	 * A matched search recentres on the hit and replaces the box text with the full geocoded
	 * address. An unmatched one shows a toast and leaves the map where the previous search put it.
	 */
	@Test
	public void addressSearchMovesTheMapOrSaysNothingWasFound() throws Exception {
		Activity map = mapAtMain(home());
		MapView mapView = (MapView) map.findViewById(R.id.map);
		type(map, R.id.txtRequestAddress, "200 Oak Ave");
		click(map, R.id.btnGoToAddress);
		assertCentre(webMercator(OAK_LON, OAK_LAT), mapView);
		assertEquals("200 OAK AVE, EXAMPLECITY, CA, 94577", text(map, R.id.txtRequestAddress));

		type(map, R.id.txtRequestAddress, "9 Nowhere Rd");
		click(map, R.id.btnGoToAddress);
		assertEquals("No Results Found", ShadowToast.getTextOfLatestToast());
		assertCentre(webMercator(OAK_LON, OAK_LAT), mapView);
	}

	/**
	 * The go-to-location button stays hidden while the map follows the fix. Plus halves the scale
	 * from 2500 to 1250 and stops following, and minus doubles it back to 2500. The map-type
	 * button then steps Auto, Satellite, Street and back to Auto.
	 */
	@Test
	public void zoomButtonsStopFollowingAndTheMapTypeButtonCycles() throws Exception {
		Activity map = mapAtMain(home());
		MapView mapView = (MapView) map.findViewById(R.id.map);
		assertFalse(shown(map, R.id.btnGoToLocation));
		click(map, R.id.btnPlus);
		assertEquals(1250, mapView.getScale(), 0.001);
		assertTrue(shown(map, R.id.btnGoToLocation));
		click(map, R.id.btnMinus);
		assertEquals(2500, mapView.getScale(), 0.001);

		assertEquals("Auto", text(map, R.id.btnSatOnOff));
		click(map, R.id.btnSatOnOff);
		assertEquals("Satellite", text(map, R.id.btnSatOnOff));
		click(map, R.id.btnSatOnOff);
		assertEquals("Street", text(map, R.id.btnSatOnOff));
		click(map, R.id.btnSatOnOff);
		assertEquals("Auto", text(map, R.id.btnSatOnOff));
	}

	/**
	 * Next stores the map centre as decimal-degree strings in wrLongitude and wrLatitude, which
	 * must match the fix within 1e-9, and carries the looked-up address into the form.
	 */
	@Test
	public void nextStoresTheCentreAndCancelReturnsHome() throws Exception {
		Activity map = mapAtMain(home());
		Activity form = next(clickThrough(map, R.id.btnNext));
		assertTrue(form instanceof NewCitizenRequest);
		assertEquals(MAIN_LON, Double.parseDouble(Prefs.getString(form, "wrLongitude")), 1e-9);
		assertEquals(MAIN_LAT, Double.parseDouble(Prefs.getString(form, "wrLatitude")), 1e-9);
		assertEquals("120 MAIN ST", text(form, R.id.requestAddress));
		// Cancel is checked on a new map opened from a new home screen, because the first map has
		// already moved on to the form.
		assertTrue(next(clickThrough(mapAtMain(home()), R.id.btnCancel)) instanceof MainActivity);
	}

	private Activity form(Activity main) throws Exception {
		return next(clickThrough(mapAtMain(main), R.id.btnNext));
	}

	/**
	 * Selects a spinner position and types the description. The spinner holds four entries for
	 * three stored work types, and position 1 is Pothole, the first stored type.
	 */
	private static void choose(Activity form, int position, String description) {
		((Spinner) form.findViewById(R.id.issue_spinner)).setSelection(position);
		type(form, R.id.txtDescription, description);
	}

	@Test
	public void formListsTheWorkTypesFillsTheSignedInUserAndChecksItsRules() throws Exception {
		citizen("pat", "secret");
		Activity form = form(signIn("pat", "secret"));
		Spinner spinner = (Spinner) form.findViewById(R.id.issue_spinner);
		assertEquals(4, spinner.getCount());
		assertEquals("Pothole", spinner.getItemAtPosition(1));
		assertEquals("Pat", text(form, R.id.txtFirstName));
		assertEquals("pat@mail.example", text(form, R.id.txtEmail));
		assertEquals("555-123-4567", text(form, R.id.txtPhoneNumber));

		// The missing description is reported before the missing work type. With both empty the
		// description error shows; once a description is typed, the spinner still at position 0
		// gives the issue error.
		click(form, R.id.btnSend);
		assertEquals(form.getString(R.string.descriptionError), text(form, R.id.txtError));
		type(form, R.id.txtDescription, "Deep hole");
		click(form, R.id.btnSend);
		assertEquals(form.getString(R.string.issueError), text(form, R.id.txtError));
	}

	/**
	 * After tapping Gallery, the user goes back to the map and presses Next again. The rebuilt
	 * form must restore position 2 and the typed description.
	 */
	@Test
	public void formRebuiltFromTheMapKeepsTheChosenWorkType() throws Exception {
		Activity form = form(home());
		choose(form, 2, "Dark corner");
		click(form, R.id.btnGallery);
		Activity again = next(clickThrough(next(clickThrough(form, R.id.btnBackToMap)), R.id.btnNext));
		assertEquals(2, ((Spinner) again.findViewById(R.id.issue_spinner)).getSelectedItemPosition());
		assertEquals("Dark corner", text(again, R.id.txtDescription));
	}

	@Test
	public void citizenRequestIsSentWithTheFormAndOpensMyRequestsFromTheResult() throws Exception {
		citizen("pat", "secret");
		Activity form = form(signIn("pat", "secret"));
		choose(form, 1, "Deep hole");
		Activity result = next(clickThrough(form, R.id.btnSend));
		assertTrue(result instanceof NewCitizenRequestResult);
		// A signed-in Pothole request leads to a result screen showing the work type's custom
		// message and the My Requests button instead of a status link.
		assertTrue(text(result, R.id.lblCustomMessage).contains("Crews fill potholes"));
		assertFalse(shown(result, R.id.link));
		assertTrue(shown(result, R.id.btnRequest));

		String token = Prefs.getString(result, "Token");
		// The first citizen request the service holds for this token is the one just sent. Its
		// WebX must equal the Web Mercator x of 120 MAIN ST, so the stored degrees were projected
		// before sending.
		JSONObject sent = new JSONObject(service.call(new JSONObject().put("cmd", "findallcitizenrequests").put("token", token)).data)
				.getJSONArray("CitizenRequests").getJSONObject(0);
		assertEquals("Deep hole", sent.getString("Description"));
		assertEquals("Pothole", sent.getString("WorkTypeName"));
		assertEquals("120 MAIN ST", sent.getString("Address"));
		assertEquals(webMercator(MAIN_LON, MAIN_LAT).getX(), sent.getDouble("WebX"), 0.01);

		assertTrue(next(clickThrough(result, R.id.btnRequest)) instanceof MyRequests);
	}

	/**
	 * A guest request gets a status link ending in guid= plus its wrGuid, with no My Requests
	 * button or custom message. A second request of the same type from the same spot raises the
	 * duplicate prompt. Cancel starts nothing, and sending again with Submit opens the result
	 * screen.
	 */
	@Test
	public void guestRequestNearAnOpenOneAsksFirstAndShowsItsStatusLink() throws Exception {
		Activity form = form(home());
		choose(form, 2, "Light out");
		Activity result = next(clickThrough(form, R.id.btnSend));
		assertTrue(text(result, R.id.link).endsWith("guid=" + Prefs.getString(result, "wrGuid")));
		assertTrue(shown(result, R.id.link));
		assertFalse(shown(result, R.id.btnRequest) || shown(result, R.id.lblCustomMessage));

		form = form(home());
		choose(form, 2, "Same light");
		click(form, R.id.btnSend);
		assertTrue(dialogText().contains(form.getString(R.string.duplicateMessageHeader)));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		idle();
		assertEquals(null, shadowOf(form).getNextStartedActivity());
		click(form, R.id.btnSend);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
		idle();
		assertTrue(next(form) instanceof NewCitizenRequestResult);
	}

	@Test
	public void requestFailingAcrossTwoRotationsLeavesNoProgressShown() throws Exception {
		citizen("pat", "secret");
		ActivityController<? extends Activity> form = nextController(clickThrough(mapAtMain(signIn("pat", "secret")), R.id.btnNext));
		choose(form.get(), 1, "Light out");
		// A stale token makes the send fail. Rotating twice while it is pending must leave the
		// latest dialog closed.
		Prefs.setString(form.get(), "Token", "stale");
		form.get().findViewById(R.id.btnSend).performClick();
		rotate(form);
		rotate(form);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cameraPhotoIsUploadedAndSentWithTheRequest() throws Exception {
		citizen("pat", "secret");
		Activity form = form(signIn("pat", "secret"));
		takePhoto(form);
		// A camera upload that succeeds shows the success mark and hides both the camera and
		// gallery buttons. The request sent afterwards must carry exactly one file on the server,
		// found by wrGuid.
		assertTrue(shown(form, R.id.imageSuccess));
		assertFalse(shown(form, R.id.btnCamera) || shown(form, R.id.btnGallery));

		choose(form, 3, "Tagged wall");
		next(clickThrough(form, R.id.btnSend));
		JSONArray files = new JSONArray(service.call(new JSONObject().put("cmd", "findworkrequestfileidsbyguid")
				.put("token", Prefs.getString(form, "Token")).put("guid", Prefs.getString(form, "wrGuid"))).data);
		assertEquals(1, files.length());
	}

	@Test
	public void galleryScalingKeepsTheWholeSmallPhotoAndAnUnreadableOriginal() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File dir = Files.createTempDirectory("gallery").toFile();
		// A 400 by 300 photo is enlarged until its short side is 640. The factor is 640 / 300 ≈
		// 2.133, so the width becomes 400 × 2.133 ≈ 853, and the whole picture is kept.
		Bitmap scaled = BitmapFactory.decodeFile(Images.scaleGalleryImage(jpeg(new File(dir, "small.jpg"), 400, 300), "scaled.jpg"));
		assertEquals(640, scaled.getHeight());
		assertEquals(853, scaled.getWidth());
		File unreadable = notAPicture(new File(dir, "notes.jpg"));
		// An unreadable file gives no scaled image, and the original must still exist afterwards.
		Images.scaleGalleryImage(unreadable, "none.jpg");
		assertTrue(unreadable.exists());
	}

	@Test
	public void galleryPhotoFromAContentUriIsUploaded() throws Exception {
		Activity form = form(home());
		// A photo picked from external storage under Pictures must be uploaded, showing the
		// success mark and leaving a non-empty file Guid in wrFileGuid.
		pickFromGallery(form, jpeg(new File(Environment.getExternalStorageDirectory(), "Pictures/pick.jpg")));
		assertTrue(shown(form, R.id.imageSuccess));
		assertFalse(Prefs.getString(form, "wrFileGuid").isEmpty());
	}

	@Test
	public void cameraPhotoAfterAFailedGalleryPickIsTheOneUploaded() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Activity form = form(home());
		// The failed pick of a non-image file must leave no success mark, and a camera photo taken
		// afterwards must still upload.
		pickFromGallery(form, notAPicture(new File(Environment.getExternalStorageDirectory(), "Pictures/list.jpg")));
		assertFalse(shown(form, R.id.imageSuccess));
		takePhoto(form);
		assertTrue(shown(form, R.id.imageSuccess));
	}

	@Test
	public void photoWithAnExpiredAccountTokenAndNoGuestRequestsIsNotReportedSent() throws Exception {
		service.anonymousRequests = false;
		citizen("pat", "secret");
		Activity form = form(signIn("pat", "secret"));
		// With guest requests off and TokenExpiration set to 0, the account token counts as
		// expired, so the photo upload must not show the success mark.
		Prefs.setString(form, "TokenExpiration", "0");
		takePhoto(form);
		assertFalse(shown(form, R.id.imageSuccess));
	}
}
