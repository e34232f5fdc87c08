/*
 * Robolectric tests that drive the profile-editing, portrait and about screens against a logged-in
 * WatchService stub, and check both what the UI shows and what the stub records. setUp gets the
 * logged-in service and marks external storage as mounted. profileEditing and about open their
 * screens from the menu and bring them to the state each test starts from. popup, pick and choose
 * reach widgets inside the most recent popup window. Each test then works the widgets and reads
 * back the stub's watch JSON, the shared preferences or the intents the activity started.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static com.fenvoro.android.ui.MenuJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.fenvoro.android.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	private WatchService service;

	@Before
	public void setUp() {
		service = loggedIn();
		// The portrait test expects a PNG under getExternalStorageDirectory, and that file can
		// only be written while storage reports as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Activity profileEditing() {
		Activity a = open(menu(service), R.id.tv_userinfo, UserInfoActivity.class);
		// Waits for the height "128" as the sign that the stored profile has loaded. The first
		// test clicks the same tv_action button again to save, so this click switches the screen
		// into editing.
		waitFor(() -> text(a, R.id.tv_height).equals("128"));
		a.findViewById(R.id.tv_action).performClick();
		return a;
	}

	private static View popup() {
		// Only the latest popup is reachable, so a caller must open its popup just before calling
		// this.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * The range is asserted before the value is set, so a changed range fails here.
	 * NumberPicker.setValue does not fire the change listener, so the captured listener is called
	 * by hand with min as the old value. For example, pick(a, tv_age, 3, 18, 9) expects the range
	 * 3..18, picks 9 and then presses save.
	 */
	private static void pick(Activity a, int id, int min, int max, int value) {
		a.findViewById(id).performClick();
		NumberPicker np = (NumberPicker) popup().findViewById(R.id.numberpicker);
		assertEquals(min, np.getMinValue());
		assertEquals(max, np.getMaxValue());
		np.setValue(value);
		shadowOf(np).getOnValueChangeListener().onValueChange(np, min, value);
		popup().findViewById(R.id.btn_save).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void profileShowsStoredEditsAndSavesLocallyAndToService() {
		Activity a = profileEditing();
		// The stored profile, joined with single spaces: name, gender, age, weight, phone.
		assertEquals("小明 男 8 26 13900139000", text(a, R.id.txt_username) + " " + text(a, R.id.tv_gender) + " "
				+ text(a, R.id.tv_age) + " " + text(a, R.id.tv_weight) + " " + text(a, R.id.txt_phonenum));
		type(a, R.id.txt_username, "小华");
		a.findViewById(R.id.tv_gender).performClick();
		// After this choice in the gender popup, the saved JSON carries Sex "女".
		popup().findViewById(R.id.btn_two).performClick();
		pick(a, R.id.tv_age, 3, 18, 9);
		pick(a, R.id.tv_height, 30, 180, 135);
		pick(a, R.id.tv_weight, 10, 70, 30);
		type(a, R.id.txt_phonenum, "13700137000");
		type(a, R.id.txt_shortnum, "6601");
		a.findViewById(R.id.tv_action).performClick();
		// Saving makes two separate service calls: UpdateMember carries the profile JSON and
		// SetWatchPhone sets watchPhone.
		waitForCalls(service, "UpdateMember", 1);
		waitForCalls(service, "SetWatchPhone", 1);
		JsonObject p = service.watch(TSN).getAsJsonObject("profile");
		// The check compares toString output, so both the key order and the number types (Age 9,
		// not "9") matter.
		assertEquals("{\"Name\":\"小华\",\"Sex\":\"女\",\"Age\":9,\"Height\":135,\"Weight\":30,\"Phone\":\"13700137000\"}",
				p.toString());
		assertEquals("13700137000", service.watch(TSN).get("watchPhone").getAsString());
		// shortNum and the age are also saved locally, in a preferences file named after TSN.
		assertEquals("6601", a.getSharedPreferences(TSN, 0).getString("shortNum", null));
		assertEquals("9", a.getSharedPreferences(TSN, 0).getString("userinfo_age", null));
	}

	private static Bitmap bitmap(int color) {
		// A solid 20x20 colour, so any single pixel, such as (5,5), tells which image is being
		// shown.
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static int shown(ImageView v) {
		// Casts to BitmapDrawable, so a view holding any other drawable throws a
		// ClassCastException instead of failing the assertion.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(5, 5);
	}

	private static Intent choose(Activity a, int button) {
		a.findViewById(R.id.img_portrait).performClick();
		popup().findViewById(button).performClick();
		// getNextStartedActivity removes the intent from the queue, so every call to choose sees
		// only its own start.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void portraitFromAlbumOrCameraIsStoredAndShownHereOnHomeAndOnMap() {
		Activity a = profileEditing();
		ImageView portrait = (ImageView) a.findViewById(R.id.img_portrait);
		File stored = new File(Environment.getExternalStorageDirectory(), "Fenvoro/portrait/" + TSN + ".png");
		// Album path: a single GET_CONTENT result whose "data" extra holds a bitmap is stored as
		// the PNG and shown directly.
		Intent album = choose(a, R.id.btn_one);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(Color.RED)));
		assertTrue(stored.isFile());
		assertEquals(Color.RED, shown(portrait));

		Intent camera = choose(a, R.id.btn_two);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Camera path: the captured bitmap is not shown. It is forwarded in a CROP intent, and
		// only the crop result (blue) reaches the portrait.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(Color.GREEN)));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Color.GREEN, ((Bitmap) crop.getParcelableExtra("data")).getPixel(5, 5));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(Color.BLUE)));
		assertEquals(Color.BLUE, shown(portrait));

		// The home screen and the map marker's info window both read the portrait stored by the
		// crop step.
		Activity home = home(service);
		assertEquals(Color.BLUE, shown((ImageView) home.findViewById(R.id.img_portrait)));
		AMap map = ((MapView) home.findViewById(R.id.map)).getMap();
		View window = map.getInfoWindowAdapter().getInfoWindow(map.getMarkers().get(0));
		assertEquals(Color.BLUE, shown((ImageView) window.findViewById(R.id.img_headimg)));
	}

	private Activity about() {
		Activity a = open(menu(service), R.id.tv_about, AboutActivity.class);
		// Opening the about screen triggers one ApkCheckUpdate call; the version line is checked
		// only after that call.
		waitForCalls(service, "ApkCheckUpdate", 1);
		assertEquals(str(R.string.app_version) + " V1.0", text(a, R.id.tv_appverion));
		a.findViewById(R.id.btn_get_last_app).performClick();
		return a;
	}

	@Test
	public void aboutGetsNewerApkAndStartsInstaller() throws Exception {
		Activity a = about();
		// With service.apk() left unchanged, the stub offers a newer APK, so pressing the button
		// raises a confirm dialog.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download finishes asynchronously, so the test waits until an activity start is
		// queued before taking it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Reads the file at the intent's data path and compares its text with the bytes the stub
		// serves.
		assertEquals("stand-in apk bytes", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void aboutSaysLatestWhenNoNewerApk() {
		// With versionCode 1 the app treats the offered APK as not newer, so it shows is_last_app
		// and raises no dialog.
		service.apk().addProperty("versionCode", 1);
		Activity a = about();
		waitFor(() -> shows(a, str(R.string.is_last_app)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
