/*
 * Lists recorded routes for the device given by tsn and lets the user replay or delete one. Setup
 * loads the last 24 hours, and the action bar opens a calendar popup that loads a single chosen
 * day. Each successful load replaces the contents of mRouteRecords, which the adapter shows.
 * Tapping a row offers replay, which passes the row's coordinates to RouteReplayActivity, or
 * delete, which asks again, calls the server and removes that record when the server reports
 * success.
 */
package com.fenvoro.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.adapter.RouteEntityAdapter;
import com.fenvoro.android.bean.RouteEntity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.TimeUtils;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;
import com.fenvoro.android.widget.CalendarPopWindow;
import com.fenvoro.android.widget.MyActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RouteActivity extends BaseActivity {

	/**
	 * The same list instance the adapter was built with, so searches clear and refill it rather
	 * than replace it, then notify the adapter.
	 */
	private List<RouteEntity> mRouteRecords;
	private RouteEntityAdapter adapter;
	private MyActionBar myActionbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);
		initViews();

	}

	private ListView list;

	private void initViews() {
		myActionbar = (MyActionBar) findViewById(R.id.myActionbar);
		myActionbar.setActionClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickRouteDate();
			}
		});

		list = (ListView) findViewById(R.id.list);
		View emptyView = findViewById(R.id.emptyview);
		mRouteRecords = new ArrayList<>();
		adapter = new RouteEntityAdapter(this, mRouteRecords);
		list.setAdapter(adapter);
		// The empty view shows whenever the list has no records.
		list.setEmptyView(emptyView);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(RouteActivity.this).setIcon(R.drawable.ic_info)
						.setTitle(R.string.tip).setMessage(R.string.replay_tip)
						.setPositiveButton(R.string.replay, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								routeReplay(position);
							}
						}).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								do_delete(position);
							}
						}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create()
						.show();
			}
		});

		// Default window is the last 24 hours: 86400000 ms before now, up to now.
		long start = TimeUtils.getCurrentTimeInLong() - 86400000L;
		String starttime = TimeUtils.getTime(start, TimeUtils.DEFAULT_DATE_FORMAT);
		String endtime = TimeUtils.getCurrentTimeInString();

		searchRouteRecord(starttime, endtime);
	}

	private void pickRouteDate() {
		final CalendarPopWindow cw = new CalendarPopWindow(RouteActivity.this);
		cw.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selectDate = cw.getSelectedDay();
				// One-second margins at both ends give a window from 00:00:01 to 23:59:59 of the
				// picked day.
				String starttime = selectDate + " 00:00:01";
				String endtime = selectDate + " 23:59:59";
				searchRouteRecord(starttime, endtime);
				cw.dismiss();
			}
		});
		cw.setAnimationStyle(R.style.popWindow_animation);
		cw.showAtLocation((View) findViewById(R.id.layout_route), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Asks the server for the device's records between the two times; the reply's "d" field holds
	 * a JSON array of RouteEntity.
	 */
	private void searchRouteRecord(String starttime, String endtime) {
		HashMap<String, String> params = new HashMap<>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("starttime", starttime);
		params.put("endtime", endtime);
		MyApp.post("GetTrajectoryLocation", "getRoute", params,
				new MyResponseListener(this, new VolleyCallback() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (!TextUtils.isEmpty(result)) {
								// Old rows are cleared only when the reply has text; an empty
								// reply keeps them and shows a generic error.
								mRouteRecords.clear();

								ArrayList<RouteEntity> temp = new Gson().fromJson(result,
										new TypeToken<List<RouteEntity>>() {
										}.getType());
								mRouteRecords.addAll(temp);

								// An empty array such as "[]" leaves the list empty and shows a
								// no-data notice.
								if (mRouteRecords.size() == 0) {
									String msg = getString(R.string.no_route_data);
									showAppMsg(msg, AppMsg.STYLE_CONFIRM);
								}
							} else {
								String msg = getString(R.string.generic_error);
								showAppMsg(msg, AppMsg.STYLE_ALERT);
							}

							// Runs on both branches, so the list and the empty view always match
							// mRouteRecords.
							adapter.notifyDataSetChanged();
						}
					}
				}));
	}

	/**
	 * Hands the record's coordinate string to RouteReplayActivity in a bundle under "routeReplay"
	 * with key "route", the keys that activity reads. A record with no coordinates opens nothing.
	 */
	private void routeReplay(int position) {
		Intent intent = new Intent(RouteActivity.this,
				RouteReplayActivity.class);
		Bundle bundle = new Bundle();

		String coordinates = mRouteRecords.get(position).getCoordinates();
		if (coordinates != null && !coordinates.isEmpty()) {
			bundle.putString("route", coordinates);
			intent.putExtra("routeReplay", bundle);
			startActivity(intent);
		}
	}

	/**
	 * Second confirmation before deleting; the record is fetched by index only when OK is pressed
	 * and is captured as route for the reply.
	 */
	private void do_delete(final int index) {
		new AlertDialog.Builder(this).setTitle(R.string.tip).setIcon(R.drawable.ic_warning)
				.setMessage(R.string.sure2_delete)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final RouteEntity route = mRouteRecords.get(index);
						String starttime = route.getStartTime();
						String endtime = route.getEndTime();
						HashMap<String, String> params = new HashMap<>();
						params.put("tsn", MyApp.getInstance().getTsn());
						params.put("starttime", starttime);
						params.put("endtime", endtime);
						// The server identifies the track by the device tsn plus the record's
						// start and end times.
						MyApp.post("DeleteTrack", "deleteroute", params, new MyResponseListener(
								RouteActivity.this, new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									// Only an exact match with the fixed success text removes the
									// row; any other text, an empty one included, shows a failure
									// notice.
									if (TextUtils.equals("删除成功", result)) {
										// The deleted record itself, which a later delete or a
										// reload may have moved or dropped.
										mRouteRecords.remove(route);
										adapter.notifyDataSetChanged();
										showAppMsg(result, AppMsg.STYLE_INFO);
									} else {
										String msg = getString(R.string.failure);
										showAppMsg(msg, AppMsg.STYLE_ALERT);
									}
								}
							}
						}));
						// Closes at once, without waiting for the server's reply.
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
