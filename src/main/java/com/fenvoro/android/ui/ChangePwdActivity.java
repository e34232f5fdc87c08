/*
 * Checks the old, new and confirmed password fields locally, then posts the change to the server
 * under the device's tsn. Only a reply that exactly matches the success text updates the password
 * held by MyApp and clears the fields; any other reply text is shown as it comes.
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
import java.util.Map;

import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {
	
	private EditText txt_old_pwd;
	private EditText txt_new_pwd;
	private EditText txt_confirm_newpwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		txt_old_pwd = (EditText) findViewById(R.id.txt_old_pwd);
		txt_new_pwd = (EditText) findViewById(R.id.txt_new_pwd);
		txt_confirm_newpwd = (EditText) findViewById(R.id.txt_confirm_newpwd);
	}

	/**
	 * Dispatches by view id; only btn_save does anything.
	 */
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			changePwd();
			break;

		default:
			break;
		}
	}

	/**
	 * 修改密码
	 */
	private void changePwd() {
		final String old_pwd = txt_old_pwd.getText().toString();
		final String new_pwd = txt_new_pwd.getText().toString();
		String confirm_newpwd = txt_confirm_newpwd.getText().toString();
		// The checks run only when all three fields are filled; otherwise the else-if chain below
		// reports the first empty one, in the order old, new, confirm.
		if (!TextUtils.isEmpty(old_pwd) && !TextUtils.isEmpty(new_pwd) && !TextUtils.isEmpty(confirm_newpwd)) {
			// The old password is compared with the one MyApp holds, with no server call.
			if (!MyApp.getInstance().getPwd().equals(old_pwd)) {
				String msg = getString(R.string.old_pwd_incorrect);
				showAppMsg(msg, AppMsg.STYLE_ALERT);
				txt_old_pwd.requestFocus();
			} else if (new_pwd.length() < 6) {
				String msg = getString(R.string.new_pwd_must_gt6);
				showAppMsg(msg, AppMsg.STYLE_ALERT);
				txt_new_pwd.requestFocus();
			} else if (!confirm_newpwd.equals(new_pwd)) {
				String msg = getString(R.string.info_inconformity);
				showAppMsg(msg, AppMsg.STYLE_ALERT);
				txt_confirm_newpwd.requestFocus();
			} else if (confirm_newpwd.equals(old_pwd)){
                String msg = getString(R.string.newpwd_should_notequal_oldpwd);
                showAppMsg(msg, AppMsg.STYLE_ALERT);
                txt_new_pwd.requestFocus();
            } else {
				Map<String, String> params = new HashMap<String, String>();
				// The tsn is sent as the username.
				params.put("username", MyApp.getInstance().getTsn());
				params.put("formerpassword", old_pwd);
				params.put("newspassword", new_pwd);
				MyApp.post("UpdatePassword", "changepwd", params, new MyResponseListener(this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								if (obj != null) {
									String result = obj.optString("d");
									if (!TextUtils.isEmpty(result)) {
										// Only this exact text stores the new password and clears
										// the fields; any other non-empty text is shown as an info
										// message.
										if ("更新成功".equals(result)) {
											MyApp.getInstance().setPwd(new_pwd);
											txt_old_pwd.setText("");
											txt_new_pwd.setText("");
											txt_confirm_newpwd.setText("");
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
		} else if (TextUtils.isEmpty(old_pwd)) {
			String msg = getString(R.string.old_pwd_required);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
			txt_old_pwd.requestFocus();
		} else if (TextUtils.isEmpty(new_pwd)) {
			String msg = getString(R.string.new_pwd_required);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
			txt_new_pwd.requestFocus();
		} else if (TextUtils.isEmpty(confirm_newpwd)) {
			String msg = getString(R.string.confirm_new_pwd_required);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
			txt_confirm_newpwd.requestFocus();
		}
	}

}
