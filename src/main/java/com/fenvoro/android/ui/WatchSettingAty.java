/*
 * Builds the watch settings screen: it loads the watch's mode indexes and anti-drop state from the
 * server, lets the user flip the anti-drop switch, and routes taps to sub-screens or to confirmed
 * shutdown and reset requests. Every request goes through MyApp.post with the current tsn, and
 * replies are read from the "d" field of the returned JSON. The flag toggleByMan is shared by the
 * switch listener and each response callback. Code that sets the switch clears the flag first and
 * sets it again after, so only user taps send a request.
 */
package com.fenvoro.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

public class WatchSettingAty extends BaseActivity {

	/**
	 * Mirrors the server's anti-drop setting; its checked state is changed both by the user and by
	 * response callbacks.
	 */
	private ToggleButton tgl_antidrop;
	// false while the toggle is being changed from code rather than by the user
	private boolean toggleByMan;

	/**
	 * Views must exist before initData runs, because the anti-drop reply writes straight into
	 * tgl_antidrop.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_watch_setting);
		initViews();
		initData();
	}

	/**
	 * Wires the anti-drop switch so that a user change becomes a request to the server.
	 */
	private void initViews() {
		tgl_antidrop = (ToggleButton) findViewById(R.id.tgl_antidrop);
		tgl_antidrop.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton cb, boolean state) {
				// toggleByMan starts false, so taps made before the getantidrop reply arrives, and
				// changes made from code, send nothing.
				if (!toggleByMan) {
					return;
				}

				// While the stored status equals the fixed offline text, no request is sent and an
				// alert is shown instead.
				String onlineStatus = MyApp.getInstance().getOnlineStatus();
				if (onlineStatus != null && onlineStatus.equals("离线")) {
					String info = getString(R.string.unable_set_antidrop);
					showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
					return;
				}

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("tsn", MyApp.getInstance().getTsn());
				// The boolean state becomes "1" for checked and "0" for unchecked, the form the
				// server expects in "on".
				String checked = "0";
				if (state) {
					checked = "1";
				}
				params.put("on", checked);
				MyApp.post("setBluetoothAropAlarm", "setantidrop", params,
						new MyResponseListener(WatchSettingAty.this,
								new VolleyCallback() {

									@Override
									public void onResponse(JSONObject obj) {
										if (obj != null) {
											String result = obj
													.optString("d");
											if (result != null) {
												// Any reply text other than the fixed success text
												// counts as failure, so the switch is put back to
												// its previous state.
												if (!result.equals("设置成功")) {
													// revert the switch without triggering another request
													toggleByMan = false;
													tgl_antidrop
															.setChecked(!state);
													toggleByMan = true;
												}
												// The server's reply text is shown whether the
												// setting succeeded or not.
												showAppMsg(result,
														AppMsg.STYLE_INFO);
											} else {
												String msg = getString(R.string.generic_error);
												showAppMsg(msg,
														AppMsg.STYLE_ALERT);
											}
										}
									}
								}));
			}
		});
	}

	/**
	 * Sends two independent requests with the same params map; their replies may arrive in either
	 * order.
	 */
	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GettTerminalDetailState", "getmodes", params,
				new MyResponseListener(WatchSettingAty.this,new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if(obj != null){
							String result = obj.optString("d");
							if(result != null){
								// "d" must hold exactly three comma-separated integers, in the
								// order alarm, work, talk. For example "2,0,1" stores alarm 2,
								// work 0 and talk 1. Any other count of parts leaves the stored
								// indexes unchanged.
								String[] resArr = result.split(",");
								if(resArr.length == 3){
									MyApp.getInstance().setAlarmIndex(Integer.parseInt(resArr[0]));
									MyApp.getInstance().setWorkIndex(Integer.parseInt(resArr[1]));
									MyApp.getInstance().setTalkIndex(Integer.parseInt(resArr[2]));
								}
							}
						}
					}
				}));
		
		// This reply is what first enables user-driven requests, because each branch leaves
		// toggleByMan true.
		MyApp.post("GetBluetoothAropAlarm", "getantidrop", params,
				new MyResponseListener(WatchSettingAty.this,
						new VolleyCallback() {

							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									// optInt gives 0 when "d" is missing or not a number, so only
									// an exact 1 checks the switch.
									int result = obj.optInt("d");
									Log.d("TT", "getantidrop result:" + result);
									if (result == 1) {
										// The flag is cleared around setChecked so that the
										// listener does not echo the loaded value back to the
										// server.
										toggleByMan = false;
										tgl_antidrop.setChecked(true);
										toggleByMan = true;
									} else {
										toggleByMan = false;
										tgl_antidrop.setChecked(false);
										toggleByMan = true;
									}
								}
							}
						}));
	}

	/**
	 * Dispatches by the clicked view's id. Most ids start a sub-screen, shutdown and reset first
	 * ask for confirmation, and ids not listed do nothing.
	 */
	public void doClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_clock:
			intent.setClass(this, DisplayClockAty.class);
			startActivity(intent);
			break;
		case R.id.tv_alarmmode:
			intent.setClass(this, AlarmModeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_talkmode:
			intent.setClass(this, TalkModeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_workmode:
			intent.setClass(this, WorkModeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_antilost:
			intent.setClass(this, BluetoothActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_sendvoice_msg:
			intent.setClass(this, SendSmsActivity.class);
			startActivity(intent);
			break;
		// The shutdown request is sent only from the positive button; cancel just closes the
		// dialog.
		case R.id.tv_shutdown_watch:
			new AlertDialog.Builder(WatchSettingAty.this)
					.setIcon(R.drawable.ic_warning)
					.setTitle(R.string.warning)
					.setMessage(R.string.sure2_turnoff)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// turnOffWatch does its own offline check, so confirming while
									// offline shows an alert rather than sending anything.
									turnOffWatch();
									dialog.dismiss();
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
			break;
		case R.id.tv_reset:
			new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.reset_all)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									resetAll();
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		case R.id.tv_sms:
			intent.setClass(WatchSettingAty.this, DisplayMsgAty.class);
			startActivity(intent);
			break;
		case R.id.tv_locate_time:
			intent.setClass(WatchSettingAty.this, LastLocateAty.class);
			startActivity(intent);
			break;
		case R.id.tv_heartrate_interval:
			intent.setClass(WatchSettingAty.this, UploadHeartRateIntervalAty.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Same flow as the anti-drop change: an offline check, then a request whose reply text is
	 * shown to the user.
	 */
	private void turnOffWatch() {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_shutdown);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		// status is always sent as "true"; this screen has no request to turn the watch back on.
		params.put("status", "true");
		MyApp.post("SetCloseWatch", "turnoffwatch", params,
				new MyResponseListener(WatchSettingAty.this,
						new VolleyCallback() {

							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										showAppMsg(result, AppMsg.STYLE_INFO);
									} else {
										String msg = getString(R.string.generic_error);
										showAppMsg(msg, AppMsg.STYLE_ALERT);
									}
								}
							}
						}));
	}

	/**
	 * Asks the server to reset the watch identified by tsn, showing the reply text, or an alert if
	 * the device is offline.
	 */
	private void resetAll() {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_resetall);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
			return;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("ResetBytsn", "reset", params,
				new MyResponseListener(WatchSettingAty.this,
						new VolleyCallback() {

							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										showAppMsg(result, AppMsg.STYLE_INFO);
									} else {
										String msg = getString(R.string.generic_error);
										showAppMsg(msg, AppMsg.STYLE_ALERT);
									}
								}
							}
						}));
	}
}
