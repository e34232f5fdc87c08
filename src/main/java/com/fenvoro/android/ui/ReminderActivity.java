/*
 * Loads, edits and saves one alarm setting for the device given by tsn. onCreate fetches
 * "state,time,days" with the getclock request and fills the toggle, the time text, the repeat
 * button and selectdays. The repeat button edits selectdays through a multi-choice dialog, and the
 * time text opens a 24-hour picker. saveClock sends the toggle, the shown time and the chosen days
 * with setclock, and runs from the save button or from a toggle change. toggleByMan stops toggle
 * changes made while applying the server reply from triggering a save.
 */
package com.fenvoro.android.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;


public class ReminderActivity extends BaseActivity {

	private TextView tv_clock;
	private ToggleButton tgl_clock;
	private Button btn_repeat;

	/**
	 * Field buffer reused by the repeat dialog's close button to rebuild the button text; initData
	 * builds its own local buffer instead.
	 */
	private StringBuilder sb;
	private String[] weeks;
	/**
	 * One flag per entry of weeks, index 0 to 6, shared by the reply parser, the repeat dialog and
	 * saveClock, which turns set flags into the digits 1 to 7.
	 */
	private boolean[] selectdays;

	/**
	 * While false, toggle changes do not call saveClock; it starts false and becomes true only
	 * once the first reply has been applied.
	 */
	private boolean toggleByMan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);
		sb = new StringBuilder();
		weeks = getResources().getStringArray(R.array.array_week);
		selectdays = new boolean[7];
		initViews();
		initData();
	}

	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GetClook", "getclock", params, new MyResponseListener(this,
				new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// "d" holds "state,time,weekdays"
							String result = obj.optString("d");
							// Splits on the first and last comma, so "1,07:30,135" gives state
							// "1", time "07:30" and days "135"; a reply with fewer than two commas
							// makes these substring calls throw.
							String[] resArr = { "", "", "" };
							resArr[0] = result.substring(0,
									result.indexOf(","));
							resArr[1] = result.substring(
									result.indexOf(",") + 1,
									result.lastIndexOf(","));
							resArr[2] = result.substring(result
									.lastIndexOf(",") + 1);

							toggleByMan = false;
							if (TextUtils.equals("1", resArr[0])) {
								tgl_clock.setChecked(true);
							} else
								tgl_clock.setChecked(false);

							// Keeps two characters on each side of the first colon, so "07:30:00"
							// becomes "07:30"; a colon nearer the start than index 2 makes the
							// substring throw.
							int index = resArr[1].indexOf(":");
							if (index != -1) {
								String clockTime = resArr[1].substring(
										index - 2, index + 3);
								tv_clock.setText(clockTime);
							}

							// Local buffer that shadows the field. Each matched day is appended
							// after a space, so "135" yields weeks[0], weeks[2] and weeks[4], each
							// led by a space. Characters other than 1 to 7 are skipped, and flags
							// are only set here, never cleared.
							StringBuilder sb = new StringBuilder(64);
							if (!TextUtils.isEmpty(resArr[2])) {
								for (int i = 0, j = resArr[2].length(); i < j; i++) {
									switch (resArr[2].charAt(i)) {
									case '1':
										sb.append(" ").append(weeks[0]);
										selectdays[0] = true;
										break;
									case '2':
										sb.append(" ").append(weeks[1]);
										selectdays[1] = true;
										break;
									case '3':
										sb.append(" ").append(weeks[2]);
										selectdays[2] = true;
										break;
									case '4':
										sb.append(" ").append(weeks[3]);
										selectdays[3] = true;
										break;
									case '5':
										sb.append(" ").append(weeks[4]);
										selectdays[4] = true;
										break;
									case '6':
										sb.append(" ").append(weeks[5]);
										selectdays[5] = true;
										break;
									case '7':
										sb.append(" ").append(weeks[6]);
										selectdays[6] = true;
										break;
									}
								}

							}
							((Button) findViewById(R.id.btn_repeat))
									.setText(sb.toString());
							toggleByMan = true;
						}
					}
				}));

	}

	private void initViews() {
		tv_clock = (TextView) findViewById(R.id.tv_clock);
		tgl_clock = (ToggleButton) findViewById(R.id.tgl_clock);
		btn_repeat = (Button) findViewById(R.id.btn_repeat);
		btn_repeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog checks and edits selectdays in place, so picks stay even if it is
				// dismissed another way, but only the close button rebuilds the button text.
				new AlertDialog.Builder(ReminderActivity.this)
						.setTitle(getString(R.string.clock_repeat))
						.setMultiChoiceItems(weeks, selectdays,
								new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which, boolean isChecked) {
										selectdays[which] = isChecked;
									}
								})
						.setNegativeButton(R.string.close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Cleared first because the field outlives each dialog;
										// each chosen day is followed by two spaces.
										sb.delete(0, sb.length());
										for (int i = 0; i < 7; i++) {
											if (selectdays[i]) {
												sb.append(weeks[i]);
												sb.append("  ");
											}
										}
										btn_repeat.setText(sb.toString());
									}
								}).show();
			}
		});

		tgl_clock
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton cb,
							boolean state) {
						// Skips the saves caused by initData setting the toggle from the reply.
						if (toggleByMan)
							saveClock();
					}
				});
	}

	/**
	 * Dispatches by view id: the save button sends the current settings, and tapping the time
	 * opens a 24-hour picker seeded with the shown time.
	 */
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			saveClock();
			break;

		case R.id.tv_clock:
			String time = tv_clock.getText().toString();
			try {
				// Expects "HH:MM"; if either part is not a number, the error is logged and no
				// picker opens.
				int hour = Integer.parseInt(time.substring(0, time
						.indexOf(":")));
				int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1));
			    new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
					@Override
					public void onTimeSet(TimePicker tp, int hourOfDay, int minute) {
					
						// Zero-padded, so hour 7 and minute 5 give "07:05", the form parsed here
						// and sent by saveClock.
						tv_clock.setText(String.format("%02d:%02d", hourOfDay, minute));
					}
				}, hour, minute, true).show();
			} catch (NumberFormatException ex) {
				Log.e("TT", "NumberFormatException:" + ex.getMessage());
			}
			break;
		}
	}

	private void saveClock() {
		// Encodes chosen days as 1-based digits in week order: flags 0 and 2 set give "13", the
		// same digits initData parses. No day chosen gives an empty string.
		StringBuilder repeateSb = new StringBuilder();
		for (int index = 0; index < selectdays.length; index++) {
			if (selectdays[index])
				repeateSb.append(index + 1);
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		// State goes out as "1" or "0", the same values initData reads back.
		params.put("clookStat", tgl_clock.isChecked() ? "1" : "0");
		params.put("clookTime", tv_clock.getText().toString());
		params.put("clookweek", repeateSb.toString());

		MyApp.post("SetClook", "setclock", params, new MyResponseListener(this,
				new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// The server's reply text is shown to the user as an info message.
							String result = obj.optString("d");
							if (result != null) {
								showAppMsg(result, AppMsg.STYLE_INFO);
							}
						}
					}
				}));
	}

}
