/*
 * Shows two heart-rate values fetched from the server for the app's current tsn. onCreate binds
 * both text views and then fetches at once, and the refresh button fetches again.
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

public class HeartRateActivity extends BaseActivity {

	private TextView tv_bpm, tv_lastbpm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heartbeat);
		
		tv_bpm = (TextView) findViewById(R.id.tv_bpm);
		tv_lastbpm = (TextView) findViewById(R.id.tv_lastbpm);
		
		loadHeartRate();
	}
	
	/**
	 * 获取心跳数据
	 */
	private void loadHeartRate() {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		
		MyApp.post("GetHeartRate", "getHeartRate", params, new MyResponseListener(this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					String result = obj.optString("d");
					if (result != null) {
						// The reply field must hold exactly two comma-separated parts. For
						// example, "72,68" sets tv_bpm to 72 and tv_lastbpm to 68. Any other part
						// count, including the single empty part an absent field yields, leaves
						// both views unchanged.
						String[] resArr = result.split(",");
						if (resArr.length == 2) {
							tv_bpm.setText(resArr[0]);
							tv_lastbpm.setText(resArr[1]);
						}
					}
				}
			}
		}));
	}
	
	public void doClick(View v) {
		// Only the refresh button's id is handled; clicks from any other view do nothing.
		switch (v.getId()) {
		case R.id.btn_refresh:
			loadHeartRate();
			break;
		}
	}

}
