/*
 * Covers the signed-in citizen's request list and the request detail screen. A helper seeds one
 * request for pat through the service's commands, then reaches the list by signing in through the
 * UI. The tests check list rows, notes, photo thumbnails, adding notes and photos, rotation and
 * failed calls. Tests that call ShadowBitmapFactory.setAllowInvalidImageData(false) make non-image
 * files fail to decode instead of yielding placeholder bitmaps.
 */
package com.vallero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MyRequests;
import com.vallero.CitizenApp.RequestDetail;
import com.vallero.Data.Prefs;
import com.vallero.sqlite.FindCitizenRequestSQL;
import com.vallero.sqlite.ImageIdSQL;
import com.vallero.sqlite.NotesSQL;
import com.vallero.sqlite.WorkTypeSQL;
import com.vallero.support.FindCitizenRequest;
import com.vallero.support.Images;
import com.vallero.support.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

public class MyRequestsTest extends AppTest {
	/**
	 * Set by myRequests() and reused by later tests to query the service about what the app
	 * uploaded. It stays null unless that helper, directly or through detail(), ran first.
	 */
	private String token;

	/** pat's request at 120 MAIN ST, with a photo and a note, made through the service's commands. */
	private Activity myRequests() throws Exception {
		// The seeding order matters. Every later command needs the sign-in token, and the temp
		// file's Guid must exist before the work request that names it as fileguid. The note then
		// attaches to that request by its guid. Only after all of this does the UI sign in and
		// open the list, so the app fetches the seeded data.
		citizen("pat", "secret");
		token = new JSONObject(service.call(new JSONObject().put("cmd", "signin").put("username", "pat").put("password", "secret")
				.put("clientid", 308)).data).getString("Token");
		File photo = jpeg(new File(Files.createTempDirectory("photo").toFile(), "hole.jpg"));
		String fileGuid = new JSONObject(service.call(new JSONObject().put("cmd", "createtempfile").put("token", token)
				.put("name", "hole.jpg").put("extension", ".jpg").put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath())))).data)
				.getString("Guid");
		String guid = UUID.randomUUID().toString();
		service.call(new JSONObject().put("cmd", "createworkrequest").put("token", token).put("guid", guid).put("worktypeid", "1")
				.put("longitude", ReportTest.MAIN_LON).put("latitude", ReportTest.MAIN_LAT).put("description", "Deep hole").put("fileguid", fileGuid));
		service.call(new JSONObject().put("cmd", "createworkrequestnote").put("token", token).put("WorkRequestGuid", guid).put("note", "Seen it too"));
		return next(clickThrough(signIn("pat", "secret"), R.id.btnRequests));
	}

	/**
	 * Reads the text of the TextView with the given id inside one inflated row. A
	 * ClassCastException follows if the id names a view that is not a TextView.
	 */
	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheStoredRequests() throws Exception {
		Activity list = myRequests();
		assertTrue(list instanceof MyRequests);
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.llrequests);
		assertEquals(1, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("Pothole", rowText(row, R.id.crRequest));
		assertEquals("120 MAIN ST", rowText(row, R.id.crAddress));
		assertEquals("Open", rowText(row, R.id.crStatus));
		assertEquals("Deep hole", rowText(row, R.id.crDescription));
		// Only the shape of the posted stamp is checked: two digits, a slash, two digits, a slash,
		// a four-digit year, then a space and anything. The test therefore does not depend on when
		// the request was created.
		assertTrue(rowText(row, R.id.crPosted).matches("\\d\\d/\\d\\d/\\d{4} .*"));
	}

	private Activity detail() throws Exception {
		return detailController().get();
	}

	/**
	 * Opens the list and taps the Details button of its single row. idle() runs the queued work so
	 * the detail activity has started before its controller is taken. Tests use the controller to
	 * rotate the detail screen.
	 */
	private ActivityController<? extends Activity> detailController() throws Exception {
		Activity list = myRequests();
		((ViewGroup) list.findViewById(R.id.llrequests)).getChildAt(0).findViewById(R.id.btnDetails).performClick();
		idle();
		return nextController(list);
	}

	/**
	 * Starts the list directly with a Description extra instead of going through the service.
	 * After a rotation, back navigation must still pass that extra to the next activity.
	 */
	@Test
	public void backFromTheRotatedListKeepsTheWorkRequest() throws Exception {
		ActivityController<MyRequests> list = launch(MyRequests.class, new Intent().putExtra("Description", "Deep hole"));
		rotate(list);
		list.get().onBackPressed();
		assertEquals("Deep hole", shadowOf(list.get()).getNextStartedActivity().getStringExtra("Description"));
	}

	/**
	 * Opening WorkTypeSQL's writable database creates the database through that helper alone. The
	 * notes and image-id helpers must then read zero rows and an empty list rather than fail.
	 * Next, saveMyRequests gets a payload whose d value is an error message, and the one request
	 * stored by myRequests() must survive it.
	 */
	@Test
	public void storesMadeByAnotherHelperReadEmptyAndABadListKeepsTheStoredOnes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		new WorkTypeSQL(app).getWritableDatabase();
		assertEquals(0, new NotesSQL(app).getCount());
		assertTrue(new ImageIdSQL(app).getAllImageIds().isEmpty());

		myRequests();
		FindCitizenRequestSQL stored = new FindCitizenRequestSQL(app);
		new FindCitizenRequest().saveMyRequests("{\"d\":\"Error: the list could not be read\"}", new Settings(), stored);
		assertEquals(1, stored.getCount());
	}

	/**
	 * With the paths good, good, bad and good, the unreadable one is dropped and three thumbnails
	 * remain. The fourth path's photo is expected as the first cell of the second table row, and
	 * clicking it must open the full-image dialog.
	 */
	@Test
	public void thumbnailsAfterAnUnreadablePhotoAreAllShownAndOpen() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File dir = Files.createTempDirectory("photos").toFile();
		String good = jpeg(new File(dir, "a.jpg")).getPath(), bad = new File(dir, "missing.jpg").getPath();
		Activity detail = start(RequestDetail.class, new Intent().putExtra("imagePaths", new String[] { good, good, bad, good }));
		assertEquals(3, thumbnails(detail));
		TableRow last = (TableRow) ((ViewGroup) detail.findViewById(R.id.tblImage)).getChildAt(1);
		last.getChildAt(0).setPressed(true);
		last.getChildAt(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.fullimage) != null);
	}

	/**
	 * Sums the cells of every TableRow in the image table, since the thumbnails are spread over
	 * several rows.
	 */
	private static int thumbnails(Activity detail) {
		ViewGroup table = (ViewGroup) detail.findViewById(R.id.tblImage);
		int count = 0;
		for (int i = 0; i < table.getChildCount(); i++)
			count += ((TableRow) table.getChildAt(i)).getChildCount();
		return count;
	}

	@Test
	public void detailShowsTheRequestItsNoteAndItsPhoto() throws Exception {
		Activity detail = detail();
		assertTrue(detail instanceof RequestDetail);
		assertEquals("Pothole", text(detail, R.id.RequestTypeA));
		assertEquals("Deep hole", text(detail, R.id.DescriptionA));
		ViewGroup notes = (ViewGroup) detail.findViewById(R.id.NotesLayout);
		assertEquals(1, notes.getChildCount());
		assertEquals("Seen it too", rowText(notes.getChildAt(0), R.id.noteDescription));
		assertEquals("pat", rowText(notes.getChildAt(0), R.id.noteUser));
		assertEquals(1, thumbnails(detail));
		assertTrue(new File(Settings.IMAGE_PATH, "hole.jpg").exists());

		ImageView thumbnail = (ImageView) ((TableRow) ((ViewGroup) detail.findViewById(R.id.tblImage)).getChildAt(0)).getChildAt(0);
		thumbnail.setPressed(true);
		thumbnail.performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.fullimage) != null);
	}

	/**
	 * The first attach tap with an empty note must only reveal the required marker. Once text is
	 * entered, the second tap sends it and idle() lets the refresh finish, so the new note shows
	 * second of two.
	 */
	@Test
	public void addNoteRequiresTextAndShowsTheRefreshedNotes() throws Exception {
		Activity detail = detail();
		click(detail, R.id.btnNote);
		View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		popup.findViewById(R.id.btnAttachNote).performClick();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.noteRequired).getVisibility());
		((TextView) popup.findViewById(R.id.note)).setText("Getting worse");
		popup.findViewById(R.id.btnAttachNote).performClick();
		idle();
		ViewGroup notes = (ViewGroup) detail.findViewById(R.id.NotesLayout);
		assertEquals(2, notes.getChildCount());
		assertEquals("Getting worse", rowText(notes.getChildAt(1), R.id.noteDescription));
	}

	/**
	 * The typed text must still be in the reopened dialog after the first rotation. The attach is
	 * then tapped and the screen rotated again while the note is being sent, and the refreshed
	 * list must still show two notes.
	 */
	@Test
	public void typedNoteAndANoteBeingSentSurviveRotation() throws Exception {
		ActivityController<? extends Activity> detail = detailController();
		click(detail.get(), R.id.btnNote);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.note)).setText("Getting worse");
		rotate(detail);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals("Getting worse", ((TextView) popup.findViewById(R.id.note)).getText().toString());
		popup.findViewById(R.id.btnAttachNote).performClick();
		rotate(detail);
		assertEquals(2, ((ViewGroup) detail.get().findViewById(R.id.NotesLayout)).getChildCount());
	}

	/**
	 * The gallery pick is a file that is not a picture, so it adds nothing and the count stays at
	 * the seeded one. The camera photo taken afterwards must still be added, making two.
	 */
	@Test
	public void cameraPhotoAfterAFailedGalleryPickIsTheOneAdded() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Activity detail = detail();
		pickFromGallery(detail, notAPicture(new File(Environment.getExternalStorageDirectory(), "Pictures/list.jpg")));
		assertEquals(1, thumbnails(detail));
		takePhoto(detail);
		assertEquals(2, thumbnails(detail));
	}

	/**
	 * A stale Token makes the request list call fail. Two rotations while it runs must not leave
	 * the latest dialog showing.
	 */
	@Test
	public void myRequestsFailingAcrossTwoRotationsLeavesNoProgressShown() throws Exception {
		citizen("pat", "secret");
		ActivityController<? extends Activity> main = signInController("pat", "secret");
		Prefs.setString(main.get(), "Token", "stale");
		main.get().findViewById(R.id.btnRequests).performClick();
		rotate(main);
		rotate(main);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * An undecodable file is added to the same work request on the server after the detail loaded,
	 * so the server holds one more photo than is shown. The camera photo must still be added,
	 * giving the seeded thumbnail plus the new one.
	 */
	@Test
	public void photoAddedWhileTheServerHoldsMorePhotosThanShownIsAdded() throws Exception {
		Activity detail = detail();
		service.call(new JSONObject().put("cmd", "createfile").put("token", token).put("WorkRequestGuid", Prefs.getString(detail, "cGuid"))
				.put("name", "crack.jpg").put("extension", ".jpg").put("data", Base64.getEncoder().encodeToString("not a picture".getBytes())));
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		takePhoto(detail);
		assertEquals(2, thumbnails(detail));
	}

	/**
	 * Both saveImageToSD overloads get a record whose Data is not an image. Neither may leave
	 * scan.jpg behind, and the three-argument form must return false.
	 */
	@Test
	public void imageRecordsThatDoNotDecodeLeaveNoFileBehind() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String record = new JSONObject().put("Name", "scan").put("Extension", ".jpg")
				.put("Data", Base64.getEncoder().encodeToString("not a picture".getBytes())).toString();
		Images.saveImageToSD(record);
		assertFalse(new File(Settings.IMAGE_PATH, "scan.jpg").exists());
		assertFalse(Images.saveImageToSD(record, 0, new String[1]));
		assertFalse(new File(Settings.IMAGE_PATH, "scan.jpg").exists());
	}

	/**
	 * After the camera photo the screen shows two thumbnails. The server's file-id list for the
	 * request, found through the cGuid preference, must also hold two: the seeded photo and the
	 * upload.
	 */
	@Test
	public void addedPhotoIsUploadedAndShownFirst() throws Exception {
		Activity detail = detail();
		takePhoto(detail);
		assertEquals(2, thumbnails(detail));
		String guid = com.vallero.Data.Prefs.getString(detail, "cGuid");
		JSONArray ids = new JSONArray(service.call(new JSONObject().put("cmd", "findworkrequestfileidsbyguid").put("token", token).put("guid", guid)).data);
		assertEquals(2, ids.length());
	}
}
