/*
 * Robolectric tests for alarm messages, from the logged-in state. They cover the message list
 * screen and PullMsgService, which polls for new alarms on an AlarmManager schedule and posts a
 * notification. They also cover the unread mark on the message button across screens. Services are
 * started by hand with the intents that HomeActivity and the scheduled alarm would deliver.
 * Results are read from the shadow notification and alarm managers and from the watch service's
 * JSON.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.services.PullMsgService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class AlarmMessagesTest {
	private WatchService service;
	private Context app;
	private NotificationManager nm;
	private ShadowNotificationManager notes;

	@Before
	public void setUp() {
		service = loggedIn();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notes = shadowOf(nm);
	}

	/**
	 * Opens the list with the given intent, or none, and waits until the list request has been
	 * answered.
	 */
	private MessageActivity messages(Intent intent) {
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		waitForCalls(service, "GetAlarm4MNewForIOSInfoList", 1);
		return a;
	}

	/** Starts the service as HomeActivity does and returns the alarm it set. */
	private ScheduledAlarm startPulling() {
		// Building home starts the service. That start intent is replayed into a service built by
		// hand, which schedules the polling alarm.
		Robolectric.buildActivity(HomeActivity.class).setup();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PullMsgService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(PullMsgService.class, start).create().startCommand(0, 1);
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
		// Exactly one alarm must be scheduled after the first start.
		assertEquals(1, alarms.size());
		return alarms.get(0);
	}

	/** Fires the alarm: the service is started with the alarm's intent; waits for its request. */
	private void fire(ScheduledAlarm alarm, int n) {
		// The alarm's saved intent restarts the service. Start ids run on from 1 so each fire is a
		// new command, and the nth fire waits for the nth pull call.
		Intent pull = shadowOf(alarm.operation).getSavedIntent();
		Robolectric.buildService(PullMsgService.class, pull).create().startCommand(0, n + 1);
		waitForCalls(service, "GetAlarm4MNew", n);
	}

	private static int level(Activity a) {
		return ((ImageView) a.findViewById(R.id.btn_message)).getDrawable().getLevel();
	}

	@Test
	public void messagesListsEveryAlarm() {
		MessageActivity a = messages(null);
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Lays out the rows so their texts can be found in the window.
		shadowOf(list).populateItems();
		JsonObject first = service.watch(TSN).getAsJsonArray("messages").get(0).getAsJsonObject();
		assertTrue(shows(a, "SOS求救"));
		assertTrue(shows(a, first.get("date").getAsString()));
		assertTrue(shows(a, "示例省示例市示例区学府路18号"));
		assertTrue(shows(a, "低电量报警"));
		assertEquals(View.GONE, a.findViewById(R.id.emptyview).getVisibility());
	}

	@Test
	public void messagesShowsEmptyViewWhenNone() {
		// An empty messages array leaves the adapter empty and shows the empty view.
		service.watch(TSN).add("messages", new JsonArray());
		MessageActivity a = messages(null);
		assertEquals(0, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.emptyview).getVisibility());
	}

	@Test
	public void messagesOfUnknownWatchShowError() {
		MyApp.getInstance().setTsn("0000000000"); // the service no longer knows the watch
		MessageActivity a = messages(null);
		assertEquals(str(R.string.generic_error), AccountJobsTest.msg(a));
	}

	@Test
	public void alarmPullsNotifiesOnceAndAcknowledges() {
		ScheduledAlarm alarm = startPulling();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Polls every two minutes: 120000 ms as a wake-up alarm on the wall clock.
		assertEquals(120000, alarm.interval);
		fire(alarm, 1);
		waitFor(() -> notes.size() == 1);
		Notification n = notes.getNotification(0);
		// The first pull finds two unacknowledged alarms. It posts one notification with the count
		// in the title and the SOS text as content, and the notification opens MessageActivity.
		assertEquals("您有2条新的报警消息", shadowOf(n).getContentTitle().toString());
		assertEquals("SOS求救", shadowOf(n).getContentText().toString());
		assertEquals(MessageActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// After notifying, the service acknowledges the alarms, and every stored message ends up
		// acked.
		waitForCalls(service, "GetPostAndroidAlarm", 1);
		for (Object m : service.watch(TSN).getAsJsonArray("messages")) {
			assertTrue(((JsonObject) m).get("acked").getAsBoolean());
		}

		nm.cancelAll();
		// With everything acknowledged, the second pull posts nothing and sends no second
		// acknowledgement.
		fire(alarm, 2);
		assertEquals(0, notes.size());
		assertEquals(1, count(service, "GetPostAndroidAlarm"));

		// A message without acked counts as new, so the third pull notifies for that one alone.
		JsonObject fresh = new JsonObject();
		fresh.addProperty("ID", 12);
		fresh.addProperty("alarmStr", "摘下手表");
		service.watch(TSN).getAsJsonArray("messages").add(fresh);
		fire(alarm, 3);
		waitFor(() -> notes.size() == 1);
		assertEquals("您有1条新的报警消息", shadowOf(notes.getNotification(0)).getContentTitle().toString());
		assertEquals("摘下手表", shadowOf(notes.getNotification(0)).getContentText().toString());
	}

	@Test
	public void unreadMarkAppearsAfterNotificationAndGoesAfterReading() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// The button drawable's level carries the mark: 0 before any notification, 1 after.
		assertEquals(0, level(home.get()));
		ScheduledAlarm alarm = startPulling();
		fire(alarm, 1);
		waitFor(() -> notes.size() == 1);
		// Home picks the mark up on resume, so pause and resume make it read the new state.
		home.pause().resume();
		assertEquals(1, level(home.get()));
		// The mark also shows on screens built later, including after another screen was
		// destroyed.
		ActivityController<LocateActivity> locate = Robolectric.buildActivity(LocateActivity.class).setup();
		assertEquals(1, level(locate.get()));
		locate.pause().stop().destroy();
		assertEquals(1, level(Robolectric.buildActivity(SafezoneActivity.class).setup().get()));

		// Opening messages from the button, once the list has loaded, clears the mark, and home
		// drops it on its next resume.
		home.get().findViewById(R.id.btn_message).performClick();
		messages(shadowOf(home.get()).getNextStartedActivity());
		home.pause().resume();
		assertEquals(0, level(home.get()));
	}
}
