/*
 * Shows the installed version and asks the server whether a newer package exists. The server gets
 * the version code, and a reply naming an .apk is kept in newAppUrl. Tapping the button then
 * either reports the app is current or passes that URL to AppUpgradeManager. Until the reply
 * arrives, newAppUrl stays null, so an early tap reports the app as current.
 */
package com.fenvoro.android.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.AppUpgradeManager;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

	private TextView tv_appversion;
	/**
	 * Null means no newer package is known.
	 */
	private String newAppUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		tv_appversion = (TextView) findViewById(R.id.tv_appverion);
		PackageManager manager;
		try {
			manager = getPackageManager();
			PackageInfo packInfo = manager.getPackageInfo(getPackageName(), 0);
			final String versionName = packInfo.versionName;
			final int versionCode = packInfo.versionCode;
			// Label plus the version name, such as "<app_version> V1.2".
			tv_appversion.setText(String.format("%s V%s", getResources()
					.getString(R.string.app_version), versionName));
			
			HashMap<String, String> params = new HashMap<String, String>();
			// The version code is sent as a decimal string, e.g. 12 becomes "12".
			params.put("currentVersion",""+versionCode);
			MyApp.post("ApkCheckUpdate", "detectNewApp",
					params, new MyResponseListener(this,
							new VolleyCallback() {
								@Override
								public void onResponse(JSONObject obj) {
									if (obj != null) {
										String result = obj.optString("d");
										// The check ignores case, so a URL ending ".APK" is
										// accepted. Any other reply leaves newAppUrl null.
										if (result != null && result.toLowerCase(Locale.CHINESE).endsWith(".apk")) {
											newAppUrl = result;
										}
									}
								}
							}));
			
		} catch (Exception e) {
			// Failures here include a missing package entry. The view then keeps its layout text
			// and no check is sent.
			Log.e("AboutActivity", e.getMessage());
		}
		
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_last_app:
			if (newAppUrl == null) {
				String msg = getString(R.string.is_last_app);
				showAppMsg(msg, AppMsg.STYLE_INFO);
				
			} else {
				AppUpgradeManager manager = new AppUpgradeManager(this, newAppUrl);
				manager.checkUpdate();
			}
			break;

		default:
			break;
		}
	}
}
