/*
 * Cycles a TextView through a list of strings every 500 ms and keeps the view disabled while it
 * runs. Three strings, for example, show as 0, 1, 2, 0 and so on. A Timer thread fires each tick
 * and posts the text change to the view's thread, so index is read and written only there.
 * stopAnimation restores the original text, re-enables the view and discards the timer, and
 * startAnimation creates a new timer when needed. Calling startAnimation twice without a stop
 * schedules a second task that advances the same index.
 */
package com.fenvoro.android.utils;

import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TypeTextAnimation {
	private WeakReference<TextView> mTextView;
	private String mDefaultText;
	private String[] mAnimStrs;
	private Timer mTimer;
	private int index;

	public TypeTextAnimation(TextView tv, String originalStr, String[] animStrs) {
		this.mTextView = new WeakReference<TextView>(tv);
		this.mDefaultText = originalStr;
		this.mAnimStrs = animStrs;
		this.mTimer = new Timer();
		this.index = 0;
	}

	public void startAnimation() {
		if (mTextView.get() != null) {
			mTextView.get().setEnabled(false);

			if (mAnimStrs.length != 0) {
				final int len = mAnimStrs.length;
				// stopAnimation cancels and drops the timer, so a new start needs a new one.
				if (mTimer == null) {
					mTimer = new Timer();
				}
				mTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							if (mTextView.get() != null) {
								mTextView.get().post(new Runnable() {
									@Override
									public void run() {
										if (index == len) {
											index = 0;
										} 
										
										mTextView.get().setText(
												mAnimStrs[index]);
										index++;
									}
								});
							}
						}
					}, 0, 500);
			}

		}
	}

	public void stopAnimation() {
		if (mTextView.get() != null) {
			mTextView.get().setEnabled(true);
			mTextView.get().setText(mDefaultText);
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
	}

}
