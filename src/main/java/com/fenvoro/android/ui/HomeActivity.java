/*
 * Runs the home screen for one tracked device, identified by the tsn held in MyApp. onCreate wires
 * the map and views, fetches the monitor number into preferences named by that tsn, and starts the
 * pull-message service. Each onResume then asks the server for last location, battery and modes,
 * and each reply updates the map, the information board, the title or MyApp state on its own, in
 * whatever order replies arrive. The call dialog reads the stored numbers, and doClick routes taps
 * to other screens. Map lifecycle calls are forwarded to MyMapZoomBar from onCreate, onResume,
 * onPause, onSaveInstanceState and onDestroy.
 */
package com.fenvoro.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.bean.LocationEntity;
import com.fenvoro.android.services.PullMsgService;
import com.fenvoro.android.utils.ImgUtils;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.utils.SoundPlayer;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;
import com.fenvoro.android.widget.BatteryView;
import com.fenvoro.android.widget.CircleImageView;
import com.fenvoro.android.widget.InformationBoard;
import com.fenvoro.android.widget.MyMapZoomBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

	private CircleImageView img_portrait;

	private TextView tv_title;

	private MyMapZoomBar myMap;
	private InformationBoard infoBoard;
	private BatteryView mBatteryView;

	private ImageView btn_message;

	/**
	 * True while the seven action buttons are hidden and the information board shows; init sets it
	 * to true and toggle() flips it on each run.
	 */
	private boolean isCollapsed;

	/**
	 * Time of the last back press that showed the exit hint; starting at 0 means the first press
	 * always shows the hint.
	 */
	private long keyPressTime = 0;

	/**
	 * Dialog view inflated by call(); the dialog_value case in doClick writes the picked number
	 * into it, so call() must have set it first.
	 */
	private View callDialog;

	/**
	 * Player for the locate sound; it is released on each new locate press and in onPause.
	 */
	private SoundPlayer soundPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		myMap = (MyMapZoomBar) findViewById(R.id.myMap);
		// Hands the saved state to the map so it can restore itself; the matching resume, pause,
		// save and destroy calls are in the lifecycle methods below.
		myMap.onActivityCreate(savedInstanceState);
		// init looks up the views that the initData reply callbacks write into; onResume, which
		// runs after onCreate, sends those requests.
		init();
		getMonitorNumber();
		setPullMsgService();
	}

	private void init() {
		isCollapsed = true;
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.app_name));
		img_portrait = (CircleImageView) findViewById(R.id.img_portrait);

		// The portrait is read from local storage under the current tsn; if none is found, the
		// layout's default image stays.
		Bitmap img = ImgUtils.getLocalImage("portrait",MyApp.getInstance().getTsn());
		if(img != null) img_portrait.setImageBitmap(img);

		// 刷新Label下方的绿色信息框
		infoBoard = (InformationBoard)findViewById(R.id.infoboard);
		infoBoard.setLocateButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The player of an earlier press is released before it is replaced.
				 if (soundPlayer != null) soundPlayer.release();
				 soundPlayer = new SoundPlayer(HomeActivity.this);
				 soundPlayer.playSingleSound(R.raw.getlocation, 1000, false);
				 // Refreshes location, battery and modes on demand, sending the same requests as
				 // onResume.
				 initData();
			}
		});
		btn_message = (ImageView) findViewById(R.id.btn_message);
		mBatteryView = (BatteryView) findViewById(R.id.battery_view);
	}

	/**
	 * 网络请求保存到本地
	 */
	private void getMonitorNumber() {
		// Fetches the device's phone number and saves it as monitorNum in preferences named by the
		// tsn, where call() and the number picker read it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GetWatchPhone", "getuserinfo", params,
				new MyResponseListener(this, new VolleyCallback() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							// The number is stored only when PhoneUtils accepts it as a mobile
							// number; otherwise any number stored earlier is kept.
							if (result != null && PhoneUtils.isMobileNO(result)) {
								String prefName = MyApp.getInstance().getTsn();
								getSharedPreferences(prefName, MODE_PRIVATE)
										.edit()
										.putString("monitorNum",
												result).commit();
							}
						}
					}
				}));
	}

	/**
	 * Sends three independent requests with the same tsn. No reply waits on another, so the title,
	 * board and map may update in any order.
	 */
	private void initData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		// 查询最后定位
		MyApp.post("GetLoactionLastNyTsn", "getlocation", params,
				new MyResponseListener(this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (result != null) {
								// If fromJson yields null, setLocation shows the fixed default
								// location instead.
								LocationEntity locationInfo = LocationEntity.fromJson(result);
								setLocation(locationInfo);
								if (locationInfo != null
										&& locationInfo.getIsOnline() != null) {
									String onlineStatus = locationInfo.getIsOnline();
									// The online status is saved in MyApp only when the reply has
									// one, so a missing field keeps the previous value.
									MyApp.getInstance().setOnlineStatus(onlineStatus);
								}
							}
						}
					}
				}));
		// 查询手环电量
		MyApp.post("GetBatteryBytsn", "getbattery", params,
				new MyResponseListener(this, new VolleyCallback() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// optInt falls back to 0 when d is missing or not a number, so both
							// battery displays then show 0.
							int result = obj.optInt("d",0);
							infoBoard.setBattery(result);
							mBatteryView.setPower(result, null);
						}
					}
				}));
		// 查询手环模式
		MyApp.post("GettTerminalDetailState", "getmodes", params,
				new MyResponseListener(this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (result != null) {
								// Expects three comma-separated integers in the order alarm, work,
								// talk. For example "1,0,2" sets alarm 1, work 0 and talk 2, which
								// titles the screen as emergency and makes call() use the call
								// title. Any other count leaves the stored indices unchanged.
								String[] resArr = result.split(",");
								if (resArr.length == 3) {
									MyApp.getInstance().setAlarmIndex(
											Integer.parseInt(resArr[0]));
									MyApp.getInstance().setWorkIndex(
											Integer.parseInt(resArr[1]));
									MyApp.getInstance().setTalkIndex(
											Integer.parseInt(resArr[2]));
								}
							}
							// The title uses the stored work index even when this reply was
							// malformed, so it shows the last known mode; values outside 0 to 2
							// show the app name.
							if (MyApp.getInstance().getWorkIndex() == 0) {
								tv_title.setText(getString(R.string.emergency));
							} else if (MyApp.getInstance().getWorkIndex() == 1) {
								tv_title.setText(getString(R.string.normal));
							} else if (MyApp.getInstance().getWorkIndex() == 2) {
								tv_title.setText(getString(R.string.dormant));
							} else {
								tv_title.setText(getString(R.string.app_name));
							}
						}
					}
				}));
	}

	@Override
	protected void onResume() {
		super.onResume();
		myMap.onActivityResume();
		// Data is refreshed on every return to this screen, not only at creation.
		initData();

		SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
		long read_msg_time = sp.getLong("read_msg_time", 1000);
		long notify_time = sp.getLong("notify_time", 0);
		// Marks the message button as unread when a notification is newer than the last read time.
		// With neither key stored, 0 against the default 1000 gives level 0, so no unread mark
		// shows.
		if (notify_time > read_msg_time) {
			btn_message.setImageLevel(1);
		} else {
			btn_message.setImageLevel(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		myMap.onActivityPause();
		// Frees the player while paused; the next locate press creates a new one.
		if(soundPlayer != null)  soundPlayer.release();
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

		// After destroy, setLocation builds a new MyMapZoomBar if a location reply still arrives,
		// instead of calling into a null map.
		myMap = null;
	}

	private void setPullMsgService(){
		// Starts the pull-message service with the application context rather than the activity.
		PullMsgService.actionStart(getApplicationContext());
	}

	private void setDefaultLoc(){
		// Fixed fallback coordinate, shown when no location could be parsed; the board gets the
		// bare labels and the default address.
		LatLng ll = new LatLng(22.6155056019, 114.0390397786);
		myMap.updateMark(ll);

		infoBoard.setLastLocateTime(getString(R.string.lastlocatetime));
		infoBoard.setLastOnlineTime(getString(R.string.lastonlinetime));
		infoBoard.setDefLocType();
		infoBoard.setAddress(getString(R.string.default_locate));

	}

	/**
	 * Fills the map and information board from a parsed location. Each missing text field falls
	 * back to a fixed text, so the board does not show the word null.
	 */
	private void setLocation(LocationEntity locationInfo){

		if (locationInfo == null){
			setDefaultLoc();
		}else {
			LatLng latLng = new LatLng(locationInfo.getGLa(),
					locationInfo.getGLo());
			String gpsTime;
			if (locationInfo.getGPSTime() == null) {
				gpsTime = "最后定位:";
			} else {
				gpsTime = locationInfo.getGPSTime();
			}

			// The resource label is put in front of the value, and a missing GPS time uses a fixed
			// text in its place.
			infoBoard.setLastLocateTime(getString(R.string.lastlocatetime) + gpsTime);
			infoBoard.setLocateType(locationInfo.getStatus());
			String onlineTime;
			if (locationInfo.getOnlineTime() == null) {
				onlineTime = "最后在线:";
			} else {
				onlineTime = locationInfo.getOnlineTime();
			}

			infoBoard.setLastOnlineTime(getString(R.string.lastonlinetime) + onlineTime);
			String address = "";
			if (locationInfo.getGeoInfo() == null) {
				address = "位置:示例省示例市示例区示例路1号";
			} else {
				address = locationInfo.getGeoInfo();
			}

			infoBoard.setAddress(getString(R.string.locate_prefix) + address);

			String onlineStatus = "";
			 // A missing online flag becomes an empty string for the board.
			 if (locationInfo.getIsOnline() == null){
			 onlineStatus = "";
			 } else {
			 onlineStatus = locationInfo.getIsOnline();
			 }
			 infoBoard.setOnlineStatus(onlineStatus);
			// myMap is null only after onDestroy; a new map view is made so updateMark has a
			// target.
			if (myMap == null) {
				myMap = new MyMapZoomBar(this);
			}
			myMap.updateMark(latLng);
		}
	}

	/**
	 * Shared click handler for this screen's buttons and the call dialog's number field, chosen by
	 * view id. One Intent is built per tap and gets its target class in the matching case.
	 */
	public void doClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_message:
			intent.setClass(this, MessageActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_menu:
			intent.setClass(this, MenuActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_setting:
			Map<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			// The settings screen depends on the server's product type, so navigation happens in
			// the reply callback and not at once; a null reply opens nothing.
			MyApp.post("GetProductTypeByName", "GetProductTypeByName", params,
					new MyResponseListener(this, new VolleyCallback() {
						@Override
						public void onResponse(JSONObject obj) {
							if (obj != null) {
								String result = obj.optString("d");
								// A product type of "7" opens WatchSettingAty; any other value,
								// including an empty one, opens SettingActivity.
								if (result != null&&result.equals("7")) {
									intent.setClass(HomeActivity.this,
											WatchSettingAty.class);
									startActivity(intent);
								} else {
									intent.setClass(HomeActivity.this,
											SettingActivity.class);
									startActivity(intent);
								}
							}
						}
					}));
			break;
		case R.id.tv_locate:
			intent.setClass(this, LocateActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_safezone:
			intent.setClass(this, SafezoneActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_call:
			call();
			break;
		case R.id.tv_health:
			intent.setClass(this, HealthActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_route:
			intent.setClass(this, RouteActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_toggle:
			toggle();
			break;
		case R.id.dialog_value:
			// Offers the stored monitor and short numbers as a pick list; a missing key shows up
			// as an empty entry.
			String prefName = MyApp.getInstance().getTsn();
			SharedPreferences sp = getSharedPreferences(prefName,
					MODE_PRIVATE);
			String monitorNum = sp.getString("monitorNum", "");
			String shortNum = sp.getString("shortNum", "");
			final String[] items = new String[] { monitorNum, shortNum };
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The picked entry replaces the number in the call dialog that call()
							// created.
							dialog.dismiss();
							((TextView) callDialog
									.findViewById(R.id.dialog_value))
									.setText(items[which]);
						}
					}).create();
			dialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a fresh dialog view each time, filled in with the stored monitor number, which the
	 * user may edit or replace through the picker before confirming.
	 */
	public void call() {
		String prefName = MyApp.getInstance().getTsn();
		SharedPreferences sp = getSharedPreferences(prefName, MODE_PRIVATE);
		String monitorNum = sp.getString("monitorNum", "");
		LayoutInflater inflater = LayoutInflater.from(this);
		callDialog = inflater.inflate(R.layout.call_dialog, null);
		((TextView) callDialog.findViewById(R.id.dialog_value))
				.setText(monitorNum);

		String mode;
		// A talk index of 1 titles the dialog as monitoring; any other value titles it as a call.
		if (MyApp.getInstance().getTalkIndex() == 1) {
			mode = getString(R.string.call_dialog_title)
					+ getString(R.string.monitor);
		} else {
			mode = getString(R.string.call_dialog_title)
					+ getString(R.string.call);
		}

		new AlertDialog.Builder(this)
				.setIcon(R.drawable.phone_normal)
				.setTitle(mode)
				.setView(callDialog)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String phoneNum = ((TextView) callDialog
										.findViewById(R.id.dialog_value))
										.getText().toString();
								// The number is checked again here because the field may have been
								// edited; an invalid one writes the invalid hint and nothing is
								// dialled.
								if (!PhoneUtils.isMobileNO(phoneNum)) {
									((TextView) callDialog
											.findViewById(R.id.tv_hint))
											.setText(R.string.invalid_num);
								} else {
									// ACTION_DIAL opens the dialer with the number filled in; the
									// user still places the call.
									Intent intent = new Intent(
											Intent.ACTION_DIAL, Uri
													.parse("tel:" + phoneNum));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									dialog.dismiss();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Switches between two layouts. Collapsed shows only the information board and the expand
	 * icon; expanded shows the seven action buttons with the toggle label and icon. setBounds is
	 * needed because setCompoundDrawables draws nothing without bounds.
	 */
	private void toggle() {
		if (isCollapsed) {
			findViewById(R.id.tv_menu).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_setting).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_locate).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_safezone).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_call).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_health).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_route).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.tv_toggle)).setText(getResources().getString(R.string.toggle));
			Drawable drawable = getResources().getDrawable(R.drawable.ic_toggle);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			((TextView) findViewById(R.id.tv_toggle)).setCompoundDrawables(null, drawable, null, null);

			infoBoard.setVisibility(View.GONE);
			isCollapsed = false;
		} else {
			findViewById(R.id.tv_menu).setVisibility(View.GONE);
			findViewById(R.id.tv_setting).setVisibility(View.GONE);
			findViewById(R.id.tv_locate).setVisibility(View.GONE);
			findViewById(R.id.tv_safezone).setVisibility(View.GONE);
			findViewById(R.id.btn_call).setVisibility(View.GONE);
			findViewById(R.id.tv_health).setVisibility(View.GONE);
			findViewById(R.id.tv_route).setVisibility(View.GONE);

			((TextView) findViewById(R.id.tv_toggle)).setText("");
			Drawable drawable = getResources().getDrawable(R.drawable.ic_expand);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			((TextView) findViewById(R.id.tv_toggle)).setCompoundDrawables(null, drawable, null, null);

			infoBoard.setVisibility(View.VISIBLE);
			isCollapsed = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits only on a second press within 2000 ms. For example, presses at 10000 and
		// 11500 exit, while presses at 10000 and 12500 just show the hint twice.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - keyPressTime > 2000) {
				String msg = getString(R.string.press_again_exit);
				showAppMsg(msg, AppMsg.STYLE_CONFIRM, Gravity.BOTTOM);
				keyPressTime = System.currentTimeMillis();
			} else {
				// Clears app state through MyApp, then returns to LoginActivity with CLEAR_TOP and
				// the EXIT extra set to true before finishing this screen.
				MyApp.getInstance().exit();
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				finish();
			}
			// Consuming the key stops the default back handling from closing the screen on the
			// first press.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
