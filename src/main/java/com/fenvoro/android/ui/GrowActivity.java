/*
 * Loads and edits a device's flower count, a study on/off switch and two daily study periods on
 * the server, keyed by the device tsn. onCreate fills the periods from string resources, then
 * initData fires three separate requests whose replies update the rating bar, the period labels
 * and the switch. User changes to the bar and the switch are posted back at once. A period is
 * edited in a dialog whose OK saves both periods together. ratingByMan and toggleByMan are cleared
 * while the code itself sets a widget, so those changes are not sent back.
 */
package com.fenvoro.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

//成长中心
public class GrowActivity extends BaseActivity {
	private RatingBar ratingbar;
	private ToggleButton tgl_study;
	private TextView tv_study_morning, tv_study_afternoon;
	private boolean toggleByMan; // 判断Toggle修改是人为还是程序设定
	private boolean ratingByMan; // 判断RatingBar修改是人为还是程序设定
	// 设置学习时间,遍历上午,下午时间段的开始时间结束时间
	// 示例:08:30-11:00 13:30-14:30
	private String morningStudyStartTime, morningStudyEndTime,
			afternoonStudyStartTime, afternoonStudyEndTime, morningSST,
			morningSET, afternoonSST, afternoonSET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grow);
		ratingbar = (RatingBar) findViewById(R.id.ratingbar);
		tv_study_morning = (TextView) findViewById(R.id.tv_study_morning);
		tv_study_afternoon = (TextView) findViewById(R.id.tv_study_afternoon);
		tgl_study = (ToggleButton) findViewById(R.id.tgl_study);
		// 添加点击事件(可能是人为点击,也可能是程序设置)
		ratingbar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar rb, float value,
							boolean fromUser) {
						// ratingByMan starts false and first turns true after a GetFlower reply in
						// range, so a user change before that, or after an out-of-range reply, is
						// not sent.
						if (ratingByMan) {
							setFlower((int) value);
						}
					}
				});
		// 默认监听时间
		String morningStudyTime = getString(R.string.default_study_morning);
		// Each default period splits at its first "-", and the compact copies drop the colon, so
		// 08:30 also becomes 0830; the labels are not set here and keep their layout text until a
		// GetSleepTime reply or a dialog OK.
		morningStudyStartTime = morningStudyTime.substring(0,
				morningStudyTime.indexOf("-"));
		morningSST = morningStudyStartTime.replace(":", "");
		morningStudyEndTime = morningStudyTime.substring(morningStudyTime
				.indexOf("-") + 1);
		morningSET = morningStudyEndTime.replace(":", "");

		String afternoonStudyTime = getString(R.string.default_study_afternoon);

		afternoonStudyStartTime = afternoonStudyTime.substring(0,
				afternoonStudyTime.indexOf("-"));
		afternoonSST = afternoonStudyStartTime.replace(":", "");
		afternoonStudyEndTime = afternoonStudyTime.substring(afternoonStudyTime
				.indexOf("-") + 1);
		afternoonSET = afternoonStudyEndTime.replace(":", "");
		// 初始化数据
		initData();

		// toggleByMan starts false and is first set true by the GetSleepTimeSwitch reply, so a
		// flip before then only changes the widget.
		tgl_study
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton cb,boolean state) {
						if (toggleByMan) {
							setStudySwitch(state);
						}
					}
				});
	}

	/**
	 * 获取默认数据
	 */
	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GetFlower", "getflower", params, new MyResponseListener(
				GrowActivity.this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							int result = obj.optInt("d");
							// optInt gives 0 for a missing or non-numeric "d", which shows as no
							// flowers. ratingByMan is cleared around setProgress so the bar's
							// listener does not post the loaded count back as SetFlower.
							if (result >= 0&&result<=5) {
								ratingByMan = false;
								ratingbar.setProgress(result);
								ratingByMan = true;
							} else {
								String msg = getString(R.string.generic_error);
								showAppMsg(msg, AppMsg.STYLE_ALERT);
							}
						}
					}
				}));
		// 获取学习时间段
		MyApp.post("GetSleepTime", "getsleeptime", params,
				new MyResponseListener(GrowActivity.this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (result != null) {
								//08:30-11:00,13:30-14:30  08:30-11:00 13:30-14:30
								int sperator = result.indexOf(",");
								// The reply needs a comma after at least one character, otherwise
								// labels and fields keep their values; for "0830-1100,1330-1430"
								// sperator is 9, giving "0830-1100" and "1330-1430".
								if (sperator > 0) {
									String morning = result.substring(0, sperator);
									if (morning != null) {
										String[] morningParts = morning.split("-");
										if (morningParts.length == 2) {
											if (morningParts[0].contains(":")) {
												morningStudyStartTime = morningParts[0];
												morningSST = morningParts[0].replace(":", "");
											} else {
												// A part without a colon is read as HHMM, so "0830"
												// is shown as 08:30 and kept as 0830; a part with a
												// colon is shown as is and stored without it.
												morningStudyStartTime = morningParts[0].substring(0, 2) + ":" + morningParts[0].substring(2);
												morningSST = morningParts[0];
											}

											if (morningParts[1].contains(":")) {
												morningStudyEndTime = morningParts[1];
												morningSET = morningParts[1].replace(":", "");
											} else {
												morningStudyEndTime = morningParts[1].substring(0, 2) + ":" + morningParts[1].substring(2);
												morningSET = morningParts[1];
											}
										}
										// The label is rewritten even when the part count is not
										// two, then showing the times the fields already held.
										tv_study_morning.setText(morningStudyStartTime + "-" + morningStudyEndTime);
									}

									String afternoon = result.substring(sperator + 1);
									if (afternoon != null) {
										String[] afternoonParts = afternoon.split("-");
										if (afternoonParts.length == 2) {
											if (afternoonParts[0].contains(":")) {
												afternoonStudyStartTime = afternoonParts[0];
												afternoonSST = afternoonParts[0].replace(":","");
											} else {
												afternoonStudyStartTime = afternoonParts[0].substring(0, 2) + ":" + afternoonParts[0].substring(2);
												afternoonSST = afternoonParts[0];
											}

											if (afternoonParts[1].contains(":")) {
												afternoonStudyEndTime = afternoonParts[1];
												afternoonSET = afternoonParts[1].replace(":","");
											} else {
												afternoonStudyEndTime = afternoonParts[1].substring(0, 2) + ":" + afternoonParts[1].substring(2);
												afternoonSET = afternoonParts[1];
											}
										}
										tv_study_afternoon.setText(afternoonStudyStartTime + "-" + afternoonStudyEndTime);
									}
								}
							}
						}
					}
				}));
		// 获取学习时间开关
		MyApp.post("GetSleepTimeSwitch", "getstudyswitch", params,
				new MyResponseListener(GrowActivity.this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// Only 1 turns the switch on; 0, any other number or a missing value
							// turns it off, with toggleByMan cleared so the change is not posted.
							int result = obj.optInt("d");
							toggleByMan = false;
							if (result == 1) {
								tgl_study.setChecked(true);
							} else {
								tgl_study.setChecked(false);
							}
							toggleByMan = true;
						}
					}
				}));
	}

	/**
	 * 设置多少朵花
	 */
	private void setFlower(final int count) {
		// When the cached status equals 离线, a message is shown and nothing is sent, but the bar
		// keeps the rating the user chose.
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_set_flower);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			params.put("count", count + "");
			MyApp.post("SetFlower", "setflower", params,
					new MyResponseListener(GrowActivity.this,
							new VolleyCallback() {

								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										if (result != null) {
											showAppMsg(result, AppMsg.STYLE_INFO);
										} else {
											String msg = getString(R.string.generic_error);
											showAppMsg(msg, AppMsg.STYLE_ALERT);
										}
									}
								}
							}));
		}
	}

	/**
	 * 设置学习时间开关
	 */
	private void setStudySwitch(final boolean state) {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		// In this case the switch keeps the user's new position although nothing is sent.
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_set_studytime);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			// On goes as "1", matching the 1 that initData reads as on.
			params.put("on", state ? "1" : "0");
			MyApp.post("SetSleepTimeSwitch", "setstudy", params,
					new MyResponseListener(GrowActivity.this,
							new VolleyCallback() {

								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										if (result != null) {
											showAppMsg(result, AppMsg.STYLE_INFO);
											// Any reply text is shown; the revert below runs with
											// toggleByMan cleared so restoring !state does not
											// post a second request.
											if (!result.equals("设置成功")) {
												// 设置失败,还原原有的开关状态
												toggleByMan = false;
												tgl_study.setChecked(!state);
												toggleByMan = true;
											}
										} else {
											String msg = getString(R.string.generic_error);
											showAppMsg(msg, AppMsg.STYLE_ALERT);
										}
									}
								}
							}));
		}
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear_flower:
			// With ratingByMan true, resetting a nonzero bar fires the rating listener, which
			// sends SetFlower with a count of 0.
			ratingbar.setProgress(0);
			break;
		case R.id.tv_study_morning:
			setStudyTime(0);
			break;
		case R.id.tv_study_afternoon:
			setStudyTime(1);
			break;
		}
	}

	/**
	 * 设置学习时间
	 * 
	 * @param type
	 *            上午,下午
	 */
	private void setStudyTime(final int type) {
		// type 0 edits the morning period and 1 the afternoon; the pickers are not set to the
		// current period here.
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle(R.string.set_study_time);
		View view = LayoutInflater.from(this).inflate(R.layout.study_time_dialog, null);
		// The times as they were, put back when the dialog is cancelled.
		final String[] before = { morningStudyStartTime, morningSST, morningStudyEndTime, morningSET,
				afternoonStudyStartTime, afternoonSST, afternoonStudyEndTime, afternoonSET };
		TimePicker tp_start = (TimePicker) view.findViewById(R.id.timepick_start);
		tp_start.setIs24HourView(true);
		tp_start.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker tp, int hour, int minute) {
				// Fields update as the picker moves, not on OK; Cancel restores them.
				String newStart = String.format(Locale.getDefault(), "%02d:%02d",hour, minute);
				// The second form is the colon-free one saveStudyTime sends: 8:05 gives 08:05 and
				// 0805.
				String newSt = String.format(Locale.getDefault(), "%02d%02d",hour, minute);
				if (type == 0) {
					morningStudyStartTime = newStart;
					morningSST = newSt;
				} else if (type == 1) {
					afternoonStudyStartTime = newStart;
					afternoonSST = newSt;
				}
			}
		});
		TimePicker tp_end = (TimePicker) view.findViewById(R.id.timepick_end);
		tp_end.setIs24HourView(true);
		tp_end.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker tp, int hour, int minute) {
				String newEnd = String.format(Locale.getDefault(), "%02d:%02d",hour, minute);
				String newE= String.format(Locale.getDefault(), "%02d%02d",hour, minute);
				if (type == 0) {
					morningStudyEndTime = newEnd;
					morningSET = newE;
				} else if (type == 1) {
					afternoonStudyEndTime = newEnd;
					afternoonSET = newE;
				}
			}
		});
		// OK rewrites both labels and saveStudyTime sends both periods; a picker the user never
		// moved leaves that end's time unchanged.
		builer.setView(view).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						tv_study_morning.setText(morningStudyStartTime + "-" + morningStudyEndTime);
						tv_study_afternoon.setText(afternoonStudyStartTime + "-" + afternoonStudyEndTime);
						saveStudyTime();
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel() runs the cancel listener, so Cancel, Back and an outside tap
						// all restore the snapshot; OK uses dismiss(), which does not.
						dialog.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						morningStudyStartTime = before[0];
						morningSST = before[1];
						morningStudyEndTime = before[2];
						morningSET = before[3];
						afternoonStudyStartTime = before[4];
						afternoonSST = before[5];
						afternoonStudyEndTime = before[6];
						afternoonSET = before[7];
					}
				}).create().show();
	}

	/**
	 * 保存学习时间
	 */
	private void saveStudyTime() {
		// Both periods go in one value in compact form, for example "0830-1100,1330-1430", the
		// same shape the GetSleepTime reply is parsed from.
		String sleepTime = morningSST + "-" + morningSET + "," + afternoonSST + "-" + afternoonSET;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("SleepTime", sleepTime);
		MyApp.post("SetSleepTime", "setsleeptime", params,
				new MyResponseListener(GrowActivity.this, new VolleyCallback() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							String result = obj.optString("d");
							if (result != null) {
								showAppMsg(result, AppMsg.STYLE_INFO);
							} else {
								String msg = getString(R.string.generic_error);
								showAppMsg(msg, AppMsg.STYLE_ALERT);
							}
						}
					}
				}));
	}
}
