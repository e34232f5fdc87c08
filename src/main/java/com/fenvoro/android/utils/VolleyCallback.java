/*
 * Receives each JSON reply that MyResponseListener forwards while its Context is alive.
 */
package com.fenvoro.android.utils;

import org.json.JSONObject;

public interface VolleyCallback {
	public void onResponse(JSONObject response);
}
