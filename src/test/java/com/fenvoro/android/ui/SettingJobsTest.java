/*
 * Robolectric tests for the two watch settings screens, SettingActivity and WatchSettingAty, and
 * for the screens their rows open, run against the logged-in WatchService stub. open builds a
 * screen and waits for one more GetBluetoothAropAlarm call than before. next follows a row click
 * into the started activity, and confirm presses the positive button of the showing dialog.
 * Several tests loop over SCREENS so both screens meet the same checks. The assertions read the
 * stub's settings JSON for a watch, its call counts and the texts the screen shows.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
	/**
	 * A second watch id: from the home screen it leads to WatchSettingAty, while TSN leads to
	 * SettingActivity.
	 */
	private static final String TSN7 = "7654321098";
	private static final Class<?>[] SCREENS = { SettingActivity.class, WatchSettingAty.class };
	private WatchService service;

	@Before
	public void setUp() {
		service = loggedIn();
	}

	private JsonObject settings(String tsn) {
		return service.watch(tsn).getAsJsonObject("settings");
	}

	/** A settings screen with its anti-drop state loaded. */
	private Activity open(Class<?> c) {
		// Counting first makes the wait target the call made by this screen, even when earlier
		// screens in the same test already made that call.
		int n = count(service, "GetBluetoothAropAlarm");
		Activity a = Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
		waitForCalls(service, "GetBluetoothAropAlarm", n + 1);
		return a;
	}

	private Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private Activity next(Activity from, int row) throws Exception {
		Intent i = click(from, row);
		// Builds whatever class the intent names and passes the intent itself, so the target
		// activity receives its extras.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
				.asSubclass(Activity.class), i).setup().get();
	}

	private void confirm() {
		// Asserts that a dialog is showing before pressing, so an action that skips the
		// confirmation fails here.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void homeOpensSettingsByProductType() {
		for (String tsn : new String[] { TSN, TSN7 }) {
			MyApp.getInstance().setTsn(tsn);
			Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			home.findViewById(R.id.tv_setting).performClick();
			// The settings screen may be started asynchronously, so the test waits until a start
			// is queued.
			waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
			assertEquals((tsn.equals(TSN) ? SettingActivity.class : WatchSettingAty.class).getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void antiDropShowsStoredStateAndStoresChange() {
		for (Class<?> c : SCREENS) {
			loggedIn();
			MyApp.getInstance().setOnlineStatus("在线");
			Activity a = open(c);
			ToggleButton t = a.findViewById(R.id.tgl_antidrop);
			// The stub starts with anti-drop on. Turning it off stores antiDrop 0 and shows the
			// success text.
			assertTrue(t.isChecked());
			t.performClick();
			waitFor(() -> shows(a, "设置成功"));
			assertFalse(t.isChecked());
			assertEquals(0, settings(TSN).get("antiDrop").getAsInt());
		}
	}

	@Test
	public void antiDropTurnsBackOnRefusalAndIsRefusedOffline() {
		for (Class<?> c : SCREENS) {
			loggedIn();
			MyApp.getInstance().setOnlineStatus("在线");
			// The app believes the watch is online while the stub says it is offline. The call is
			// made and refused, and the toggle turns back on.
			service.watch(TSN).addProperty("online", false);
			Activity a = open(c);
			ToggleButton t = a.findViewById(R.id.tgl_antidrop);
			t.performClick();
			waitFor(() -> shows(a, "设备不在线"));
			assertTrue(t.isChecked());
			settle();
			assertEquals(1, count(service, "setBluetoothAropAlarm"));
			// With the app's own status offline, the toggle is refused locally: the message shows
			// at once and the call count stays at 1.
			MyApp.getInstance().setOnlineStatus("离线");
			t.performClick();
			settle();
			assertTrue(shows(a, str(R.string.unable_set_antidrop)));
			assertEquals(1, count(service, "setBluetoothAropAlarm"));
		}
	}

	@Test
	public void resetAndShutdownAskFirstThenSend() {
		for (Class<?> c : SCREENS) {
			loggedIn();
			MyApp.getInstance().setOnlineStatus("在线");
			// alarmMode is 3 before the reset, so the value 1 afterwards shows that the reset
			// reached the stub.
			settings(TSN).addProperty("alarmMode", 3);
			Activity a = open(c);
			click(a, R.id.tv_reset);
			// Clicking the row alone sends nothing; the call happens only after confirm().
			assertEquals(0, count(service, "ResetBytsn"));
			confirm();
			waitFor(() -> shows(a, "发送成功"));
			assertEquals(1, settings(TSN).get("alarmMode").getAsInt());
			click(a, R.id.tv_shutdown_watch);
			assertEquals(0, count(service, "SetCloseWatch"));
			confirm();
			waitForCalls(service, "SetCloseWatch", 1);
			// Shutting down marks the watch offline on the stub.
			assertFalse(service.watch(TSN).get("online").getAsBoolean());
		}
	}

	@Test
	public void resetAndShutdownRefusedOffline() {
		// The online status is not set to 在线 here, so both actions are refused locally after
		// confirmation and neither service call is made.
		for (Class<?> c : SCREENS) {
			Activity a = open(c);
			click(a, R.id.tv_shutdown_watch);
			confirm();
			assertTrue(shows(a, str(R.string.unable_shutdown)));
			click(a, R.id.tv_reset);
			confirm();
			assertTrue(shows(a, str(R.string.unable_resetall)));
			assertEquals(0, count(service, "SetCloseWatch") + count(service, "ResetBytsn"));
		}
	}

	@Test
	public void rowsOpenTheirScreens() {
		// Pairs of row id and expected screen. SettingActivity is checked on the first five pairs
		// (i < 10) and WatchSettingAty on all nine.
		Object[] rows = { R.id.tv_sendvoice_msg, SendSmsActivity.class, R.id.tv_alarmmode, AlarmModeActivity.class,
				R.id.tv_workmode, WorkModeActivity.class, R.id.tv_talkmode, TalkModeActivity.class,
				R.id.tv_antilost, BluetoothActivity.class, R.id.tv_clock, DisplayClockAty.class,
				R.id.tv_sms, DisplayMsgAty.class, R.id.tv_locate_time, LastLocateAty.class,
				R.id.tv_heartrate_interval, UploadHeartRateIntervalAty.class };
		for (Class<?> c : SCREENS) {
			Activity a = open(c);
			for (int i = 0; i < (c == SettingActivity.class ? 10 : rows.length); i += 2) {
				assertEquals(((Class<?>) rows[i + 1]).getName(),
						click(a, (Integer) rows[i]).getComponent().getClassName());
			}
		}
	}

	@Test
	public void clockShowsStoredTypeAndSetsIt() throws Exception {
		MyApp.getInstance().setTsn(TSN7);
		Activity a = next(open(WatchSettingAty.class), R.id.tv_clock);
		TextView type = a.findViewById(R.id.tv_time_type);
		// For TSN7 the clock screen first shows the digital type. Tapping pointer stores
		// clockDisplay 0, and the two toggles end in opposite states.
		waitFor(() -> type.getText().toString().equals(str(R.string.digital_pisplay)));
		a.findViewById(R.id.tgl_pointer).performClick();
		waitFor(() -> shows(a, "设置成功"));
		assertEquals(0, settings(TSN7).get("clockDisplay").getAsInt());
		assertTrue(((ToggleButton) a.findViewById(R.id.tgl_pointer)).isChecked());
		assertFalse(((ToggleButton) a.findViewById(R.id.tgl_digital)).isChecked());
	}

	@Test
	public void clockTypeTappedBeforeTheReplyIsSent() throws Exception {
		MyApp.getInstance().setClockIndex(-1); // not known yet, so neither toggle is on
		Activity settings = open(WatchSettingAty.class);
		synchronized (service) { // the service answers nothing until the tap
			Activity a = next(settings, R.id.tv_clock);
			a.findViewById(R.id.tgl_digital).performClick();
		}
		// Once the lock is released, the tap made before the reply still sends SETPosNock with
		// clockDisplay 1 for the digital choice.
		waitForCalls(service, "SETPosNock", 1);
		assertEquals(1, settings(TSN).get("clockDisplay").getAsInt());
	}

	@Test
	public void messageDisplayNeedsAllFieldsThenSendsAndCloses() throws Exception {
		Activity a = next(open(WatchSettingAty.class), R.id.tv_sms);
		int[] ids = { R.id.et_duration, R.id.et_interval, R.id.et_count, R.id.et_content };
		String[] values = { "10", "2", "3", "按时吃饭" };
		// Fills only the first three fields. The empty content field makes save show the required
		// text and send nothing.
		for (int i = 0; i < 3; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
		a.findViewById(R.id.btn_save).performClick();
		settle();
		assertTrue(shows(a, str(R.string.required)));
		assertEquals(0, count(service, "SetPhoneMessageShow"));
		((EditText) a.findViewById(ids[3])).setText(values[3]);
		a.findViewById(R.id.btn_save).performClick();
		// The full save closes the screen and clears every field. The stub records duration,
		// interval, count and content under shichang, jiange, cishu and content.
		waitFor(a::isFinishing);
		for (int id : ids) assertEquals("", ((EditText) a.findViewById(id)).getText().toString());
		JsonObject sent = service.watch(TSN).getAsJsonArray("displayMessages").get(0).getAsJsonObject();
		assertEquals("10,2,3,按时吃饭", sent.get("shichang").getAsString() + "," + sent.get("jiange").getAsString()
				+ "," + sent.get("cishu").getAsString() + "," + sent.get("content").getAsString());
	}

	/**
	 * Shared flow for one interval screen: wait until the view shown displays the stored value for
	 * key, check that saving with empty input shows emptyMsg, then type 25, save, and expect the
	 * screen to finish with 25 stored.
	 */
	private void intervalScreen(int row, int shown, int typed, String key, int emptyMsg) throws Exception {
		Activity a = next(open(WatchSettingAty.class), row);
		waitFor(() -> ((TextView) a.findViewById(shown)).getText().toString()
				.equals(settings(TSN).get(key).getAsString()));
		a.findViewById(R.id.btn_save).performClick();
		// The message is asserted right after the click with no wait, so the empty-input check
		// happens without any service call.
		assertTrue(shows(a, str(emptyMsg)));
		((EditText) a.findViewById(typed)).setText("25");
		a.findViewById(R.id.btn_save).performClick();
		waitFor(a::isFinishing);
		assertEquals("25", settings(TSN).get(key).getAsString());
	}

	@Test
	public void locateTimeAndHeartRateIntervalShowStoredAndSave() throws Exception {
		intervalScreen(R.id.tv_locate_time, R.id.tv_loc_time, R.id.et_loc_time, "posInterval",
				R.string.input_last_loc_interval);
		intervalScreen(R.id.tv_heartrate_interval, R.id.tv_interval, R.id.et_heart_interval, "heartInterval",
				R.string.input_heart_rate_interval);
	}
}
