/*
 * Health menu screen that routes taps by view id: the heart rate and reminder entries open their
 * screens, while the pedometer and sleep entries only show a fixed toast.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fenvoro.android.R;

public class HealthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health);
	}

	/**
	 * Public so it can serve as a click handler that receives the tapped view. Ids not listed fall
	 * to default and do nothing, and the intent is built on every tap but started only in the two
	 * navigating cases.
	 */
	public void doClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.tv_pedo:
				Toast.makeText(this, "请提供后台接口和功能说明", Toast.LENGTH_SHORT).show();
				break;
			case R.id.tv_heart_rate:
				intent.setClass(this, HeartRateAty.class);
				startActivity(intent);
				break;
			case R.id.tv_sleep:
				Toast.makeText(this, "请提供后台接口和功能说明", Toast.LENGTH_SHORT).show();
				break;
			case R.id.tv_reminder:
				intent.setClass(this, ReminderActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
}
