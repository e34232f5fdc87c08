/*
 * Robolectric tests for the anti-loss screen. They cover the switch mirrored to the watch
 * service's bluetooth setting, device discovery, connecting to the tag over RFCOMM, and the
 * looping SOS sound and dialog when the link drops. Link shadows BluetoothSocket so tests can
 * count, hold or refuse connects. Its static state is shared by all sockets and reset in setUp.
 * Tests drive the screen with clicks and system Bluetooth broadcasts, then settle the main looper
 * before checking what the window shows.
 */
package com.fenvoro.android.ui;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.WatchService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.Link.class)
public class BluetoothTest {
	private static final String MAC = "00:11:22:33:44:55";
	private static final String HEADSET = "66:77:88:99:AA:BB";

	/**
	 * The anti-loss tag's end of the RFCOMM link: counts connects, holds them until the gate
	 * opens, refuses them while down, and keeps the sockets it connected.
	 */
	@Implements(BluetoothSocket.class)
	public static class Link extends ShadowBluetoothSocket {
		/**
		 * Counts every connect attempt, successful or not.
		 */
		static final AtomicInteger connects = new AtomicInteger();
		/**
		 * Sockets that connected, in order. Read by the test thread while connects add to it.
		 */
		static final List<BluetoothSocket> connected = new CopyOnWriteArrayList<>();
		/**
		 * While true, every connect fails with an IOException once the gate is passed.
		 */
		static volatile boolean down;
		/**
		 * When set, connects block until it is counted down, so a test can act while a connect is
		 * pending.
		 */
		static volatile CountDownLatch gate;
		@RealObject
		private BluetoothSocket real;

		@Implementation
		protected void connect() throws IOException {
			connects.incrementAndGet();
			try {
				if (gate != null) gate.await();
			} catch (InterruptedException e) {
				// An interrupt while held is reported as a failed connect.
				throw new IOException(e);
			}
			if (down) throw new IOException("no answer");
			super.connect();
			// Records only sockets whose connect succeeded.
			connected.add(real);
		}
	}

	private WatchService service;
	private BluetoothAdapter bt;
	private ActivityController<BluetoothActivity> screen;
	private BluetoothActivity a;

	@Before
	public void setUp() {
		service = loggedIn();
		Link.connects.set(0);
		Link.connected.clear();
		Link.down = false;
		Link.gate = null;
		// Registers a one-second duration for the raw sos sound so the shadow media player can
		// prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.sos),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		MyApp.getInstance().setOnlineStatus("在线"); // as the map's position reply leaves it
	}

	/** Opens the screen as settings does (no extras) with the service's switch state. */
	private void open(int state) {
		// Stores the switch state in the service before the screen loads, then waits for the
		// screen's read.
		service.watch(TSN).getAsJsonObject("settings").addProperty("bluetooth", state);
		screen = Robolectric.buildActivity(BluetoothActivity.class).setup();
		a = screen.get();
		waitForCalls(service, "GetBluetooth", 1);
	}

	private ToggleButton toggle() {
		return a.findViewById(R.id.tgl_bluetooth);
	}

	private void broadcast(String action, String mac) {
		Intent i = new Intent(action);
		// The device is built from the MAC through the shadow; a null mac sends the broadcast with
		// no device extra.
		if (mac != null) i.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(mac));
		a.sendBroadcast(i);
		settle();
	}

	/** Searches and finds the tag, taps its row and confirms. */
	private void connectTag() {
		// Discovery is finished before the row is tapped. The dialog's positive button then starts
		// the connect.
		a.findViewById(R.id.btn_search_btdevice).performClick();
		broadcast(BluetoothDevice.ACTION_FOUND, MAC);
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		ListView list = a.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idles the main looper so work posted by the click runs before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog disconnectRequested() {
		// Reset first, so a null latest dialog means this broadcast raised none.
		ShadowAlertDialog.reset();
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, MAC);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private JsonObject settings() {
		return service.watch(TSN).getAsJsonObject("settings");
	}

	@Test
	public void switchShowsAndStoresServiceState() {
		open(1);
		assertTrue(toggle().isChecked());
		// Tapping the switch writes the flipped state to the service and keeps it once success
		// shows.
		toggle().performClick();
		waitForCalls(service, "setBluetooth", 1);
		waitFor(() -> shows(a, "设置成功"));
		assertFalse(toggle().isChecked());
		assertEquals(0, settings().get("bluetooth").getAsInt());
	}

	@Test
	public void switchRefusedOfflineOrByServiceTurnsBack() {
		open(0);
		// The service reports the watch offline, so the change is refused and the switch turns
		// back.
		service.watch(TSN).addProperty("online", false);
		toggle().performClick();
		waitForCalls(service, "setBluetooth", 1);
		waitFor(() -> shows(a, "设备不在线"));
		assertFalse(toggle().isChecked());
		assertEquals(0, settings().get("bluetooth").getAsInt());

		// With the cached status offline the app refuses locally, so no second set call is made.
		MyApp.getInstance().setOnlineStatus("离线");
		toggle().performClick();
		settle();
		assertTrue(shows(a, str(R.string.unable_set_antilost)));
		assertEquals(1, count(service, "setBluetooth"));
	}

	@Test
	public void searchNeedsSwitchAsksForBluetoothListsEachDeviceOnce() {
		open(0);
		// With the switch off, search only asks to turn it on and no discovery starts.
		a.findViewById(R.id.btn_search_btdevice).performClick();
		settle();
		assertTrue(shows(a, str(R.string.turn_on_bt)));
		assertFalse(bt.isDiscovering());

		toggle().performClick();
		waitForCalls(service, "setBluetooth", 1);
		// With the adapter disabled, search asks the system to enable it, and discovery starts
		// once that returns OK.
		shadowOf(bt).setEnabled(false);
		a.findViewById(R.id.btn_search_btdevice).performClick();
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(bt).setEnabled(true);
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
		settle();
		assertTrue(bt.isDiscovering());
		Dialog searching = ShadowDialog.getLatestDialog();
		assertTrue(searching.isShowing());

		broadcast(BluetoothDevice.ACTION_FOUND, MAC);
		broadcast(BluetoothDevice.ACTION_FOUND, "66:77:88:99:AA:BB");
		// The repeated MAC is not listed twice: two rows, both shown as not connected.
		broadcast(BluetoothDevice.ACTION_FOUND, MAC);
		ListView list = a.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		assertEquals(2, texts(a).stream().filter(str(R.string.not_connect)::equals).count());
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertFalse(searching.isShowing());
	}

	@Test
	public void connectThenDisconnectSoundsSosUntilOkOrReconnect() {
		open(1);
		connectTag();
		// A single connect attempt comes from the tap, and the ACL broadcast then marks the row
		// connected.
		waitFor(() -> Link.connects.get() == 1);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, MAC);
		assertTrue(shows(a, str(R.string.connected)));

		// A disconnect request shows the lost dialog and loops the SOS sound.
		AlertDialog lost = disconnectRequested();
		assertTrue(shows(a, str(R.string.disconnected)));
		assertTrue(shadowOf(a.mp).isReallyPlaying());
		assertTrue(a.mp.isLooping());
		ShadowAlertDialog.reset();
		// After the request, the matching ACL disconnect for the same drop raises no second
		// dialog.
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, MAC); // the same drop: no second alarm
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The negative button stops the sound and reconnects. A second socket connects and the
		// first one is closed.
		press(lost, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.mp.isPlaying());
		waitFor(() -> Link.connected.size() == 2);
		waitFor(() -> !Link.connected.get(0).isConnected()); // the new link replaces the old one

		lost = disconnectRequested();
		assertTrue(a.mp.isPlaying());
		// The positive button stops the sound and closes the dialog.
		press(lost, DialogInterface.BUTTON_POSITIVE);
		assertFalse(a.mp.isPlaying());
		assertFalse(lost.isShowing());
	}

	@Test
	public void linkLostOutOfRangeSoundsAlarmAndLeavingClosesLink() {
		open(1);
		connectTag();
		waitFor(() -> Link.connected.size() == 1);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, MAC);
		ShadowAlertDialog.reset();
		// A plain ACL disconnect, as when the tag goes out of range, raises the same alarm.
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, MAC);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.mp.isPlaying());
		assertTrue(shows(a, str(R.string.disconnected)));
		// Destroying the screen closes the connected socket.
		screen.pause().stop().destroy();
		assertFalse(Link.connected.get(0).isConnected());
	}

	@Test
	public void otherDevicesOrNoConnectionChangeNoRowAndRaiseNoAlarm() {
		open(1);
		// A connected broadcast for an unlisted device changes no row, both before and after the
		// tag is listed.
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET); // while the list is empty
		a.findViewById(R.id.btn_search_btdevice).performClick();
		broadcast(BluetoothDevice.ACTION_FOUND, MAC);
		// A disconnect request for a tag that is listed but never connected raises no dialog.
		assertNull(disconnectRequested()); // nothing was connected yet
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET);
		assertFalse(shows(a, str(R.string.connected)));
		assertFalse(a.mp.isPlaying());
	}

	@Test
	public void connectionFailingAfterNewScanShowsFailure() {
		// The connect is held at the gate and will fail. The new search clears the list before the
		// gate opens.
		Link.down = true;
		Link.gate = new CountDownLatch(1);
		open(1);
		connectTag();
		a.findViewById(R.id.btn_search_btdevice).performClick(); // clears the list
		Link.gate.countDown();
		// The failure is still shown even though the list was cleared while the connect was
		// pending.
		waitFor(() -> shows(a, str(R.string.connect_failure)));
	}

	@Test
	public void failedConnectionMarksFailureAndRaisesNoAlarm() {
		Link.down = true;
		open(1);
		connectTag();
		// With the link down, two connect attempts are counted alongside the failure, and no alarm
		// follows.
		waitFor(() -> shows(a, str(R.string.connect_failure)) && Link.connects.get() == 2);
		assertNull(disconnectRequested());
		assertFalse(a.mp.isPlaying());
	}
}
