/*
 * Robolectric tests for the route list and the route replay screen, run against the logged-in
 * WatchService stub, whose watch JSON holds a tracks array. openRoutes starts RouteActivity and
 * waits for the given number of GetTrajectoryLocation calls. row renders one adapter row as a
 * "duration|origin|end" string, and chooseOnRow clicks a row and presses a button on the dialog it
 * raises. The list tests edit the stub's tracks before opening the screen, then check the rows,
 * the call counts and the messages shown. The replay tests build RouteReplayActivity from an
 * intent with a "routeReplay" bundle and follow its tv_hint progress, its marker and its
 * polylines.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {
	private WatchService service;

	@Before
	public void setUp() {
		service = loggedIn();
	}

	private JsonArray tracks() {
		return service.watch(TSN).getAsJsonArray("tracks");
	}

	private RouteActivity openRoutes(int calls) {
		// setup() takes the activity through create, start and resume, which starts its first
		// track request.
		RouteActivity a = Robolectric.buildActivity(RouteActivity.class).setup().get();
		waitForCalls(service, "GetTrajectoryLocation", calls);
		return a;
	}

	private static ListView list(RouteActivity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** Texts of the row the list shows at that position: duration, origin, end. */
	private static String row(RouteActivity a, int i) {
		// Passing a null convertView makes the adapter inflate a fresh row, so the text does not
		// depend on which rows are on screen.
		View v = list(a).getAdapter().getView(i, null, list(a));
		return ((TextView) v.findViewById(R.id.tv_duration)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.tv_origin)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.tv_end)).getText();
	}

	private static void chooseOnRow(RouteActivity a, int i, int button) {
		list(a).performItemClick(null, i, i);
		// settle() runs before the dialog lookup, so the dialog raised by the item click is the
		// latest one. It runs again after the button press so the work that press starts can
		// proceed.
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/**
	 * Builds a track spanning 30 minutes on the given day, with Coordinates only when they are
	 * non-null. Location holds origin and end separated by a colon, so the row's end column shows
	 * the day.
	 */
	private static JsonObject track(String day, String coordinates) {
		JsonObject t = new JsonObject();
		t.addProperty("StartTime", day + " 12:00:00");
		t.addProperty("EndTime", day + " 12:30:00");
		t.addProperty("ElapsedTime", "30分钟");
		t.addProperty("Location", "家:" + day);
		if (coordinates != null) t.addProperty("Coordinates", coordinates);
		return t;
	}

	@Test
	public void routesListTracksOfLast24Hours() {
		RouteActivity a = openRoutes(1);
		// The stub's default tracks give three rows.
		assertEquals(3, list(a).getAdapter().getCount());
		JsonObject t = tracks().get(0).getAsJsonObject();
		// The duration cell is the elapsed text, a newline, then the start and end times joined by
		// " / ". The origin and end cells come from the two halves of Location.
		assertEquals("35分钟\n" + t.get("StartTime").getAsString() + " / " + t.get("EndTime").getAsString()
				+ "|家|学校", row(a, 0));
	}

	@Test
	public void calendarListsPickedDayWithinLast30DaysAndNoTracksShowsNotice() {
		LocalDate today = LocalDate.now();
		// Replaces the tracks with two records, 5 and 30 days back. Neither falls within the last
		// 24 hours, so the first load lists nothing and shows no_route_data.
		service.watch(TSN).add("tracks", new JsonArray());
		tracks().add(track(today.minusDays(5).toString(), null));
		tracks().add(track(today.minusDays(30).toString(), null));
		RouteActivity a = openRoutes(1);
		waitFor(() -> shows(a, str(R.string.no_route_data)));
		assertEquals(0, list(a).getAdapter().getCount());
		// Each date picked and saved causes exactly one more GetTrajectoryLocation call, closes
		// the popup and leaves one row in the list.
		for (LocalDate pick : Arrays.asList(today.minusDays(5), today.minusDays(40))) {
			a.findViewById(R.id.myActionbar).findViewById(R.id.tv_action).performClick();
			PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			((DatePicker) pw.getContentView().findViewById(R.id.datepicker))
					.updateDate(pick.getYear(), pick.getMonthValue() - 1, pick.getDayOfMonth());
			// The count is taken before save so that the wait below targets the call this save
			// starts.
			int n = count(service, "GetTrajectoryLocation");
			pw.getContentView().findViewById(R.id.btn_save).performClick();
			waitForCalls(service, "GetTrajectoryLocation", n + 1);
			assertFalse(pw.isShowing());
			assertEquals(1, list(a).getAdapter().getCount());
		}
		// 40 days back is not offered: the picker stops at the 30th day back.
		assertTrue(row(a, 0).endsWith("|" + today.minusDays(30)));
	}

	@Test
	public void routesOfUnknownWatchShowError() {
		MyApp.getInstance().setTsn("0000000000"); // the service no longer knows the watch
		RouteActivity a = openRoutes(1);
		waitFor(() -> shows(a, str(R.string.generic_error)));
	}

	@Test
	public void deleteAfterConfirmRemovesRowOrShowsFailure() {
		RouteActivity a = openRoutes(1);
		chooseOnRow(a, 0, DialogInterface.BUTTON_NEGATIVE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForCalls(service, "DeleteTrack", 1);
		waitFor(() -> shows(a, "删除成功"));
		assertEquals(2, list(a).getAdapter().getCount());
		// The stub still holds three tracks, yet the list drops to two, so the row is removed by
		// the app after a successful reply.
		assertEquals(3, tracks().size());
		assertTrue(row(a, 0).endsWith("|学校|少年宫"));
		tracks().remove(0); // already gone on the service
		chooseOnRow(a, 0, DialogInterface.BUTTON_NEGATIVE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForCalls(service, "DeleteTrack", 2);
		// A failed delete shows the failure text and leaves both rows in place.
		waitFor(() -> shows(a, str(R.string.failure)));
		assertEquals(2, list(a).getAdapter().getCount());
	}

	private static String hint(RouteReplayActivity r) {
		return ((TextView) r.findViewById(R.id.tv_hint)).getText().toString();
	}

	@Test
	public void replayMovesMarkerOverEveryPointAndRecordWithoutCoordinatesOpensNothing() {
		// Without Coordinates, choosing replay on row 0 starts no activity.
		tracks().get(0).getAsJsonObject().remove("Coordinates");
		RouteActivity a = openRoutes(1);
		chooseOnRow(a, 0, DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(a).getNextStartedActivity());
		chooseOnRow(a, 1, DialogInterface.BUTTON_POSITIVE);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteReplayActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<RouteReplayActivity> c = Robolectric.buildActivity(RouteReplayActivity.class, i).setup();
		RouteReplayActivity r = c.get();
		// The hint counts "i/n" as the marker moves: 1/4 up to 4/4, then the completed text.
		waitFor(() -> hint(r).equals("1/4"));
		waitFor(() -> hint(r).equals("4/4"));
		waitFor(() -> hint(r).equals(str(R.string.completed)));
		LatLng end = new LatLng(22.6190, 114.0450);
		assertEquals(end, map(r).getMarkers().get(0).getPosition());
		// Progress 3 is the zero-based index of the last of the four points. Each polyline joins
		// two consecutive points, so four points give three lines.
		assertEquals(3, ((SeekBar) r.findViewById(R.id.seekbar_replay)).getProgress());
		List<Polyline> lines = map(r).getPolylines();
		assertEquals(3, lines.size());
		assertEquals(Arrays.asList(new LatLng(22.6155, 114.0390), new LatLng(22.6168, 114.0412)), lines.get(0).getPoints());
		assertEquals(Arrays.asList(new LatLng(22.6179, 114.0436), end), lines.get(2).getPoints());
		c.destroy();
	}

	@Test
	public void replayOfEmptyRouteSaysNoDataAndCompletes() {
		Bundle b = new Bundle();
		// An empty route string leaves the map without markers and goes straight to the completed
		// hint.
		b.putString("route", "");
		ActivityController<RouteReplayActivity> c = Robolectric
				.buildActivity(RouteReplayActivity.class, new Intent().putExtra("routeReplay", b)).setup();
		waitFor(() -> hint(c.get()).equals(str(R.string.completed)));
		assertTrue(map(c.get()).getMarkers().isEmpty());
		c.destroy();
	}

	@Test
	public void draggingSeekBarGoesOnFromThere() {
		StringBuilder route = new StringBuilder();
		// Each point is written "index:longitude,latitude;". For example, k=6 gives
		// "6:114.06,22.66;", which becomes LatLng(22.66, 114.06).
		for (int k = 0; k < 10; k++) route.append(k).append(":114.0").append(k).append(",22.6").append(k).append(';');
		Bundle b = new Bundle();
		b.putString("route", route.toString());
		Intent i = new Intent().putExtra("routeReplay", b);
		ActivityController<RouteReplayActivity> c = Robolectric.buildActivity(RouteReplayActivity.class, i).setup();
		RouteReplayActivity r = c.get();
		waitFor(() -> hint(r).equals("1/10"));
		SeekBar sb = (SeekBar) r.findViewById(R.id.seekbar_replay);
		// Calls the listener around setProgress the way a user drag would: start tracking, move to
		// 6, stop tracking.
		SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(sb);
		sb.setProgress(6);
		l.onStopTrackingTouch(sb);
		// The replay goes on from index 6. The segments 6→7, 7→8 and 8→9 give the three polylines,
		// and the marker ends on point 9 at (22.69, 114.09).
		waitFor(() -> hint(r).equals(str(R.string.completed)));
		List<Polyline> lines = map(r).getPolylines();
		assertEquals(3, lines.size());
		assertEquals(Arrays.asList(new LatLng(22.66, 114.06), new LatLng(22.67, 114.07)), lines.get(0).getPoints());
		assertEquals(new LatLng(22.69, 114.09), map(r).getMarkers().get(0).getPosition());
		c.destroy();
	}
}
