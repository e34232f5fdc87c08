/*
 * Lists the alarm messages for the current tsn, fetched once when the screen is created. The
 * reply's d string is parsed with Gson into MessageEntity objects that replace the contents of the
 * list shared with the adapter. A successful load records the current time as read_msg_time, which
 * LocateActivity compares with notify_time to pick its message icon.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.adapter.MessageAdapter;
import com.fenvoro.android.bean.MessageEntity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MessageActivity extends BaseActivity {
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled rather than
	 * replaced.
	 */
	private List<MessageEntity> data;
	private MessageAdapter adapter;
	private ListView list;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		list = (ListView) findViewById(R.id.list);
		data = new ArrayList<MessageEntity>();
		adapter = new MessageAdapter(this, data);
		list.setAdapter(adapter);
		View emptyView = findViewById(R.id.emptyview);
		// The empty view shows while the list is empty, including before the first reply arrives.
		list.setEmptyView(emptyView);
		
		loadMessageFromNet();
	}

	
	private void loadMessageFromNet() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());

		MyApp.post("GetAlarm4MNewForIOSInfoList", "getmessage", params,
				new MyResponseListener(this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject result) {
						if (result != null) {
							String response = result.optString("d");
							 // An empty d shows generic_error, keeps the old list and leaves
							 // read_msg_time unchanged.
							 if(!TextUtils.isEmpty(response)){
								 ArrayList<MessageEntity> temp = new Gson().fromJson(response,
											new TypeToken<List<MessageEntity>>() {
											}.getType());
									data.clear();
									data.addAll(temp);
									adapter.notifyDataSetChanged();
									getSharedPreferences("options", MODE_PRIVATE).edit()
											.putLong("read_msg_time", System.currentTimeMillis()).commit();
							 }else{
								 	String msg = getString(R.string.generic_error);
									showAppMsg(msg, AppMsg.STYLE_ALERT);
							 }

						} 
					}
				}));
	}
}
