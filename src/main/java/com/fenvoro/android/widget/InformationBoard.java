/*
 * Shows a tracker's status panel: online state, last online and locate times, battery level or
 * charging state, locate type, address and a counter. init inflates the layout into this view and
 * caches its children and a blink animation. Each setter then writes one value, and most start the
 * shared blink. The String setters for times and address skip null, while setLocateType needs a
 * non-null type.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoro.android.R;

import java.lang.ref.WeakReference;

/**
 * 自定义组件，组装电池组件(batteryView)，加上几个文本Text组件，显示追踪器一些运行数据，例如，静置次数统计，电池信息，在线状态，LBS回传地址等。
 */
public class InformationBoard extends RelativeLayout {
    private TextView tv_address; // 追踪器地址
    private TextView tv_status;
    private TextView tv_lastonline;
    private TextView tv_battery;
    private TextView tv_lastlocate;
    private TextView tv_locatetype;
    private TextView tv_counter;
    private ImageView iv_battery;
    private ImageView btn_locate;
    private BatteryView bv_battery;
    private Animation animBlink;

    /**
     * The context passed in must be an Activity, or the cast in each constructor throws. Calls to
     * get() assume the Activity is still alive.
     */
    private WeakReference<Activity> mActivity;

    public InformationBoard(Context context) {
        super(context);
        mActivity = new WeakReference<Activity>((Activity) context);
        init();
    }

    public InformationBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = new WeakReference<Activity>((Activity) context);
        init();
    }

    private void init() {
        // Inflating with attachToRoot true returns this view itself, so lookups on infoboard and
        // plain findViewById find the same children.
        View infoboard = LayoutInflater.from(mActivity.get()).inflate(
                R.layout.infoboard, this, true);
        animBlink = AnimationUtils.loadAnimation(mActivity.get(),
                R.anim.blink);

        tv_status = (TextView) infoboard.findViewById(R.id.tv_status);
        tv_lastonline = (TextView) infoboard.findViewById(R.id.tv_lastonline);
        tv_battery = (TextView) infoboard.findViewById(R.id.tv_battery);
        tv_lastlocate = (TextView) infoboard.findViewById(R.id.tv_lastlocate);
        tv_locatetype = (TextView) findViewById(R.id.tv_locatetype);
        tv_address = (TextView) infoboard.findViewById(R.id.tv_address);
        btn_locate = (ImageView) infoboard.findViewById(R.id.btn_locate);
        tv_counter = (TextView) infoboard.findViewById(R.id.tv_counter);
        iv_battery = (ImageView) infoboard.findViewById(R.id.iv_battery);
        bv_battery = (BatteryView) infoboard.findViewById(R.id.battery_view);
    }

    public void setOnlineStatus(String status) {
        tv_status.setText(status);
        tv_status.startAnimation(animBlink);
    }

    public void setLastOnlineTime(String time) {
        if (time != null) {
            tv_lastonline.setText(time);
            tv_lastonline.startAnimation(animBlink);
        }
    }

    public void setBattery(int battery) {
        // Values 0 to 100 only update the percentage text, e.g. 85 shows 85%. A value of -1 swaps
        // the drawn battery for the charging icon and label, and any other value is ignored.
        if (battery >= 0 && battery <= 100) { // 设置剩余电量
            tv_battery.setText(String.format("%d%%", battery));
            tv_battery.startAnimation(animBlink);
        } else if (battery == -1) { // 设置充电状态
            bv_battery.setVisibility(View.GONE);
            iv_battery.setVisibility(View.VISIBLE);
            iv_battery.setImageResource(R.drawable.ic_battery_charging);
            tv_battery.setText(R.string.charging);
            tv_battery.startAnimation(animBlink);
        }
    }

    public void setLastLocateTime(String time) {
        if (time != null) {
            tv_lastlocate.setText(time);
            tv_lastlocate.startAnimation(animBlink);
        }
    }

    public void setDefLocType() {
        tv_locatetype.setText(mActivity.get().getString(R.string.locate_type));
    }

    public void setLocateType(String type) {
        // Any type containing the satellite-positioning label gets the satellite suffix, and every
        // other type gets the LBS suffix. A null type throws NullPointerException.
        if (type.contains("卫星定位")) {
            tv_locatetype.setText(mActivity.get().getString(R.string.locate_type)
                    + mActivity.get().getString(R.string.satellite));
        } else {
            tv_locatetype.setText(mActivity.get().getString(R.string.locate_type)
                    + mActivity.get().getString(R.string.lbs));
        }
        tv_locatetype.startAnimation(animBlink);
    }

    public void setAddress(String address) {
        if (address != null) {
            tv_address.setText(address);
            tv_address.startAnimation(animBlink);
        }
    }

    public void setCounter(int counter) {
        if (tv_counter.getVisibility() == View.GONE) {
            tv_counter.setVisibility(View.VISIBLE);
        }
        // Zero-padded to three digits, e.g. 7 shows 007. Values of 1000 or more print in full.
        tv_counter.setText(String.format("%03d", counter));
    }

    public void setLocateButtonClickListener(OnClickListener listener) {
        btn_locate.setOnClickListener(listener);
    }
}
