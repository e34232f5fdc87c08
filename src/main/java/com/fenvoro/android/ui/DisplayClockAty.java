/*
 * Shows and sets whether the device clock is a pointer (0) or digital (1) display, using two
 * toggles and a label. On creation, initViews applies the clock index cached in MyApp. If that
 * index is -1, it fetches GetPosNock and splits the reply into the cached alarm, work and clock
 * indexes. getDisplayClock then posts the same action again and reads the reply as one number for
 * the label. A toggle click checks the chosen button at once and posts SETPosNock, and only a
 * reply equal to 设置成功 updates the cached index.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

public class DisplayClockAty extends BaseActivity implements View.OnClickListener {

	private TextView tv_time_type;
	private ToggleButton tgl_pointer, tgl_digital;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_display_clock);
		initViews();
		// initViews must run first, because both request callbacks write to the view fields it
		// looks up.
		getDisplayClock();
	}

	private void getDisplayClock() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GetPosNock", "GetPosNock", params, new MyResponseListener(
				DisplayClockAty.this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// optInt yields 0 when "d" is missing or not a number, so such a reply
							// shows the pointer text and toggle rather than the error.
							int result = obj.optInt("d");
							// The toggles follow the stored type, not the cached index (0 until a set).
							setToggleButton(result);
							String clock = String.valueOf(result);
							if (clock != null) {
								// Only 1 and 0 set the label; any other number leaves the label
								// and both toggles as they were.
								if (clock.equals("1")) {
									tv_time_type.setText(getString(R.string.digital_pisplay));
								} else if (clock.equals("0")) {
									tv_time_type.setText(getString(R.string.pointer_pisplay));
								}
							} else {
								String msg = getString(R.string.generic_error);
								showAppMsg(msg, AppMsg.STYLE_ALERT);
							}
						}
					}
				}));
	}

	private void initViews() {
		tv_time_type = (TextView) findViewById(R.id.tv_time_type);
		tgl_pointer = (ToggleButton) findViewById(R.id.tgl_pointer);
		tgl_digital = (ToggleButton) findViewById(R.id.tgl_digital);
		tgl_pointer.setOnClickListener(this);
		tgl_digital.setOnClickListener(this);
		int clockIndex = MyApp.getInstance().getClockIndex();
		// 0时间类型为指针,1为数字,-1时从服务器获取
		if (clockIndex >= 0 && clockIndex < 2) {
			setToggleButton(clockIndex);
		}
		// Only -1 triggers the fetch; any other value outside 0..1 leaves both toggles as laid out
		// and requests nothing.
		if (clockIndex == -1) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			MyApp.post("GetPosNock", "GetPosNock", params,
					new MyResponseListener(DisplayClockAty.this,
							new VolleyCallback() {

								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										if (result != null) {
											String[] resArr = result
													.split(",");
											// A reply such as "1,0,1" caches alarm index 1, work
											// index 0 and clock index 1, then checks the digital
											// toggle; a reply with another part count is ignored.
											if (resArr.length == 3) {
												MyApp.getInstance()
												.setAlarmIndex(Integer.parseInt(resArr[0]));
												MyApp.getInstance()
														.setWorkIndex(Integer.parseInt(resArr[1]));
												MyApp.getInstance()
														.setClockIndex(Integer.parseInt(resArr[2]));
												int index = MyApp.getInstance()
														.getClockIndex();
												if (index >= 0 && index < 2) {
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
	 * onClick has already switched the toggles, and a reply other than 设置成功 is only shown, so the
	 * toggles then show the requested mode while the cache keeps the old one.
	 */
	private void setClockMode(final int index) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("time", String.valueOf(index));
		MyApp.post("SETPosNock", "SETPosNock", params,
				new MyResponseListener(DisplayClockAty.this,
						new VolleyCallback() {

							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (result != null) {
										if (("设置成功").equals(result)) {
											MyApp.getInstance().setClockIndex(
													index);
										}
										showAppMsg(result,AppMsg.STYLE_INFO);
									} else {
										String msg = getString(R.string.generic_error);
										showAppMsg(msg, AppMsg.STYLE_ALERT);
									}
								}
							}
						}));
	}

	private void setToggleButton(int index) {
		if (index == 0) {
			tgl_pointer.setChecked(true);
			tgl_digital.setChecked(false);
		} else if (index == 1) {
			tgl_pointer.setChecked(false);
			tgl_digital.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tgl_pointer:
			// A ToggleButton flips its own state before this listener runs, so isChecked is the
			// new state. Clicking the already-checked toggle unchecks it, and the else branch
			// checks it again without sending anything.
			if (tgl_pointer.isChecked()) {
				setToggleButton(0);
				setClockMode( 0);
			} else {
				setToggleButton( 0);
			}
			break;
		case R.id.tgl_digital:
			if (tgl_digital.isChecked()) {
				setToggleButton( 1);
				setClockMode( 1);
			}else{
			setToggleButton(1);
			}
			break;
		}
	}
}
