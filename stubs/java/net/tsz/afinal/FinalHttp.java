// Stand-in for afinal's FinalHttp client (the afinal library is not served by any registry): a
// small working replacement for the one call the app makes, a form POST over HttpURLConnection
// on a background thread, with the result delivered on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class FinalHttp {
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Sent with every later request; adding the same name again replaces the value. */
	public synchronized void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Posts params as application/x-www-form-urlencoded (UTF-8). A 2xx reply gives
	 * onSuccess(body as String); anything else gives onFailure.
	 */
	public <T> void post(final String url, AjaxParams params, final AjaxCallBack<T> callBack) {
		final byte[] body;
		try {
			body = (params != null ? params.toString() : "").getBytes("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		final Map<String, String> requestHeaders;
		synchronized (this) {
			requestHeaders = new LinkedHashMap<String, String>(headers);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
						conn.setRequestProperty(header.getKey(), header.getValue());
					}
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					try {
						out.write(body);
					} finally {
						out.close();
					}
					int code = conn.getResponseCode();
					if (code >= 200 && code < 300) {
						deliverSuccess(callBack, readAll(conn.getInputStream()));
					} else {
						String text = readAll(conn.getErrorStream());
						if (text.length() == 0 && conn.getResponseMessage() != null) {
							text = conn.getResponseMessage();
						}
						deliverFailure(callBack, new IOException("HTTP " + code), code, text);
					}
				} catch (Exception e) {
					deliverFailure(callBack, e, 0, e.toString());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private <T> void deliverSuccess(final AjaxCallBack<T> callBack, final String text) {
		mainHandler.post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				callBack.onSuccess((T) text);
			}
		});
	}

	private <T> void deliverFailure(final AjaxCallBack<T> callBack, final Throwable t,
			final int errorNo, final String strMsg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
