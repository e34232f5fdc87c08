/*
 * Walks from Home through the menu and health screens into the screens they open. It checks what
 * each screen shows from the stub's settings record and what it stores back. Static helpers click
 * a view, check which screen it started and build that screen from the intent, so a test can chain
 * Home to menu to a screen. home() first shows Home's hidden buttons. online() sets both the stub
 * and the app's view of the status, so screens refuse or send as a position reply would make them.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TimePicker;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	private WatchService service;

	@Before
	public void setUp() {
		service = loggedIn();
	}

	/**
	 * The settings object inside the stub's record for the test watch; whatever the screens save
	 * lands here.
	 */
	private JsonObject settings() {
		return service.watch(TSN).getAsJsonObject("settings");
	}

	private String setting(String key) {
		return settings().get(key).getAsString();
	}

	/** Clicks the view and checks (and returns) what it started. */
	static Intent click(Activity a, int id, Class<?> expected) {
		a.findViewById(id).performClick();
		// getNextStartedActivity takes the intent off the queue, so each click checks its own
		// start.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	static <T extends Activity> T open(Activity a, int id, Class<T> cls) {
		// Builds and sets up the started screen from the exact intent, extras included.
		return Robolectric.buildActivity(cls, click(a, id, cls)).setup().get();
	}

	/** Home after its first position reply, its buttons shown. */
	static Activity home(WatchService service) {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitForCalls(service, "GetLoactionLastNyTsn", 1);
		// Home's buttons stay hidden until the toggle is clicked once.
		home.findViewById(R.id.tv_toggle).performClick();
		return home;
	}

	/** The watch's state, and the app's view of it as a position reply would set it. */
	private void online(boolean on) {
		service.watch(TSN).addProperty("online", on);
		// The app's status is the text a position reply would set: 在线 or 离线.
		MyApp.getInstance().setOnlineStatus(on ? "在线" : "离线");
	}

	private static void press(DialogInterface d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		// Settles so the button's handler and anything it posts have run before the test goes on.
		settle();
	}

	static Activity menu(WatchService service) {
		return open(home(service), R.id.tv_menu, MenuActivity.class);
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		Activity menu = menu(service);
		int[] ids = { R.id.tv_userinfo, R.id.tv_guardian, R.id.tv_accounts, R.id.tv_changepwd, R.id.tv_grow, R.id.tv_about };
		Class<?>[] screens = { UserInfoActivity.class, GuardianActivity.class, AccountsActivity.class,
				ChangePwdActivity.class, GrowActivity.class, AboutActivity.class };
		// Each of the six menu entries must start its own screen, paired by index across the two
		// arrays.
		for (int i = 0; i < ids.length; i++) click(menu, ids[i], screens[i]);
	}

	@Test
	public void healthEntriesOpenHeartRateAndReminderOrToast() {
		Activity health = open(home(service), R.id.tv_health, HealthActivity.class);
		click(health, R.id.tv_heart_rate, HeartRateAty.class);
		click(health, R.id.tv_reminder, ReminderActivity.class);
		for (int id : new int[] { R.id.tv_pedo, R.id.tv_sleep }) {
			// Reset so toast() reads the toast this click made and not an earlier one.
			ShadowToast.reset();
			health.findViewById(id).performClick();
			assertEquals("请提供后台接口和功能说明", toast());
			assertNull(shadowOf(health).getNextStartedActivity());
		}
	}

	@Test
	public void heartRateShowsLatestAndPreviousRefreshesAndKeepsOnOtherShape() {
		Activity a = open(open(home(service), R.id.tv_health, HealthActivity.class), R.id.tv_heart_rate, HeartRateAty.class);
		// The record's heart rates give 74 as the latest and 68 as the one before.
		waitFor(() -> text(a, R.id.tv_bpm).equals("74") && text(a, R.id.tv_lastbpm).equals("68"));
		// Adding 80 makes it the latest after a refresh and moves 74 to previous.
		service.watch(TSN).getAsJsonArray("heartRates").add(80);
		a.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> text(a, R.id.tv_bpm).equals("80") && text(a, R.id.tv_lastbpm).equals("74"));
		// A reply holding a single value is not taken: after the third request the screen still
		// shows 80 and 74.
		service.watch(TSN).add("heartRates", JsonParser.parseString("[90]"));
		a.findViewById(R.id.btn_refresh).performClick();
		waitForCalls(service, "GetHeartRate", 3);
		assertEquals("80", text(a, R.id.tv_bpm));
		assertEquals("74", text(a, R.id.tv_lastbpm));
	}

	private Activity reminder() {
		// The clock value is on flag, time and days: 1 switches it on at 07:30, and 135 are the
		// days shown as 周一 周三 周五.
		settings().addProperty("clock", "1,07:30:00,135");
		Activity a = open(open(home(service), R.id.tv_health, HealthActivity.class), R.id.tv_reminder, ReminderActivity.class);
		waitFor(() -> text(a, R.id.tv_clock).equals("07:30"));
		// Lets loading finish so the switch set from the record does not count as a user change.
		settle();
		return a;
	}

	@Test
	public void reminderShowsStoredClockAndSavesPickedTimeAndDays() {
		Activity a = reminder();
		assertTrue(((CompoundButton) a.findViewById(R.id.tgl_clock)).isChecked());
		assertEquals(" 周一 周三 周五", text(a, R.id.btn_repeat));
		a.findViewById(R.id.tv_clock).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets 08:05 and confirms; the saved time later reads 08:05:00.
		time.updateTime(8, 5);
		press(time, DialogInterface.BUTTON_POSITIVE);
		a.findViewById(R.id.btn_repeat).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		settle();
		// Items count from Monday = 0, so item 1 adds Tuesday and item 4 drops Friday, leaving
		// days 1, 2, 3; the negative button then closes the list with that choice kept, and it is
		// saved as 123.
		shadowOf(days).clickOnItem(1);
		shadowOf(days).clickOnItem(4);
		press(days, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("周一  周二  周三  ", text(a, R.id.btn_repeat));
		a.findViewById(R.id.btn_save).performClick();
		waitForCalls(service, "SetClook", 1);
		assertEquals("1,08:05:00,123", setting("clock"));
	}

	@Test
	public void reminderSwitchSavesAtOnceButLoadingDoesNot() {
		Activity a = reminder();
		// Opening the screen sends no SetClook, although it sets the switch from the record.
		assertEquals(0, count(service, "SetClook"));
		a.findViewById(R.id.tgl_clock).performClick();
		waitForCalls(service, "SetClook", 1);
		// Only the on flag changes, from 1 to 0; time and days stay as they were.
		assertEquals("0,07:30:00,135", setting("clock"));
	}

	private Activity grow() {
		Activity a = open(menu(service), R.id.tv_grow, GrowActivity.class);
		// The grow screen is ready once its switch request has gone out.
		waitForCalls(service, "GetSleepTimeSwitch", 1);
		return a;
	}

	@Test
	public void growFlowersShowStoreClearAndAreRefusedOffline() {
		Activity a = grow();
		RatingBar rating = (RatingBar) a.findViewById(R.id.ratingbar);
		// The rating starts from the flowers in the record, three here.
		assertEquals(3f, rating.getRating(), 0);
		online(false);
		// While offline, a new rating is refused with a message and nothing is sent.
		rating.setRating(4);
		waitFor(() -> shows(a, str(R.string.unable_set_flower)));
		assertEquals(0, count(service, "SetFlower"));
		online(true);
		rating.setRating(5);
		waitForCalls(service, "SetFlower", 1);
		assertEquals(5, settings().get("flowers").getAsInt());
		// Clearing sends a second SetFlower carrying zero.
		a.findViewById(R.id.btn_clear_flower).performClick();
		waitForCalls(service, "SetFlower", 2);
		assertEquals(0, settings().get("flowers").getAsInt());
	}

	@Test
	public void growStudyTimesShowAndSaveEdits() {
		Activity a = grow();
		assertEquals("08:30-11:30", text(a, R.id.tv_study_morning));
		assertEquals("14:00-16:30", text(a, R.id.tv_study_afternoon));
		a.findViewById(R.id.tv_study_morning).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker moved = (TimePicker) d.findViewById(R.id.timepick_start);
		// Moves the hour forward by one, wrapping 23 to 0, so the picker always differs from the
		// stored time.
		moved.setHour((moved.getHour() + 1) % 24);
		press(d, DialogInterface.BUTTON_NEGATIVE); // the moved time is dropped, not saved later
		assertEquals("08:30-11:30", text(a, R.id.tv_study_morning));
		a.findViewById(R.id.tv_study_afternoon).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker start = (TimePicker) d.findViewById(R.id.timepick_start);
		start.setHour(15);
		start.setMinute(0);
		TimePicker end = (TimePicker) d.findViewById(R.id.timepick_end);
		end.setHour(17);
		end.setMinute(15);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("15:00-17:15", text(a, R.id.tv_study_afternoon));
		waitForCalls(service, "SetSleepTime", 1);
		// Both ranges are saved together as HHmm-HHmm pairs, morning first, joined by a comma.
		assertEquals("0830-1130,1500-1715", setting("studyTime"));
	}

	@Test
	public void growStudySwitchStoresAndTurnsBackWhenNotSet() {
		Activity a = grow();
		CompoundButton sw = (CompoundButton) a.findViewById(R.id.tgl_study);
		assertTrue(sw.isChecked());
		sw.performClick();
		waitForCalls(service, "SetSleepTimeSwitch", 1);
		assertEquals(0, settings().get("studySwitch").getAsInt());
		assertFalse(sw.isChecked());
		// Only the stub goes offline here, not the app, so the request is still sent; the service
		// refuses it, the switch turns back off and the service's message is shown.
		service.watch(TSN).addProperty("online", false);
		sw.performClick();
		waitForCalls(service, "SetSleepTimeSwitch", 2);
		assertFalse(sw.isChecked());
		assertTrue(shows(a, "设备不在线"));
	}

	@Test
	public void guardiansShowEditOnlyOnlineAndSaveClearedSlot() {
		// Three numbers and three names, one per slot, separated by commas.
		settings().addProperty("sos", "13900139000,13700137000,13600136000");
		settings().addProperty("sosNames", "妈妈,阿姨,爸爸");
		Activity a = open(menu(service), R.id.tv_guardian, GuardianActivity.class);
		waitFor(() -> text(a, R.id.txt_phone3).equals("13600136000") && text(a, R.id.txt_name3).equals("爸爸"));
		assertEquals("13700137000", text(a, R.id.txt_phone2));
		assertEquals("妈妈", text(a, R.id.txt_name1));
		online(false);
		a.findViewById(R.id.tv_action).performClick();
		waitFor(() -> shows(a, str(R.string.unable_set_guardian)));
		// While offline the edit is refused and the fields stay disabled.
		assertFalse(a.findViewById(R.id.txt_phone1).isEnabled());
		online(true);
		a.findViewById(R.id.tv_action).performClick();
		// Clears slot two; both saved lists keep an empty field between commas, so slot three
		// stays third.
		a.findViewById(R.id.btn_close2).performClick();
		((EditText) a.findViewById(R.id.txt_name1)).setText("Mom");
		((EditText) a.findViewById(R.id.txt_name3)).setText("Dad");
		a.findViewById(R.id.btn_save).performClick();
		waitForCalls(service, "SetSosName", 1);
		waitForCalls(service, "NewsSOSPhone", 1);
		assertEquals("13900139000,,13600136000", setting("sos"));
		assertEquals("Mom,,Dad", setting("sosNames"));
	}

	@Test
	public void guardiansNotSetYetShowEmptyNumbers() {
		settings().add("sos", JsonNull.INSTANCE); // no guardian number yet: the service answers null
		Activity a = open(menu(service), R.id.tv_guardian, GuardianActivity.class);
		waitForCalls(service, "GetSosByTSN", 1);
		// A null number from the service shows as an empty field.
		assertEquals("", text(a, R.id.txt_phone1));
	}
}
