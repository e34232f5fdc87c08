/*
 * Shows and edits up to three guardian entries, each a name and phone pair, for the device
 * identified by the app's tsn. On create it builds the views in a read-only state, then fetches
 * phones and names with two separate requests. The action bar toggles the shared isEditing flag,
 * which setViewsVisibility turns into enabled fields and visible clear and save buttons. Save
 * leaves edit mode and posts phones and names as two independent requests, and each reply is shown
 * as a message.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;
import com.fenvoro.android.widget.MyActionBar;

import java.util.HashMap;

import org.json.JSONObject;

public class GuardianActivity extends BaseActivity {
	private MyActionBar myActionbar;
	private Button btn_save;
	private EditText txt_name1, txt_name2, txt_name3, txt_phone1, txt_phone2, txt_phone3;
	private ImageButton btn_close1, btn_close2, btn_close3;
	/**
	 * Shared edit-mode flag: the action bar toggle sets it, save clears it, and the clear buttons
	 * read it. It starts false, and setViewsVisibility keeps the views in step with it.
	 */
	private boolean isEditing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guardian);

		initViews();
		initData();
	}

	/**
	 * 初始化View的方法
	 */
	private void initViews() {
		myActionbar = (MyActionBar) findViewById(R.id.myActionbar);
		myActionbar.setActionClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String onlineStatus = MyApp.getInstance().getOnlineStatus();
				// One offline status value blocks editing and shows an alert instead; a null
				// status counts as online and allows the toggle.
				if (onlineStatus != null && onlineStatus.equals("离线")) {
					String info = getString(R.string.unable_set_guardian);
					showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
				} else {
					// The flag is flipped and applied together so the flag and the field states
					// never disagree.
					isEditing = !isEditing;
					setViewsVisibility(isEditing);
				}
			}
		});

		isEditing = false;
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode ends before the requests go out, so the fields lock even when a save
				// is rejected.
				isEditing = false;
				setViewsVisibility(isEditing);
				// The two saves do not depend on each other: the names are posted even when
				// saveGuardians rejects the phone numbers and sends nothing.
				saveGuardians();
				saveGuardianNames();
			}
		});

		txt_name1 = (EditText) findViewById(R.id.txt_name1);
		txt_name2 = (EditText) findViewById(R.id.txt_name2);
		txt_name3 = (EditText) findViewById(R.id.txt_name3);
		txt_phone1 = (EditText) findViewById(R.id.txt_phone1);
		txt_phone2 = (EditText) findViewById(R.id.txt_phone2);
		txt_phone3 = (EditText) findViewById(R.id.txt_phone3);
		btn_close1 = (ImageButton) findViewById(R.id.btn_close1);
		btn_close1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing works only in edit mode; outside it, setViewsVisibility also hides
				// these buttons.
				if (isEditing) {
					txt_name1.setText("");
					txt_phone1.setText("");
				}
			}
		});
		btn_close2 = (ImageButton) findViewById(R.id.btn_close2);
		btn_close2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditing) {
					txt_name2.setText("");
					txt_phone2.setText("");
				}
			}
		});
		btn_close3 = (ImageButton) findViewById(R.id.btn_close3);
		btn_close3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditing) {
					txt_name3.setText("");
					txt_phone3.setText("");
				}
			}
		});
		// The screen starts read-only, with the action bar shown and the clear and save buttons
		// hidden, matching isEditing being false.
		setViewsVisibility(false);
	}

	/**
	 * 初始化参数的方法
	 */
	private void initData() {
		// 获取守护号码
		HashMap<String, String> params = new HashMap<String, String>();
		// The names request below reuses this params map. The two replies may arrive in either
		// order and fill separate fields.
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GetSosByTSN", "getguardian", params, new MyResponseListener(this, new VolleyCallback() {
			@Override
			public void onResponse(JSONObject result) {
				if (result != null) {
					String d = result.optString("d");
					// A JSON null arrives from optString as the text "null", which must not be
					// shown as a number.
					if (d != null && !d.equals("null")) {
						// A missing field gives "" and blanks the first phone. Split drops
						// trailing empty parts, so "a,b," fills only two slots. Entries after the
						// third are ignored, and slots with no entry keep their text.
						String[] nums = d.split(",");
						for (int i = 0; i < nums.length; i++) {
							if (i == 0) {
								txt_phone1.setText(nums[0]);
							} else if (i == 1) {
								txt_phone2.setText(nums[1]);
							} else if (i == 2) {
								txt_phone3.setText(nums[2]);
							}
						}
					}
				}
			}
		}));

		// 获取守护号码对应的成员名称
		MyApp.post("GetSosName", "getguardianame", params, new MyResponseListener(this, new VolleyCallback() {
			@Override
			public void onResponse(JSONObject result) {
				if (result != null) {
					String d = result.optString("d");
					if (d != null && !d.equals("null")) {
						// Names are parsed like the phone list, so the name at position i sits
						// beside phone i. An empty middle entry, as in "A,,C", blanks the second
						// name.
						String[] names = d.split(",");
						for (int i = 0; i < names.length; i++) {
							if (i == 0) {
								txt_name1.setText(names[0]);
							} else if (i == 1) {
								txt_name2.setText(names[1]);
							} else if (i == 2) {
								txt_name3.setText(names[2]);
							}
						}
					}
				}
			}
		}));
	}

	/**
	 * 根据编辑状态，设置View的状态
	 * 
	 * @param isEditing 是否是编辑状态
	 */
	private void setViewsVisibility(boolean isEditing) {
		// Editing hides the action bar toggle, which leaves save as the on-screen way back to
		// read-only. setFocusableInTouchMode is paired with setEnabled so locked fields cannot
		// take focus by touch.
		if (isEditing) {
			myActionbar.setActionVisibility(View.GONE);
			txt_name1.setEnabled(true);
			txt_name1.setFocusableInTouchMode(true);
			txt_name2.setEnabled(true);
			txt_name2.setFocusableInTouchMode(true);
			txt_name3.setEnabled(true);
			txt_name3.setFocusableInTouchMode(true);
			txt_phone1.setEnabled(true);
			txt_phone1.setFocusableInTouchMode(true);
			txt_phone2.setEnabled(true);
			txt_phone2.setFocusableInTouchMode(true);
			txt_phone3.setEnabled(true);
			txt_phone3.setFocusableInTouchMode(true);
			btn_close1.setVisibility(View.VISIBLE);
			btn_close2.setVisibility(View.VISIBLE);
			btn_close3.setVisibility(View.VISIBLE);
			btn_save.setVisibility(View.VISIBLE);
		} else {
			myActionbar.setActionVisibility(View.VISIBLE);
			txt_name1.setEnabled(false);
			txt_name1.setFocusableInTouchMode(false);
			txt_name2.setEnabled(false);
			txt_name2.setFocusableInTouchMode(false);
			txt_name3.setEnabled(false);
			txt_name3.setFocusableInTouchMode(false);
			txt_phone1.setEnabled(false);
			txt_phone1.setFocusableInTouchMode(false);
			txt_phone2.setEnabled(false);
			txt_phone2.setFocusableInTouchMode(false);
			txt_phone3.setEnabled(false);
			txt_phone3.setFocusableInTouchMode(false);
			btn_close1.setVisibility(View.GONE);
			btn_close2.setVisibility(View.GONE);
			btn_close3.setVisibility(View.GONE);
			btn_save.setVisibility(View.GONE);
		}
	}

	/**
	 * 保存守护号码
	 */
	private void saveGuardians() {
		String sos1 = txt_phone1.getText().toString().trim();
		String sos2 = txt_phone2.getText().toString().trim();
		String sos3 = txt_phone3.getText().toString().trim();

		// At least one of the three numbers must pass isMobileNO. The others are sent as typed,
		// blank or not, so "", a valid number and "12" still go through.
		if (!PhoneUtils.isMobileNO(sos1) && !PhoneUtils.isMobileNO(sos2) && !PhoneUtils.isMobileNO(sos3)) {
			String msg = getString(R.string.required_one_guardian_lessest);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			params.put("sos1", sos1);
			params.put("sos2", sos2);
			params.put("sos3", sos3);
			MyApp.post("NewsSOSPhone", "saveguardian", params, new MyResponseListener(this, new VolleyCallback() {
				@Override
				public void onResponse(JSONObject result) {
					if (result != null) {
						String d = result.optString("d");
						// A non-empty reply text is shown as info, an empty or missing d gives the
						// generic error, and a null result shows nothing.
						if (!TextUtils.isEmpty(d)) {
							showAppMsg(d, AppMsg.STYLE_INFO);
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
	 * 保存守护号码对应的成员名称
	 */
	private void saveGuardianNames() {
		String name1 = txt_name1.getText().toString().trim();
		String name2 = txt_name2.getText().toString().trim();
		String name3 = txt_name3.getText().toString().trim();
		// Names are joined in slot order with a comma after each, then the last comma is removed.
		// There are always three entries, so the builder is never empty at that point; for example
		// "A", "", "C" gives "A,,C," and then "A,,C".
		String[] names = new String[] { name1, name2, name3 };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			sb.append(names[i]);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("strSosName", sb.toString());
		MyApp.post("SetSosName", "saveguardianames", params, new MyResponseListener(this, new VolleyCallback() {
			@Override
			public void onResponse(JSONObject result) {
				if (result != null) {
					String d = result.optString("d");
					if (!TextUtils.isEmpty(d)) {
						showAppMsg(d, AppMsg.STYLE_INFO);
					} else {
						String msg = getString(R.string.generic_error);
						showAppMsg(msg, AppMsg.STYLE_ALERT);
					}
				}
			}
		}));
	}
}
