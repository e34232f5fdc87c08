package com.fenvoro.android.bean;

/**
 * One recorded voice clip: its length in seconds and the file it was saved to.
 */
public class RecorderEntity {

	private float seconds;

	private String filePath;

	public RecorderEntity(float seconds, String filePath) {
		this.seconds = seconds;
		this.filePath = filePath;
	}

	public float getSeconds() {
		return seconds;
	}

	public String getFilePathString() {
		return filePath;
	}
}
