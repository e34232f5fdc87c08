/*
 * Polls the server for new alarm messages in the background. actionStart sends a start intent,
 * which makes startPull arm a repeating alarm. That alarm sends the "Pull" action back to this
 * service, which calls pullMessage. A non-empty reply is shown as one notification and then
 * acknowledged by ID. actionStop sends a stop intent that cancels the alarm and ends the service.
 */
package com.fenvoro.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.bean.MessageEntity;
import com.fenvoro.android.ui.MessageActivity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PullMsgService extends Service {

	/**
	 * 1000 * 60 * 2 = 120000 ms, two minutes. The first pull comes one interval after start, then
	 * every interval.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 2;
	private static final String ACTION_START = "StartPullService";
	private static final String ACTION_STOP = "StopPullService";
	private static final String ACTION_KEEPPULL = "Pull";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// The intent must carry an action, and the static helpers and the alarm's intent all set
		// one. Any other action is ignored.
		if (intent.getAction().equals(ACTION_STOP)) {
			stopPull();
			stopSelf();
		} else if (intent.getAction().equals(ACTION_START)) {
			startPull();
		} else if (intent.getAction().equals(ACTION_KEEPPULL)) {
			pullMessage();
		}

		// If the process is killed, the system restarts the service and delivers the last intent
		// again, so a start intent re-arms the alarm.
		return START_REDELIVER_INTENT;
	}
	
	private void pullMessage() {
		// No request is sent until the app holds a tsn.
		if (MyApp.getInstance().getTsn() != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			MyApp.post("GetAlarm4MNew", "getmsgnotify",
					params, new MyResponseListener(PullMsgService.this,
							new VolleyCallback() {
								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										// optString gives an empty string when "d" is missing.
										// Gson then returns null, which the size check below
										// catches.
										String result = obj.optString("d");
										if (result != null) {
											Gson gson = new Gson();
											ArrayList<MessageEntity> pushMessages = gson
													.fromJson(
															result,
															new TypeToken<List<MessageEntity>>() {
															}.getType());
											if (pushMessages != null && pushMessages.size() > 0) {
												// The user is notified before the IDs are sent back
												// to the server.
												notifyUser(pushMessages);
												getPostAndroidAlarm(pushMessages);
											}
										}
									}
								}
							}));
		}
	}

	private void notifyUser(List<MessageEntity> pushMessages) {

		NotificationManager nm = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ticker wraps the count in two strings: for three messages it is alarm_msg1, then
		// "3", then alarm_msg2.
		String tickerText = new StringBuilder(
				getString(R.string.alarm_msg1))
				.append(pushMessages.size())
				.append(getString(R.string.alarm_msg2))
				.toString();
		// The caller only passes a non-empty list, so get(0) has an element.
		String content = pushMessages.get(0).getAlarmStr();

		Intent intent = new Intent(getApplicationContext(),
				MessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tapping the notification opens MessageActivity in a new task. Any copy of it already on
		// top is cleared.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setTicker(tickerText);
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);
		builder.setDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		builder.setContentTitle(tickerText);
		builder.setContentText(content);
		builder.setSmallIcon(R.drawable.ic_notify);

		// Because the ID is always 0, each new batch replaces the previous notification instead of
		// adding another.
		nm.notify(0, builder.build());
		// Stores when the user was last notified under "notify_time" in the "options" preferences.
		// commit writes synchronously.
		getSharedPreferences("options", MODE_PRIVATE).edit()
				.putLong("notify_time", System.currentTimeMillis()).commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * stopPull must build the same intent (class, action, request code 0). Otherwise
	 * AlarmManager.cancel would not match this alarm.
	 */
	private void startPull() {
		Intent i = new Intent();
		i.setClass(this, PullMsgService.class);
		i.setAction(ACTION_KEEPPULL);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP wakes the device for each pull. Setting it again with an equal PendingIntent
		// replaces the earlier alarm instead of adding one.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System
				.currentTimeMillis()
				+ KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
	}

	private void stopPull() {
		Intent i = new Intent();
		i.setClass(this, PullMsgService.class);
		i.setAction(ACTION_KEEPPULL);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, PullMsgService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	/**
	 * This is not a direct stop. The stop reaches onStartCommand as an intent, which cancels the
	 * alarm and only then calls stopSelf.
	 */
	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, PullMsgService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}
	
	/**
	 * Joins the IDs with a trailing comma. IDs 5 and 7 give "5,7,". This tells the server which
	 * messages were delivered.
	 */
	private void getPostAndroidAlarm(List<MessageEntity> messages) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0, j = messages.size(); i < j; i++) {
			stringBuilder.append(messages.get(i).getID());
			stringBuilder.append(",");
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("arrIDS", stringBuilder.toString());
		MyApp.post("GetPostAndroidAlarm", "getmsgnotifyecho",
				params, new MyResponseListener(PullMsgService.this,
						new VolleyCallback() {
							// The acknowledgement's reply is ignored.
							@Override
							public void onResponse(JSONObject obj) {
								
							}
						}));
	}
}
