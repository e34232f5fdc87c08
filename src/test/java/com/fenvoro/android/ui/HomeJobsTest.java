/*
 * Drives the home and locate screens under Robolectric against a stub watch service, changing the
 * stub's watch record between requests and checking what each screen shows, starts or sends. Each
 * test starts logged in and holds the test watch's record in watch, so edits to it show up in the
 * next reply. home() waits for the three requests Home sends when it opens. locate() goes through
 * Home to Locate and keeps its controller so the teardown can close it. Sounds are checked by
 * reaching into the screen's sound player and marking the clip loaded.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	private WatchService service;
	/**
	 * The stub's live record for the test watch; tests edit its properties and its nested location
	 * and settings objects to change what later replies carry.
	 */
	private JsonObject watch;
	/**
	 * Controller of the Locate screen a test opened, or null; kept so the teardown can pause, stop
	 * and destroy it.
	 */
	private ActivityController<LocateActivity> locate;

	@Before
	public void setUp() {
		service = loggedIn();
		watch = service.watch(TSN);
	}

	@After
	public void stopCountdown() {
		// Closes Locate after each test that opened it, so its countdown does not go on into the
		// next test; a test that already closed it sets the field to null first.
		if (locate != null) locate.pause().stop().destroy();
	}

	/** Opens Locate from Home (whose modes reply sets the work mode the countdown reads). */
	private LocateActivity locate() {
		HomeActivity h = home();
		h.findViewById(R.id.tv_locate).performClick();
		// Builds Locate from the exact intent Home started, so it gets whatever Home put into it.
		locate = Robolectric.buildActivity(LocateActivity.class, shadowOf(h).getNextStartedActivity()).setup();
		// Request counts are per test and include Home's own first position request, so the wait
		// here is for the third in total.
		waitForCalls(service, "GetLoactionLastNyTsn", 3);
		return locate.get();
	}

	private HomeActivity home() {
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home sends these three requests when it opens; waiting for each one means they have all
		// gone out before a test asserts.
		waitForCalls(service, "GettTerminalDetailState", 1);
		waitForCalls(service, "GetBatteryBytsn", 1);
		waitForCalls(service, "GetLoactionLastNyTsn", 1);
		return a;
	}

	/** Lets the sound the screen loaded finish loading, and waits until it is played. */
	private static void assertPlayed(Activity a, int res) throws Exception {
		// The sound pool is reached by reflection through the screen's private soundPlayer field
		// and that object's mSoundPool field, so renaming either field breaks this helper.
		Field f = a.getClass().getDeclaredField("soundPlayer");
		f.setAccessible(true);
		Object player = f.get(a);
		Field g = player.getClass().getDeclaredField("mSoundPool");
		g.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) g.get(player));
		// Marks the clip loaded, which fires the pool's load callback; Robolectric's pool loads
		// nothing by itself, so a screen that plays only once loading ends would never play.
		pool.notifyResourceLoaded(res, true);
		waitFor(() -> pool.wasResourcePlayed(res));
	}

	/** Clicks the locate button and waits for the three requests it sends again. */
	private void locate(HomeActivity a, int n) throws Exception {
		a.findViewById(R.id.btn_locate).performClick();
		// The click plays the getlocation clip before any refresh is checked.
		assertPlayed(a, R.raw.getlocation);
		// n counts Home's opening requests too, so the first click waits for the second of each.
		waitForCalls(service, "GetLoactionLastNyTsn", n);
		waitForCalls(service, "GetBatteryBytsn", n);
		waitForCalls(service, "GettTerminalDetailState", n);
	}

	@Test
	public void homeShowsWatchAndLocateAsksAgain() throws Exception {
		HomeActivity a = home();
		JsonObject loc = watch.getAsJsonObject("location");
		// The stub's record puts the watch at about 22.6155056, 114.0390397, and Home shows
		// exactly one marker there.
		assertEquals(1, map(a).getMarkers().size());
		assertEquals(22.6155056, map(a).getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(114.0390397, map(a).getMarkers().get(0).getPosition().longitude, 1e-9);
		assertEquals("最后定位：" + loc.get("GPSTime").getAsString(), text(a, R.id.tv_lastlocate));
		assertEquals("最后在线：" + loc.get("OnlineTime").getAsString(), text(a, R.id.tv_lastonline));
		assertEquals("定位方式：卫星定位", text(a, R.id.tv_locatetype));
		assertEquals("位置：示例省示例市示例区学府路18号", text(a, R.id.tv_address));
		assertEquals("在线", text(a, R.id.tv_status));
		assertEquals("76%", text(a, R.id.tv_battery));
		// The title follows the work mode in the record, which gives the normal title here.
		assertEquals(str(R.string.normal), text(a, R.id.tv_title));

		// Changes the record so the next replies differ, then checks that a locate click refreshes
		// battery and position on the same screen.
		watch.addProperty("battery", 55);
		loc.addProperty("GLa", 22.6);
		locate(a, 2);
		assertEquals("55%", text(a, R.id.tv_battery));
		assertEquals(22.6, map(a).getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void positionAnsweredByMessageShowsDefaultPlace() {
		MyApp.getInstance().setTsn("0000000000"); // the service answers 设备不存在 for the position
		LocateActivity a = locate();
		// When the position reply carries a message instead of a place, the address falls back to
		// the default_locate text.
		assertEquals(str(R.string.default_locate), text(a, R.id.tv_address));
	}

	@Test
	public void homeShowsChargingModesLbsAndOffline() throws Exception {
		HomeActivity a = home();
		int[] titles = { R.string.emergency, R.string.normal, R.string.dormant };
		// A battery of -1 shows the charging text and icon in place of the level bar, as the
		// checks after the loop show.
		watch.addProperty("battery", -1);
		watch.addProperty("online", false);
		watch.getAsJsonObject("location").addProperty("Status", "基站定位");
		// Modes 0, 1 and 2 give the emergency, normal and dormant titles; each pass is one more
		// locate round, so mode 0 waits for the second set of requests and mode 2 for the fourth.
		for (int mode = 0; mode < 3; mode++) {
			watch.getAsJsonObject("settings").addProperty("workMode", mode);
			locate(a, mode + 2);
			assertEquals(str(titles[mode]), text(a, R.id.tv_title));
		}
		assertEquals(str(R.string.charging), text(a, R.id.tv_battery));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_battery).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.battery_view).getVisibility());
		assertEquals("定位方式：基站定位", text(a, R.id.tv_locatetype));
		assertEquals("离线", text(a, R.id.tv_status));
	}

	@Test
	public void toggleShowsAndHidesTheSevenButtons() {
		HomeActivity a = home();
		int[] ids = { R.id.tv_menu, R.id.tv_setting, R.id.tv_locate, R.id.tv_safezone, R.id.btn_call,
				R.id.tv_health, R.id.tv_route };
		for (int round = 0; round < 2; round++) {
			a.findViewById(R.id.tv_toggle).performClick();
			// The first click shows all seven buttons and hides the info board; the second click
			// reverses both.
			int shown = round == 0 ? View.VISIBLE : View.GONE;
			for (int id : ids) assertEquals(shown, a.findViewById(id).getVisibility());
			assertEquals(round == 0 ? View.GONE : View.VISIBLE, a.findViewById(R.id.infoboard).getVisibility());
		}
	}

	@Test
	public void settingsOpensByProductType() {
		HomeActivity a = home();
		a.findViewById(R.id.tv_setting).performClick();
		// The next screen is started only after a wait, not during the click itself.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// With productType 7 in the record the same button opens WatchSettingAty instead of
		// SettingActivity.
		watch.addProperty("productType", 7);
		a.findViewById(R.id.tv_setting).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(WatchSettingAty.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callShowsWatchNumberPicksShortNumberAndDials() {
		HomeActivity a = home();
		// The call dialog's first value comes from this request's reply, so the test waits for it
		// before clicking.
		waitForCalls(service, "GetWatchPhone", 1);
		// The short number is read from preferences named after the TSN, under the key shortNum.
		a.getSharedPreferences(TSN, 0).edit().putString("shortNum", "661234").commit();
		a.findViewById(R.id.btn_call).performClick();
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		TextView value = (TextView) call.findViewById(R.id.dialog_value);
		assertEquals("13800138000", value.getText().toString());
		value.performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(call, list);
		// Item 1 of the picker is the short number; picking it writes it into the call dialog's
		// value.
		shadowOf(list).clickOnItem(1);
		assertEquals("661234", value.getText().toString());
		// The positive button dials whatever the value shows, here the short number.
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:661234", dial.getDataString());
	}

	@Test
	public void mapZoomSnapsAtEndsTypeTogglesAndChatOpens() {
		HomeActivity a = home();
		AMap map = map(a);
		// The percentages and zooms checked here fit zoom = 3 + 17 × percent, e.g. 90% gives 3 +
		// 15.3 = 18.3; each click moves 5 points.
		assertEquals("85%", text(a, R.id.tv_zoominfo));
		a.findViewById(R.id.btn_zoomin).performClick();
		assertEquals("90%", text(a, R.id.tv_zoominfo));
		assertEquals(18.3f, map.getCameraPosition().zoom, 1e-4);
		// Three more clicks from 90% would pass 100%, so the level stops at 100% and zoom 20.
		for (int i = 0; i < 3; i++) a.findViewById(R.id.btn_zoomin).performClick();
		assertEquals("100%", text(a, R.id.tv_zoominfo));
		assertEquals(20f, map.getCameraPosition().zoom, 1e-4);
		a.findViewById(R.id.btn_zoomout).performClick();
		assertEquals("95%", text(a, R.id.tv_zoominfo));
		// Twenty clicks from 95% would go below zero; the level stops at 0% and zoom 3.
		for (int i = 0; i < 20; i++) a.findViewById(R.id.btn_zoomout).performClick();
		assertEquals("0%", text(a, R.id.tv_zoominfo));
		assertEquals(3f, map.getCameraPosition().zoom, 1e-4);

		// Each click flips the map type between 2 and 1.
		a.findViewById(R.id.btn_maptype).performClick();
		assertEquals(2, map.getMapType());
		a.findViewById(R.id.btn_maptype).performClick();
		assertEquals(1, map.getMapType());

		a.findViewById(R.id.btn_chat).performClick();
		assertEquals(VoiceChatActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locateCountsDownAndAsksAgainAtZero() {
		// refreshFreq 2 in the options preferences keeps the countdown short, so it reaches 000
		// within the test.
		RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit().putInt("refreshFreq", 2).commit();
		LocateActivity a = locate();
		assertEquals("在线", text(a, R.id.tv_status));
		waitFor(() -> text(a, R.id.tv_counter).equals("001"));
		waitFor(() -> text(a, R.id.tv_counter).equals("000"));
		// At 000 no new request has gone out yet; the fourth one follows.
		assertEquals(3, count(service, "GetLoactionLastNyTsn"));
		waitForCalls(service, "GetLoactionLastNyTsn", 4);
		// leaving before a reply arrives: the reply still has a map to mark
		a.findViewById(R.id.btn_locate).performClick();
		// Closed here, before its reply, and the field cleared so the teardown does not close it a
		// second time.
		locate.pause().stop().destroy();
		locate = null;
		// The fifth request is the one the button sent; the test waits for it after the screen is
		// gone.
		waitForCalls(service, "GetLoactionLastNyTsn", 5);
	}

	@Test
	public void gpsSendsWhenOnlineAndIsRefusedOffline() throws Exception {
		LocateActivity a = locate();
		// While online, the GPS button plays its clip, sends one HandGPS request and is enabled
		// again after the success text.
		a.findViewById(R.id.btn_gps).performClick();
		assertPlayed(a, R.raw.handlegps);
		waitForCalls(service, "HandGPS", 1);
		waitFor(() -> shows(a, "发送成功"));
		assertTrue(a.findViewById(R.id.btn_gps).isEnabled());

		watch.addProperty("online", false);
		// A locate round is what brings the offline state from the record onto the screen.
		a.findViewById(R.id.btn_locate).performClick();
		waitFor(() -> text(a, R.id.tv_status).equals("离线"));
		a.findViewById(R.id.btn_gps).performClick();
		waitFor(() -> shows(a, str(R.string.unable_to_locate)));
		// Settling first lets any late request show in the count, which must stay at one.
		settle();
		assertEquals(1, count(service, "HandGPS"));
	}
}
