/*
 * Shows a full-width popup with two action buttons and a cancel button from an inflated layout.
 * The caller supplies the labels of the first two buttons and one click listener per button.
 * Nothing in this class dismisses the popup, so that is left to those listeners.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.fenvoro.android.R;

/**
 * 自定义Dialog，模拟contextMenu效果，显示一个操作列表。
 */
public class ContextMenuPopWindow extends PopupWindow {
    private View rootView;

    private Button btn_one;
    private Button btn_two;
    private Button btn_cancel;

    public ContextMenuPopWindow(Activity activity) {
        super(activity);

        /*
         * 绑定组件
         */
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.button_popwindow, null, false);
        btn_one = (Button) rootView.findViewById(R.id.btn_one);
        btn_two = (Button) rootView.findViewById(R.id.btn_two);
        btn_cancel = (Button) rootView.findViewById(R.id.btn_cancel);

        this.setContentView(rootView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
    }

    /**
     * Listeners go in order to the first, second and cancel buttons. Passing null clears that
     * button's listener.
     */
    public void setButtonsOnClickListener(View.OnClickListener btnOneClick,
            View.OnClickListener btnTwoClick, View.OnClickListener cancelBtnClick) {
        btn_one.setOnClickListener(btnOneClick);
        btn_two.setOnClickListener(btnTwoClick);
        btn_cancel.setOnClickListener(cancelBtnClick);
    }

    public void setButtonOneText(String text) {
        btn_one.setText(text);
    }

    public void setButtonTwoText(String text) {
        btn_two.setText(text);
    }
}
