/*
 * Draws a small battery icon: an outlined body, a filled cap on the left and a fill bar sized by a
 * charge value. The constructor builds the paint and rectangles from the default sizes. setSize
 * rebuilds the body and cap, and setPower picks the colour, rebuilds the fill and asks for a
 * redraw. onDraw paints all three parts with the one shared Paint.
 */
package com.fenvoro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自定义控件，画一个电池出来。
 */
public class BatteryView extends View {
	/**
	 * Field initialisers run in order, so the two derived sizes below are computed from the
	 * starting values. setSize recomputes them.
	 */
	private float mPower = 0; // 当前电量
	/**
	 * Outline width. onDraw also shifts the whole drawing by this amount so the stroke is not cut
	 * off at the top and left.
	 */
	private float mBatteryStroke = 2;
	private float mBatteryHeight = 20; // 电池高度
	private float mBatteryWidth = 50; // 电池宽度
	private float mCapHeight = 10; // 电池正极高度
	private float mCapWidth = 5; // 电池正极宽度
	private float mPowerPadding = 2;
	/**
	 * With the defaults this is 20 - 2 - 2*2 = 14, and the width below is 50 - 2 - 4 = 44.
	 */
	private float mPowerHeight = mBatteryHeight - mBatteryStroke
			- mPowerPadding * 2;
	private float mPowerWidth = mBatteryWidth - mBatteryStroke - mPowerPadding
			* 2;

	private RectF mBatteryRect;
	private RectF mCapRect;
	private RectF mPowerRect;

	private Paint mPaint;

	public BatteryView(Context context) {
		this(context, null);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(mBatteryStroke);

		// The body starts where the cap ends. The cap is centred vertically, e.g. y 5 to 15 for
		// height 20 and cap height 10.
		mBatteryRect = new RectF(mCapWidth, 0, mBatteryWidth, mBatteryHeight);
		mCapRect = new RectF(0, (mBatteryHeight - mCapHeight) / 2, mCapWidth,
				(mBatteryHeight - mCapHeight) / 2 + mCapHeight);
		mPowerRect = new RectF(mCapWidth + mBatteryStroke / 2 + mPowerPadding
				+ mPowerWidth * ((100 - mPower) / 100), mPowerPadding
				+ mBatteryStroke / 2, mBatteryWidth - mPowerPadding * 2,
				mBatteryStroke / 2 + mPowerPadding + mPowerHeight);
	}

	/**
	 * 设置电池大小
	 * 
	 * @param BatteryHeight
	 *            高度
	 * @param BatteryWidth
	 *            宽度
	 */
	public void setSize(float BatteryHeight, float BatteryWidth) {
		this.mBatteryHeight = BatteryHeight;
		this.mBatteryWidth = BatteryWidth;
		mPowerHeight = mBatteryHeight - mBatteryStroke - mPowerPadding * 2;
		mPowerWidth = mBatteryWidth - mBatteryStroke - mPowerPadding * 2;
		mBatteryRect = new RectF(mCapWidth, 0, mBatteryWidth, mBatteryHeight);
		mCapRect = new RectF(0, (mBatteryHeight - mCapHeight) / 2, mCapWidth,
				(mBatteryHeight - mCapHeight) / 2 + mCapHeight);
		// Rebuilds the fill for the stored charge at the new sizes. The cap size stays as it was.
		setPower(mPower, null);
	}

	/**
	 * 画电池
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(mBatteryStroke, mBatteryStroke);
		// 画背景
		mPaint.setStyle(Style.STROKE);
		// The stroke width is reset on every draw because the fill step below sets it to 1.
		mPaint.setStrokeWidth(mBatteryStroke);
		canvas.drawRoundRect(mBatteryRect, 2, 2, mPaint);
		// 画正极
		mPaint.setStyle(Style.FILL);
		canvas.drawRoundRect(mCapRect, 2, 2, mPaint);
		// 画电量
		canvas.translate(mPowerPadding, 0);
		mPaint.setStrokeWidth(1);
		canvas.drawRect(mPowerRect, mPaint);
		canvas.restore();
	}

	/**
	 * 设置电池电量
	 * 
	 * @param power
	 *            电量值
	 * @param powerText
	 *            电量文本
	 */
	public void setPower(float power, String powerText) {
		this.mPower = power;
		if (mPower > 100)
			mPower = 100;
		// Red covers 0 to 20, white covers values above 20 and blue is exactly -1. Any other
		// negative value keeps the previous colour but still sets the bar width.
		if (mPower >= 0 && mPower <= 20) {
			mPaint.setColor(Color.RED);
		} else if (mPower > 20) {
			mPaint.setColor(Color.WHITE);
		} else if (mPower == -1) {
			mPaint.setColor(Color.BLUE);
		}

		// 计算电量
		mPowerRect = new RectF(mBatteryWidth - mPowerPadding * 2
				- mPowerWidth * mPower / 100, mPowerPadding + mBatteryStroke
				/ 2, mBatteryWidth - mPowerPadding * 2, mBatteryStroke / 2
				+ mPowerPadding + mPowerHeight);
		invalidate();
	}
}
