/*
 * Draws the view's drawable cropped to a circle. onDraw turns the drawable into a bitmap through
 * toBitmap. It then scales and centres that bitmap with a shader matrix so it covers the padded
 * content box, and paints a circle whose radius is half the box's shorter side. The paint and
 * matrix are reused across draws, while a new shader is built on each draw.
 */
package com.fenvoro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image cropped to a circle: the image is scaled to fill the view
 * (centre crop) and painted through a BitmapShader.
 */
public class CircleImageView extends ImageView {

	/**
	 * Anti-aliased so the circle's edge is smoothed; its shader is replaced on every draw.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused on each draw; setScale resets it before the translation is added.
	 */
	private final Matrix mMatrix = new Matrix();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Content box inside the padding. Nothing is drawn when the box has no area or there is no
		// drawable.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		Bitmap bitmap = toBitmap(drawable, width, height);
		// Empty bitmaps are skipped, since the scale below divides by the bitmap's size.
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return;
		}

		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Centre-crop scale: the larger ratio makes both sides cover the box. Example: a 200x100
		// box and a 50x50 bitmap give max(4, 2) = 4, so the image becomes 200x200.
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Centres the scaled image in the box. In the example, dx is the left padding and dy is
		// the top padding minus 50, so 50 pixels are cut from the top and 50 from the bottom.
		float dx = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
		float dy = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(dx, dy);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);

		// The circle fits the shorter side. In the example the radius is 50, so the circle touches
		// the box's top and bottom.
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, mPaint);
	}

	/**
	 * A BitmapDrawable gives its own bitmap. Any other drawable is rendered at its intrinsic size,
	 * and each side it reports as zero or negative falls back to the content box.
	 */
	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
