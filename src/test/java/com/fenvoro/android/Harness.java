package com.fenvoro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.WatchService;

/** Test helpers: one watch service stand-in for the JVM, reseeded for each test. */
public final class Harness {
	public static final String TSN = "1234567890";
	public static final String PWD = "123456";
	private static WatchService service;

	private Harness() {
	}

	/** Starts the stand-in once (the app reads its address once), and reseeds its data. */
	public static synchronized WatchService service() {
		if (service == null) {
			service = WatchService.start(0, new File("stubs/watch-data.json"));
			System.setProperty("fenvoro.ws", service.baseUrl());
		}
		service.reset();
		return service;
	}

	/** The state a login leaves: tsn and password remembered and cached. */
	public static WatchService loggedIn() {
		WatchService s = service();
		RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit()
				.putString("tsn", TSN).putString("pwd", PWD).commit();
		MyApp.getInstance().setTsn(TSN);
		MyApp.getInstance().setPwd(PWD);
		return s;
	}

	/** Runs the main looper until the condition holds (replies come on other threads). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the service has been asked for the method n times in all. */
	public static void waitForCalls(WatchService s, String method, int n) {
		waitFor(() -> count(s, method) >= n);
		settle();
	}

	public static int count(WatchService s, String method) {
		int n = 0;
		for (String c : new ArrayList<String>(s.calls())) if (c.equals(method)) n++;
		return n;
	}

	/** Lets replies already under way arrive. */
	public static void settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Every text shown in the activity's window. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	public static boolean shows(Activity a, String text) {
		return texts(a).contains(text);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What the screen's map (the stand-in) holds. */
	public static AMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.map)).getMap();
	}

	public static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}
}
