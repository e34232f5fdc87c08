/*
 * Provides a title bar with a back button, a title with an optional left icon, and an optional
 * action shown as text or an image. Both constructors need an Activity context, which the back
 * button finishes. The XML constructor inflates the layout through init and then applies the
 * title, icon and action attributes. setTitle and setAction change the same views at run time.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoro.android.R;

import java.lang.ref.WeakReference;

/**
 * 自定义actionbar组件，动态设置标题，图标，监听一些Button动作。
 */
public class MyActionBar extends RelativeLayout {
    private ImageButton btn_back; // 返回按键
    private TextView tv_title; // 操作标题
    private TextView tv_action; // 操作按键

    /**
     * The reference is weak so the bar does not keep the Activity alive. get() is used without a
     * null check in init, in the attribute reading and in the back button.
     */
    private WeakReference<Activity> mActivity;

    public MyActionBar(Context context) {
        super(context);
        mActivity = new WeakReference<Activity>((Activity) context);
        init(); // 控件绑定
    }

    public MyActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = new WeakReference<Activity>((Activity) context);
        init(); // 控件绑定

        // 组件初始化
        TypedArray ta = mActivity.get().obtainStyledAttributes(attrs,
                R.styleable.MyActionBar);
        // init has already run, so tv_title and tv_action exist for the attribute values read
        // below.
        String titleName = ta.getString(R.styleable.MyActionBar_title);
        Drawable titleImage = ta.getDrawable(R.styleable.MyActionBar_titleIcon);
        boolean showAction = ta.getBoolean(R.styleable.MyActionBar_showAction, false);
        if (titleName != null) {
            tv_title.setText(titleName);
        }
        if (titleImage != null) {
            // setCompoundDrawables draws nothing without bounds, so the icon is sized to its
            // minimum width and height.
            titleImage.setBounds(0, 0, titleImage.getMinimumWidth(),
                    titleImage.getMinimumHeight());
            tv_title.setCompoundDrawables(titleImage, null, null, null);
        }
        if (showAction) {
            // Type defaults to 1, which means text. 0 uses actionImage. Any other value
            // leaves the action as inflated.
            int type = ta.getInt(R.styleable.MyActionBar_actionType, 1);
            if (type == 0) { // 显示Image
                Drawable actionImage = ta.getDrawable(R.styleable.MyActionBar_actionImage);
                if (actionImage != null) {
                    actionImage.setBounds(0, 0, actionImage.getMinimumWidth(),
                            actionImage.getMinimumHeight());
                    tv_action.setCompoundDrawables(null, null, actionImage, null);
                }
            } else if (type == 1) { // 显示文字
                String actionText = ta.getString(R.styleable.MyActionBar_actionText);
                if (actionText != null) {
                    tv_action.setText(actionText);
                } else {
                    tv_action.setText(""); // 没有设置有效文字则默认不显示。
                }
            }

        } else {
            // Unless showAction is set to true in the layout, the action view is hidden.
            tv_action.setVisibility(View.GONE);
        }
        ta.recycle(); // 使用完成后释放资源
    }

    private void init() {
        View actionbar = LayoutInflater.from(mActivity.get()).inflate(
                R.layout.actionbar, this, true);
        tv_title = (TextView) actionbar.findViewById(R.id.tv_title);
        tv_action = (TextView) actionbar.findViewById(R.id.tv_action);
        btn_back = (ImageButton) actionbar.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.get().finish();
            }
        });
    }

    /**
     * Set the action bar title
     * 
     * @param titleResId
     *            title text resource id
     * @param imageResId
     *            image resource id(this image will shows left of title)
     */
    public void setTitle(int titleResId, int imageResId) {
        // Both resource ids must exist. The icon gets bounds from its minimum size, like the icon
        // read from XML.
        tv_title.setText(getResources().getString(titleResId));
        Drawable titleImage = getResources().getDrawable(imageResId);
        titleImage.setBounds(0, 0, titleImage.getMinimumWidth(),
                titleImage.getMinimumHeight());
        tv_title.setCompoundDrawables(titleImage, null, null, null);
    }

    public void setTitle(int titleResId) {
        tv_title.setText(getResources().getString(titleResId));
    }

    /**
     * TEXT loads a string resource. Any other type treats actionRes as a drawable, clears the text
     * and shows the image on the right. The listener replaces any earlier one.
     */
    public void setAction(ActionBarType type, int actionRes,
            OnClickListener listener) {
        if (type == ActionBarType.TEXT) {
            tv_action.setText(getResources().getString(actionRes));
        } else {
            tv_action.setText("");
            Drawable actionImage = getResources().getDrawable(actionRes);
            actionImage.setBounds(0, 0, actionImage.getMinimumWidth(),
                    actionImage.getMinimumHeight());
            tv_action.setCompoundDrawables(null, null, actionImage, null);
        }
        tv_action.setOnClickListener(listener);
    }

    /**
     * Works like the three-argument form but leaves the click listener as it was.
     */
    public void setAction(ActionBarType type, int actionRes) {
        if (type == ActionBarType.TEXT) {
            tv_action.setText(getResources().getString(actionRes));
        } else {
            tv_action.setText("");
            Drawable actionImage = getResources().getDrawable(actionRes);
            actionImage.setBounds(0, 0, actionImage.getMinimumWidth(),
                    actionImage.getMinimumHeight());
            tv_action.setCompoundDrawables(null, null, actionImage, null);
        }
    }

    public void setActionClickListener(OnClickListener listener) {
        tv_action.setOnClickListener(listener);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE, e.g. to show an action hidden because
     * showAction was false.
     */
    public void setActionVisibility(int visibility) {
        tv_action.setVisibility(visibility);
    }

    /**
     * Chooses whether setAction treats its resource id as a string (TEXT) or a drawable (IMAGE).
     */
    public enum ActionBarType {
        IMAGE, TEXT;
    }
}
