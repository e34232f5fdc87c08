/*
 * Robolectric tests of recording and uploading a voice clip. setUp takes a service from
 * Harness.loggedIn. record opens VoiceChatActivity and holds the recorder button for a number of
 * seconds on the paused main looper. Each test then waits for the service to receive UpAudio and
 * checks the account's stored "audio" list. The first test, run with the Mic shadow, also checks
 * the screen's list row and playback.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoro.android.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
	/**
	 * Eight bytes. The first test expects them back in strStr as upper-case hex pairs, each
	 * followed by a space, with a byte count of 8.
	 */
	private static final byte[] CLIP = { 0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A, (byte) 0xFF, 0x05 };

	/** The microphone: a stopped recording leaves CLIP in the recorder's output file. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// The parent runs first so the shadow's recorder state stays consistent; only then is
			// CLIP written, at the output path the app set.
			super.stop();
			try {
				Files.write(Paths.get(getOutputPath()), CLIP);
			} catch (IOException e) {
				// stop() declares no checked exception, so a failed write is rethrown unchecked
				// and fails the test.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The service whose per-account state and received calls the tests inspect; setUp gives each
	 * test a fresh one.
	 */
	private WatchService service;

	@Before
	public void setUp() {
		service = loggedIn();
	}

	/** Opens the screen (the map's chat button passes no extras) and holds the button that long. */
	private VoiceChatActivity record(int seconds) {
		VoiceChatActivity a = Robolectric.buildActivity(VoiceChatActivity.class).setup().get();
		View button = a.findViewById(R.id.id_recorder_button);
		// A press at (5,5), with zero down and event times and no meta state, starts the
		// recording.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The main looper is paused, so this moves its clock forward by the given seconds and runs
		// the tasks that fall due. Holding for 3 s yields the 3" label checked below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		// The release ends the recording, and both tests then expect exactly one UpAudio call.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		return a;
	}

	@Test
	@Config(shadows = Mic.class)
	public void recordedClipIsListedUploadedAndPlays() {
		VoiceChatActivity a = record(3);
		waitForCalls(service, "UpAudio", 1);
		JsonArray audio = service.watch(TSN).getAsJsonArray("audio");
		assertEquals(1, audio.size());
		JsonObject clip = audio.get(0).getAsJsonObject();
		// The service stores strStr as sent, so this checks the app's own hex encoding, including
		// the trailing space.
		assertEquals("23 21 41 4D 52 0A FF 05 ", clip.get("strStr").getAsString());
		// The service counts this from the whitespace-separated hex pairs: 8 pairs give 8.
		assertEquals(8, clip.get("bytes").getAsInt());
		assertTrue(clip.get("AddTime").getAsString().matches("\\d{10,}"));
		String path = clip.get("StrAndroidURL").getAsString();
		assertTrue(path.endsWith(".amr"));

		ListView list = a.findViewById(R.id.id_listview);
		View row = list.getChildAt(0);
		assertEquals(1, list.getCount());
		assertEquals("3\"", ((TextView) row.findViewById(R.id.id_recorder_time)).getText().toString());

		// ShadowMediaPlayer needs media info for a data source before it can play it. Here the
		// clip is 2000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		list.performItemClick(row, 0, 0);
		View anim = row.findViewById(R.id.id_recorder_anim);
		assertTrue(((AnimationDrawable) anim.getBackground()).isRunning());
		// 2100 ms passes the 2000 ms duration, so playback completes and the row's animated
		// background is replaced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(anim.getBackground() instanceof AnimationDrawable);
	}

	@Test
	public void uploadOfUnreadableClipFailsWithToast() {
		// Without the microphone stand-in no clip file is written, so the post goes out with only the tsn.
		record(2);
		waitForCalls(service, "UpAudio", 1);
		waitFor(() -> toast() != null);
		// WatchMethods throws "Missing parameter: ..." for the first lacking key, and handleMethod
		// turns that into an HTTP 500 whose message the toast contains.
		assertTrue(toast(), toast().contains("Missing parameter"));
		// The parameter check throws before any clip is added, so the list stays empty.
		assertEquals(0, service.watch(TSN).getAsJsonArray("audio").size());
	}
}
