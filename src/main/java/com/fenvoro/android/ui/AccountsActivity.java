/*
 * Lists the accounts associated with the current tsn and lets the user add, remove or switch to
 * one. Each action posts to the server and reads the reply's "d" text. A list reply is parsed into
 * associateAccounts. Exact success texts trigger a list reload or a local row removal. Every other
 * non-empty text is shown as is. The adapter shares that one list, so it is changed in place and
 * the adapter is then told to refresh.
 */
package com.fenvoro.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.adapter.AccountsAdapter;
import com.fenvoro.android.bean.AccountEntity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AccountsActivity extends BaseActivity {

	private EditText txt_account, txt_password;
	private TextView tv_current_account;
	private ListView list;
	/**
	 * The adapter holds this exact list. Clearing and refilling it is what the adapter sees;
	 * assigning a new list would leave the adapter showing the old one.
	 */
	private List<AccountEntity> associateAccounts;
	private AccountsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts);
		initViews();
	}

	private void initViews() {
		txt_account = (EditText) findViewById(R.id.txt_account);
		txt_password = (EditText) findViewById(R.id.txt_password);
		tv_current_account = (TextView) findViewById(R.id.tv_current_account);
		tv_current_account.setText(MyApp.getInstance().getTsn());
		list = (ListView) findViewById(R.id.list);
		// The empty view is shown while the list has no rows, including before the first reply.
		list.setEmptyView(findViewById(R.id.emptyview));
		associateAccounts = new ArrayList<AccountEntity>();
		adapter = new AccountsAdapter(this, associateAccounts);
		list.setAdapter(adapter);
		getAssociateAccount();
	}

	private void getAssociateAccount() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GetTerminalRelationList", "getAssociateAccount",
				params, new MyResponseListener(AccountsActivity.this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								// A missing "d" gives an empty string, which is treated as an
								// error.
								String result = obj.optString("d");
								if (!TextUtils.isEmpty(result)) {
									Gson gson = new Gson();
									ArrayList<AccountEntity> temp = gson
											.fromJson(
													result,
													new TypeToken<List<AccountEntity>>() {
													}.getType());
									// The contents are replaced in place: old rows are cleared,
									// then the parsed rows are added.
									associateAccounts.clear();
									associateAccounts.addAll(temp);
									adapter.notifyDataSetChanged();
								} else {
									String msg = getResources().getString(R.string.generic_error);
									showAppMsg(msg, AppMsg.STYLE_ALERT);
								}
							}
						}));
	}

	private void associateAccount() {
		String account = txt_account.getText().toString();
		String password = txt_password.getText().toString();
		// Both fields are required. With either empty, no request is sent.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			String msg = getResources().getString(R.string.required);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("RelationTsn", account);
		params.put("pwd", password);
		MyApp.post("SetTerminalRelation", "associateAccount",
				params, new MyResponseListener(AccountsActivity.this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								String result = obj.optString("d");
								if (!TextUtils.isEmpty(result)) {
									// Only this exact reply clears the inputs and reloads the list
									// from the server.
									if ("添加成功".equals(result)) {
										txt_account.setText("");
										txt_password.setText("");
										getAssociateAccount();
									}
									// The server's text is shown both on success and on any other
									// non-empty reply.
									showAppMsg(result, AppMsg.STYLE_INFO);
								} else {
									String msg = getResources().getString(R.string.generic_error);
									showAppMsg(msg, AppMsg.STYLE_ALERT);
								}
							}
						}));
	}

	/**
	 * 解除关联
	 * @param account 要解除关联的账号
	 */
	public void decoupleAccount(String account) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("RelationTsn", account);
		MyApp.post("DeleteTerminalRelation", "decoupleAccount",
				params, new MyResponseListener(AccountsActivity.this,
						new VolleyCallback() {
							@Override
							public void onResponse(JSONObject obj) {
								String result = obj.optString("d");
								if (!TextUtils.isEmpty(result)) {
									// Only this exact reply removes the row locally. The row is
									// found by account, since the list can change before the
									// reply arrives.
									if ("更新成功".equals(result)) {
										// Only the first row with that account is removed, because
										// the loop stops there.
										for (int i = 0; i < associateAccounts.size(); i++) {
											if (account.equals(associateAccounts.get(i).getRelationTsn())) {
												associateAccounts.remove(i);
												break;
											}
										}
										adapter.notifyDataSetChanged();
									}
									showAppMsg(result, AppMsg.STYLE_INFO);
								} else {
									String msg = getResources().getString(R.string.generic_error);
									showAppMsg(msg, AppMsg.STYLE_ALERT);
								}
							}
						}));
	}
	
	/**
	 * Both values are required. With either empty, the app is not left.
	 */
	public void alterLogin(String account, String password) {
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			String msg = getResources().getString(R.string.account_or_password_empty);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
			return;
		}

		exitApp(account, password);
	}

	/**
	 * Exits the app, sets the "autologin" flag, then opens LoginActivity with the account and
	 * password. The ALTER_LOGIN extra marks it as an account switch.
	 */
	private void exitApp(String account, String password) {
		MyApp.getInstance().exit();
		getSharedPreferences("options", MODE_PRIVATE).edit().putBoolean("autologin", true).commit();
		Intent intent = new Intent(AccountsActivity.this, LoginActivity.class);
		// Clears any activities above an existing LoginActivity in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("ALTER_LOGIN", true);
		intent.putExtra("account", account);
		intent.putExtra("password", password);
		startActivity(intent);
	}

	public void doClick(View v) {
		switch (v.getId()) {
		// Only the associate button is handled. Other views do nothing.
		case R.id.btn_associate:
			associateAccount();
			break;

		default:
			break;
		}
	}
}
