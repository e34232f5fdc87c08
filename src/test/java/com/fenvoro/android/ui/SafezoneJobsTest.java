/*
 * Robolectric tests for the safe-zone view and the zone editor. They check the polygons and
 * markers on the map and the fence JSON the WatchService stub holds for the watch. openSafezone
 * waits for the last-location call and then for a polygon, a marker and a checked alarm box.
 * openSetSafezone clicks through to SetSafezoneActivity and keeps the started intent in setIntent,
 * so a test can feed the editor's result back to the first screen. tap drives the map's click
 * listener, and save presses the action-bar button and then settles.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.widget.MyMapZoomBar;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class SafezoneJobsTest {
	private WatchService service;
	private Intent setIntent;

	@Before
	public void setUp() {
		service = loggedIn();
	}

	private static List<LatLng> lastPolygon(Activity a) {
		List<Polygon> p = map(a).getPolygons();
		// Returns null rather than an empty list when no polygon has been drawn, so it can serve
		// as a wait condition.
		return p.isEmpty() ? null : p.get(p.size() - 1).getPoints();
	}

	private static LatLng lastMark(Activity a) {
		List<Marker> m = map(a).getMarkers();
		return m.isEmpty() ? null : m.get(m.size() - 1).getPosition();
	}

	private static LatLng ll(double lat, double lng) {
		return new LatLng(lat, lng);
	}

	private JsonObject fence() {
		return service.watch(TSN).getAsJsonObject("fence");
	}

	private SafezoneActivity openSafezone() {
		SafezoneActivity a = Robolectric.buildActivity(SafezoneActivity.class).setup().get();
		waitForCalls(service, "GetLoactionLastNyTsn", 1);
		waitFor(() -> lastPolygon(a) != null && lastMark(a) != null
				&& ((CheckBox) a.findViewById(R.id.ckb_safezone_alarm)).isChecked());
		return a;
	}

	@Test
	public void safezoneDrawsFenceAndMarkerAndStoresAlarmSwitch() {
		SafezoneActivity a = openSafezone();
		// Four corners make five points, because the first vertex is repeated at the end to close
		// the ring.
		assertEquals(Arrays.asList(ll(22.6170, 114.0370), ll(22.6170, 114.0410), ll(22.6140, 114.0410),
				ll(22.6140, 114.0370), ll(22.6170, 114.0370)), lastPolygon(a));
		assertEquals(ll(22.6155056, 114.0390397), lastMark(a));
		CheckBox alarm = (CheckBox) a.findViewById(R.id.ckb_safezone_alarm);
		// Unchecking the box sends UpdateRailStateBytsn, which stores Status "0" on the stub, and
		// the box stays unchecked.
		alarm.performClick();
		waitForCalls(service, "UpdateRailStateBytsn", 1);
		waitFor(() -> shows(a, "更新成功"));
		assertEquals("0", fence().get("Status").getAsString());
		assertFalse(alarm.isChecked());

		MyMapZoomBar bar = a.findViewById(R.id.myMap);
		// After clearSafezone, a later updateMark must not bring the zone back: no polygon
		// remains.
		bar.clearSafezone();
		bar.updateMark(ll(22.6, 114.0)); // a new position after the zone was cleared
		assertTrue(map(a).getPolygons().isEmpty());
	}

	@Test
	public void unreadableFenceOrPositionDrawsNoZoneAndDefaultMark() {
		fence().addProperty("Loandlastr", "22.617,114.037;22.614,114.041;22.614"); // last vertex lacks its longitude
		// The fence string cannot be parsed, so after GetRailBytsn the screen draws no polygon.
		SafezoneActivity a = Robolectric.buildActivity(SafezoneActivity.class).setup().get();
		waitForCalls(service, "GetRailBytsn", 1);
		waitForCalls(service, "GetLoactionLastNyTsn", 1);
		assertTrue(map(a).getPolygons().isEmpty());

		MyApp.getInstance().setTsn("0000000000"); // the service answers 设备不存在 for the position
		SafezoneActivity b = Robolectric.buildActivity(SafezoneActivity.class).setup().get();
		waitForCalls(service, "GetLoactionLastNyTsn", 2);
		// When the position lookup is refused, the marker sits at these fixed coordinates.
		assertEquals(ll(22.6155056019, 114.0390397786), lastMark(b));
		SetSafezoneActivity s = openSetSafezone(b);
		// The editor asks for the position once more (the third call), and that failure does not
		// close it.
		waitForCalls(service, "GetLoactionLastNyTsn", 3);
		assertFalse(s.isFinishing());
	}

	@Test
	public void failedAlarmSwitchUpdateTurnsCheckboxBack() {
		SafezoneActivity a = openSafezone();
		MyApp.getInstance().setTsn("0000000000"); // the service no longer knows the watch
		CheckBox alarm = (CheckBox) a.findViewById(R.id.ckb_safezone_alarm);
		alarm.performClick();
		waitForCalls(service, "UpdateRailStateBytsn", 1);
		waitFor(() -> shows(a, "更新失败"));
		assertTrue(alarm.isChecked());
		assertEquals(1, count(service, "UpdateRailStateBytsn"));
		assertEquals("1", fence().get("Status").getAsString());
	}

	private SetSafezoneActivity openSetSafezone(SafezoneActivity from) {
		from.findViewById(R.id.tv_setsafezone).performClick();
		setIntent = shadowOf(from).getNextStartedActivity();
		// The target class is asserted before the activity is built, so a wrong target fails here
		// rather than inside setup.
		assertEquals(SetSafezoneActivity.class.getName(), setIntent.getComponent().getClassName());
		return Robolectric.buildActivity(SetSafezoneActivity.class, setIntent).setup().get();
	}

	private static void tap(Activity a, LatLng... points) {
		for (LatLng p : points) map(a).getOnMapClickListener().onMapClick(p);
	}

	private static void save(Activity a) {
		a.findViewById(R.id.myActionbar).findViewById(R.id.tv_action).performClick();
		settle();
	}

	@Test
	public void setSafezoneCentresOnWatchSavesTappedPointsAndTypeAndSafezoneDrawsResult() {
		JsonObject at = service.watch(TSN).getAsJsonObject("location");
		// The editor centres its camera on the watch's location, set here to (22.58, 114.08).
		at.addProperty("GLa", 22.58);
		at.addProperty("GLo", 114.08);
		SafezoneActivity zone = openSafezone();
		SetSafezoneActivity a = openSetSafezone(zone);
		assertTrue(((RadioButton) a.findViewById(R.id.radio_both)).isChecked());
		// The existing fence is shown with its five closed-ring points, and radio_both starts out
		// checked.
		assertEquals(5, lastPolygon(a).size());
		assertEquals(ll(22.58, 114.08), map(a).getCameraPosition().target);
		((RadioButton) a.findViewById(R.id.radio_out)).performClick();
		tap(a, ll(22.61, 114.03), ll(22.62, 114.04), ll(22.6, 114.05));
		// In the editor, three taps give three points with no closing vertex. The zone screen
		// later draws the same points closed, as four.
		assertEquals(3, lastPolygon(a).size());
		save(a);
		waitForCalls(service, "InsertRail", 1);
		assertEquals("2", fence().get("Eptype").getAsString());
		String stored = fence().get("Loandlastr").getAsString();
		// Spaces are stripped before comparing, so only the order and values of the "lat,lng"
		// pairs separated by ";" are checked.
		assertEquals("22.61,114.03;22.62,114.04;22.6,114.05", stored.replace(" ", ""));
		waitFor(() -> shows(a, "保存成功"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Hands the editor's result code and intent to the zone screen through the kept intent,
		// and the zone screen redraws with the saved points.
		shadowOf(zone).receiveResult(setIntent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(Arrays.asList(ll(22.61, 114.03), ll(22.62, 114.04), ll(22.6, 114.05), ll(22.61, 114.03)),
				lastPolygon(zone));
	}

	@Test
	public void setSafezoneNeedsTwoPointsAndClearEmptiesThem() {
		SetSafezoneActivity a = openSetSafezone(openSafezone());
		tap(a, ll(22.61, 114.03));
		// A single point is too few: saving shows the pickpoint_todraw_safezone prompt instead of
		// sending.
		save(a);
		waitFor(() -> shows(a, str(R.string.pickpoint_todraw_safezone)));
		tap(a, ll(22.62, 114.04), ll(22.6, 114.05));
		assertEquals(1, map(a).getPolygons().size());
		a.findViewById(R.id.btn_clear).performClick();
		assertTrue(map(a).getPolygons().isEmpty());
		// After clearing, save sends nothing either. InsertRail stays at zero for the whole test,
		// which covers the one-point save as well.
		save(a);
		settle();
		assertEquals(0, count(service, "InsertRail"));
	}
}
