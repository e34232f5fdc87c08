/*
 * Runs the device settings screen. On start it fetches the three cached mode indices and the
 * anti-drop alarm state from the server. The anti-drop toggle posts each user change and flips
 * itself back when the reply is not the success text. Menu taps open other screens, or ask for
 * confirmation before shutting the watch down or resetting it. The toggleByMan flag is shared by
 * the listener and the reply handlers; it tells a user change from one made by code.
 */
package com.fenvoro.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

	/**
	 * Starts false, so the toggle listener sends nothing until the getantidrop reply sets it true.
	 * Code that calls setChecked clears it first and sets it again afterwards, so its own changes
	 * never post a request.
	 */
	private boolean toggleByMan;
	private ToggleButton tgl_antidrop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initViews();
		initData();
	}

	private void initViews() {
		tgl_antidrop = (ToggleButton) findViewById(R.id.tgl_antidrop);
		tgl_antidrop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton cb, boolean state) {
				// Changes made by code pass through here with the flag false and are ignored.
				if (toggleByMan) {
					String onlineStatus = MyApp.getInstance()
							.getOnlineStatus();
					// When the cached status equals the offline text, only an alert is shown and
					// no request is made. The toggle keeps the state the user just gave it.
					if (onlineStatus != null && onlineStatus.equals("离线")) {
						String info = getString(R.string.unable_set_antidrop);
						showAppMsg(info, AppMsg.STYLE_ALERT,
								Gravity.CENTER);
					} else {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("tsn", MyApp.getInstance().getTsn());
						// The server flag is text: a checked toggle sends "1" and an unchecked one
						// sends "0".
						String checked = "0";
						if (state) {
							checked = "1";
						}
						params.put("on", checked);
						MyApp.post("setBluetoothAropAlarm",
								"setantidrop", params,
								new MyResponseListener(SettingActivity.this,
										new VolleyCallback() {

											@Override
											public void onResponse(JSONObject obj) {
												if (obj != null) {
													String result = obj
															.optString("d");
													if (result != null) {
														// Any reply other than the exact success text sets
														// the toggle back to !state. For example, turning it
														// on and getting a failure text unchecks it again.
														// Clearing the flag around the call keeps the revert
														// from posting a second request.
														if (!result
																.equals("设置成功")) {
															toggleByMan = false;
															tgl_antidrop
																	.setChecked(!state);
															toggleByMan = true;
														}
														// The server's text is shown in both cases, so the
														// user sees the failure reason as well.
														showAppMsg(result,
																AppMsg.STYLE_INFO);
													} else {
														String msg = getString(R.string.generic_error);
														showAppMsg(
																msg,
																AppMsg.STYLE_ALERT);
													}
												}
											}
										}));

					}

				}
			}
		});
	}

	/**
	 * Sends two independent requests with the same tsn map. Their replies can arrive in either
	 * order, and neither depends on the other.
	 */
	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GettTerminalDetailState", "getmodes", params, new MyResponseListener(this,
				new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (result != null) {
								// Expects three comma-separated integers in the order alarm, work,
								// talk. For example, "2,0,1" caches alarm 2, work 0 and talk 1.
								// Any other number of parts leaves the cached indices unchanged.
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
						}
					}
				}));

		MyApp.post("GetBluetoothAropAlarm", "getantidrop", params, new MyResponseListener(
				this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// optInt gives 0 when "d" is missing or not numeric, so those replies
							// show the toggle as unchecked. Only 1 checks it.
							int result = obj.optInt("d");
							Log.d("TT", "getantidrop result:" + result);
							if (result == 1) {
								// Both branches wrap setChecked in the flag, so showing the server
								// state posts nothing. The flag becomes true here for the first
								// time, which enables user changes.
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
	 * Uses the id of the tapped view to choose an action. Four ids open another screen with a
	 * fresh Intent. The shutdown and reset ids only open a confirmation dialog; the work runs from
	 * its OK button.
	 */
	public void doClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_sendvoice_msg:
			intent.setClass(this, SendSmsActivity.class);
			startActivity(intent);
			break;

		case R.id.tv_alarmmode:
			intent.setClass(this, AlarmModeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_workmode:
			intent.setClass(this, WorkModeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_talkmode:
			intent.setClass(this, TalkModeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_antilost:
			intent.setClass(this, BluetoothActivity.class);
			startActivity(intent);
			break;

		case R.id.tv_shutdown_watch:
			AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
					.setIcon(R.drawable.ic_warning)
					.setTitle(R.string.warning)
					.setMessage(R.string.sure2_turnoff)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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
							}).create();
			dialog.show();
			break;

		case R.id.tv_reset:
			new AlertDialog.Builder(SettingActivity.this)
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
		}
	}

	/**
	 * Checks the cached status first, so an offline watch gets a centred alert and no request.
	 * Otherwise it posts the shutdown with status "true".
	 */
	private void turnOffWatch() {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_shutdown);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			params.put("status", "true");
			MyApp.post("SetCloseWatch", "turnoffwatch", params, new MyResponseListener(
					SettingActivity.this, new VolleyCallback() {

						@Override
						public void onResponse(JSONObject obj) {
							if (obj != null) {
								String result = obj.optString("d");
								// Any non-empty "d" is shown as info, including a failure message.
								// An empty one falls back to the generic error.
								if (!TextUtils.isEmpty(result)) {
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

	/**
	 * Uses the same offline check and reply handling as turnOffWatch, but sends only the tsn.
	 */
	private void resetAll() {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_resetall);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			MyApp.post("ResetBytsn", "reset", params, new MyResponseListener(SettingActivity.this,
					new VolleyCallback() {

						@Override
						public void onResponse(JSONObject obj) {
							if (obj != null) {
								String result = obj.optString("d");
								if (!TextUtils.isEmpty(result)) {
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
}
