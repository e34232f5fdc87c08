/*
 * Opens the alarm, work and talk mode screens and the SMS screen against the stub service. It
 * checks the mode shown from the settings record, sets a new one and reads back what the stub
 * stored, and checks that each screen refuses while offline. The toggle arrays list each screen's
 * buttons in order, so a state like "010" means only the second button is on.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class ModeJobsTest {
	/**
	 * Order matters: on() writes one digit per toggle in this order.
	 */
	private static final int[] ALARM = { R.id.tgl_sms, R.id.tgl_app, R.id.tgl_app_and_sms };
	private static final int[] WORK = { R.id.tgl_emergency, R.id.tgl_normal, R.id.tgl_dormant };
	private static final int[] TALK = { R.id.tgl_call, R.id.tgl_monitor };
	private WatchService service;

	@Before
	public void setUp() {
		service = loggedIn();
	}

	private JsonObject settings() {
		return service.watch(TSN).getAsJsonObject("settings");
	}

	/** Opens the mode screen from its settings row once the settings screen has the modes. */
	private <T extends Activity> T fromSettings(int row, Class<T> c) {
		// Waits for the settings screen's detail request so it has the modes before a row opens a
		// mode screen.
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		waitForCalls(service, "GettTerminalDetailState", 1);
		s.findViewById(row).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Which toggles are on, e.g. "010". */
	private String on(Activity a, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) b.append(((ToggleButton) a.findViewById(id)).isChecked() ? 1 : 0);
		return b.toString();
	}

	/**
	 * Clicks a toggle, then waits for the calls-th request of that method and for the success
	 * text.
	 */
	private void choose(Activity a, int id, String method, int calls) {
		a.findViewById(id).performClick();
		waitForCalls(service, method, calls);
		waitFor(() -> shows(a, "设置成功"));
	}

	@Test
	public void alarmModeShowsStoredAndSetsChosen() {
		// Marks the app online first; the offline test shows the screens refuse otherwise.
		MyApp.getInstance().setOnlineStatus("在线");
		AlarmModeActivity a = fromSettings(R.id.tv_alarmmode, AlarmModeActivity.class);
		assertEquals("010", on(a, ALARM));
		// The third toggle stores alarm mode 3 under the name app_and_sms.
		choose(a, R.id.tgl_app_and_sms, "SetAlarmPush", 1);
		assertEquals("001", on(a, ALARM));
		assertEquals(3, settings().get("alarmMode").getAsInt());
		assertEquals("app_and_sms", settings().get("alarmModeName").getAsString());
		// Clicking the toggle that is already on keeps it on and sends no second request.
		a.findViewById(R.id.tgl_app_and_sms).performClick();
		settle();
		assertEquals("001", on(a, ALARM));
		assertEquals(1, count(service, "SetAlarmPush"));
	}

	@Test
	public void alarmModeFetchedWhenNotKnown() {
		settings().addProperty("alarmMode", 0);
		// After exit(), the screen opened on its own asks for the details itself; a stored 0 shows
		// the first toggle on.
		MyApp.getInstance().exit();
		AlarmModeActivity a = Robolectric.buildActivity(AlarmModeActivity.class).setup().get();
		waitForCalls(service, "GettTerminalDetailState", 1);
		assertEquals("100", on(a, ALARM));
	}

	@Test
	public void workModeShowsModeAndIntervalAndSetsThem() {
		MyApp.getInstance().setOnlineStatus("在线");
		WorkModeActivity a = fromSettings(R.id.tv_workmode, WorkModeActivity.class);
		EditText interval = a.findViewById(R.id.txt_intervel);
		// The interval field fills from the stored interval, shown as 5.
		waitFor(() -> interval.getText().toString().equals("5"));
		assertEquals("010", on(a, WORK));
		choose(a, R.id.tgl_dormant, "SetWorkingMode", 1);
		assertEquals("001", on(a, WORK));
		assertEquals(2, settings().get("workMode").getAsInt());
		assertEquals("dormant", settings().get("workModeName").getAsString());
		interval.setText("4");
		a.findViewById(R.id.btn_save).performClick();
		waitForCalls(service, "UpdateUploadingIntervalByTSN", 1);
		// The interval is typed in minutes and stored in seconds: 4 × 60 = 240.
		assertEquals(240, settings().get("gpsInterval").getAsInt());
	}

	@Test
	public void workIntervalUnder3MinutesOrEmptyIsRefused() {
		WorkModeActivity a = Robolectric.buildActivity(WorkModeActivity.class).setup().get();
		waitForCalls(service, "GetUploadingIntervalByTSN", 1);
		EditText interval = a.findViewById(R.id.txt_intervel);
		interval.setText("2");
		a.findViewById(R.id.btn_save).performClick();
		// 2 is under the 3-minute floor and is refused with should_gt_3; an empty field is refused
		// with input_interval.
		assertTrue(shows(a, str(R.string.should_gt_3)));
		interval.setText("");
		a.findViewById(R.id.btn_save).performClick();
		assertTrue(shows(a, str(R.string.input_interval)));
		// Settling lets any request reach the stub before the count is checked.
		settle();
		assertEquals(0, count(service, "UpdateUploadingIntervalByTSN"));
	}

	@Test
	public void talkModeShowsStoredAndSetsChosen() {
		MyApp.getInstance().setOnlineStatus("在线");
		TalkModeActivity a = fromSettings(R.id.tv_talkmode, TalkModeActivity.class);
		assertEquals("10", on(a, TALK));
		// Monitor is the second toggle and stores talk mode 1 under the name monitor.
		choose(a, R.id.tgl_monitor, "SetCallingPatterns", 1);
		assertEquals("01", on(a, TALK));
		assertEquals(1, settings().get("talkMode").getAsInt());
		assertEquals("monitor", settings().get("talkModeName").getAsString());
	}

	@Test
	public void sendSmsSendsTextAndClearsIt() {
		MyApp.getInstance().setOnlineStatus("在线");
		SendSmsActivity a = Robolectric.buildActivity(SendSmsActivity.class).setup().get();
		// An empty text is refused at once with the required message.
		a.findViewById(R.id.btn_send).performClick();
		assertTrue(shows(a, str(R.string.required)));
		EditText text = a.findViewById(R.id.txt_content);
		text.setText("放学早点回家");
		a.findViewById(R.id.btn_send).performClick();
		waitFor(() -> shows(a, "发送成功"));
		// The field is cleared after a successful send, and the stub keeps the text in sentSms.
		assertEquals("", text.getText().toString());
		assertEquals(1, count(service, "SetPhoneMessage"));
		assertEquals("放学早点回家", service.watch(TSN).getAsJsonArray("sentSms").get(0).getAsJsonObject()
				.get("message").getAsString());
	}

	@Test
	public void offlineRefusesModesAndSms() {
		// All four screens are built without setting the app online, and each must refuse with its
		// own message.
		Activity[] as = { Robolectric.buildActivity(AlarmModeActivity.class).setup().get(),
				Robolectric.buildActivity(WorkModeActivity.class).setup().get(),
				Robolectric.buildActivity(TalkModeActivity.class).setup().get(),
				Robolectric.buildActivity(SendSmsActivity.class).setup().get() };
		int[] ids = { R.id.tgl_app_and_sms, R.id.tgl_dormant, R.id.tgl_monitor, R.id.btn_send };
		int[] msgs = { R.string.unable_set_alarmmode, R.string.unable_set_workmode, R.string.unable_set_talkmode,
				R.string.unable_send_sms };
		((EditText) as[3].findViewById(R.id.txt_content)).setText("hi");
		for (int i = 0; i < 4; i++) {
			as[i].findViewById(ids[i]).performClick();
			assertTrue(shows(as[i], str(msgs[i])));
		}
		settle();
		// None of the four set requests may have reached the stub.
		for (String m : new String[] { "SetAlarmPush", "SetWorkingMode", "SetCallingPatterns", "SetPhoneMessage" })
			assertEquals(0, count(service, m));
	}
}
