/*
 * Shows the heart-rate upload interval and lets the user change it. On create it fetches the
 * current value into a text view. The save button posts the text typed in the edit field, and a
 * non-empty reply shows a message and closes the screen.
 */
package com.fenvoro.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设置上传心率的间隔时间
 */
public class UploadHeartRateIntervalAty extends BaseActivity {

    private TextView tv_interval;
    private EditText et_heart_interval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_upload_heartrate_interval);
        tv_interval = (TextView) findViewById(R.id.tv_interval);
        et_heart_interval = (EditText) findViewById(R.id.et_heart_interval);
        getHeartRateInterval();
    }

    /**
     * Shows the raw "d" text of the reply as the current interval. An empty reply shows the
     * generic error and leaves the label as it was.
     */
    private void getHeartRateInterval() {
        HashMap<String, String> params = new HashMap<>();
        params.put("tsn", MyApp.getInstance().getTsn());
        MyApp.post("GetHearTime", "GetHearTime", params, new MyResponseListener(
                UploadHeartRateIntervalAty.this, new VolleyCallback() {
            @Override
            public void onResponse(JSONObject obj) {
                if (obj != null) {
                    String result = obj.optString("d");
                    if (!TextUtils.isEmpty(result)) {
                        tv_interval.setText(result);
                    } else {
                        String msg = getString(R.string.generic_error);
                        showAppMsg(msg, AppMsg.STYLE_ALERT);
                    }
                }
            }
        }));
    }

    private void saveHeartRateInterval() {
        // Only empty input is rejected, with a prompt and no request. Any other text, such as
        // "30", is sent as typed, with no number check here.
        String heart_interval = et_heart_interval.getText().toString();
        if (TextUtils.isEmpty(heart_interval)) {
            showAppMsg(getString(R.string.input_heart_rate_interval), AppMsg.STYLE_CONFIRM);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("tsn", MyApp.getInstance().getTsn());
        params.put("time", heart_interval);
        MyApp.post("SETHearTime", "SETHearTime", params, new MyResponseListener(
                UploadHeartRateIntervalAty.this, new VolleyCallback() {

            @Override
            public void onResponse(JSONObject obj) {
                if (obj != null) {
                    String result = obj.optString("d");
                    // Any text in "d" is shown and the screen closes, including a failure message
                    // from the server. On an empty reply the screen stays open.
                    if (!TextUtils.isEmpty(result)) {
                        showAppMsg(result, AppMsg.STYLE_INFO);
                        finish();
                    } else {
                        String msg = getString(R.string.generic_error);
                        showAppMsg(msg, AppMsg.STYLE_ALERT);
                    }
                }
            }
        }));
    }

    /**
     * Only btn_save has an action; taps on any other view id do nothing.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                saveHeartRateInterval();
                break;
            default:
                break;
        }
    }
}
