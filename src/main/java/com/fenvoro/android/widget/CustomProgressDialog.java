/*
 * Builds a progress dialog in code. create makes the dialog and drops its title bar. It lays out
 * an indeterminate spinner and a message side by side on a white padded panel, then sets the
 * cancel behaviour. The public constructor on its own sets no content view; create does all of the
 * setup.
 */
package com.fenvoro.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small dialog with a spinning ProgressBar and a message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	/**
	 * @param message text shown beside the spinner
	 * @param cancelable whether back (and a touch outside) cancels the dialog
	 * @param cancelListener called on cancel; may be null
	 */
	public static CustomProgressDialog create(Context context, String message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 16dp converted to pixels for the display's density. It is used around the panel and as
		// the gap between the spinner and the text.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(Color.WHITE);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvMessage = new TextView(context);
		tvMessage.setText(message);
		tvMessage.setTextColor(Color.BLACK);
		tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvMessage.setPadding(padding, 0, 0, 0);
		layout.addView(tvMessage, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		// A touch outside never cancels, whatever cancelable is. Back cancels only when cancelable
		// is true, and cancelListener is then called.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
