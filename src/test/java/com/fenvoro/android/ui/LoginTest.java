/*
 * Logs in through the login screen against the stub service. A correct account must start Home and
 * be stored, and a wrong password must keep the user on the screen with the service's text. typeIn
 * builds a fresh screen and fills both fields and the remember box.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private WatchService service;

	@Before
	public void setUp() {
		service = service();
	}

	/**
	 * Builds and sets up a new login screen on each call, so every test starts from empty fields.
	 */
	private LoginActivity typeIn(String tsn, String pwd, boolean remember) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.txt_username)).setText(tsn);
		((EditText) a.findViewById(R.id.txt_password)).setText(pwd);
		((CheckBox) a.findViewById(R.id.ckb_remenber_password)).setChecked(remember);
		return a;
	}

	@Test
	public void loginReachesHomeAndStoresAccount() {
		LoginActivity a = typeIn(TSN, PWD, true);
		a.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// With the remember box checked, the account is kept both in the options preferences and
		// on the app object.
		SharedPreferences sp = a.getSharedPreferences("options", 0);
		assertEquals(TSN, sp.getString("tsn", null));
		assertEquals(PWD, sp.getString("pwd", null));
		assertEquals(TSN, MyApp.getInstance().getTsn());
		assertEquals(PWD, MyApp.getInstance().getPwd());
	}

	@Test
	public void wrongPasswordShowsServiceTextAndStays() {
		LoginActivity a = typeIn(TSN, "wrong", false);
		a.findViewById(R.id.btn_login).performClick();
		// The login request goes out once, and the screen shows the message the service sent back.
		waitForCalls(service, "UserLoginStr", 1);
		waitFor(() -> shows(a, "用户名或密码错误"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		// cancelling by tag leaves the shared queue sending later requests
		MyApp.getInstance().cancelPendingRequests("login");
		((EditText) a.findViewById(R.id.txt_password)).setText(PWD);
		// Same screen, second try with the right password; it must reach Home even though requests
		// tagged login were cancelled.
		a.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
