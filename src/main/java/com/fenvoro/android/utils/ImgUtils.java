package com.fenvoro.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.fenvoro.android.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores and loads images per device: each image is a PNG named after the tsn in the cache folder
 * for its type (e.g. "portrait").
 */
public class ImgUtils {

	private static final String TAG = ImgUtils.class.getSimpleName();

	/**
	 * @return the image saved for this type and tsn, or null if there is none
	 */
	public static Bitmap getLocalImage(String type, String tsn) {
		File file = getImageFile(type, tsn);
		if (file == null || !file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Saves the bitmap as the image for this type and tsn, replacing any earlier one. Failures
	 * are logged and leave nothing saved.
	 */
	public static void saveImage2Sdcard(Bitmap bitmap, String type, String tsn) {
		File file = getImageFile(type, tsn);
		if (bitmap == null || file == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "save image failed", e);
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed", e);
				}
			}
		}
	}

	private static File getImageFile(String type, String tsn) {
		String dir = SdCacheDirUtils.getSdCacheDir(type);
		if (TextUtils.isEmpty(dir)) {
			// No SD card: fall back to the app's own cache folder.
			if (MyApp.getInstance() == null) {
				return null;
			}
			File cacheDir = new File(MyApp.getInstance().getCacheDir(), type);
			if (!cacheDir.exists() && !cacheDir.mkdirs()) {
				return null;
			}
			dir = cacheDir.getAbsolutePath();
		}
		return new File(dir, tsn + ".png");
	}
}
