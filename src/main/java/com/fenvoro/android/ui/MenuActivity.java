/*
 * doClick maps the clicked view's id to one screen class and starts it with an explicit intent
 * that carries no extras. Ids it does not list start nothing.
 */
package com.fenvoro.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenvoro.android.R;

/**
 * Menu opened from the home screen; each entry opens one screen.
 */
public class MenuActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
	}

	/**
	 * Needs to stay public with one View parameter so a layout click attribute can bind to it.
	 */
	public void doClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_userinfo:
			intent.setClass(this, UserInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_guardian:
			intent.setClass(this, GuardianActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_accounts:
			intent.setClass(this, AccountsActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_changepwd:
			intent.setClass(this, ChangePwdActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_grow:
			intent.setClass(this, GrowActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_about:
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			break;
		// Any other view's click lands here and opens nothing.
		default:
			break;
		}
	}
}
