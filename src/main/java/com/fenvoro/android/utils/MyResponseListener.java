/*
 * Adapts a Volley JSON listener to a VolleyCallback while holding its Context only weakly, so a
 * pending request does not keep a closed activity alive. Non-null replies are forwarded only while
 * the Context is still reachable. Once the Context has been collected, the callback reference is
 * dropped and later replies are ignored.
 */
package com.fenvoro.android.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MyResponseListener implements Response.Listener<JSONObject> {
	
	private final WeakReference<Context> activityWeakReference;  
	private VolleyCallback mCallback;
	
	public MyResponseListener(Context context, VolleyCallback callback){
		activityWeakReference = new WeakReference<Context>(context);
		this.mCallback = callback;
	}

	@Override
	public void onResponse(JSONObject jsonObject) {
		Context act = activityWeakReference.get();
		if (act != null) {
			if(jsonObject != null){
				Log.d("TT", act.toString() + "   " + jsonObject.toString());
				this.mCallback.onResponse(jsonObject);
			}			
		} else {
			mCallback = null;
		}		
	}

}
