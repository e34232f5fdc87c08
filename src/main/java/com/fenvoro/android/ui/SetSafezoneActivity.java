/*
 * Editor for a device's safe zone: the user taps points on an AMap map to outline a polygon, picks
 * an alarm type, and saves. onCreate uses the zone and position passed in the intent when a name
 * or vertex string is present; otherwise it fetches both from the server. An existing zone is
 * drawn as a closed polygon, while taps collect into points and redraw a live preview. Saving
 * turns the points into a "lat,lng;lat,lng" string and posts it with the alarm type. On a
 * non-empty reply, the new type and vertices are set as a RESULT_OK result for the caller.
 */
package com.fenvoro.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.bean.LocationEntity;
import com.fenvoro.android.bean.SafezoneEntity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;
import com.fenvoro.android.widget.MyActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SetSafezoneActivity extends BaseActivity implements
		AMap.OnMapClickListener {
	private MapView mapView;
	private AMap aMap;
	private MarkerOptions markerOptions;
	private PolygonOptions polygonSafezone;
	private LatLng centerPoint;
	private MyActionBar myActionbar;
	private RadioGroup radiogroup_alarmtype;
	/**
	 * 1 for radio_in, 2 for radio_out, 3 for radio_both. It stays 0 until a radio is checked by
	 * the user or by initSurface, and it is sent as the type param and returned as newtype.
	 */
	private int alarmTypeIndex;
	/**
	 * Points tapped in this session, in tap order. Only these are saved; the vertices of a loaded
	 * zone are never added here.
	 */
	private List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * newVertices is the string last built by saveSafezone and read later by its reply callback.
	 * verticesStr holds the vertex string passed in the intent.
	 */
	private String newVertices, verticesStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setsafezone);

		myActionbar = (MyActionBar) findViewById(R.id.myActionbar);
		myActionbar.setActionClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSafezone();
			}
		});

		radiogroup_alarmtype = (RadioGroup) findViewById(R.id.radiogroup_alarmtype);
		radiogroup_alarmtype
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						switch (checkedId) {
						case R.id.radio_in:
							alarmTypeIndex = 1;
							break;
						case R.id.radio_out:
							alarmTypeIndex = 2;
							break;
						case R.id.radio_both:
							alarmTypeIndex = 3;
							break;
						default:
							break;
						}
					}
				});
		mapView = (MapView) findViewById(R.id.map);
		// The MapView needs onCreate before getMap is called; the overrides below pass on the rest
		// of the lifecycle.
		mapView.onCreate(savedInstanceState);
		init();

		String safezoneName = getIntent().getStringExtra("safezoneName");
		String alarmtype = getIntent().getStringExtra("alarmtype");
		verticesStr = getIntent().getStringExtra("vertices");
		// A non-empty name or a non-empty vertex string counts as having a zone, and then nothing
		// is fetched. The position is marked only if the caller sent a lat extra.
		if ((safezoneName != null && safezoneName.length() != 0)
				|| (verticesStr != null && verticesStr.length() != 0)) {
			SafezoneEntity safezone = new SafezoneEntity();
			safezone.setEfname(safezoneName);
			safezone.setEptype(alarmtype);
			safezone.setLoandlastr(verticesStr);

			initSurface(safezone);
			if (getIntent().hasExtra("lat")) {
				updateMark(new LatLng(getIntent().getDoubleExtra("lat", 0),
						getIntent().getDoubleExtra("lng", 0)));
			}
		} else {
			getData();
		}
	}

	/**
	 * Gets the map once and sets it up. drawSafeZone and updateMark call this again if aMap is
	 * null.
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}

	}

	private void setUpMap() {
		aMap.setOnMapClickListener(this);

		// Zoom 15 and a fixed centre apply until updateMark moves the camera.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(15f));
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
				22.6155056, 114.039039)));
	}

	private void getData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());

		MyApp.post("GetRailBytsn",
				"getsafezone", params, new MyResponseListener(SetSafezoneActivity.this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									Log.e("GET_SAFEZONE==>>", result);
									if (result != null) {
										try {
											SafezoneEntity safezone = new Gson()
													.fromJson(result,
															SafezoneEntity.class);
											if (safezone != null) {
												initSurface(safezone);
											}
										} catch (JsonSyntaxException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}));

		MyApp.post("GetLoactionLastNyTsn",
				"getlocation", params, new MyResponseListener(SetSafezoneActivity.this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										LocationEntity locationInfo = LocationEntity.fromJson(result);
										if (locationInfo != null) {
											if (locationInfo.getIsOnline() != null) {
												String onlineStatus = locationInfo
														.getIsOnline();
												MyApp.getInstance()
														.setOnlineStatus(
																onlineStatus);

											}

										}
										if (locationInfo != null) {
											LatLng latLng = new LatLng(
													locationInfo.getGLa(),
													locationInfo.getGLo());
											updateMark(latLng);
										}

									}
								}
							}
						}));

	}

	/**
	 * An empty or null vertex string shows the no-safe-zone alert. Otherwise the alarm type
	 * selects a radio: 1 is in, 2 is out, any other number is both. A null or non-numeric type
	 * throws NumberFormatException, and the method returns without drawing.
	 */
	private void initSurface(SafezoneEntity safezone) {
		if (safezone.getLoandlastr() == null
				|| safezone.getLoandlastr().equals("")) {
			String msg = getString(R.string.no_safezone);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
		} else {
			try {
				switch (Integer.parseInt(safezone.getEptype())) {
				case 1:
					radiogroup_alarmtype.check(R.id.radio_in);
					break;
				case 2:
					radiogroup_alarmtype.check(R.id.radio_out);
					break;
				default:
					radiogroup_alarmtype.check(R.id.radio_both);
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			String verticesStr = safezone.getLoandlastr();
			if (verticesStr.length() > 0 && verticesStr != null) {
				// getCenterPoint only reads the first vertex into centerPoint, and drawing runs
				// only once that has parsed. For example, "22.5,114.0;22.6,114.1" gives a centre
				// of (22.5, 114.0).
				getCenterPoint(verticesStr);
				if (centerPoint != null) {
					drawSafeZone(verticesStr);
				}
			}
		}
	}

	private void getCenterPoint(String verticesStr) {
		if (verticesStr == null || verticesStr.length() == 0) {
			String msg = getString(R.string.pickpoint_todraw_safezone);
			showAppMsg(msg, AppMsg.STYLE_CONFIRM);
		} else {
			String[] points = verticesStr.split(";");
			if (points.length > 0) {
				try {
					double lat = Double.parseDouble((points[0]).split(",")[0]);
					double lng = Double.parseDouble((points[0]).split(",")[1]);
					centerPoint = new LatLng(lat, lng);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void drawSafeZone(String verticesStr) {
		if (verticesStr == null || verticesStr.length() == 0) {
			return;
		}
		if (aMap == null)
			init();
		// Adds the marker built earlier by updateMark again, so it appears together with the zone.
		if (markerOptions != null)
			aMap.addMarker(markerOptions);

		String[] vertices = verticesStr.split(";");
		if (vertices.length > 0) {
			polygonSafezone = new PolygonOptions()
					.fillColor(Color.argb(200, 209, 223, 239))
					.strokeColor(Color.argb(255, 113, 16, 52)).strokeWidth(3);
			// Each vertex is "lat,lng". If any vertex fails to parse, the whole drawing is
			// abandoned before anything is added to the map.
			for (int i = 0; i < vertices.length; i++) {
				try {
					double lat = Double
							.parseDouble((vertices[i]).split(",")[0]);
					double lng = Double
							.parseDouble((vertices[i]).split(",")[1]);
					polygonSafezone.add(new LatLng(lat, lng));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return;
				}
			}
			// The first vertex is appended again to close the outline; three vertices become four
			// polygon points, the last equal to the first.
			try {
				double lat = Double.parseDouble(vertices[0].split(",")[0]);
				double lng = Double.parseDouble(vertices[0].split(",")[1]);
				polygonSafezone.add(new LatLng(lat, lng));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			aMap.addPolygon(polygonSafezone);
		}

	}

	public void updateMark(LatLng position) {
		if (position != null) {
			if (aMap == null)
				init();
			// Builds a new marker on every call and moves the camera to the position at zoom
			// 15.45, tilt 30, bearing 0.
			markerOptions = new MarkerOptions();
			aMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(position, 15.45f,
							30, 0)));
			markerOptions.position(position);
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.ic_online_mark));
			markerOptions.draggable(false);
			aMap.addMarker(markerOptions).showInfoWindow();

			// Adds the last zone polygon built by drawSafeZone again, if there is one.
			if (polygonSafezone != null) {
				aMap.addPolygon(polygonSafezone);
			}
		}
	}

	private void saveSafezone() {
		// Needs at least two tapped points; with fewer, it only shows the pick-points prompt.
		if (points.size() >= 2) {
			// The replacements expect each point to print as "lat/lng: (lat,lng)". For two points,
			// stripping the brackets, the prefix and ")" leaves "22.5,114.0, 22.6,114.1", which
			// splits into alternating latitude and longitude entries.
			String str = points.toString();
			String resStr = str.substring(1, str.length() - 1);
			resStr = resStr.replace("lat/lng: (", "");
			resStr = resStr.replace(")", "");
			String[] resArr = resStr.split(",");
			StringBuilder sb = new StringBuilder();
			Log.e("resArr==>>", resArr.toString());
			for (int i = 0; i < resArr.length; i++) {
				// 纬度后接","，经度后接";"
				if ((i + 1) % 2 != 0) {
					sb.append(resArr[i]);
					sb.append(",");
				} else {
					sb.append(resArr[i]);
					sb.append(";");
				}
				Log.e("sb==>>", sb.toString());
			}
			newVertices = sb.toString();
			// Drops the trailing separator, so the string ends with the last longitude.
			if (newVertices.endsWith(";"))
				newVertices = newVertices.substring(0, newVertices.length() - 1);
			Log.e("latLng==>>", newVertices);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			params.put("title", "");
			params.put("type", "" + alarmTypeIndex);
			params.put("loandlastr", newVertices);

			MyApp.post("InsertRail",
					"savesafezone", params, new MyResponseListener(SetSafezoneActivity.this,
							new VolleyCallback() {
								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										Log.e("savesafezone==>>", result);
										// Any non-empty reply counts as success: the result is set
										// with the type and vertices, and the reply is shown. The
										// activity stays open until the user leaves it.
										if (!TextUtils.isEmpty(result)) {
											Intent data = new Intent(
													SetSafezoneActivity.this,
													SafezoneActivity.class);
											data.putExtra("newtype", ""
													+ alarmTypeIndex);
											data.putExtra("newloandlastr",
													newVertices);
											Log.e("newtype=="
													+ alarmTypeIndex,
													"newloandlastr=="
															+ newVertices);
											setResult(RESULT_OK, data);
											showAppMsg(result,
													AppMsg.STYLE_INFO);
										} else {
											String msg = getString(R.string.generic_error);
											showAppMsg(msg, AppMsg.STYLE_ALERT);
										}
									}
								}
							}));
		} else {
			String msg = getString(R.string.pickpoint_todraw_safezone);
			showAppMsg(msg, AppMsg.STYLE_CONFIRM);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// References are dropped after the map is destroyed, so later callbacks find them null.
		mapView = null;
		aMap = null;
		markerOptions = null;
		polygonSafezone = null;
		points = null;
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear:
			// Resets the taps and removes every overlay, including a loaded zone and the marker.
			points.clear();
			aMap.clear();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		points.add(latLng);
		Log.e("points==>>", "" + points);
		drawMapPoints();
	}

	private void drawMapPoints() {
		// Each tap clears the map and redraws. The preview polygon appears only from the third
		// point onward, so one or two taps show nothing, and the first tap removes any loaded zone
		// and marker.
		aMap.clear();
		if (points.size() > 2) {
			aMap.addPolygon(new PolygonOptions()
					.addAll(points)
					.fillColor(Color.argb(200, 209, 223, 239))
					.strokeColor(Color.argb(255, 113, 16, 52)).strokeWidth(3));
		}
	}
}
