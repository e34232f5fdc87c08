/*
 * Lets the user choose how alarms are pushed. The three toggles act as one choice among indexes 0
 * (sms), 1 (app) and 3 (app_and_sms). The current index is cached in MyApp. A cached -1 makes the
 * screen fetch it from the server first. A click selects the chosen toggle, then setAlarmMode
 * sends it. The cache changes only on the exact success reply. When offline or after any other
 * reply, the toggles go back to the cached index.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

public class AlarmModeActivity extends BaseActivity implements View.OnClickListener {

	private ToggleButton tgl_app, tgl_sms, tgl_app_and_sms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmmode);
		initViews();
	}

	private void initViews() {
		tgl_app = (ToggleButton) findViewById(R.id.tgl_app);
		tgl_sms = (ToggleButton) findViewById(R.id.tgl_sms);
		tgl_app_and_sms = (ToggleButton) findViewById(R.id.tgl_app_and_sms);

		tgl_app.setOnClickListener(this);
		tgl_sms.setOnClickListener(this);
		tgl_app_and_sms.setOnClickListener(this);

		// Indexes 0 to 3 pass this check, but setToggleButton has no branch for 2, so 2 leaves the
		// toggles as in the layout. Values other than these and -1 trigger no fetch.
		int index = MyApp.getInstance().getAlarmIndex();
		if (index >= 0 && index < 4) {
			setToggleButton(index);
		} else if (index == -1) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			MyApp.post("GettTerminalDetailState",
					"getmodes", params, new MyResponseListener(this,
							new VolleyCallback() {
								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										if (result != null) {
											// The reply must be three comma-separated numbers,
											// e.g. "1,0,2" sets alarm 1, work 0, talk 2. Any other
											// count is ignored, and a non-numeric part makes
											// parseInt throw.
											String[] resArr = result.split(",");
											if (resArr.length == 3) {
												MyApp.getInstance().setAlarmIndex(
														Integer.parseInt(resArr[0]));
												MyApp.getInstance().setWorkIndex(
														Integer.parseInt(resArr[1]));
												MyApp.getInstance().setTalkIndex(
														Integer.parseInt(resArr[2]));
												int index = MyApp.getInstance()
														.getAlarmIndex();
												if (index >= 0 && index < 4) {
													setToggleButton(index);
												}
											}
										}
									}
								}
							}));
		}
	}

	/**
	 * Checks exactly one toggle for 0, 1 or 3. Any other index leaves them unchanged.
	 */
	private void setToggleButton(int index) {
		if (index == 0) {
			tgl_app.setChecked(false);
			tgl_sms.setChecked(true);
			tgl_app_and_sms.setChecked(false);
		} else if (index == 1) {
			tgl_app.setChecked(true);
			tgl_sms.setChecked(false);
			tgl_app_and_sms.setChecked(false);
		} else if (index == 3) {
			tgl_app.setChecked(false);
			tgl_sms.setChecked(false);
			tgl_app_and_sms.setChecked(true);
		}
	}

	private void setAlarmMode(final int index) {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		// The status must equal this exact text for the block to apply. Then nothing is sent, and
		// the toggles show the cached mode again.
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_set_alarmmode);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
			setToggleButton(MyApp.getInstance().getAlarmIndex());
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("alarmPushType", ""+index);
		// The server gets the name as well as the index. An index outside 0, 1 and 3 would send an
		// empty name.
		String name = "";
		if (index == 1) {
			name = "app";
		} else if (index == 0) {
			name = "sms";
		} else if (index == 3) {
			name = "app_and_sms";
		}
		params.put("alarmPushName", name);
		MyApp.post("SetAlarmPush",
				"setalarmmode", params, new MyResponseListener(this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										if ("设置成功".equals(result)) {
											// The cache is updated only on this exact reply. After
											// any other reply the toggles go back to the cached
											// mode.
											MyApp.getInstance().setAlarmIndex(index);
										} else {
											setToggleButton(MyApp.getInstance().getAlarmIndex());
										}
										showAppMsg(result, AppMsg.STYLE_INFO);
									} else {
										// Reached only when optString returns null. A missing "d"
										// gives an empty string, which takes the branch above.
										String msg = getString(R.string.generic_error);
										showAppMsg(msg, AppMsg.STYLE_ALERT);
									}
								}
							}
						}));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tgl_app:
			// The toggle has already flipped when onClick runs. If it is now checked, it was newly
			// chosen and is sent. If not, it was tapped while on and is simply re-checked, so a
			// mode cannot be turned off by tapping it.
			if (tgl_app.isChecked()) {
				setToggleButton(1);
				setAlarmMode(1);
			} else {
				setToggleButton(1);
			}
			break;
		case R.id.tgl_sms:
			if (tgl_sms.isChecked()) {
				setToggleButton(0);
				setAlarmMode(0);
			} else {
				setToggleButton(0);
			}
			break;
		case R.id.tgl_app_and_sms:
			if (tgl_app_and_sms.isChecked()) {
				setToggleButton(3);
				setAlarmMode(3);
			} else {
				setToggleButton(3);
			}
			break;
		}
	}
}
