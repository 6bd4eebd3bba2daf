package com.vallero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cityservice.CityData;
import cityservice.CityService;

import com.vallero.Citizen.R;
import com.vallero.CitizenApp.MainActivity;
import com.vallero.Data.Prefs;
import com.vallero.support.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app's screens as a user would, against the replacement web service. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	// one external storage for the whole run, public folders under it, as on a device
	private static Path storage;
	protected CityData service;

	@Before
	public void startService() throws Exception {
		CityService.start().data = service = new CityData();
		// background work runs at once, its result on the next idle of the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (storage == null)
			storage = Files.createTempDirectory("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return launch(screen, intent).get();
	}

	/** The same, kept in its controller so that the test can rotate it. */
	protected static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	protected static Activity home() {
		return start(MainActivity.class, null);
	}

	/** Opens the screen that from started last, from the intent it sent. */
	protected static Activity next(Activity from) throws ClassNotFoundException {
		return nextController(from).get();
	}

	/** The same, kept in its controller so that the test can rotate it. */
	protected static ActivityController<? extends Activity> nextController(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	protected static void rotate(ActivityController<? extends Activity> screen) {
		screen.recreate();
		idle();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** All text of the dialog shown last. */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		StringBuilder sb = new StringBuilder();
		collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** The link in the last line the service logged. */
	protected String lastLink() {
		String line = service.log.get(service.log.size() - 1);
		return line.substring(line.lastIndexOf(": ") + 2);
	}

	/** Fetches a link as the user's browser would. */
	protected static void fetch(String link) throws Exception {
		try (InputStream in = new URL(link).openStream()) {
			in.readAllBytes();
		}
	}

	/** A validated citizen account, made through the service's own commands. */
	protected void citizen(String user, String password) throws Exception {
		String token = new JSONObject(service.call(new JSONObject().put("cmd", "signin").put("username", "SERVICE_USERNAME")
				.put("password", "SERVICE_PASSWORD").put("clientid", 308)).data).getString("Token");
		service.call(new JSONObject().put("cmd", "createcitizen").put("token", token).put("username", user).put("password", password)
				.put("email", user + "@mail.example").put("firstName", "Pat").put("lastName", "Lee").put("phoneNumber", "555-123-4567")
				.put("validationurl", "http://examplecity.provider.example/Account/RegistrationComplete.aspx"));
		fetch(lastLink());
	}

	/** Signs in from the main screen and returns the main screen it goes back to. */
	protected Activity signIn(String user, String password) throws Exception {
		return signInController(user, password).get();
	}

	protected ActivityController<? extends Activity> signInController(String user, String password) throws Exception {
		Activity signIn = next(clickThrough(home(), R.id.btnSignIn));
		type(signIn, R.id.username1, user);
		type(signIn, R.id.password3, password);
		return nextController(clickThrough(signIn, R.id.btnSignIn));
	}

	/** Picks file with btnGallery: the document picker returns its content Uri. */
	protected static void pickFromGallery(Activity a, File file) {
		click(a, R.id.btnGallery);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.vallero.Citizen.SanLeandro.provider";
		info.grantUriPermissions = true;
		Robolectric.buildContentProvider(FileProvider.class).create(info);
		Uri photo = FileProvider.getUriForFile(a, info.authority, file);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		idle();
	}

	protected static File jpeg(File file) throws Exception {
		return jpeg(file, 1280, 960);
	}

	/** A file whose bytes are no picture at all. */
	protected static File notAPicture(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "not a picture");
		return file;
	}

	protected static File jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** Takes a photo with btnCamera: a camera app writes a JPEG where it was told and returns. */
	protected static void takePhoto(Activity a) throws Exception {
		ComponentName camera = new ComponentName("camera.app", "camera.app.Camera");
		IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capturing.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, capturing);
		click(a, R.id.btnCamera);
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		jpeg(new File(Settings.IMAGE_PATH, Prefs.getString(a, "crPictureName")));
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
	}

	protected static Activity clickThrough(Activity a, int id) {
		click(a, id);
		return a;
	}
}
