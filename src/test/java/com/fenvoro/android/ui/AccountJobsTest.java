/*
 * Robolectric tests for the login-side account flows: login, remembered accounts, registration,
 * filling the account from a scanned QR code, and exiting home by pressing back twice. Each test
 * gets a freshly reseeded watch service in setUp. Tests drive activities by typing and clicking,
 * and check started intents, the in-window message and the service's call counts. The static
 * helpers msg, type, open and reachesHome are also used by the other screen tests.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoro.android.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private WatchService service;

	@Before
	public void setUp() {
		service = service();
	}

	/**
	 * Returns the text of the view tagged AppMsg in the window, or null when no such message is
	 * shown.
	 */
	static String msg(Activity a) {
		TextView v = a.getWindow().getDecorView().findViewWithTag("AppMsg");
		return v == null ? null : v.getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Consumes the next started intent and asserts it targets c. It then launches c with that same
	 * intent, so the extras the source added reach the new activity.
	 */
	static <T extends Activity> T open(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Login replies come on other threads, so this waits for a start instead of checking at once.
	 * The start intent is consumed.
	 */
	static void reachesHome(Activity a) {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Returns right after the click, while the login reply may still be pending; callers wait for
	 * it.
	 */
	private LoginActivity login(String tsn, String pwd, boolean remember) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.txt_username, tsn);
		type(a, R.id.txt_password, pwd);
		((CheckBox) a.findViewById(R.id.ckb_remenber_password)).setChecked(remember);
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	@Test
	public void rememberedAccountLogsInByItselfNextStart() {
		reachesHome(login(TSN, PWD, false));
		// A second start with remember unticked does not log in on its own. The service still
		// counts one login, nothing is started, and the account is filled in with the password
		// left empty.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		assertEquals(1, count(service, "UserLoginStr"));
		assertNull(shadowOf(next).getNextStartedActivity());
		assertEquals(TSN, ((EditText) next.findViewById(R.id.txt_username)).getText().toString());
		assertEquals("", ((EditText) next.findViewById(R.id.txt_password)).getText().toString());

		// With remember ticked this time, the next start logs in without any input, which makes
		// three logins in all.
		type(next, R.id.txt_password, PWD);
		((CheckBox) next.findViewById(R.id.ckb_remenber_password)).setChecked(true);
		next.findViewById(R.id.btn_login).performClick();
		reachesHome(next);
		reachesHome(Robolectric.buildActivity(LoginActivity.class).setup().get());
		assertEquals(3, count(service, "UserLoginStr"));
	}

	@Test
	public void doneKeyLogsInAndEmptyFieldIsRefused() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView pwd = a.findViewById(R.id.txt_password);
		type(a, R.id.txt_username, TSN);
		// Done on an empty password field is refused with a message, and the service is never
		// called.
		pwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals(str(R.string.input_usernameorpwd), msg(a));
		assertEquals(0, count(service, "UserLoginStr"));

		pwd.setText(PWD);
		pwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		reachesHome(a);
	}

	@Test
	public void forgotPasswordShowsToast() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.tv_forgotpwd).performClick();
		assertEquals("请后台提供忘记密码接口或相应的功能说明", toast());
	}

	@Test
	public void registeredAccountLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_register).performClick();
		RegisterActivity r = open(login, RegisterActivity.class);
		// A mismatched confirmation is refused locally, so no register call is made.
		type(r, R.id.txt_account, "5550001111");
		type(r, R.id.txt_password, "111111");
		type(r, R.id.txt_confirm_password, "111112");
		r.findViewById(R.id.btn_register).performClick();
		settle();
		assertEquals(str(R.string.info_inconformity), msg(r));
		assertEquals(0, count(service, "UserRegister"));

		type(r, R.id.txt_confirm_password, "111111");
		r.findViewById(R.id.btn_register).performClick();
		// A successful registration finishes the screen. It sends a clear-top intent back to login
		// that carries the new account.
		waitFor(r::isFinishing);
		Intent back = shadowOf(r).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
		assertEquals("5550001111", ((EditText) again.findViewById(R.id.txt_username)).getText().toString());
		type(again, R.id.txt_password, "111111");
		again.findViewById(R.id.btn_login).performClick();
		reachesHome(again);
	}

	@Test
	public void scannedQrCodeFillsAccount() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_scan_barcode).performClick();
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		BarcodeScanActivity scan = open(login, BarcodeScanActivity.class);
		// The scanner's camera is read by reflection to get the preview size the frames must
		// match.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Size of a YUV 4:2:0 frame: width*height luminance bytes plus half that again for chroma.
		// A 640x480 preview gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-white frame holds no code, so the scanner must keep running.
		java.util.Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(scan.isFinishing());

		// Dark modules are written only into the luminance plane (the first width*height bytes),
		// row by row.
		BitMatrix qr = new QRCodeWriter().encode("7654321098", BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				if (qr.get(x, y)) frame[y * size.width + x] = 0;
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(scan.isFinishing());
		// The scanner finishes with result code 40. That code and the scanner's result intent are
		// then delivered to login, which fills in the scanned account.
		assertEquals(40, shadowOf(scan).getResultCode());
		shadowOf(login).receiveResult(request, 40, shadowOf(scan).getResultIntent());
		assertEquals("7654321098", ((EditText) login.findViewById(R.id.txt_username)).getText().toString());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		// Home needs the logged-in state in prefs and in the app; settle lets its startup requests
		// finish.
		loggedIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(str(R.string.press_again_exit), msg(home));
		Thread.sleep(2100); // the app reads the real clock
		// A press after the two-second window only shows the prompt again: nothing starts and home
		// stays open.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());

		// A press within two seconds of the previous one finishes home and starts login with EXIT
		// set. A login started with that extra finishes at once.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
		Intent exit = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("EXIT", false));
		assertTrue(Robolectric.buildActivity(LoginActivity.class, exit).setup().get().isFinishing());
	}
}
