/*
 * Holds one route's elapsed time, start and end times, endpoints and coordinates as raw strings.
 * There is one getter and setter per field, and nothing is parsed or checked here.
 */
package com.fenvoro.android.bean;

/**
 * One recorded route as parsed by Gson; the field names match the reply keys exactly.
 */
public class RouteEntity {

	/**
	 * Gson matches these capitalised names, so renaming a field leaves it null after parsing.
	 */
	private String ElapsedTime;

	private String StartTime;

	private String EndTime;

	/**
	 * "origin:end"
	 */
	private String Location;

	private String Coordinates;

	public String getElapsedTime() {
		return ElapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		ElapsedTime = elapsedTime;
	}

	public String getStartTime() {
		return StartTime;
	}

	public void setStartTime(String startTime) {
		StartTime = startTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public void setEndTime(String endTime) {
		EndTime = endTime;
	}

	public String getLocation() {
		return Location;
	}

	public void setLocation(String location) {
		Location = location;
	}

	public String getCoordinates() {
		return Coordinates;
	}

	public void setCoordinates(String coordinates) {
		Coordinates = coordinates;
	}
}
