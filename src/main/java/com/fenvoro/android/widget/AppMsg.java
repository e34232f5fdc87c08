package com.fenvoro.android.widget;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a short coloured message over the activity's content for a few seconds. The message is a
 * TextView added to the content FrameLayout and removed again after DURATION ms; a new message
 * replaces the one still showing.
 */
public class AppMsg {

	public static final int STYLE_ALERT = 0;

	public static final int STYLE_CONFIRM = 1;

	public static final int STYLE_INFO = 2;

	/** How long a message stays, in milliseconds. */
	public static final int DURATION = 3000;

	private static final String TAG_APPMSG = "AppMsg";

	public static void show(Activity activity, String text, int style, int gravity) {
		View content = activity.findViewById(android.R.id.content);
		if (!(content instanceof ViewGroup)) {
			return;
		}
		final ViewGroup parent = (ViewGroup) content;

		// Only one message at a time: the previous one goes away.
		View old = parent.findViewWithTag(TAG_APPMSG);
		if (old != null && old.getParent() == parent) {
			parent.removeView(old);
		}

		final TextView msgView = new TextView(activity);
		msgView.setTag(TAG_APPMSG);
		msgView.setText(text);
		msgView.setTextColor(Color.WHITE);
		msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		msgView.setGravity(Gravity.CENTER);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				activity.getResources().getDisplayMetrics());
		msgView.setPadding(padding, padding, padding, padding);
		msgView.setBackgroundColor(getColor(style));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
		parent.addView(msgView, params);

		msgView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (msgView.getParent() == parent) {
					parent.removeView(msgView);
				}
			}
		}, DURATION);
	}

	private static int getColor(int style) {
		switch (style) {
		case STYLE_ALERT:
			return 0xffff4444; // red
		case STYLE_CONFIRM:
			return 0xff669900; // green
		case STYLE_INFO:
		default:
			return 0xff0099cc; // blue
		}
	}
}
