/*
 * Shows the tracked device's last known location, online state and battery, and refreshes them on
 * a countdown. getData posts two requests keyed by the app's tsn. The location reply goes through
 * setLocation, which fills the information board and moves the map marker, and the battery reply
 * feeds both battery views. onResume starts a one-second Timer whose task shares count with the
 * Handler and the GPS reply: each tick either posts message 2 so the board shows the counter, or,
 * once count drops below zero, reloads initCount and calls getData. The map bar receives each
 * lifecycle call in step with the activity.
 */
package com.fenvoro.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.bean.LocationEntity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.SoundPlayer;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;
import com.fenvoro.android.widget.BatteryView;
import com.fenvoro.android.widget.InformationBoard;
import com.fenvoro.android.widget.MyMapZoomBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 定位界面管理类
 *
 */
public class LocateActivity extends BaseActivity {
	
	/**
	 * Created in init before any timer exists; the timer task uses it to hand counter updates to
	 * the main thread.
	 */
	private MyHandler handler; 
	
	static class MyHandler extends Handler{
		/**
		 * Weak, so queued messages do not keep a finished activity reachable.
		 */
		WeakReference<LocateActivity>  mActivity;
		
		MyHandler(LocateActivity activity){
			mActivity = new WeakReference<LocateActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final LocateActivity activity = mActivity.get();
			switch(msg.what){
				// Posted by the timer task on each tick that does not trigger a reload, so the
				// board shows the ticks left before the next fetch.
				case 2:
					activity.infoBoard.setCounter(activity.count);
					
					break;
			}
			
			super.handleMessage(msg);
		}
	}
	
	private MyMapZoomBar myMap;
	private InformationBoard infoBoard;
	
	private final int DEFAULT_REFRESH_FREQ = 30;
	/**
	 * Value that count is reset to after each reload; with 30 the board counts 29 down to 0 and
	 * the next fetch comes 31 ticks after the previous one.
	 */
	private int initCount;
	private Timer timer;
	// Counted down on the timer thread and set on the main thread, under the activity's lock.
	private volatile int count;
	
	private ImageView btn_message;
	
	private BatteryView mBatteryView;
	private SoundPlayer soundPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locate);
		myMap = (MyMapZoomBar) findViewById(R.id.myMap);
		myMap.onActivityCreate(savedInstanceState);
		mBatteryView = (BatteryView) findViewById(R.id.battery_view);
		init();
		getData();
	}

	private void init() {
		handler = new MyHandler(this);
		btn_message = (ImageView) findViewById(R.id.btn_message);
		
		// onResume always runs after onCreate and reads this again, so this value is replaced
		// before the timer starts.
		initCount = getSharedPreferences("options", MODE_PRIVATE).getInt("refreshFreq", DEFAULT_REFRESH_FREQ);
		infoBoard = (InformationBoard) findViewById(R.id.infoboard);
		infoBoard.setLocateButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The player of an earlier press is released before it is replaced.
				if (soundPlayer != null) soundPlayer.release();
				soundPlayer = new SoundPlayer(LocateActivity.this);
				soundPlayer.playSingleSound(R.raw.getlocation, 1000, false);
				getData();
			}
		});
	}
	
	/**
	 * Sends the location and battery requests with one shared params map; from the timer it runs
	 * on the timer thread, and from onCreate and the locate button on the main thread.
	 */
	private void getData() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
	
		MyApp.post("GetLoactionLastNyTsn", "getlocation", params, 
				new MyResponseListener(this, new VolleyCallback() {
					
					@Override
					public void onResponse(JSONObject result) {
						if (result != null) {
							// optString yields an empty string, not null, when d is absent, so an
							// empty reply still goes to LocationEntity.fromJson.
							String response = result.optString("d");
							if (response != null) {
								LocationEntity locationInfo = LocationEntity.fromJson(response);
								// A null entity makes setLocation show the default marker and
								// label texts.
								setLocation(locationInfo);
								if(locationInfo != null && locationInfo.getIsOnline() != null){
									String onlineStatus = locationInfo.getIsOnline();  
									// Stored app-wide so doClick can refuse a manual GPS request
									// while the status equals the literal checked there.
									MyApp.getInstance().setOnlineStatus(onlineStatus);  
								}
								
							}
							
						}
					} 
				}));
		MyApp.post("GetBatteryBytsn", "getbattery", params, 
				new MyResponseListener(this, new VolleyCallback() {
					
					@Override
					public void onResponse(JSONObject result) {
						if (result != null) {
							// A missing d gives 0, which is passed as is to both the board and the
							// battery view.
							int response = result.optInt("d", 0);
							Log.e("battery==>>", response+"");
							infoBoard.setBattery(response);
							mBatteryView.setPower(response, null);
						}
					}
				}));
	}

	private void setDefaultLoc() {
		// A fixed coordinate used when the server returns no location.
		myMap.updateMark(new LatLng(22.6155056019, 114.0390397786));
		infoBoard.setLastLocateTime(this.getString(R.string.lastlocatetime));
		infoBoard.setLastOnlineTime(this.getString(R.string.lastonlinetime));
		infoBoard.setDefLocType();
		infoBoard.setAddress(this.getString(R.string.default_locate));
	}

	public void setLocation(LocationEntity locationInfo){
		if (locationInfo == null) {
			setDefaultLoc();
			return;
		}
		LatLng latLng = new LatLng(locationInfo.getGLa(), locationInfo.getGLo());
		String str = "";
		// Each missing field is shown as its label with nothing appended, e.g. a null GPSTime
		// leaves just the lastlocatetime string.
		if (locationInfo.getGPSTime() == null) {
			str = "";
		} else {
			str = locationInfo.getGPSTime();
		}
		infoBoard.setLastLocateTime(getString(R.string.lastlocatetime) + str);
		// With no status the board keeps whatever locate type it already shows.
		if (locationInfo.getStatus() != null) {
			infoBoard.setLocateType(locationInfo.getStatus());
		}
		if (locationInfo.getOnlineTime() == null) {
			str = "";
		} else {
			str = locationInfo.getOnlineTime();
		}
		infoBoard.setLastOnlineTime(getString(R.string.lastonlinetime) + str);
		if (locationInfo.getGeoInfo() == null) {
			str = "";
		} else {
			str = locationInfo.getGeoInfo();
		}
		infoBoard.setAddress(getString(R.string.locate_prefix) + str);
		if (locationInfo.getIsOnline() == null) {  
			str = "";
		} else {
			str = locationInfo.getIsOnline();
		}
		infoBoard.setOnlineStatus(str);
		
		// onDestroy sets myMap to null (the destroyed bar has no map left). A reply that arrives
		// after that gets a new instance, as in HomeActivity.
		if (myMap == null) {
			myMap = new MyMapZoomBar(this);
		}
		myMap.updateMark(latLng);
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		myMap.onActivityResume();
		// Starting at 0 makes the first tick, which runs with no delay, drop count to -1 and fetch
		// at once.
		count = 0;
		// Work index 0 forces a 15-tick cycle regardless of the stored refreshFreq.
		if(MyApp.getInstance().getWorkIndex()==0){
			initCount = 15;
		}else{
			initCount = getSharedPreferences("options", MODE_PRIVATE).getInt("refreshFreq", DEFAULT_REFRESH_FREQ);
		}
		// Stop the countdown from a previous resume before starting a new one
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Period 1000 ms with the first run immediate; the task runs on the Timer's own thread,
		// not the main thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// The lock orders this decrement-and-reset against the GPS reply, which sets count
				// to 100 under the same lock.
				synchronized (LocateActivity.this) {
					if (--count < 0) {
						count = initCount;
						getData();
					}else {
						// Only the message crosses to the main thread; the handler reads count
						// itself when the message is handled.
						handler.sendEmptyMessage(2);
					}
				}
			}
		}, 0, 1000);

		SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
		// With neither key stored, 0 is not greater than the default 1000, so the plain icon is
		// shown; MessageActivity writes read_msg_time after a successful load.
		long readTime = sp.getLong("read_msg_time", 1000);
		long notifyTime = sp.getLong("notify_time", 0);
		if (notifyTime>readTime) { 
			btn_message.setImageLevel(1);
		}else {
			btn_message.setImageLevel(0);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		myMap.onActivityPause();
		if (soundPlayer!=null) {
			 soundPlayer.release();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the map bar save its state into the bundle that onCreate later passes to
		// onActivityCreate.
		myMap.onActivitySaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		myMap.onActivityDestroy();
		// Cleared after the map bar is destroyed; setLocation checks for null because replies can
		// still arrive.
		myMap = null;
		// Drops queued counter messages so none reach the handler after destroy; the timer is then
		// cancelled so no new ones are posted.
		handler.removeCallbacksAndMessages(null);
		if (timer!=null) {
			timer.cancel();
			timer = null;
		}
	}
	

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_message:
			Intent intent = new Intent(this, MessageActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_gps:
			// Set by the location reply; while it is still null the request is sent anyway.
			String onlineStatus = MyApp.getInstance().getOnlineStatus();
			if(onlineStatus != null){
				// A status equal to this literal shows unable_to_locate and returns before the
				// button is disabled.
				if (onlineStatus.equals("离线")) {
					String info = getString(R.string.unable_to_locate);
					showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					break;
				}
				
			}
			// Disabled until the HandGPS reply arrives; the reply callback re-enables it when the
			// result is non-null.
			findViewById(R.id.btn_gps).setEnabled(false);
			if (soundPlayer != null) soundPlayer.release();
			soundPlayer = new SoundPlayer(this);
			soundPlayer.playSingleSound(R.raw.handlegps, 1000, false);
			gps();
			break;
		case R.id.btn_backhome:
			finish();
			break;
		default:
			break;
		}
	}

	private void gps() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
	
		// Gps
		MyApp.post("HandGPS", "watchlocate", params, 
				new MyResponseListener(this, new VolleyCallback() {
					
					@Override
					public void onResponse(JSONObject result) {
						if (result != null) {
							findViewById(R.id.btn_gps).setEnabled(true);
							String response = result.optString("d");	
							if(!TextUtils.isEmpty(response)){
								if ("发送成功".equals(response)) {
									synchronized (LocateActivity.this) {
										// Postpones the next automatic reload: the board counts
										// down from 99 and getData runs 101 ticks later.
										count =100;
									}
								}
								// The server text is shown whether or not it is the success
								// literal.
								showAppMsg(response, AppMsg.STYLE_INFO);
							}else{
								String msg = getString(R.string.generic_error);
								showAppMsg(msg, AppMsg.STYLE_ALERT);
							
							}
						}
					} 
				}));
	}
}
