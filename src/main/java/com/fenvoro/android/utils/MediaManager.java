/*
 * playSound creates the single static MediaPlayer on first use, or resets the existing one. It
 * then prepares synchronously on the caller's thread and starts playback. pause and resume toggle
 * isPause, and release frees the player so the next playSound builds a fresh one.
 */
package com.fenvoro.android.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one sound file at a time through a single shared MediaPlayer.
 */
public class MediaManager {

	private static final String TAG = MediaManager.class.getSimpleName();

	private static MediaPlayer mMediaPlayer;

	/**
	 * True only between pause and the next resume, playSound or release. resume relies on it so it
	 * never starts an idle or unprepared player.
	 */
	private static boolean isPause;

	/**
	 * Stops whatever is playing and plays the file at path; listener is called when it ends.
	 */
	public static void playSound(String path, MediaPlayer.OnCompletionListener listener) {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Resets to idle so the next playSound can set a source. Returning false makes
					// MediaPlayer also call the completion listener.
					mp.reset();
					return false;
				}
			});
		} else {
			// Resetting stops the current sound before the new source is set.
			mMediaPlayer.reset();
		}
		isPause = false;
		try {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnCompletionListener(listener);
			mMediaPlayer.setDataSource(path);
			// Blocks until the file is ready, so playSound returns only after playback has started
			// or failed.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "play " + path + " failed", e);
			// Leaves the player idle, so a failed file does not block the next playSound call.
			mMediaPlayer.reset();
		}
	}

	public static void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			isPause = true;
		}
	}

	public static void resume() {
		if (mMediaPlayer != null && isPause) {
			mMediaPlayer.start();
			isPause = false;
		}
	}

	public static void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		isPause = false;
	}
}
