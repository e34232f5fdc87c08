/*
 * Holds one location report that Gson builds from a reply's JSON text through fromJson, while each
 * getter and setter reads or writes one field. The field names, capitals included, are the JSON
 * keys, so renaming a field stops Gson filling it.
 */
package com.fenvoro.android.bean;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class LocationEntity {

	/**
	 * The location in a reply's text, or null when the text is not a location object (such as a
	 * plain message).
	 */
	public static LocationEntity fromJson(String text) {
		try {
			// Keys with no matching field are skipped, and fields with no key keep their defaults
			// (0 or null), so a JSON object of another shape still yields a non-null entity. A
			// null text gives null.
			return new Gson().fromJson(text, LocationEntity.class);
		} catch (JsonSyntaxException e) {
			// Text that is not a JSON object, for example plain words, ends up here. The trace is
			// printed and null is returned, so every caller must check for null.
			e.printStackTrace();
			return null;
		}
	}

	private int Id;
	
	private String Tsn;
	
	/**
	 * Both times stay as the strings received. Nothing here parses or checks them.
	 */
	private String GPSTime;
	
	private String OnlineTime;
	
	private String Status;

	private double GLo;
	
	private double GLa;
	
	private double Lo;
	
	private double La;
	
	private String GeoInfo;
	
	private String IsOnline;
	
	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getTsn() {
		return Tsn;
	}

	public void setTsn(String tsn) {
		Tsn = tsn;
	}

	public String getGPSTime() {
		return GPSTime;
	}

	public void setGPSTime(String gPSTime) {
		GPSTime = gPSTime;
	}

	public String getOnlineTime() {
		return OnlineTime;
	}

	public void setOnlineTime(String time) {
		OnlineTime = time;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public double getGLo() {
		return GLo;
	}

	public void setGLo(double gLo) {
		GLo = gLo;
	}

	public double getGLa() {
		return GLa;
	}

	public void setGLa(double gLa) {
		GLa = gLa;
	}

	public double getLo() {
		return Lo;
	}

	public void setLo(double lo) {
		Lo = lo;
	}

	public double getLa() {
		return La;
	}

	public void setLa(double la) {
		La = la;
	}

	public String getGeoInfo() {
		return GeoInfo;
	}

	public void setGeoInfo(String geoInfo) {
		GeoInfo = geoInfo;
	}

	public String getIsOnline() {
		return IsOnline;
	}

	public void setIsOnline(String isOnline) {
		IsOnline = isOnline;
	}
}
