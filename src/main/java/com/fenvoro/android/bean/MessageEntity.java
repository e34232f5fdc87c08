/*
 * Holds one alarm message from the pull reply, which Gson fills through the field names. Unlike
 * the other entities these are mostly lower-case, and they must match the JSON keys. The pull
 * service reads only ID and alarmStr. The other fields are kept as received.
 */
package com.fenvoro.android.bean;

public class MessageEntity {

	/**
	 * getPostAndroidAlarm joins these with commas to acknowledge a batch.
	 */
	private int ID;
	
	private int terminalId;
	
	private String tsn;
	
	private int alarmType;
	
	/**
	 * Only the first message's text in a batch becomes the notification body.
	 */
	private String alarmStr;
	
	private String date;
	
	private String gpsTime;
	
	private int enabled;
	
	private String geo;
	
	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public int getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(int terminalId) {
		this.terminalId = terminalId;
	}

	public String getTsn() {
		return tsn;
	}

	public void setTsn(String tsn) {
		this.tsn = tsn;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public String getAlarmStr() {
		return alarmStr;
	}

	public void setAlarmStr(String alarmStr) {
		this.alarmStr = alarmStr;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getGpsTime() {
		return gpsTime;
	}

	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}
}
