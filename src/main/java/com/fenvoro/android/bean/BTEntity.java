package com.fenvoro.android.bean;

/**
 * One Bluetooth device row: name, MAC address and the connection status text.
 */
public class BTEntity {

	public String name;

	public String address;

	public String status;

	public BTEntity(String name, String address, String status) {
		this.name = name;
		this.address = address;
		this.status = status;
	}
}
