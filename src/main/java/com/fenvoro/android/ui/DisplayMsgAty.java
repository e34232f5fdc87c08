/*
 * Takes a display message with its duration, interval and repeat count and sends them, with the
 * device tsn, as the SetPhoneMessageShow action. The save button reaches saveSmsContent through
 * doClick, and nothing is sent unless all four fields are filled in.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

public class DisplayMsgAty extends BaseActivity {
	private EditText et_duration, et_interval, et_count, et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_display_msg);
		initView();
	}

	private void initView() {
		et_duration = (EditText) findViewById(R.id.et_duration);
		et_interval = (EditText) findViewById(R.id.et_interval);
		et_count = (EditText) findViewById(R.id.et_count);
		et_content = (EditText) findViewById(R.id.et_content);
	}

	private void saveSmsContent() {
		String duration = et_duration.getText().toString();
		String interval = et_interval.getText().toString();
		String count = et_count.getText().toString();
		String content = et_content.getText().toString();
		// Only emptiness is checked; all four values are sent as the entered text, unparsed.
		if (!TextUtils.isEmpty(duration) && !TextUtils.isEmpty(interval)
				&& !TextUtils.isEmpty(count) && !TextUtils.isEmpty(content)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			params.put("shichang", duration);
			params.put("jiange", interval);
			params.put("cishu", count);
			params.put("content", content);
			MyApp.post("SetPhoneMessageShow", "SetPhoneMessageShow", params,
					new MyResponseListener(DisplayMsgAty.this,
							new VolleyCallback() {

								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										// Only the exact reply 发送成功 clears the fields, shows the
										// reply and closes the screen; any other reply shows
										// nothing and keeps the input.
										if (result != null
												&& ("发送成功").equals(result)) {
											et_duration.setText("");
											et_interval.setText("");
											et_count.setText("");
											et_content.setText("");
											showAppMsg(result,AppMsg.STYLE_INFO);
											DisplayMsgAty.this.finish();
										}
									}
								}
							}));
		} else {
			showAppMsg(getString(R.string.required), AppMsg.STYLE_ALERT);
			// Each requestFocus moves focus on, so after these four calls et_content holds it.
			et_duration.requestFocus();
			et_interval.requestFocus();
			et_count.requestFocus();
			et_content.requestFocus();
		}
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			saveSmsContent();
			break;
		}
	}
}
