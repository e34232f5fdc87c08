/*
 * Shows the value the server returns for the current device's GPS time setting and lets the user
 * send a new one typed into the field. The read happens once in onCreate, and the save runs from
 * the save button.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传最后定位时间
 * 
 */
public class LastLocateAty extends BaseActivity {

	private TextView tv_loc_time;
	private EditText et_loc_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_last_locate);
		tv_loc_time = (TextView) findViewById(R.id.tv_loc_time);
		et_loc_time = (EditText) findViewById(R.id.et_loc_time);

		getlastLocTime();
	}

	/**
	 * An empty or absent d field shows the generic error and leaves the text view as it was.
	 */
	private void getlastLocTime() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GetPosGpsTime", "GetPosGpsTime", params,
				new MyResponseListener(this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (!TextUtils.isEmpty(result)) {
								tv_loc_time.setText(result);
							} else {
								String msg = getString(R.string.generic_error);
								showAppMsg(msg, AppMsg.STYLE_ALERT);
							}
						}
					}
				}));
	}

	private void saveLastLocTime() {
		String loc_time = et_loc_time.getText().toString();
		// Empty input only shows a prompt; no request is sent.
		if (TextUtils.isEmpty(loc_time)) {
			showAppMsg(getString(R.string.input_last_loc_interval), 
					AppMsg.STYLE_CONFIRM);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		// The text is sent as typed; this code checks no format or range.
		params.put("time", loc_time);

		MyApp.post("SetPosGpsTime", "SetPosGpsTime", params,
				new MyResponseListener(this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							// Whatever text the server returns is shown, and then the screen
							// closes. A reply without text shows the error and stays.
							if (!TextUtils.isEmpty(result)) {
								showAppMsg(result, AppMsg.STYLE_INFO);
								finish();
							} else {
								String msg = getString(R.string.generic_error);
								showAppMsg(msg, AppMsg.STYLE_ALERT);
							}
						}
					}
				}));
	}

	/**
	 * Only the save button is handled; other ids do nothing.
	 */
	public void doClick(View view) {
		switch (view.getId()) {
		case R.id.btn_save:
			saveLastLocTime();
			break;
		default:
			break;
		}
	}

}
