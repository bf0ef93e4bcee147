/*
 * Runs the app's main screen, where five tab buttons swap fragments for devices, music, colour,
 * power and settings. The activity binds a Bluetooth LE service and a music service and routes
 * commands to them. Commands arrive in three ways: EventBus events from the fragments, broadcasts
 * caught by BleReceiver and PlayerReceiver, and mHandler messages that time out a pending
 * connection or retry a lost one. These paths share state. mBleConnected holds the device that has
 * finished service discovery. justDisconnected and isOutofRange decide whether a dropped link was
 * requested and whether to warn and reconnect. mLightCloseTime is polled every three seconds to
 * switch the light off.
 */
package com.sylatia.switcher.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.sylatia.switcher.R;
import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.domain.event.ColorChangeEvent;
import com.sylatia.switcher.domain.event.ColorModeChangeEvent;
import com.sylatia.switcher.domain.event.DeviceConnectionChangeEvent;
import com.sylatia.switcher.domain.event.PowerEvent;
import com.sylatia.switcher.service.BleService;
import com.sylatia.switcher.service.MusicService;
import com.sylatia.switcher.util.SharedPrefsUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles its own tab clicks. Each tab button is disabled while selected, so tapping the shown tab
 * again does nothing.
 */
public class MainActivity extends BaseActivity
		implements View.OnClickListener {
	private static final String TAG = "MainActivity";


	private TextView mDeviceTv;
	private TextView mMusicTv;
	private TextView mColorTv;
	private TextView mPowerTv;
	private TextView mSettingTv;
	private LinearLayout mDeviceRb;
	private LinearLayout mMusicRb;
	private LinearLayout mColorRb;
	private LinearLayout mPowerRb;
	private LinearLayout mSettingRb;
	/**
	 * Fragment now shown in fragment_content. changeFragment compares against it to skip a switch
	 * to the same tab, and detaches it when another tab is shown.
	 */
	private Fragment mLastFragment;
	private DeviceFragment mDeviceFragment;
	private MusicFragment mMusicFragment;
	private SettingFragment mSettingFragment;
	private ColorFragment mColorFragment;
	private PowerFragment mPowerFragment;
	/**
	 * Set only once GATT services are discovered, not when a connect is requested. It is cleared
	 * on disconnect or when the adapter turns off. While it is null, music colour changes and the
	 * close timer have no target.
	 */
	private BleDevice mBleConnected = null;

	private BleReceiver mBleReceiver;
	private PlayerReceiver mPlayerReceiver;

	private Timer mTimerForClosing;
	private TimerTask mTimerTaskForClosing;

	/**
	 * True for 2000 ms after a first back press. A second press inside that window finishes the
	 * activity.
	 */
	private boolean isExit = false;

    /**
     * Starts true so that an unexpected drop shows the lost-link dialog. Switching to a different
     * device sets it false, which silences the old device's disconnect. The disconnect branch then
     * sets it back to true.
     */
    private boolean isOutofRange = true;

	/**
	 * Non-null once a lost-link dialog has been shown for the current drop, so repeated disconnect
	 * broadcasts do not stack dialogs. It is reset to null when a device finishes connecting.
	 */
	private AlertDialog.Builder builder;


	/**
	 * Wall-clock time in milliseconds at which the light should be switched off, or 0 when no
	 * timer is set. It is written by the close-time broadcasts and polled by initTimer.
	 */
	private long mLightCloseTime;

	private static final int ENABLE_BT_REQUEST_ID = 1;

	private BleService mBleService;
	private MusicService mMusicService;


	/**
	 * True from STATE_TURNING_OFF or STATE_OFF until STATE_ON. While true, the disconnect branch
	 * skips its own dialog, because the adapter and not the light caused the drop.
	 */
	private boolean isSystemBluetoothOff;

	/**
	 * Used as the notification id and as the request code of all four PendingIntents. The three
	 * broadcast intents differ in action, so they stay distinct, and FLAG_UPDATE_CURRENT refreshes
	 * their extras.
	 */
	private static final int MUSIC_PENDING_REQUEST_ID = 9;

	/**
	 * Requires a Bluetooth manager, an adapter and the LE feature flag, and returns false at the
	 * first one missing.
	 */
	private boolean checkBleHardwareAvailable() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null)
			return false;
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null)
			return false;
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Reports whether the adapter is switched on right now, not just present. It also returns
	 * false when there is no manager or adapter.
	 */
	public boolean isBtEnabled() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null)
			return false;
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null)
			return false;
		return bluetoothAdapter.isEnabled();
	}

	public BleDevice getBleConnected() {
		return mBleConnected;
	}


	/**
	 * Runs 5000 ms after a connect request. If the cached device is still CONNECTING, it is marked
	 * DISCONNECTED and a toast is shown. A device that has since connected, or that is not in the
	 * cache, is left unchanged.
	 */
	private void stopConnecting(String address) {
		BleDevice device = mDeviceFragment.getCachedDevice(address);
		if(device != null && device.getStatus() == BleDevice.DEVICE_STATUS_CONNECTING) {
			mDeviceFragment.changeDeviceStatus(address, BleDevice.DEVICE_STATUS_DISCONNECTED);
			Toast.makeText(MainActivity.this, R.string.connection_connect_data_fail,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkBleHardwareAvailable()) {
			Toast.makeText(this, "BLE Hardware is required but not available!",
					Toast.LENGTH_LONG).show();
			finish();
		}

		// Asks the user to switch Bluetooth on. The answer arrives in onActivityResult under
		// ENABLE_BT_REQUEST_ID.
		if (!isBtEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
		}

		setContentView(R.layout.activity_main);
		mDeviceRb = (LinearLayout) findViewById(R.id.main_tab_device);
		mMusicRb = (LinearLayout) findViewById(R.id.main_tab_music);
		mColorRb = (LinearLayout) findViewById(R.id.main_tab_color);
		mPowerRb = (LinearLayout) findViewById(R.id.main_tab_power);
		mSettingRb = (LinearLayout) findViewById(R.id.main_tab_setting);
		mDeviceRb.setOnClickListener(this);
		mMusicRb.setOnClickListener(this);
		mColorRb.setOnClickListener(this);
		mPowerRb.setOnClickListener(this);
		mSettingRb.setOnClickListener(this);

		// The device tab is shown first, marked selected and disabled like any chosen tab.
		if (mDeviceFragment == null) {
			mDeviceFragment = new DeviceFragment();
		}
		changeFragment(mDeviceFragment, null, null);
		mDeviceRb.setSelected(true);
		mDeviceRb.setEnabled(false);

		initService();
		initReceiver();
		initTimer();

	}

	/**
	 * Each service is both bound, to get a direct reference through its binder, and started, so it
	 * keeps running when unbound. One ServiceConnection serves both and tells them apart by binder
	 * type.
	 */
	private void initService() {
		Intent intent = new Intent(this, BleService.class);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		Intent mi = new Intent(this, MusicService.class);
		bindService(mi, mServiceConnection, Context.BIND_AUTO_CREATE);
		startService(mi);

		// Lets the @Subscribe methods below receive events; onDestroy unregisters to match.
		EventBus.getDefault().register(this);
	}

	/**
	 * Player actions go to PlayerReceiver and drive the music fragment. Light, device-list and
	 * close-timer actions go to BleReceiver, which also gets the system's
	 * BluetoothAdapter.ACTION_STATE_CHANGED.
	 */
	private void initReceiver() {
		mPlayerReceiver = new PlayerReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("com.zhuoqin.music.action.pause");
		intentFilter2.addAction("com.zhuoqin.music.action.next");
		intentFilter2.addAction("com.zhuoqin.music.action.previous");
		intentFilter2.addAction("com.zhuoqin.music.action.play");
		registerOwnReceiver(mPlayerReceiver, intentFilter2);

		mBleReceiver = new BleReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sylatia.ble.action.device_gatt_services_discovered");
		intentFilter.addAction("com.sylatia.ble.action.device_found");
		intentFilter.addAction("com.sylatia.ble.action.device_connected");
		intentFilter.addAction("com.sylatia.ble.action.device_disconnected");
		intentFilter.addAction("com.sylatia.ble.action.device_scanning");
		intentFilter.addAction("com.sylatia.ble.action.device_stop_scan");
		intentFilter.addAction("com.sylatia.ble.action.light_power_on");
		intentFilter.addAction("com.sylatia.ble.action.light_power_off");
		intentFilter.addAction("light_auto_control");
		intentFilter.addAction("light_manual_control");
		intentFilter.addAction("light_change_color");
		intentFilter.addAction("light_close_time_set");
		intentFilter.addAction("light_close_time_cancel");
		intentFilter.addAction("com.sylatia.ble.action.device_connect_fail");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("light_control_music");

		registerOwnReceiver(mBleReceiver, intentFilter);

	}

	/**
	 * Registers a receiver that takes only this app's own broadcasts and the system's, so that
	 * other apps cannot drive the light or the player through it (Android 13 and later).
	 */
	void registerOwnReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older releases use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * preference中是否为首次启动APP
	 */
	private void doFirstStart() {
		// first_start defaults to true when absent. A toast is shown once and false is stored, so
		// later launches skip it. commit writes synchronously.
		SharedPreferences sp = getSharedPreferences("sylatia_switcher",
				MODE_PRIVATE);
		boolean isFirst = sp.getBoolean("first_start", true);
		if (isFirst) {
			Toast.makeText(this, "首次启动", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("first_start", false);
			edit.commit();
		}
	}

	/**
	 * Ticks every 3000 ms from time 0 on the Timer's own thread. The light goes off on the first
	 * tick at or after mLightCloseTime, so it can be up to three seconds late. For example, a
	 * close time 10500 ms after scheduling fires on the 12000 ms tick.
	 */
	private void initTimer() {
		mTimerForClosing = new Timer();
		mTimerTaskForClosing = new TimerTask() {

			@Override
			public void run() {
				// the fields below belong to the main thread: check them there
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLightCloseTime > 0
								&& mLightCloseTime <= System.currentTimeMillis()) {

							// With no device connected, the close time is kept, so the light is
							// switched off on the first tick after a device connects again.
							if (mBleConnected != null) {
								mBleService.controlLightPowerOff(mBleConnected
										.getAddress());
								mLightCloseTime = 0;
							}
						}
					}
				});
			}
		};
		mTimerForClosing.schedule(mTimerTaskForClosing, 0, 3000);
	}

	/**
	 * Message codes for mHandler: a one-off timeout for a connect attempt, and a repeating
	 * reconnect after an unexpected drop.
	 */
	private final int HANDLER_WHAT_TIMER_FOR_CONNECTING = 0x01;
	private final int HANDLER_WHAT_TIMER_FOR_RECONNECT = 0x02;

	/**
	 * Delay before a connect attempt counts as failed, and before the first reconnect try. Later
	 * retries use 3000 ms.
	 */
	private final long DEVICE_CONNECT_DURATION_FOR_STOPPING = 5000l;

	/**
	 * Created with the activity, so its messages run on the main thread, as the broadcast
	 * receivers do.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if(msg.what == HANDLER_WHAT_TIMER_FOR_CONNECTING) {
				String address = (String) msg.obj;
				stopConnecting(address);
			}
			if(msg.what == HANDLER_WHAT_TIMER_FOR_RECONNECT) {
				String address = (String) msg.obj;
				// Connects only while nothing is connected and the drop was not requested. A
				// connect event clears justDisconnected and a disconnect event sets it.
				if(mBleConnected == null && !justDisconnected) {
					mBleService.connect(address);
				}
				// keep retrying until a device is connected again
				Message reMsg = new Message();
				reMsg.obj = address;
				reMsg.what = HANDLER_WHAT_TIMER_FOR_RECONNECT;
				// The retry is reposted in every case. After a successful reconnect, each tick
				// only rechecks the conditions above.
				mHandler.sendMessageDelayed(reMsg, 3000);
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null removes every pending message and runnable, including the back-press reset,
		// the connect timeout and the reconnect loop.
		mHandler.removeCallbacksAndMessages(null);

		if (mBleConnected != null) {
			mBleService.closeDevice(mBleConnected.getAddress());
		}
		unbindService(mServiceConnection);
		if (mPlayerReceiver != null) {
			unregisterReceiver(mPlayerReceiver);
		}
		if (mBleReceiver != null) {
			unregisterReceiver(mBleReceiver);
		}

		// Cancelling the task and then the Timer stops further ticks and ends the Timer thread.
		if (mTimerTaskForClosing != null) {
			mTimerTaskForClosing.cancel();
			mTimerTaskForClosing = null;
		}
		if (mTimerForClosing != null) {
			mTimerForClosing.cancel();
			mTimerForClosing = null;
		}

		EventBus.getDefault().unregister(this);
		cancelNotification();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// First press shows exit_text and arms isExit, and a posted runnable disarms it after 2000
		// ms. A second press while armed finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit) {
				finish();
			} else {
				isExit = true;
				Toast.makeText(getApplicationContext(), R.string.exit_text,
						Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						isExit = false;
					}
				}, 2000);
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onClick(View v) {
		// Each case creates its fragment on first use, shows it, and marks its own button selected
		// and disabled while re-enabling the other four. Exactly one tab is selected at a time.
		switch (v.getId()) {
			case R.id.main_tab_device:
				if (mDeviceFragment == null) {
					mDeviceFragment = new DeviceFragment();
				}
				changeFragment(mDeviceFragment, null, null);
				mDeviceRb.setSelected(true);
				mDeviceRb.setEnabled(false);

				mMusicRb.setSelected(false);
				mMusicRb.setEnabled(true);

				mColorRb.setSelected(false);
				mColorRb.setEnabled(true);

				mPowerRb.setSelected(false);
				mPowerRb.setEnabled(true);

				mSettingRb.setSelected(false);
				mSettingRb.setEnabled(true);

				break;
			case R.id.main_tab_music:
				if (mMusicFragment == null) {
					mMusicFragment = new MusicFragment();
				}
				changeFragment(mMusicFragment, null, null);
				mMusicRb.setSelected(true);
				mMusicRb.setEnabled(false);

				mDeviceRb.setSelected(false);
				mDeviceRb.setEnabled(true);

				mColorRb.setSelected(false);
				mColorRb.setEnabled(true);

				mPowerRb.setSelected(false);
				mPowerRb.setEnabled(true);

				mSettingRb.setSelected(false);
				mSettingRb.setEnabled(true);

				break;
			case R.id.main_tab_color:
				if (mColorFragment == null) {

					mColorFragment = new ColorFragment();
				}
				changeFragment(mColorFragment, null, null);
				mColorRb.setSelected(true);
				mColorRb.setEnabled(false);

				mDeviceRb.setSelected(false);
				mDeviceRb.setEnabled(true);

				mMusicRb.setSelected(false);
				mMusicRb.setEnabled(true);

				mSettingRb.setSelected(false);
				mSettingRb.setEnabled(true);

				mPowerRb.setSelected(false);
				mPowerRb.setEnabled(true);

				break;

			case R.id.main_tab_power:
				if (mPowerFragment == null) {

					mPowerFragment = new PowerFragment();
				}
				changeFragment(mPowerFragment, null, null);
				mPowerRb.setSelected(true);
				mPowerRb.setEnabled(false);

				mDeviceRb.setSelected(false);
				mDeviceRb.setEnabled(true);

				mMusicRb.setSelected(false);
				mMusicRb.setEnabled(true);

				mColorRb.setSelected(false);
				mColorRb.setEnabled(true);

				mSettingRb.setSelected(false);
				mSettingRb.setEnabled(true);


				break;
			case R.id.main_tab_setting:
				if (mSettingFragment == null) {
					mSettingFragment = new SettingFragment();
				}
				changeFragment(mSettingFragment, null, null);
				mSettingRb.setSelected(true);
				mSettingRb.setEnabled(false);

				mDeviceRb.setSelected(false);
				mDeviceRb.setEnabled(true);

				mColorRb.setSelected(false);
				mColorRb.setEnabled(true);

				mPowerRb.setSelected(false);
				mPowerRb.setEnabled(true);

				mMusicRb.setSelected(false);
				mMusicRb.setEnabled(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Detaches the shown fragment instead of removing it, so the instance stays in the manager and
	 * is re-attached when its tab returns. New fragments are added under tag. A non-null
	 * lastFragment is removed outright. commitAllowingStateLoss lets a switch run after state has
	 * been saved without throwing.
	 */
	private void changeFragment(Fragment fragment, String tag,
			Fragment lastFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Asking for the fragment already shown commits nothing.
		if (mLastFragment != fragment) {
			if (fragment != null) {
				if (mLastFragment != null && mLastFragment != fragment) {
					ft.detach(mLastFragment);
				}
				if (lastFragment != null) {
					ft.remove(lastFragment);
				}
			}
			if (!fragment.isAdded()) {
				ft.add(R.id.fragment_content, fragment, tag);
			}
			// A fragment detached by an earlier switch is still added, so only attach runs for it.
			if (fragment.isDetached()) {
				ft.attach(fragment);
			}
			mLastFragment = fragment;
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}



	/**
	 * Returns the single stored close time, 0 when none is set.
	 */
	public long getDeviceStoptime(String address) {
		return mLightCloseTime;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the enable-Bluetooth request only shows a toast and returns before super.
		// Every other result falls through to super.
		if (requestCode == ENABLE_BT_REQUEST_ID) {
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this,
						"Sorry, BT has to be turned ON for us to work!",
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder type tells which service connected.
			if (iBinder instanceof BleService.BleServiceBinder) {
				mBleService = ((BleService.BleServiceBinder) iBinder).getService();

				// If initialization fails, the activity finishes. Otherwise requestPermission gets
				// request code 3 and two Runnables: one starts an LE scan, the other shows a
				// dismissable hint about the coarse location permission.
				if (!mBleService.initialize()) {
					Log.e(TAG, "BleService initialize failed  ...");
					finish();
				} else {
					requestPermission(3,
							Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {

								@Override
								public void run() {
									mBleService.scanLeDevice(true);

								}
							}, new Runnable() {

								@Override
								public void run() {
									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													getString(R.string.hint_text))
											.setMessage(
													getString(R.string.ACCESS_COARSE_LOCATION_fail))
											.setCancelable(true)
											.setPositiveButton(
													getString(R.string.ok_text),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();

														}
													}).show();
								}
							});
				}
			} else if (iBinder instanceof MusicService.MusicServiceBinder) {
				mMusicService = ((MusicService.MusicServiceBinder) iBinder).getService();

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			if (mBleService != null) {
				mBleService = null;
			}
			if (mMusicService != null) {
				mMusicService = null;
			}
		}
	};


	/**
	 * The device list refreshes the entry for the BleDevice posted here.
	 */
	@Subscribe
	public void onDeviceNameChanged(BleDevice device) {
		mDeviceFragment.updateDevice(device);
	}

	@Subscribe
	public void onDevicePower(PowerEvent event) {
		// Powering on restores the music fragment's auto mode from the saved is_auto_mode
		// preference, false if unset. Powering off disables auto mode before sending the off
		// command.
		if (event.getIsOn()) {
			mBleService.controlLightPowerOn(event.getAddress());
			if (mMusicFragment != null) {
				mMusicFragment.enableAuto(SharedPrefsUtil.getValue(
						MainActivity.this, "is_auto_mode", false));
			}
		} else {
			if (mMusicFragment != null) {
				mMusicFragment.enableAuto(false);
			}
			mBleService.controlLightPowerOff(event.getAddress());
		}
	}

	@Subscribe
	public void onColorModeChanged(ColorModeChangeEvent event) {
		// Sends the mode command and keeps the music fragment's auto switch in step. Unknown modes
		// are ignored.
		switch (event.getColorMode()) {
			case ColorModeChangeEvent.COLOR_MODE_MANUAL:
				mBleService.controlLightManualMode(event.getDeviceAddress());
				if (mMusicFragment != null) {
					mMusicFragment.enableAuto(false);
				}
				break;
			case ColorModeChangeEvent.COLOR_MODE_AUTO:
				mBleService.controlLightAutoMode(event.getDeviceAddress());
				if (mMusicFragment != null) {
					mMusicFragment.enableAuto(true);
				}
				break;
			default:
				break;
		}
	}

	@Subscribe
	public void onColorChanged(ColorChangeEvent event) {
		// Dropped when nothing is connected. A null or empty event address targets the connected
		// device; for example, a colour picked without an address goes to mBleConnected.
		if (mBleConnected != null) {

			String address = event.getDeviceAddress();
			if (TextUtils.isEmpty(address)) {
				address = mBleConnected.getAddress();
			}
			mBleService.controlLightChangeColor(address, event.getColor());
		}
	}


	@Subscribe
	public void onDeviceConnectionChanged(DeviceConnectionChangeEvent event) {
		// Clears justDisconnected so that a later drop may reconnect, drops any current link, arms
		// the 5000 ms CONNECTING timeout, then connects. If the current device differs from the
		// requested one, isOutofRange is set false so its disconnect shows no lost-link dialog.
		if(event.getIsConnected()) {
			justDisconnected = false;
			if(mBleConnected != null) {
				if(!mBleConnected.getAddress().equalsIgnoreCase(event.getDeviceAddress())) {
					isOutofRange = false;
				}
				mBleService.disconnect(mBleConnected.getAddress());
			}
			mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_WHAT_TIMER_FOR_CONNECTING, event.getDeviceAddress()), DEVICE_CONNECT_DURATION_FOR_STOPPING);
			mBleService.connect(event.getDeviceAddress());
		} else {
			// Marks the coming disconnect as requested, so the broadcast only updates status, with
			// no dialog or reconnect. A missing address falls back to the connected device.
			justDisconnected = true;
			if(TextUtils.isEmpty(event.getDeviceAddress()) && mBleConnected != null) {
				event.setDeviceAddress(mBleConnected.getAddress());
			}
			mBleService.disconnect(event.getDeviceAddress());
		}
	}

	/**
	 * Null until onServiceConnected runs for BleService.
	 */
	public BleService getBleServiceInstance() {
		return mBleService;
	}

	public MusicService getMusicServiceInstance() {
		return mMusicService;
	}

	/**
	 * Posts a custom-layout notification. Tapping it reopens this activity with CLEAR_TOP. Its
	 * pause, next and previous buttons send broadcasts that PlayerReceiver turns into music
	 * fragment calls. Posting again with the same id replaces the earlier notification.
	 */
	void sendNotification(String title, String content) {
		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.notification);
		remoteViews.setTextViewText(R.id.notification_title, title);
		remoteViews.setTextViewText(R.id.notification_text, content);
		Notification ntf = new Notification();
		ntf.tickerText = title;
		ntf.icon = R.mipmap.ic_launcher;
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), MUSIC_PENDING_REQUEST_ID, new Intent(
						getApplicationContext(), MainActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT);
		ntf.contentIntent = pendingIntent;
		ntf.contentView = remoteViews;
		// 暂停按钮
		remoteViews.setOnClickPendingIntent(
				R.id.iv_pause,
				PendingIntent.getBroadcast(this, MUSIC_PENDING_REQUEST_ID, new Intent(
								"com.zhuoqin.music.action.pause").putExtra("FLAG",
								"com.zhuoqin.music.action.pause"),
						PendingIntent.FLAG_UPDATE_CURRENT));

		// 下一首按钮
		remoteViews.setOnClickPendingIntent(
				R.id.iv_next,
				PendingIntent.getBroadcast(this, MUSIC_PENDING_REQUEST_ID, new Intent(
								"com.zhuoqin.music.action.next").putExtra("FLAG",
								"com.zhuoqin.music.action.next"),
						PendingIntent.FLAG_UPDATE_CURRENT));

		// 上一首按钮
		remoteViews.setOnClickPendingIntent(
				R.id.iv_previous,
				PendingIntent.getBroadcast(this, MUSIC_PENDING_REQUEST_ID, new Intent(
								"com.zhuoqin.music.action.previous").putExtra("FLAG",
								"com.zhuoqin.music.action.previous"),
						PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notificationManager.notify(MUSIC_PENDING_REQUEST_ID, ntf);
	}

	/**
	 * Removes the notification posted by sendNotification, which uses the same id.
	 */
	public void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notificationManager.cancel(MUSIC_PENDING_REQUEST_ID);
	}

	class PlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignores every action until the music tab has been opened once, because the fragment
			// is created lazily. Actions are compared case-insensitively.
			if (mMusicFragment == null) {
				return;
			}
			if (action.equalsIgnoreCase("com.zhuoqin.music.action.play")) {
				mMusicFragment.play();
			} else if (action.equalsIgnoreCase("com.zhuoqin.music.action.next")) {
				mMusicFragment.skip();
			} else if (action.equalsIgnoreCase("com.zhuoqin.music.action.pause")) {
				mMusicFragment.pause();
			} else if (action.equalsIgnoreCase("com.zhuoqin.music.action.previous")) {
				mMusicFragment.previous();
			}

		}

	}

	/**
	 * True after a requested disconnect until the next connect request. It tells the disconnect
	 * broadcast whether the drop was expected.
	 */
	private boolean justDisconnected;

	class BleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			// Creates the device fragment here if the device tab was never built. Most actions
			// carry their target under ble_address.
			if (!TextUtils.isEmpty(action)) {
				if (mDeviceFragment == null) {
					mDeviceFragment = new DeviceFragment();
				}
				final String address = intent
						.getStringExtra("ble_address");
				// A connection counts as complete only once services are found. The previous
				// device is marked disconnected, the new one is saved and marked connected, and it
				// becomes mBleConnected. builder is reset so that a later drop can warn again.
				if (action
						.equalsIgnoreCase("com.sylatia.ble.action.device_gatt_services_discovered")) {
                    if(mBleConnected != null) {
                        mDeviceFragment.changeDeviceStatus(mBleConnected.getAddress(), BleDevice.DEVICE_STATUS_DISCONNECTED, false);
                    }
					mDeviceFragment.addDeviceToDb(address,
							intent.getStringExtra("ble_name"));
					mDeviceFragment.changeDeviceStatus(address, BleDevice.DEVICE_STATUS_CONNECTED);
					mBleConnected = mDeviceFragment.getCachedDevice(address);
					builder = null;
				}else if("com.sylatia.ble.action.device_connect_fail".equals(action)){
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(
									getString(R.string.hint_text))
							.setMessage(
									getString(R.string.connection_connect_data_fail))
							.setCancelable(true)
							.setPositiveButton(
									getString(R.string.ok_text),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

										}
									}).show();
					mDeviceFragment.changeDeviceStatus(address, BleDevice.DEVICE_STATUS_DISCONNECTED);
				}
				// A separate if starts a new chain here, so actions already handled above are also
				// tested below; none of them match these branches.
				if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
					Log.i("ACTION_STATE_CHANGED:","----"+action);
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					Log.i("state:","----"+state);
					if (state == BluetoothAdapter.STATE_TURNING_OFF) {
						isSystemBluetoothOff = true;
					}
					if (state == BluetoothAdapter.STATE_ON) {
						isSystemBluetoothOff = false;
					}
					// With the adapter fully off, the link is gone: a dialog is shown and
					// mBleConnected is cleared.
					if(state == BluetoothAdapter.STATE_OFF) {
						isSystemBluetoothOff = true;
						new AlertDialog.Builder(MainActivity.this)
								.setTitle(getString(R.string.hint_text))
								.setMessage(getString(R.string.link_error))
								.setCancelable(true)
								.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();

									}
								}).show();
						mBleConnected = null;
					}
				} else if (action
						.equalsIgnoreCase("com.sylatia.ble.action.device_disconnected")) {

					Log.i("justDisconnected:","----"+justDisconnected);
					Log.i("isOutofRange:","----"+isOutofRange);
					// Expected drop: only the status and mBleConnected change, with no dialog and
					// no reconnect.
					if(justDisconnected) {
						mDeviceFragment.changeDeviceStatus(address, BleDevice.DEVICE_STATUS_DISCONNECTED);
						mBleConnected = null;
					} else {
						// At most one dialog per drop, skipped while switching devices or with the
						// adapter off. out_of_range is chosen when the setting fragment holds a
						// close time still in the future, otherwise no_link_error.
						if(isOutofRange && !isSystemBluetoothOff && builder == null) {
							builder = new AlertDialog.Builder(MainActivity.this);
							builder.setTitle(getString(R.string.hint_text))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

										}
									});
							if(mSettingFragment != null && mSettingFragment.getmTimeToClose() != 0
									&& mSettingFragment.getmTimeToClose() > System.currentTimeMillis()) {
								builder.setMessage(getString(R.string.out_of_range));
							} else {
								builder.setMessage(getString(R.string.no_link_error));
							}
							builder.show();
						}
						isOutofRange = true;
						mDeviceFragment.changeDeviceStatus(address, BleDevice.DEVICE_STATUS_DISCONNECTED);
						mBleConnected = null;
						Message msg = new Message();
						msg.what = HANDLER_WHAT_TIMER_FOR_RECONNECT;
						msg.obj = address;
						// Removes any pending reconnect message before scheduling this one 5000 ms
						// out, so only one retry loop runs.
						mHandler.removeMessages(HANDLER_WHAT_TIMER_FOR_RECONNECT);
						mHandler.sendMessageDelayed(msg, DEVICE_CONNECT_DURATION_FOR_STOPPING);
					}
				} else if (action
						.equalsIgnoreCase("com.sylatia.ble.action.device_found")) {

					String devAddress = intent
							.getStringExtra("ble_address");
					String devName = intent
							.getStringExtra("ble_name");
					// Scan results go to the list; addDeviceToDb runs only once services are
					// discovered.
					mDeviceFragment.addDeviceToList(devAddress, devName);
				} else if (action
						.equalsIgnoreCase("com.sylatia.ble.action.device_scanning")) {
					mDeviceFragment.scanDevice();
				} else if (action
						.equalsIgnoreCase("com.sylatia.ble.action.device_stop_scan")) {
					mDeviceFragment.stopScanningDevice();
				} else if ("com.sylatia.ble.action.light_power_on"
						.equalsIgnoreCase(action)) {
					mBleService.controlLightPowerOn(address);
				} else if ("com.sylatia.ble.action.light_power_off"
						.equalsIgnoreCase(action)) {
					mBleService.controlLightPowerOff(address);
				} else if ("light_auto_control".equalsIgnoreCase(action)) {
					mBleService.controlLightAutoMode(address);
				} else if ("light_manual_control".equalsIgnoreCase(action)) {
					mBleService.controlLightManualMode(address);
				} else if ("light_change_color".equalsIgnoreCase(action)) {
					// A missing color extra sends 0.
					int color = intent.getIntExtra("color", 0);
					mBleService.controlLightChangeColor(address, color);
				} else if ("light_close_time_set".equalsIgnoreCase(action)) {
					// A missing extra yields 0, which turns the close timer off just as the cancel
					// action does.
					mLightCloseTime = intent
							.getLongExtra("ble_stop_time", 0);
					Log.i("mLightCloseTime","----"+mLightCloseTime);
				} else if ("light_close_time_cancel".equalsIgnoreCase(action)) {
					mLightCloseTime = 0;
				} else if ("light_control_music"
						.equalsIgnoreCase(action)) {
					// Music-driven colour always targets the connected device and is dropped when
					// none is connected.
					int color = intent.getIntExtra("color", 0);
					if (mBleConnected != null) {
						mBleService.controlLightChangeColor(mBleConnected.getAddress(), color);
					}
				}
			}

		}

	}


}
