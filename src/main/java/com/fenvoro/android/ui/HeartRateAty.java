/*
 * Shows a heart rate reading for the app's tsn, fetched once on create and again on each tap of
 * the refresh button. A reply replaces both text views only when it parses into exactly two
 * values.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class HeartRateAty extends BaseActivity {
	
	private TextView tv_bpm;
	private TextView tv_lastbpm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_heart_rate);
		tv_bpm = (TextView) findViewById(R.id.tv_bpm);
		tv_lastbpm = (TextView) findViewById(R.id.tv_lastbpm);
		
		loadHeartRate();
	}
	
	/**
	 * Fetches the heart rate for the current tsn. It runs on create and on each refresh.
	 */
	private void loadHeartRate(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn",  MyApp.getInstance().getTsn());
		MyApp.post("GetHeartRate", "getHeartRate", params,
				new MyResponseListener(this, new VolleyCallback() {
					@Override
					public void onResponse(JSONObject result) {
						if (null != result) {
							String d = result.optString("d");
							if (null != d) {
								// The reply must split into exactly two parts, the first going to
								// tv_bpm and the second to tv_lastbpm. For example "72,68" sets 72
								// and 68, while "72", or a missing field that gives "", leaves the
								// previous text in place.
								String[] resArr = d.split(",");
								if(resArr.length == 2){
									tv_bpm.setText(resArr[0]);
									tv_lastbpm.setText(resArr[1]);
								}
							} 
						} 
					}
				}));
	}

	/**
	 * 各种点击事件
	 */
	public void doClick(View view){
		// Only the refresh button is handled, and each tap sends a new request without cancelling
		// earlier ones.
		switch (view.getId()) {
		case R.id.btn_refresh:
			loadHeartRate();
			break;

		default:
			break;
		}
	}
}
