package com.fenvoro.android.ui;

import android.app.Activity;
import android.view.Gravity;

import com.fenvoro.android.widget.AppMsg;

/**
 * Common base of the app's screens; shows short coloured messages with AppMsg.
 */
public class BaseActivity extends Activity {

	/**
	 * Shows text at the top of the screen for a few seconds.
	 * @param style AppMsg.STYLE_ALERT, STYLE_CONFIRM or STYLE_INFO
	 */
	public void showAppMsg(String text, int style) {
		showAppMsg(text, style, Gravity.TOP);
	}

	/**
	 * Shows text at the given gravity (e.g. Gravity.CENTER) for a few seconds.
	 */
	public void showAppMsg(String text, int style, int gravity) {
		AppMsg.show(this, text, style, gravity);
	}
}
