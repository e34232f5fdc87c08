/*
 * Animates a stored route on an AMap view. The coordinate string from the intent is parsed into
 * routeRecordList, then a Timer calls play() every 400 ms off the UI thread. Each call moves a
 * marker to the next point, draws the segment from the one before, recentres the camera when the
 * point leaves view, and posts the seekbar position and a count to the UI thread. Dragging the
 * seekbar resets curIndex under the same lock play() holds. Map lifecycle calls are forwarded to
 * the MapView, and onDestroy stops the timer before the map is destroyed.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.SdCacheDirUtils;
import com.fenvoro.android.widget.AppMsg;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RouteReplayActivity extends BaseActivity {

	private String coordinates;
	/**
	 * Points in replay order, filled once by parseCoordinates before the timer starts.
	 */
	protected ArrayList<LatLng> routeRecordList = new ArrayList<LatLng>();

	private MapView mapView;
	private AMap aMap;
	private Marker marker;

	private TextView tv_hint;
	private SeekBar seekbar_replay;

	/**
	 * counter is the number of points; curIndex is the last index shown, -1 before the first tick.
	 */
	private int counter;
	private int curIndex;

	private LatLng currentLatLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routereplay);
		// Set before the map view is looked up and created.
		MapsInitializer.sdcardDir =SdCacheDirUtils.getSdCacheDir("offlineMap");
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		// aMap is null on each new instance, so the map is fetched here and its zoom buttons are
		// hidden.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setZoomControlsEnabled(false);
		}
		// RouteActivity supplies this bundle under "routeReplay" with the coordinates under
		// "route".
		coordinates = getIntent().getBundleExtra("routeReplay").getString(
				"route");
		initViews();
	}

	private void initViews() {
		seekbar_replay = (SeekBar) findViewById(R.id.seekbar_replay);
		tv_hint = (TextView) findViewById(R.id.tv_hint);

		if (coordinates != null && !coordinates.isEmpty()) {
			parseCoordinates(coordinates);
		} else {
			String msg = getString(R.string.no_data);
			showAppMsg(msg, AppMsg.STYLE_CONFIRM);
		}

		// With no points counter is 0, so every tick goes straight to the completed text.
		counter = routeRecordList.size();
		curIndex = -1;

		seekbar_replay.setMax(counter - 1);
		seekbar_replay.setProgress(0);
		seekbar_replay
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
						// play() increments before reading, so after a drag playback goes on from
						// the point after the chosen one. play() runs on the timer thread and
						// holds the same lock.
						synchronized (RouteReplayActivity.this) {
							curIndex = seekbar.getProgress();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress,
							boolean fromUser) {
					}
				});
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				play();
			}
		}, 0, 400);
	}

	private synchronized void play() {
		// Incremented before use; starting from -1, the first tick shows index 0.
		curIndex++;

		// Past the end, curIndex keeps growing and each tick repeats the completed text; dragging
		// the seekbar back resumes playback.
		if (curIndex < counter) {
			currentLatLng = routeRecordList.get(curIndex);
			if (currentLatLng != null) {
				// The first point shown only places the marker. Each later point also draws a
				// width-5 segment from the previous index, which exists because the marker was
				// created on an earlier tick.
				if (marker == null) {
					MarkerOptions markerOptions = new MarkerOptions()
							.position(currentLatLng).icon(
									BitmapDescriptorFactory
											.fromResource(R.drawable.ic_marker));
					marker = aMap.addMarker(markerOptions);
				} else {
					marker.setPosition(currentLatLng);

					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions
							.width(5)
							.add(routeRecordList.get(curIndex - 1),
									currentLatLng);
					aMap.addPolyline(polylineOptions);
				}

				// The camera moves only when the point leaves the visible bounds, then centres on
				// it at zoom 16.5, tilt 30 and bearing 0.
				VisibleRegion visibleRegion = aMap.getProjection()
						.getVisibleRegion();
				LatLngBounds latLngBounds = visibleRegion.latLngBounds;
				boolean isContain = latLngBounds.contains(currentLatLng);
				if (!isContain) {
					aMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition(
									currentLatLng, 16.5f, 30, 0)));
				}

				// View updates are posted to the UI thread because play() runs on the timer
				// thread; the hint is 1-based, so index 4 of 10 shows "5/10".
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seekbar_replay.setProgress(curIndex);
						tv_hint.setText(new StringBuilder()
								.append(curIndex + 1).append("/")
								.append(counter));
					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tv_hint.setText(R.string.completed);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks before the map goes, so play() no longer runs on a destroyed map.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		mapView.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Created in initViews and cancelled in onDestroy.
	 */
	private Timer timer;

	private void parseCoordinates(String coordinates) {
		if (!TextUtils.isEmpty(coordinates)) {
			// Records are separated by ';', each as "<prefix>:<lng>,<lat>"
			String[] routeRecords = coordinates.split(";");
			if (routeRecordList == null) {
				routeRecordList = new ArrayList<LatLng>();
			} else {
				routeRecordList.clear();
			}

			for (int i = 0, len = routeRecords.length; i < len; i++) {
				try {
					// Takes the text after the first colon and splits it on commas, so
					// "p:116.4,39.9" gives longitude 116.4 and latitude 39.9. A record missing the
					// colon or a number throws, is logged and is skipped.
					String[] latLngData = routeRecords[i].split(":")[1]
							.split(",");

					double lat = Double.parseDouble(latLngData[1]);
					double lng = Double.parseDouble(latLngData[0]);
					LatLng latlng = new LatLng(lat, lng);
				   // Records with more than two numbers are parsed but not added.
				   if (latLngData.length == 2) {
						routeRecordList.add(latlng);
					}
				} catch (Exception e) {
					Log.e("TT", e.getMessage());
				}
			}
		}
	}

}
