/*
 * Sends a text message to the device identified by the app's tsn. The send button calls sendSms,
 * which refuses to send while the stored online status is the offline value and requires non-empty
 * text. It then posts the text and shows the server's reply, clearing the input only when the
 * reply is the success text.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

public class SendSmsActivity extends BaseActivity {
	private EditText txt_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendsms);

		txt_content = (EditText) findViewById(R.id.txt_content);
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			sendSms();
			break;
		default:
			break;
		}
	}

	private void sendSms() {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		// The online status is written by the location replies in the safe-zone screens. A null
		// status, meaning it was never fetched, does not block sending.
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_send_sms);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
		} else {
			String content = txt_content.getText().toString();
			if (TextUtils.isEmpty(content)) {
				String msg = getString(R.string.required);
				showAppMsg(msg, AppMsg.STYLE_ALERT);
				// Returns focus to the empty field so the user can type straight away.
				txt_content.requestFocus();
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("tsn", MyApp.getInstance().getTsn());
				params.put("message", content);

				MyApp.post("SetPhoneMessage",
						"sendsms", params, new MyResponseListener(SendSmsActivity.this,
								new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (TextUtils.isEmpty(result)
											|| result == null) {
										String msg = getString(R.string.generic_error);
										showAppMsg(msg, AppMsg.STYLE_ALERT);
									} else {
										// Only the exact success reply clears the input; on any
										// other reply the text stays so it can be sent again. The
										// reply is shown in both cases.
										if ("发送成功".equals(result)) {
											txt_content.setText("");
										}
										showAppMsg(result, AppMsg.STYLE_INFO);
									}
								}
							}
						}));
			}
		}
	}
}
