/*
 * Holds one associated-account row that Gson fills from a server reply. The field names, capitals
 * included, are the JSON keys, so renaming a field stops it being filled. AccountsActivity matches
 * rows by RelationTsn.
 */
package com.fenvoro.android.bean;

public class AccountEntity {

	private String Tsn;
	
	private String RelationTsn;
	
	private String PassWord;

	private int OnlineStatus;
	
	public String getTsn() {
		return Tsn;
	}

	public void setTsn(String tsn) {
		Tsn = tsn;
	}

	public String getRelationTsn() {
		return RelationTsn;
	}

	public void setRelationTsn(String relationTsn) {
		RelationTsn = relationTsn;
	}

	public String getPassWord() {
		return PassWord;
	}

	public void setPassWord(String passWord) {
		PassWord = passWord;
	}

	public int getOnlineStatus() {
		return OnlineStatus;
	}

	public void setOnlineStatus(int onlineStatus) {
		OnlineStatus = onlineStatus;
	}
}
