package com.vallero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MyRequests;
import com.vallero.CitizenApp.RequestDetail;
import com.vallero.support.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyRequestsTest extends AppTest {
	private String token;

	/** pat's request at 120 MAIN ST, with a photo and a note, made through the service's commands. */
	private Activity myRequests() throws Exception {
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
		assertTrue(rowText(row, R.id.crPosted).matches("\\d\\d/\\d\\d/\\d{4} .*"));
	}

	private Activity detail() throws Exception {
		Activity list = myRequests();
		((ViewGroup) list.findViewById(R.id.llrequests)).getChildAt(0).findViewById(R.id.btnDetails).performClick();
		idle();
		return next(list);
	}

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
