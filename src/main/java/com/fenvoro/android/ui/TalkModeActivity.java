/*
 * Shows the talk mode as a pair of toggles that act like radio buttons: index 0 checks the call
 * toggle and index 1 checks the monitor toggle. The starting index comes from MyApp's cached talk
 * index, and it is fetched with getmodes when the cache holds -1. A tap on the unchecked toggle
 * moves the check, posts the new mode and caches it only on success. A tap on the checked toggle
 * just restores it.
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

public class TalkModeActivity extends BaseActivity implements View.OnClickListener {

	private ToggleButton tgl_monitor;
	private ToggleButton tgl_call;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talkmode);
		initViews();
	}

	private void initViews() {
		tgl_monitor = (ToggleButton) findViewById(R.id.tgl_monitor);
		tgl_call = (ToggleButton) findViewById(R.id.tgl_call);
		tgl_monitor.setOnClickListener(this);
		tgl_call.setOnClickListener(this);

		// Only 0 and 1 are applied directly. A value of -1 starts a fetch; other out-of-range
		// values, such as 2, leave both toggles as the layout set them.
		int index = MyApp.getInstance().getTalkIndex();
		if (index < 0 || index >= 2) {
			if (index == -1) {
				// 模式尚未缓存时，从服务器获取
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("tsn", MyApp.getInstance().getTsn());
				MyApp.post("GettTerminalDetailState", "getmodes", params,
						new MyResponseListener(TalkModeActivity.this,
								new VolleyCallback() {

									@Override
									public void onResponse(JSONObject obj) {
										if (obj != null) {
											String result = obj
													.optString("d");
											if (result != null) {
												String[] resArr = result
														.split(",");
												if (resArr.length == 3) {
													MyApp.getInstance()
															.setAlarmIndex(
																	Integer.parseInt(resArr[0]));
													MyApp.getInstance()
															.setWorkIndex(
																	Integer.parseInt(resArr[1]));
													MyApp.getInstance()
															.setTalkIndex(
																	Integer.parseInt(resArr[2]));

													// Reads the talk index again after caching it, and
													// applies it only when it falls in the 0..1 range.
													int index = MyApp
															.getInstance()
															.getTalkIndex();
													if (index >= 0
															&& index < 2) {
														setToggleButton(index);
													}
												}
											}
										}
									}
								}));

			}
		} else {
			setToggleButton(index);
		}
	}

	/**
	 * Any index other than 0 or 1 leaves both toggles unchanged.
	 */
	private void setToggleButton(int index) {
		if (index == 0) {
			tgl_monitor.setChecked(false);
			tgl_call.setChecked(true);
		} else if (index == 1) {
			tgl_monitor.setChecked(true);
			tgl_call.setChecked(false);
		}
	}

	/**
	 * This sends type "0" with name "call", or type "1" with name "monitor". The cached index
	 * changes only on the exact success text. On failure or when offline the toggles go back to
	 * the cached mode.
	 */
	private void setTalkMode(final int index) {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_set_talkmode);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
			// Puts the toggles back on the cached mode, because onClick has already moved them to
			// the tapped one.
			setToggleButton(MyApp.getInstance().getTalkIndex());
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			// The type is the index as text, so monitor sends "1".
			params.put("callingPatternsType", index + "");
			String name = "";
			if (index == 0) {
				name = "call";
			} else if (index == 1) {
				name = "monitor";
			}
			params.put("callingPatternsName", name);
			MyApp.post("SetCallingPatterns", "settalkmode", params,
					new MyResponseListener(TalkModeActivity.this,
							new VolleyCallback() {

								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										if (result != null) {
											if ("设置成功".equals(result)) {
												MyApp.getInstance().setTalkIndex(index);
											} else {
												setToggleButton(MyApp.getInstance().getTalkIndex());
											}
											showAppMsg(result,
													AppMsg.STYLE_INFO);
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
	 * A ToggleButton flips its own state before onClick runs, so isChecked shows the new state.
	 * For example, with monitor checked, a tap on monitor makes it unchecked; setToggleButton(1)
	 * then checks it again and no request is sent.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tgl_monitor:
			if (tgl_monitor.isChecked()) {
				setToggleButton(1);
				setTalkMode(1);
			} else {
				setToggleButton(1);
			}
			break;
		case R.id.tgl_call:
			if (tgl_call.isChecked()) {
				setToggleButton(0);
				setTalkMode(0);
			} else {
				setToggleButton(0);
			}
			break;

		default:
			break;
		}

	}
}
