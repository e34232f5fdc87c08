/*
 * Shows the device's stored safe zone and its last known position on a map, and lets the user
 * switch the safe-zone alarm on or off. onCreate wires the map and the alarm checkbox, then
 * getData sends three separate posts keyed by the app's tsn. One post loads the zone polygon, one
 * sets the checkbox from the server state, and one places the last-position marker. The checkByMan
 * flag tells user toggles apart from programmatic setChecked calls, so only user toggles post an
 * update. The set-zone entry opens SetSafezoneActivity with the current zone and position, and a
 * successful result redraws the zone locally from the returned type and vertex string.
 */
package com.fenvoro.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.bean.LocationEntity;
import com.fenvoro.android.bean.SafezoneEntity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;
import com.fenvoro.android.widget.MyMapZoomBar;

import java.util.HashMap;

import org.json.JSONObject;

public class SafezoneActivity extends BaseActivity {
	private MyMapZoomBar myMap;
	private SafezoneEntity safezone;
	/**
	 * Request code for SetSafezoneActivity; onActivityResult acts only when this code comes back
	 * together with RESULT_OK.
	 */
	private final int REQUEST_SET_SAFEZONE = 20;
	/**
	 * Filled by the location reply and passed to the editor as lat/lng extras; while it is still
	 * null, no position extras are sent.
	 */
	private LatLng lastPosition;
	private ImageView btn_message;
	private CheckBox ckb_safezone_alarm;
	/**
	 * True means a checkbox change came from the user. Code that sets the box itself clears the
	 * flag first and restores it afterwards, so the listener does not post.
	 */
	private boolean checkByMan;// 手动点击选中变化

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safezone);

		myMap = (MyMapZoomBar) findViewById(R.id.myMap);
		// The map wrapper has to receive the activity lifecycle; this call passes on the saved
		// state, and the overrides below pass on resume, pause, save and destroy.
		myMap.onActivityCreate(savedInstanceState);

		btn_message = (ImageView) findViewById(R.id.btn_message);

		// Starts false, so taps made before the alarm-state reply arrives are not sent; that
		// reply's handler is what first sets the flag to true.
		checkByMan = false;
		ckb_safezone_alarm = (CheckBox) findViewById(R.id.ckb_safezone_alarm);
		ckb_safezone_alarm
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton cb,
							boolean isChecked) {
						// Checked is sent as "1" and unchecked as "0", the same encoding the state
						// reply is read with.
						String state = "0";
						if (isChecked) {
							state = "1";
						}
						// Only user-driven changes reach the server; a programmatic setChecked
						// made while the flag is false changes nothing remotely.
						if (checkByMan) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("tsn",
									MyApp.getInstance().getTsn());
							params.put("state", state);

							MyApp.post("UpdateRailStateBytsn",
									"setzonestatus", params,
									new MyResponseListener(SafezoneActivity.this,
											new VolleyCallback() {
												@Override
												public void onResponse(
														JSONObject obj) {
													if (obj != null) {
														String result = obj
																.optString("d");
														if (result == null) {
															String msg = getString(R.string.generic_error);
															showAppMsg(
																	msg,
																	AppMsg.STYLE_ALERT);
														} else {
															// On the update-failed reply, the box is flipped
															// back to its earlier value with the flag cleared,
															// so the revert does not post a second update. The
															// reply text is shown in every case.
															if ("更新失败"
																	.equals(result)) {
																checkByMan = false;
																ckb_safezone_alarm
																		.setChecked(!ckb_safezone_alarm
																				.isChecked());
																checkByMan = true;
															}
															showAppMsg(result,
																	AppMsg.STYLE_CONFIRM);
														}
													}
												}
											}));
						}
					}
				});
		getData();
	}

	/**
	 * Sends three posts that share one params map holding only tsn. The replies can arrive in any
	 * order, and each handler updates only its own part of the screen.
	 */
	private void getData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());

		MyApp.post("GetRailBytsn",
				"getsafezone", params,
				new MyResponseListener(SafezoneActivity.this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										try {
											// Field "d" carries the zone as a JSON string. It is
											// kept in safezone so the set-zone button can pass its
											// name, type and vertices on.
											safezone = new Gson().fromJson(
													result, SafezoneEntity.class);
											if (safezone != null) {
												initSurface(safezone);
											}
										} catch (JsonSyntaxException e) {
											e.printStackTrace();
											showAppMsg(getString(R.string.generic_error), AppMsg.STYLE_ALERT);
										}
									}
								}
							}
						}));

		MyApp.post("GetRailStateBytsn",
				"getzonestatus", params,
				new MyResponseListener(SafezoneActivity.this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									// Reflects the server state without posting it back: a value
									// of 1 checks the box and anything else unchecks it. The flag
									// is then set true so later user taps are sent.
									checkByMan = false;
									int result = obj.optInt("d");
									ckb_safezone_alarm.setChecked(result==1);
									checkByMan = true;
								}
							}
						}));

		MyApp.post("GetLoactionLastNyTsn",
				"getlocation", params,
				new MyResponseListener(SafezoneActivity.this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										LocationEntity locationInfo = LocationEntity.fromJson(result);
										if (locationInfo != null) {
											// The online status is stored app-wide, where
											// SendSmsActivity reads it to refuse sending while the
											// device is offline.
											if (locationInfo.getIsOnline() != null) {
												String onlineStatus = locationInfo
														.getIsOnline();
												MyApp.getInstance()
														.setOnlineStatus(
																onlineStatus);

											}
										}
										// When the reply has no parsable location, a fixed
										// fallback marker is shown instead.
										if (locationInfo == null) {
											setDefaultLoc();
										} else {
											lastPosition = new LatLng(
													locationInfo.getGLa(),
													locationInfo.getGLo());
											// Rebinds and initialises the map wrapper if the field
											// is null before the marker is placed.
											if (myMap == null) {
												myMap = (MyMapZoomBar) findViewById(R.id.myMap);
												myMap.onActivityCreate(new Bundle());
											}
											myMap.updateMark(lastPosition);
										}
									}
								}
							}
						}));

	}

	private void setDefaultLoc() {
		myMap.updateMark(new LatLng(22.6155056019, 114.0390397786));
	}

	/**
	 * A null zone produces the no-safe-zone alert. Otherwise the vertex string is drawn only if it
	 * is present.
	 */
	private void initSurface(SafezoneEntity safezone) {
		if (safezone == null) {
			String msg = getString(R.string.no_safezone);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
		} else {
			String verticesStr = safezone.getLoandlastr();
			if (verticesStr != null)
				myMap.drawSafeZone(verticesStr);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myMap.onActivityResume();
		// The message icon switches to level 1 when a notification is newer than the last read
		// time. The defaults (read 1000, notify 0) give level 0 when nothing is stored; notify
		// 5000 with read 3000 gives level 1.
		SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
		long readTime = sp.getLong("read_msg_time", 1000);
		long notifyTime = sp.getLong("notify_time", 0);
		if (notifyTime > readTime) {
			btn_message.setImageLevel(1);
		} else {
			btn_message.setImageLevel(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		myMap.onActivityPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		myMap.onActivitySaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myMap.onActivityDestroy();
	}

	public void doClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_message:
			intent.setClass(SafezoneActivity.this, MessageActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_backhome:
			finish();
			break;
		case R.id.tv_setsafezone:
			intent.setClass(SafezoneActivity.this, SetSafezoneActivity.class);

			// Zone extras are sent only once a zone has been loaded or returned; without them the
			// editor fetches the zone itself.
			if (safezone != null) {
				String safezoneName = safezone.getEfname();
				String alarmtype = safezone.getEptype();
				String verticesStr = safezone.getLoandlastr();
				intent.putExtra("safezoneName", safezoneName);
				intent.putExtra("alarmtype", alarmtype);
				intent.putExtra("vertices", verticesStr);
			}
			if (lastPosition != null) {
				intent.putExtra("lat", lastPosition.latitude);
				intent.putExtra("lng", lastPosition.longitude);
			}
			startActivityForResult(intent, REQUEST_SET_SAFEZONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the zone from the returned type and vertex string, creating an entity if none
		// was loaded. The old overlay is cleared first so the previous polygon does not stay on
		// screen.
		if (requestCode == REQUEST_SET_SAFEZONE && resultCode == RESULT_OK) {
			String alarmtype = data.getStringExtra("newtype");
			String verticesStr = data.getStringExtra("newloandlastr");
			if (safezone == null)
				safezone = new SafezoneEntity();
			safezone.setEptype(alarmtype);
			safezone.setLoandlastr(verticesStr);

			myMap.clearSafezone();
			initSurface(safezone);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
