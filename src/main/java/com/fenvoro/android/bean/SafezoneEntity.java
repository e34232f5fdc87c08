/*
 * Holds one safe-zone record as plain properties. Every field is a string except the int ID, and
 * Gson can fill them by their exact, capitalised names. The accessors do no checks.
 */
package com.fenvoro.android.bean;

public class SafezoneEntity {

	private int ID;
	
	private String Efname;
	
	private String Eptype;
	
	private String Loandlastr;
	
	private String Status;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getEfname() {
		return Efname;
	}

	public void setEfname(String efname) {
		Efname = efname;
	}

	public String getEptype() {
		return Eptype;
	}

	public void setEptype(String eptype) {
		Eptype = eptype;
	}

	public String getLoandlastr() {
		return Loandlastr;
	}

	public void setLoandlastr(String loandlastr) {
		Loandlastr = loandlastr;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}
}
