/*
 * Application subclass that keeps a process-wide instance, a lazily built Volley request queue and
 * in-memory session values for the current account and its settings. onCreate must run first: it
 * stores the instance that getInstance, the static post helper and its error toasts depend on, and
 * it starts crash reporting. post wraps a map of string parameters into a JSON POST to
 * HttpConfig.WS_ADDR plus the method name. It tags the request through addToRequestQueue so
 * cancelPendingRequests can drop it, and on failure it hands the caller null before showing a
 * toast chosen from the error type. exit resets session fields without touching stored
 * preferences.
 */
package com.fenvoro.android;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyApp extends Application {
    public static final String TAG = "VolleyPatterns";
    /**
     * Created on first use by getRequestQueue and null until then, which is why
     * cancelPendingRequests checks it before cancelling.
     */
    private RequestQueue mRequestQueue;
    /**
     * Set in onCreate; getInstance returns null if it is called before the Application has been
     * created.
     */
    private static MyApp sInstance;
    
    /**
     * tsn and pwd cache preference values; null means not loaded yet, so the getter reads
     * preferences on its next call.
     */
    private String tsn;
    private String pwd;
    // 闹铃
    private int alarmIndex;
    // 讲话
    private int talkIndex;
    // 工作模式
    private int workIndex;

    private int clockIndex;

    /**
     * Starts as the same status string that exit restores.
     */
    private String onlineStatus = "\u79bb\u7ebf";

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    	CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    

    public static synchronized MyApp getInstance() {
        return sInstance;
    }

    /**
     * Builds the queue from the application context on the first call, so it is not tied to any
     * Activity, and returns that same queue afterwards.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so every untagged request shares one tag and
        // cancelPendingRequests(TAG) cancels them together.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Cancels the requests with that tag. The shared queue is started again after stopping, so
     * requests posted later are still sent.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
            mRequestQueue.stop();
            mRequestQueue.start();
        }
    }

    public String getTsn() {
        if (tsn == null) {
            // Reads once and caches the result. A missing key yields an empty string, which is
            // non-null, so preferences are not read again until setTsn(null) or exit clears the
            // field.
            tsn = getSharedPreferences("options", MODE_PRIVATE).getString("tsn", "");
        }
        return tsn;
    }

    /**
     * Changes only the in-memory value; nothing is written to preferences here.
     */
    public void setTsn(String tsn) {
        this.tsn = tsn;
    }

    public String getPwd() {
        if (pwd == null) {
            // Same lazy read as getTsn; exit does not clear this field, so the cached value stays
            // until setPwd changes it.
            pwd = getSharedPreferences("options", MODE_PRIVATE).getString("pwd", "");
        }
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getAlarmIndex() {
        return alarmIndex;
    }

    public void setAlarmIndex(int alarmIndex) {
        this.alarmIndex = alarmIndex;
    }

    public int getTalkIndex() {
        return talkIndex;
    }

    public void setTalkIndex(int talkIndex) {
        this.talkIndex = talkIndex;
    }

    public int getWorkIndex() {
        return workIndex;
    }

    public void setWorkIndex(int workIndex) {
        this.workIndex = workIndex;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public int getClockIndex() {
        return clockIndex;
    }

    public void setClockIndex(int clockIndex) {
        this.clockIndex = clockIndex;
    }
    
    public void exit(){
        // Clearing tsn makes the next getTsn reload it from preferences. The three indexes become
        // -1, while clockIndex and pwd keep their values.
        tsn = null;
        alarmIndex = -1;
        talkIndex = -1;
        workIndex = -1;
        onlineStatus = "\u79bb\u7ebf";
    }
    
    public static void post(final String method, String tag, Map<String, String> params,
            final MyResponseListener listener) {
        // Each map entry becomes a string member of the JSON body, so a map {tsn=A1} is sent as
        // {"tsn":"A1"}.
        final JSONObject jsonRequest = new JSONObject(params);
        Log.d("TT", "HttpHelper-->post method:" + method + " tag:" + tag + " params:" + jsonRequest);
        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.POST,
                HttpConfig.WS_ADDR + method,
                jsonRequest, listener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Callers receive null on every failure, before any toast, so their
                        // onResponse must treat null as an error.
                        listener.onResponse(null);
                        Log.e("TT", "poset onErrorResponse error:" + error.getMessage());
                        VolleyLog.e("Error: ", error.getMessage());
                        if (error instanceof TimeoutError) {
                            Toast.makeText(MyApp.getInstance(), R.string.timeout,
                                    Toast.LENGTH_SHORT).show();
                        } else if (error instanceof ServerError || error instanceof AuthFailureError) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                // Only these three codes try to show a message from the server;
                                // other status codes on ServerError or AuthFailureError end with
                                // no toast.
                                switch (response.statusCode) {
                                case 404:
                                case 422:
                                case 401:
                                    try {
                                        // server might return error like this:
                                        // { "error": "Could not find user with
                                        // api_token" }
                                        // Use "Gson" to parse the result:
                                        HashMap<String, String> result = new Gson().fromJson(new String(response.data),
                                                new TypeToken<HashMap<String, String>>() {
                                                }.getType());

                                        // A body that is not a flat JSON object of strings makes
                                        // fromJson throw, and the catch below only prints the
                                        // stack trace.
                                        if (result != null && result.containsKey("error")) {
                                            Toast.makeText(MyApp.getInstance(), result.get("error"),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
                            Toast.makeText(MyApp.getInstance(), R.string.no_internet,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                });

        // Set the default retry policy timeout: 10 seconds, retry count: 1
        jsonObjectReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // getInstance is needed because post is static; it relies on onCreate having already
        // stored the instance.
        getInstance().addToRequestQueue(jsonObjectReq, tag);
    }
    
}
