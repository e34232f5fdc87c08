/*
 * Lists nearby Bluetooth devices found by discovery, connects to the one the user picks, and plays
 * a looping alarm with a reconnect prompt when that device's link drops. The anti-lost toggle is
 * read from the server on start and written back when the user flips it. Discovery and ACL
 * broadcasts go to the receiver, which edits the rows that BTAdapter shows. A ConnectThread opens
 * an RFCOMM socket off the main thread and reports failures through MyHandler by message code. The
 * thread, receiver and handler share connectedfail, mDevice and mSocket, and mSocket is swapped
 * only under the activity's lock.
 */
package com.fenvoro.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.adapter.BTAdapter;
import com.fenvoro.android.bean.BTEntity;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;
import com.fenvoro.android.widget.CustomProgressDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BluetoothActivity extends BaseActivity {

	private ToggleButton tgl_bluetooth;
	
	private ListView list;
	private BTAdapter adapter;
	private List<BTEntity> bluetoothDevices = new ArrayList<BTEntity>();
	
	private BluetoothAdapter mBluetoothAdapter;
	private Button btn_search_btdevice;
	/**
	 * Request code for the system enable dialog; onActivityResult starts discovery only when this
	 * code comes back with RESULT_OK.
	 */
	private final int REQUEST_ENABLE_BT = 20;
	private MyHandler mHandler;
	//进度条dialog
	private CustomProgressDialog progressDialog;
	private ConnectThread mConnectThread;
	/**
	 * Set when socket creation or both connect attempts fail, and once a drop has raised the
	 * alarm. While it is true, a disconnect broadcast raises no alarm.
	 */
	private boolean connectedfail;
	/**
	 * Index of the row the user last tapped. Connection and disconnection broadcasts and handler
	 * message 2 find their row by the device's address, since a new scan clears the list.
	 */
	private int pos;
	/**
	 * True only while toggle changes come from the user. Code that sets the toggle from a server
	 * reply clears it around setChecked so the listener does not post the value back. It starts
	 * false, so any flip made before the first GetBluetooth reply is not sent.
	 */
	private boolean toggleByMan;
	/**
	 * Looping alarm sound started by handler message 4 and paused by either button of the alarm
	 * dialog; released and nulled in onDestroy.
	 */
	MediaPlayer mp;
	/**
	 * Set by the ConnectThread constructor only when socket creation succeeds; isChosenDevice
	 * matches broadcasts against it and the reconnect button reuses it.
	 */
	BluetoothDevice mDevice;
	/** The socket of the last connection that succeeded; closed by the next one or onDestroy. */
	private BluetoothSocket mSocket;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_bluetooth);
		// initViews runs first because the initData reply writes tgl_bluetooth, which initViews
		// looks up.
		initViews();
		initData();
	}

	private void initViews() {
		mp = MediaPlayer.create(this, R.raw.sos);
		// Looping makes the alarm repeat until a dialog button pauses it.
		mp.setLooping(true);
		// Created on the main thread, so messages posted to it from ConnectThread are handled
		// there.
		mHandler = new MyHandler(this);
		btn_search_btdevice = (Button) findViewById(R.id.btn_search_btdevice);
		btn_search_btdevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Searching is allowed only while the anti-lost toggle is on; otherwise only an
				// info message is shown.
				if (tgl_bluetooth.isChecked()) {
                    initBluetooth();
				} else {
					String msg = getString(R.string.turn_on_bt);
					showAppMsg(msg, AppMsg.STYLE_INFO);
				}
			}
		});
		tgl_bluetooth = (ToggleButton) findViewById(R.id.tgl_bluetooth);
		tgl_bluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton combtn, boolean state) {
                // Ignores changes made from code, which clear toggleByMan first.
                if(toggleByMan) {
                    setBluetooth(state);
                }
			}
		});
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		adapter = new BTAdapter(this, bluetoothDevices);
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.emptyview));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                pos = position;
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothActivity.this);
                builder.setIcon(R.drawable.ic_info)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.connect_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The row is read by the captured position when OK is pressed, and
                                // its address decides which device is connected.
                                String mac = bluetoothDevices.get(position).address;
                                // 17 is the length of a MAC written as six hex pairs joined by
                                // colons, for example "00:11:22:33:44:55".
                                if (mac != null && mac.length() == 17) {
                                    // 获取要连接的 device
                                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);

                                    if (device != null) {
                                        // Each confirmation starts a new thread; the field keeps
                                        // only the latest one.
                                        mConnectThread = new ConnectThread(device);
                                        mConnectThread.start();
                                    }
                                } else {
                                    String msg = getString(R.string.none_found);
                                    showAppMsg(msg, AppMsg.STYLE_ALERT);
                                }
                            }
                        })

                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        })
                        .create()
                        .show();

			}
		});
		
		// Register for discovery and connection broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(receiver, filter);
		
	}
	
	private void initData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post("GetBluetooth", "getbluetooth", params,
				new MyResponseListener(BluetoothActivity.this, new VolleyCallback() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// optInt gives 0 when "d" is missing, so only a 1 turns the toggle on.
							int result = obj.optInt("d");
							if(result == 1) {
								// Clearing toggleByMan around setChecked keeps the listener from
								// sending the value back through setBluetooth; setting it true
								// afterwards lets user flips through from then on.
								toggleByMan = false;
								tgl_bluetooth.setChecked(true);
								toggleByMan = true;
								
							} else {
								toggleByMan = false;
								tgl_bluetooth.setChecked(false);
								toggleByMan = true;
							}
						}
					}
				}));
	}
	
	private void initBluetooth() {
		// If Bluetooth is off, the system is asked to enable it, and onActivityResult starts the
		// scan on RESULT_OK.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			doDiscovery();
		}
	}

	// 按MAC地址判断设备是否已在列表中
	private boolean containsAddress(String address) {
		// True when any row has exactly this address.
		return findRow(address) != null;
	}

	// 按MAC地址找到设备所在的行，列表中没有时为 null
	private BTEntity findRow(String address) {
		// Linear scan that returns the first row with an equal address; rows with a null address
		// never match.
		for (BTEntity entity : bluetoothDevices) {
			if (entity.address != null && entity.address.equals(address)) {
				return entity;
			}
		}
		return null;
	}

	// 广播是否来自要连接的设备 (mDevice)，其他设备（如耳机）的连接变化不算
	private boolean isChosenDevice(Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// False when the broadcast has no device or no device has been chosen yet, so before any
		// connection every ACL broadcast is ignored.
		return device != null && mDevice != null && mDevice.getAddress().equals(device.getAddress());
	}

	/**
	 * Close errors are printed and ignored, and the field is cleared either way, so a second call
	 * does nothing. Both callers hold the activity's lock.
	 */
	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSocket = null;
		}
	}

	// Receives discovery and connection broadcasts
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Repeated found events for one address add no second row; a new row starts with
				// the not-connected status.
				if (device != null && !containsAddress(device.getAddress())) {
					bluetoothDevices.add(new BTEntity(device.getName(), device.getAddress(), getResources().getString(R.string.not_connect)));	
				}
                adapter.notifyDataSetChanged();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Message 3 dismisses the search dialog that message 1 showed.
				mHandler.sendEmptyMessage(3);
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				if (!isChosenDevice(intent)) {
					return;
				}
				// A live link clears the failure flag so that a later drop raises the alarm again.
				connectedfail = false;
				BTEntity row = findRow(mDevice.getAddress());
				if (row != null) {
					row.status = getResources().getString(R.string.connected);
				}
				adapter.notifyDataSetChanged();
				
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)
					|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			    // The alarm is raised only for the chosen device, and only if the last connection
			    // attempt did not fail. A requested disconnect is followed by the plain disconnected
			    // event, so the first of the two sets connectedfail and the second raises nothing.
			    if(!connectedfail && isChosenDevice(intent)){
			    	// Set before the alarm is queued so that the second event of a
			    	// requested-then-done disconnect is skipped.
			    	connectedfail = true;
			    	mHandler.sendEmptyMessage(4); // 建立连接后才提示
			    	BTEntity row = findRow(mDevice.getAddress());
			    	if (row != null) {
			    		row.status = getResources().getString(R.string.disconnected);
			    	}
				    adapter.notifyDataSetChanged();	
			    }
			}
		}
	};

	/**
	 * @param device
	 */
	final void connectBluetooth(BluetoothDevice device) {
		// 获取要连接的 device
		if (device != null && device.getAddress() != null && device.getAddress().length() == 17) {
			// Used by the reconnect button; unlike the list path it checks the device object
			// rather than a row's address.
			mConnectThread = new ConnectThread(device);
			mConnectThread.start();
		} else {
			String msg = getString(R.string.none_found);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
		}
	}
	
	/**
	 * 设置蓝牙防丢器
	 * @param state
	 */
	private void setBluetooth(final boolean state) {
		String onlineStatus = MyApp.getInstance().getOnlineStatus();
		// When the stored online status equals this text, the change is refused locally and no
		// request is sent.
		if (onlineStatus != null && onlineStatus.equals("离线")) {
			String info = getString(R.string.unable_set_antilost);
			showAppMsg(info, AppMsg.STYLE_ALERT, Gravity.CENTER);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			// The toggle state goes to the server as "1" for on and "0" for off.
			String on = "0";
			if (state) {
				on = "1";
			}
			params.put("on", on);
			MyApp.post("setBluetooth", "setbluetooth", params,
					new MyResponseListener(BluetoothActivity.this, new VolleyCallback() {
						@Override
						public void onResponse(JSONObject obj) {
							if (obj != null) {
								String result = obj.optString("d");
								if (result != null) {
									// Any reply other than the success text reverts the toggle to
									// !state, with toggleByMan cleared so the revert is not posted
									// again. A missing "d" comes back from optString as an empty
									// string, which also reverts. The reply text is shown in every
									// case.
									if(!result.equals("设置成功")) {
										toggleByMan = false;
										tgl_bluetooth.setChecked(!state);
										toggleByMan = true;
									}
									showAppMsg(result, AppMsg.STYLE_INFO);
								} else {
									String msg = getString(R.string.generic_error);
									showAppMsg(msg, AppMsg.STYLE_ALERT);
								}
							}
						}
					}));
		}
	}

	public void doDiscovery() {
		// Rows from an earlier scan are dropped so the list shows only what this scan finds.
		bluetoothDevices.clear();
        adapter.notifyDataSetChanged();
     // Show the searching progress dialog
		mHandler.sendEmptyMessage(1);
     	// If we're already discovering, stop it
		if (mBluetoothAdapter.isDiscovering()) {
			// Cancelling first makes startDiscovery begin a fresh scan.
			mBluetoothAdapter.cancelDiscovery();
		}
		mBluetoothAdapter.startDiscovery();	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A refusal or any other request code starts no scan.
		if (resultCode == RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
			doDiscovery();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Holds the activity weakly so that queued messages do not keep it alive. It was created on
	 * the main thread, so messages posted from ConnectThread run there. Message codes: 1 shows the
	 * search dialog, 2 marks a connection failure (obj: the device's address), 3 dismisses the
	 * dialog, 4 raises the connection-lost alarm.
	 */
	static class MyHandler extends Handler{
		
		/**
		 * Read through get on each message; the reference is not held strongly.
		 */
		WeakReference<BluetoothActivity> mActivity;
		
		MyHandler(BluetoothActivity activity) {
			mActivity = new WeakReference<BluetoothActivity>(activity);
			
		}
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Kept on the activity so that case 3 can dismiss this same dialog.
				mActivity.get().progressDialog = CustomProgressDialog.create(mActivity.get(), mActivity.get().getResources().getString(R.string.searching),true, null);
				mActivity.get().progressDialog.show();
				break;
			case 2:
				// msg.obj is the address of the device that failed; its row may be gone after a
				// new scan.
				BTEntity row = mActivity.get().findRow((String) msg.obj);
				if (row != null) {
					row.status = mActivity.get().getResources().getString(R.string.connect_failure);
				}
				mActivity.get().adapter.notifyDataSetChanged();
				String connect_failure = mActivity.get().getString(R.string.connect_failure);
				mActivity.get().showAppMsg(connect_failure, AppMsg.STYLE_ALERT);
				break;
			case 3:
				if(mActivity.get().progressDialog != null) {
					mActivity.get().progressDialog.dismiss();
				}
				break;
			case 4:
				
				// Loops until a dialog button pauses it.
				mActivity.get().mp.start();
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity.get());
                     builder.setIcon(R.drawable.ic_warning)
	                        .setMessage(R.string.connect_lost)
					        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(mActivity.get().mp != null) {
									mActivity.get().mp.pause();
								}
								dialog.dismiss();
							
							}
					       })
				            .setNegativeButton(R.string.bt_reconnect, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(mActivity.get().mp != null) {
									mActivity.get().mp.pause();
								}
								// Reconnects to mDevice, the last device whose socket was created,
								// not to the tapped row.
								String mac = mActivity.get().mDevice.getAddress();
								if (mac != null && mac.length() == 17) {
									mActivity.get().connectBluetooth(mActivity.get().mDevice);
								} else {
									String msg = mActivity.get().getString(R.string.none_found);
									mActivity.get().showAppMsg(msg, AppMsg.STYLE_ALERT);
								}
								dialog.dismiss();
							
							}
						});
                builder.create().show();
				
				break;

			default:
				break;
			}
			// Passes the message on to the base Handler after the switch.
			super.handleMessage(msg);
		};
  }
	
	/**
	 * Makes one connect attempt per instance; the constructor runs on the caller's thread and run
	 * on the new thread.
	 */
	public class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final String mmAddress;

		@SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {
			// The address is kept so that failure messages can name the row even when no socket
			// was created.
			mmAddress = device.getAddress();
			// 使用一个临时对象定义BluetoothSocket,因为mmSocket是final变量
			BluetoothSocket tmp = null;
			// Cleared so that a failure from an earlier attempt does not block the alarm for this
			// one.
			connectedfail = false;

			try {
				// Looks up createRfcommSocket by reflection and calls it with channel 1, so the
				// socket goes to a fixed RFCOMM channel rather than to a service UUID.
				Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				tmp = (BluetoothSocket) m.invoke(device, 1);
			} catch (SecurityException e) {
				connectedfail = true;
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				connectedfail = true;
				e.printStackTrace();
			} catch (Exception e) {
				connectedfail = true;
				e.printStackTrace();
			}
			// The socket is null if creation failed. run then reports the failure.
			mmSocket = tmp;
			
			// mDevice changes only when the socket was created, so broadcasts keep matching the
			// earlier device otherwise.
			if(!connectedfail) {
				mDevice = device;
			}
		}

		@Override
		public void run() {
			// 取消搜索以节省资源
			mBluetoothAdapter.cancelDiscovery();
			if (mmSocket == null) {
				// Message 2 carries the address, marks the row as failed and shows an alert.
				mHandler.obtainMessage(2, mmAddress).sendToTarget();
				return;
			}

			try {
				// 连接远程设备，该调用会阻塞直到服务器接收连接，或者抛出异常
				if(mmSocket != null) {
					// Blocks until the link is up or an IOException is thrown.
					mmSocket.connect();
				}
			} catch (IOException e) {
				try {
					// 重连
					if(mmSocket != null) {
						// A single retry; a second IOException marks the attempt as failed.
						mmSocket.connect();
					}
				} catch (IOException e1) {
					connectedfail = true;
					try {
						// 关闭socket并退出该线程
						mmSocket.close();
					} catch (IOException e2) {
						
					}
					// Marks the device's row as failed and shows an alert.
					mHandler.obtainMessage(2, mmAddress).sendToTarget();
					return;
				}
			} catch (Exception e){
				connectedfail = true;
				try{
				    // 关闭socket并退出该线程
				    mmSocket.close();
				} catch (IOException e2) {
					
				}
				    
				mHandler.obtainMessage(2, mmAddress).sendToTarget();
				return;
			}
			
			// Uses the same lock as onDestroy, so the swap here and the close there do not
			// overlap.
			synchronized (BluetoothActivity.this) {
				mConnectThread = null;
				// Kept so that the next connection or onDestroy closes it.
				closeSocket();
				// The old socket is closed first, so only the newest connection stays open.
				mSocket = mmSocket;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery is stopped so that the radio does not keep scanning after the screen is gone.
		if(mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
		if (mp != null) {
			mp.release();
		}
		// Nulled so that the dialog buttons' null checks skip pause once the player is released.
		mp = null;
		synchronized (this) {
			closeSocket();
		}
		// Pairs with the registerReceiver call in initViews.
		unregisterReceiver(receiver);
	}

}
