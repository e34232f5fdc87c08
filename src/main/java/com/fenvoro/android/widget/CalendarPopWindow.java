/*
 * Shows a popup with a spinner-style DatePicker limited to the 30 days up to now, and keeps the
 * picked day as a yyyy-MM-dd string. The constructor seeds the string with today and updates it
 * from the picker's change listener. Callers attach the save button's listener and read
 * getSelectedDay from it.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.PopupWindow;

import com.fenvoro.android.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 自定义Dialog，弹出一个日历选择框，使用了系统的DatePicker，自动匹配当前的语言。
 */
public class CalendarPopWindow extends PopupWindow {
    private View rootView;

    private Button btn_save;
    private DatePicker datepicker;
    private Activity mActivity;
    private String date; //选择的日期

    public CalendarPopWindow(Activity activity) {
        super(activity);
        this.mActivity = activity;
        /*
         * 绑定组件
         */
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.calendar, null, false);
        btn_save = (Button) rootView.findViewById(R.id.btn_save);
        datepicker = (DatePicker) rootView.findViewById(R.id.datepicker);

        //初始化日期
        Calendar c = Calendar.getInstance(Locale.getDefault());
        // Calendar.MONTH counts from 0, hence the +1, e.g. March gives 2 and is written as 03.
        date = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));

        datepicker.setCalendarViewShown(false); // 不需要日历视图
        datepicker.setMaxDate(c.getTimeInMillis()); //最晚为当前时间
        // The l suffix makes the product a long, because 30 days is 2,592,000,000 ms, which is
        // more than an int holds.
        datepicker.setMinDate(c.getTimeInMillis()-30l*24*60*60*1000); // 往前最多30天

        datepicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker dp, int year,
                            int month, int day) {
                        date = String.format("%04d-%02d-%02d", year, month+1, day);
                    }
                });

        this.setContentView(rootView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
    }

    /**
     * 返回选择的日期
     * 
     * @return 以"yyyy-MM-dd"形式返回
     */
    public String getSelectedDay() {
        // Returns today's date until the user changes the picker.
        return date;
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        btn_save.setOnClickListener(listener);
    }
}
