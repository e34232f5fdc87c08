package com.fenvoro.android.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import com.fenvoro.android.utils.SdCacheDirUtils;

import java.io.File;
import java.util.UUID;

/**
 * Hold-to-talk button: pressing starts recording from the microphone into a new AMR file, releasing
 * stops it and reports the clip's length in seconds and its file path to the listener. A touch that
 * is cancelled, or a recording that fails, discards the file and reports nothing.
 */
public class AudioRecorderButton extends Button {

	private static final String TAG = AudioRecorderButton.class.getSimpleName();

	private static final String TEXT_NORMAL = "按住 说话";
	private static final String TEXT_RECORDING = "松开 结束";

	/**
	 * Called on the main thread when a recording ends normally.
	 */
	public interface AudioFinishRecorderListener {
		void onFinish(float seconds, String filePath);
	}

	private AudioFinishRecorderListener mListener;
	private MediaRecorder mRecorder;
	private String mFilePath;
	private long mStartTime;
	private boolean isRecording;

	public AudioRecorderButton(Context context) {
		super(context);
		setText(TEXT_NORMAL);
	}

	public AudioRecorderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(TEXT_NORMAL);
	}

	public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecording();
			break;
		case MotionEvent.ACTION_UP:
			finishRecording(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			finishRecording(false);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		finishRecording(false);
		super.onDetachedFromWindow();
	}

	private void startRecording() {
		if (isRecording) {
			return;
		}
		String dir = SdCacheDirUtils.getSdCacheDir("voice");
		if (TextUtils.isEmpty(dir)) {
			// No SD card: record into the app's own cache folder instead.
			dir = getContext().getCacheDir().getAbsolutePath();
		}
		mFilePath = new File(dir, UUID.randomUUID().toString() + ".amr").getAbsolutePath();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFilePath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "start recording failed", e);
			releaseRecorder();
			new File(mFilePath).delete();
			setText(TEXT_NORMAL);
			return;
		}
		mStartTime = SystemClock.elapsedRealtime();
		isRecording = true;
		setText(TEXT_RECORDING);
	}

	/**
	 * @param keep false discards the clip without calling the listener
	 */
	private void finishRecording(boolean keep) {
		if (!isRecording) {
			return;
		}
		isRecording = false;
		float seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000f;
		boolean stopped = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when no audio was captured, e.g. a very short press.
			Log.e(TAG, "stop recording failed", e);
			stopped = false;
		}
		releaseRecorder();
		setText(TEXT_NORMAL);

		if (keep && stopped && mListener != null) {
			mListener.onFinish(seconds, mFilePath);
		} else {
			new File(mFilePath).delete();
		}
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			try {
				mRecorder.reset();
				mRecorder.release();
			} catch (Exception e) {
				Log.e(TAG, "release recorder failed", e);
			}
			mRecorder = null;
		}
	}
}
