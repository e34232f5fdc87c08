package com.fenvoro.android.ui;

import android.content.Intent;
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

/**
 * Registers an account for a watch: the account is the watch's number. Input is checked locally
 * before the server is called.
 */
public class RegisterActivity extends BaseActivity {

	private EditText txt_account;
	private EditText txt_password;
	private EditText txt_confirm_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		txt_account = (EditText) findViewById(R.id.txt_account);
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_confirm_password = (EditText) findViewById(R.id.txt_confirm_password);
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			register();
			break;
		default:
			break;
		}
	}

	private void register() {
		final String account = txt_account.getText().toString();
		String password = txt_password.getText().toString();
		String confirmPassword = txt_confirm_password.getText().toString();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)
				|| TextUtils.isEmpty(confirmPassword)) {
			String msg = getString(R.string.input_usernameorpwd);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
		} else if (!password.equals(confirmPassword)) {
			String msg = getString(R.string.info_inconformity);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
			txt_confirm_password.requestFocus();
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userName", account);
			params.put("psw", password);
			MyApp.post("UserRegister", "register", params,
					new MyResponseListener(this, new VolleyCallback() {

				@Override
				public void onResponse(JSONObject result) {
					if (result != null) {
						String response = result.optString("d");
						if ("注册成功".equals(response)) {
							// LoginActivity fills its account field from "tsn" in onCreate. The
							// password is cleared so an auto-login does not try the new account
							// with the previous account's password.
							getSharedPreferences("options", MODE_PRIVATE).edit()
									.putString("tsn", account).putString("pwd", "").commit();
							// CLEAR_TOP recreates the LoginActivity below this screen, so its
							// onCreate runs again and shows the new account.
							Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else {
							showAppMsg(response, AppMsg.STYLE_INFO);
						}
					}
				}
			}));
		}
	}
}
