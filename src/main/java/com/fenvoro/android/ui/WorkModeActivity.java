/*
 * Shows and changes a tracked device's work mode and its location-upload interval, with every
 * request keyed by MyApp's tsn value. onCreate wires the views, then fetches the interval. The
 * mode comes from MyApp's cached work index or, when that index is -1, from a server query that
 * also refreshes the alarm and talk indexes. Each request goes through MyApp.post with a
 * MyResponseListener wrapping an anonymous callback, so replies reach the callback only while the
 * activity is still referenced. The three toggles act as a radio group, and setWorkMode writes the
 * cached index only after the server's reply matches the success literal.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

public class WorkModeActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Smallest allowed upload interval in seconds. The field edits whole minutes, so 3 is the
	 * smallest entry accepted.
	 */
	private final int MIN_INTERVAL = 180;

	private ToggleButton tgl_emergency;
	private ToggleButton tgl_normal;
	private ToggleButton tgl_dormant;

	/**
	 * Shows and takes the interval in minutes, while the server side works in seconds.
	 */
	private EditText txt_intervel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workmode);

		initViews();
		getGpsInterval();
	}

	private void initViews() {
		tgl_emergency = (ToggleButton) findViewById(R.id.tgl_emergency);
		tgl_normal = (ToggleButton) findViewById(R.id.tgl_normal);
		tgl_dormant = (ToggleButton) findViewById(R.id.tgl_dormant);
		
		txt_intervel = (EditText) findViewById(R.id.txt_intervel);

		tgl_emergency.setOnClickListener(this);
		tgl_normal.setOnClickListener(this);
		tgl_dormant.setOnClickListener(this);

		// Index 0, 1 and 2 map to emergency, normal and dormant. A value of -1 means the index is
		// not yet loaded and triggers a fetch, and any other value leaves the toggles as the
		// layout set them.
		int index = MyApp.getInstance().getWorkIndex();
		if (index >= 0 && index < 3) {
			setToggleButton(index);
		} else if (index == -1) {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());

			MyApp.post(HttpConfig.GET_MODES, "getmodes",
					params, new MyResponseListener(this,
							new VolleyCallback() {
								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj
												.optString("d");
										if (result != null) {
											// Reply "d" is a comma list of alarm, work and talk
											// indexes in that order. For example, "1,2,0" stores
											// work index 2 and checks dormant, and a list with any
											// other count is ignored.
											String[] resArr = result.split(",");
											if (resArr.length == 3) {

												MyApp.getInstance().setAlarmIndex(
														Integer.parseInt(
																resArr[0]));
												MyApp.getInstance().setWorkIndex(
														Integer.parseInt(
																resArr[1]));
												MyApp.getInstance().setTalkIndex(
														Integer.parseInt(
																resArr[2]));

												// Re-reads the index just stored so the toggles
												// follow it, and an out-of-range value leaves them
												// unchanged.
												int index = MyApp.getInstance()
														.getWorkIndex();
												if (index >= 0
														&& index < 3) {
													setToggleButton(index);
												} 
											}
										} 
									}
								}
							}));
		} 
	}
	
	private void getGpsInterval(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		
		MyApp.post(HttpConfig.GET_GPS_INTERVAL, 
				"get_gps_interval",
				params,
				new MyResponseListener(this, 
						new VolleyCallback() {
					@Override
					public void onResponse(JSONObject obj) {
						if(obj != null){
							String result = obj.optString("d");
							// Falls back to MIN_INTERVAL when "d" is not a number and raises
							// smaller values to it, so "120" becomes 180.
							int interval = MIN_INTERVAL;
							try{
								interval = Integer.parseInt(result);
								if(interval < MIN_INTERVAL)
									interval = MIN_INTERVAL;
							} catch(NumberFormatException e) {
								e.printStackTrace();
							}
							// Integer division shows whole minutes, so 300 s shows 5 and 250 s
							// shows 4.
							txt_intervel.setText("" + interval/60);
						}
					}
				}));
	}
	
	private void setGpsInterval() {
		String interval = txt_intervel.getText().toString();
		if(TextUtils.isEmpty(interval)) {
			String msg = getString(R.string.input_interval);
			showAppMsg(msg, AppMsg.STYLE_CONFIRM);
		} else {
			int result = 0;
			try{
				// Converts the minutes typed into seconds. For example, 2 gives 120 s and is
				// rejected as below 180, while 3 gives 180 and is sent.
				result = Integer.parseInt(interval) * 60;
				if(result < MIN_INTERVAL) {
					String msg = getString(R.string.should_gt_3);
					showAppMsg(msg, AppMsg.STYLE_CONFIRM);
					return;
				}
			} catch(NumberFormatException e) {
				e.printStackTrace();
				showAppMsg(getString(R.string.input_interval), AppMsg.STYLE_CONFIRM);
				return;
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			params.put("uploadingInterval", ""+result);
			
			MyApp.post(HttpConfig.SET_GPS_INTERVAL, 
					"set_gps_interval", 
					params, new MyResponseListener(this, 
							new VolleyCallback() {
						@Override
						public void onResponse(JSONObject obj) {
							if(obj != null) {
								String result = obj.optString("d");
								// Any non-empty reply text is shown to the user unchanged.
								if(!TextUtils.isEmpty(result)) {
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
	 * Keeps exactly one toggle checked for index 0 to 2, and any other index changes nothing.
	 */
	private void setToggleButton(int index) {
		if (index == 0) {
			tgl_emergency.setChecked(true);
			tgl_normal.setChecked(false);
			tgl_dormant.setChecked(false);
		} else if (index == 1) {
			tgl_emergency.setChecked(false);
			tgl_normal.setChecked(true);
			tgl_dormant.setChecked(false);
		} else if (index == 2) {
			tgl_emergency.setChecked(false);
			tgl_normal.setChecked(false);
			tgl_dormant.setChecked(true);
		}
	}

	private void setWorkMode(final int index) {

		// When the status equals the literal compared below, no request is sent and the toggles
		// revert to the cached index. This undoes the checked state onClick has already set.
		final String onlineStatus = MyApp.getInstance().getOnlineStatus();
		if(onlineStatus != null && onlineStatus.equals("离线")){
			String info = getString(R.string.unable_set_workmode);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
			setToggleButton(MyApp.getInstance().getWorkIndex());
			return;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("workingModeType", "" + index);
		String name = "";
		if (index == 0) {
			name = "emergency";
		} else if (index == 1) {
			name = "normal";
		} else if (index == 2) {
			name = "dormant";
		}
		params.put("workingModeName", name);

		MyApp.post(HttpConfig.SET_WORKMODE, "setworkmode", params,
				new MyResponseListener(this, new VolleyCallback() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (result != null) {
								// Only an exact match of this literal stores the new index. Any
								// other text reverts the toggles to the previous cached index, and
								// the reply is shown either way.
								if ("设置成功".equals(result)) {
									MyApp.getInstance().setWorkIndex(index);
								} else {
									setToggleButton(MyApp.getInstance().getWorkIndex());
								}
								
								showAppMsg(result, AppMsg.STYLE_INFO);
							} else {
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
		case R.id.btn_save:
			setGpsInterval();
			break;
		case R.id.tgl_emergency:
			// Clicking an already-checked toggle unchecks it, and the else branch re-checks it so
			// a mode stays shown. A click that checks a toggle first updates the group, then asks
			// the server, whose reply may revert it.
			if (tgl_emergency.isChecked()) {
				setToggleButton(0);
				setWorkMode(0);
			} else
				setToggleButton(0);

			break;
		case R.id.tgl_normal:
			if (tgl_normal.isChecked()) {
				setToggleButton(1);
				setWorkMode(1);
			} else
				setToggleButton(1);

			break;
		case R.id.tgl_dormant:
			if (tgl_dormant.isChecked()) {
				setToggleButton(2);
				setWorkMode(2);
			} else
				setToggleButton(2);

			break;
		default:
			break;
		}

	}
}
