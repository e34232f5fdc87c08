/*
 * checkUpdate's dialog calls startDownload on yes. startDownload shows a cancelable progress
 * dialog and starts a thread running download, which streams the url into update.apk and posts
 * percent updates through a main-looper Handler. A final posted runnable dismisses the dialog and
 * then either installs the file or deletes it. The volatile cancelled flag is the only state the
 * dialog's cancel listener shares with the download thread.
 */
package com.fenvoro.android.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks whether to update, then downloads the new apk in a background thread with a progress
 * dialog and hands it to the package installer.
 */
public class AppUpgradeManager {

	private static final String TAG = AppUpgradeManager.class.getSimpleName();

	/**
	 * Each download overwrites this one fixed file name.
	 */
	private static final String APK_NAME = "update.apk";

	private Context mContext;
	private String mApkUrl;
	private ProgressDialog mProgressDialog;
	/**
	 * Bound to the main looper, so runnables posted from the download thread update the dialog and
	 * show Toasts on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, so a cancel set on the main thread is seen by the download loop at its next check.
	 */
	private volatile boolean cancelled;

	public AppUpgradeManager(Context context, String apkUrl) {
		mContext = context;
		mApkUrl = apkUrl;
	}

	/**
	 * Shows the "update now?" dialog; yes starts the download.
	 */
	public void checkUpdate() {
		new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage("发现新版本，是否立即更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startDownload();
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	private void startDownload() {
		String dir = SdCacheDirUtils.getSdCacheDir("apk");
		// An empty path means there is no cache folder, so the method stops before any dialog or
		// thread starts.
		if (TextUtils.isEmpty(dir)) {
			Toast.makeText(mContext, "未检测到SD卡，无法下载", Toast.LENGTH_SHORT).show();
			return;
		}
		final File apkFile = new File(dir, APK_NAME);

		// Reset on every run, so a cancel from an earlier download does not stop this one at once.
		cancelled = false;
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("正在下载");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		// Outside touches are ignored, while the back key still cancels and fires the listener
		// below.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		});
		mProgressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				download(apkFile);
			}
		}).start();
	}

	/**
	 * Runs on the download thread.
	 */
	private void download(final File apkFile) {
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		boolean ok = false;
		try {
			conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length. The percent branch is then skipped and
			// the bar stays at 0.
			int total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apkFile);
			byte[] buffer = new byte[4096];
			int count = 0;
			int lastPercent = -1;
			int len;
			// The flag is checked before each read, so a cancel takes effect after at most one
			// more 4096-byte block.
			while (!cancelled && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				if (total > 0) {
					// For example, 500000 bytes of 2000000 gives 50000000 / 2000000 = 25. The 100L
					// makes the product a long, so it cannot overflow int on large files.
					final int percent = (int) (count * 100L / total);
					// Posting only on change caps the UI posts at about 101, whatever the file
					// size.
					if (percent != lastPercent) {
						lastPercent = percent;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mProgressDialog != null) {
									mProgressDialog.setProgress(percent);
								}
							}
						});
					}
				}
			}
			out.flush();
			// If a cancel arrives after the last read, the complete file is still treated as a
			// failure and deleted.
			ok = !cancelled;
		} catch (Exception e) {
			Log.e(TAG, "download " + mApkUrl + " failed", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "close failed", e);
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Copied into a final local so the posted runnable can read it.
		final boolean success = ok;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (success) {
					installApk(apkFile);
				} else {
					// Removes the partial or cancelled file so it is never offered to the
					// installer.
					apkFile.delete();
					// A user cancel is silent; only a real failure shows the Toast.
					if (!cancelled) {
						Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private void installApk(File apkFile) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			// NEW_TASK is needed because mContext may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "install failed", e);
			Toast.makeText(mContext, "安装失败", Toast.LENGTH_SHORT).show();
		}
	}
}
