/*
 * Robolectric tests for the accounts, account-switch and change-password screens. Each screen is
 * opened from MenuActivity with the user already logged in. Tests edit the watch service's JSON
 * directly to set up related accounts and work modes. They read list rows back through the adapter
 * and check the service's stored relations after each change.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static com.fenvoro.android.ui.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class AccountsScreenTest {
	private static final String OTHER = "7654321098";
	private WatchService service;

	@Before
	public void setUp() {
		service = loggedIn();
	}

	/**
	 * Builds the menu, clicks an item, then opens the activity that click started and asserts its
	 * class.
	 */
	private <T extends android.app.Activity> T fromMenu(int item, Class<T> c) {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(item).performClick();
		return open(menu, c);
	}

	/** The accounts screen, with an associated account that is not registered (no password). */
	private AccountsActivity accounts() {
		// Adds a related account the service holds no password for, so the list shows two rows.
		service.watch(TSN).getAsJsonArray("relations").add("0000000000");
		AccountsActivity a = fromMenu(R.id.tv_accounts, AccountsActivity.class);
		// The list is filled from the relation-list reply, so rows are read only after that call.
		waitForCalls(service, "GetTerminalRelationList", 1);
		return a;
	}

	private View row(AccountsActivity a, int i) {
		ListView list = a.findViewById(R.id.list);
		// Rows are built straight from the adapter rather than the ListView's children, so they
		// exist without a layout pass.
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Each row becomes its account and status joined by a space, e.g. "0000000000 " followed by
	 * the offline string.
	 */
	private List<String> rows(AccountsActivity a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ((ListView) a.findViewById(R.id.list)).getAdapter().getCount(); i++) {
			View v = row(a, i);
			out.add(((TextView) v.findViewById(R.id.tv_accout)).getText() + " "
					+ ((TextView) v.findViewById(R.id.tv_onlinestatus)).getText());
		}
		return out;
	}

	private String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listRemoveAndAddAccounts() {
		AccountsActivity a = accounts();
		assertEquals(Arrays.asList(OTHER + " " + str(R.string.online), "0000000000 " + str(R.string.offline)), rows(a));

		// Delete asks for confirmation. The positive button sends the update, and the row is gone
		// once the success message shows.
		row(a, 0).findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "更新成功".equals(msg(a)));
		assertEquals(Arrays.asList("0000000000 " + str(R.string.offline)), rows(a));
		assertFalse(service.watch(TSN).getAsJsonArray("relations").toString().contains(OTHER));

		// Work mode 2 on the other watch makes its row show the sleep status once it is added
		// back.
		service.watch(OTHER).getAsJsonObject("settings").addProperty("workMode", 2);
		type(a, R.id.txt_account, OTHER);
		type(a, R.id.txt_password, "654321");
		a.findViewById(R.id.btn_associate).performClick();
		waitForCalls(service, "GetTerminalRelationList", 2);
		assertEquals("添加成功", msg(a));
		// A successful add clears both input fields.
		assertEquals("", text(a, R.id.txt_account));
		assertEquals("", text(a, R.id.txt_password));
		assertEquals(Arrays.asList("0000000000 " + str(R.string.offline), OTHER + " " + str(R.string.sleep)), rows(a));
	}

	@Test
	public void listOfUnknownWatchShowsError() {
		MyApp.getInstance().setTsn("0000000000"); // the service no longer knows the watch
		AccountsActivity a = fromMenu(R.id.tv_accounts, AccountsActivity.class);
		waitForCalls(service, "GetTerminalRelationList", 1);
		assertEquals(str(R.string.generic_error), msg(a));
	}

	@Test
	public void switchLogsInAsAccountUnlessPasswordEmpty() {
		AccountsActivity a = accounts();
		// Row 1 is the account without a password, so switching to it is refused and nothing
		// starts.
		row(a, 1).findViewById(R.id.btn_alter_login).performClick();
		assertEquals(str(R.string.account_or_password_empty), msg(a));
		assertNull(shadowOf(a).getNextStartedActivity());

		// Row 0 switches by starting login, which logs in as that account by itself and makes it
		// the current one.
		row(a, 0).findViewById(R.id.btn_alter_login).performClick();
		LoginActivity login = open(a, LoginActivity.class);
		reachesHome(login);
		assertEquals(OTHER, MyApp.getInstance().getTsn());
	}

	/**
	 * Fills the three fields, saves and checks the message shown at once, without waiting for the
	 * service.
	 */
	private void change(ChangePwdActivity a, String old, String pwd, String again, int expected) {
		type(a, R.id.txt_old_pwd, old);
		type(a, R.id.txt_new_pwd, pwd);
		type(a, R.id.txt_confirm_newpwd, again);
		a.findViewById(R.id.btn_save).performClick();
		assertEquals(str(expected), msg(a));
	}

	@Test
	public void changePasswordChecksThenUpdates() {
		ChangePwdActivity a = fromMenu(R.id.tv_changepwd, ChangePwdActivity.class);
		// Checks come in a fixed order: each field is required, then the old password must be
		// right (checked before length or match), then the new one needs at least six characters,
		// must match its confirmation, and must differ from the old one.
		change(a, "", "", "", R.string.old_pwd_required);
		change(a, PWD, "", "", R.string.new_pwd_required);
		change(a, PWD, "abcdef", "", R.string.confirm_new_pwd_required);
		change(a, "wrong1", "123", "456", R.string.old_pwd_incorrect);
		change(a, PWD, "12345", "1234567", R.string.new_pwd_must_gt6);
		change(a, PWD, "abcdef", "abcdeg", R.string.info_inconformity);
		change(a, PWD, PWD, PWD, R.string.newpwd_should_notequal_oldpwd);
		settle();
		// None of the refused saves reached the service.
		assertEquals(0, count(service, "UpdatePassword"));

		type(a, R.id.txt_old_pwd, PWD);
		type(a, R.id.txt_new_pwd, "abcdef");
		type(a, R.id.txt_confirm_newpwd, "abcdef");
		a.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "更新成功".equals(msg(a)));
		// The cached password follows the change, and the next login succeeds with the new
		// password.
		assertEquals("abcdef", MyApp.getInstance().getPwd());
		assertEquals("", text(a, R.id.txt_old_pwd));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txt_password, "abcdef");
		login.findViewById(R.id.btn_login).performClick();
		reachesHome(login);
	}
}
