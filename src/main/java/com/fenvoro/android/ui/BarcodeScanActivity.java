package com.fenvoro.android.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvoro.android.R;
import com.fenvoro.android.widget.AppMsg;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a barcode with the camera preview and returns its text to LoginActivity as the account:
 * result code 40, extra "result". Every preview frame is decoded as it arrives; a frame without a
 * code is skipped.
 */
public class BarcodeScanActivity extends BaseActivity implements Camera.PreviewCallback,
		SurfaceHolder.Callback {
	private static final String TAG = "BarcodeScanActivity";
	static final int RESULT_BARCODE = 40;

	private SurfaceView surface_preview;
	private Camera camera;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_scan);
		surface_preview = (SurfaceView) findViewById(R.id.surface_preview);
		surface_preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "open camera failed", e);
			camera = null;
		}
		if (camera == null) {
			showAppMsg("无法打开摄像头", AppMsg.STYLE_ALERT);
			return;
		}
		camera.setPreviewCallback(this);
		startPreview(surface_preview.getHolder());
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "set preview display failed", e);
		}
		camera.startPreview();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// On a device the surface usually appears after onResume; the preview is restarted on it.
		if (camera != null) {
			camera.stopPreview();
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * data is an NV21 frame of the camera's preview size; its first width * height bytes are the
	 * luminance plane that is decoded.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (data == null || cam == null) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		if (data.length < width * height) {
			return;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result result;
		try {
			result = reader.decode(bitmap);
		} catch (NotFoundException e) {
			// No code in this frame; wait for the next one.
			return;
		} finally {
			reader.reset();
		}
		// Stops further frames so the result is delivered once.
		releaseCamera();
		Intent intent = new Intent();
		intent.putExtra("result", result.getText());
		setResult(RESULT_BARCODE, intent);
		finish();
	}
}
