/*
 * Owns the Bluetooth LE side of the app: a timed scan that reports each address once per scan, one
 * GATT connection per address, and writes of command bytes to a bulb's control characteristic. A
 * bulb becomes usable only after two steps, connection in onConnectionStateChange and then service
 * discovery in onServicesDiscovered, which fills mControls; write needs an entry in both mGatts
 * and mControls. Every result reaches the app through broadcast, and the power and mode commands
 * also save the last accepted state in the preferences.
 */
package com.sylatia.switcher.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.util.SharedPrefsUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds bulbs over Bluetooth LE, keeps their connections and writes commands to them. What
 * happens is told to the app as broadcasts (com.sylatia.ble.action.*) with the bulb's address
 * and name as extras.
 * <p>
 * Bulb protocol: every command is written to characteristic {@link #CONTROL_CHARACTERISTIC_UUID}
 * of service {@link #BULB_SERVICE_UUID}; its first byte names the command.
 */
public class BleService extends Service {
    private static final String TAG = "BleService";

    /**
     * Both are 16-bit UUIDs, ffe0 and ffe1, written out in the Bluetooth base UUID.
     */
    public static final UUID BULB_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CONTROL_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /** 01 01 on, 01 00 off. */
    public static final byte CMD_POWER = 0x01;
    /** 02 01 auto, 02 00 manual. */
    public static final byte CMD_MODE = 0x02;
    /** 03 RR GG BB. */
    public static final byte CMD_COLOR = 0x03;
    /** 04 LL, white level 0-255. */
    public static final byte CMD_WHITE = 0x04;
    /** 05, forget the close time. */
    public static final byte CMD_CLEAR_CLOSE_TIME = 0x05;

    public static final String ACTION_DEVICE_SCANNING = "com.sylatia.ble.action.device_scanning";
    public static final String ACTION_DEVICE_FOUND = "com.sylatia.ble.action.device_found";
    public static final String ACTION_DEVICE_STOP_SCAN = "com.sylatia.ble.action.device_stop_scan";
    public static final String ACTION_DEVICE_CONNECTED = "com.sylatia.ble.action.device_connected";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.sylatia.ble.action.device_gatt_services_discovered";
    public static final String ACTION_DEVICE_CONNECT_FAIL = "com.sylatia.ble.action.device_connect_fail";
    public static final String ACTION_DEVICE_DISCONNECTED = "com.sylatia.ble.action.device_disconnected";

    /**
     * Ten seconds in milliseconds; each new scan restarts this window.
     */
    private static final long SCAN_PERIOD = 10000L;

    private final BleServiceBinder mBinder = new BleServiceBinder();
    /**
     * Scan results and the scan timeout run on the main looper through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBluetoothAdapter;
    private boolean isScanning;
    /** Addresses found in the current scan, so each is reported once. */
    private final Set<String> mFoundAddresses = new HashSet<String>();
    /** Open connections by address. */
    private final Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<String, BluetoothGatt>();
    /** Control characteristics of the bulbs whose service was found. */
    private final Map<String, BluetoothGattCharacteristic> mControls = new ConcurrentHashMap<String, BluetoothGattCharacteristic>();

    public class BleServiceBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** False when the phone has no Bluetooth adapter. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Starts a scan of SCAN_PERIOD, or stops the running one. */
    public void scanLeDevice(boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }
        // Dropping the pending timeout first means a restart gets a full ten seconds and a manual
        // stop leaves no late stop behind.
        mHandler.removeCallbacks(mStopScanRunnable);
        if (enable) {
            // Clearing the set lets a new scan report bulbs the last one already found.
            mFoundAddresses.clear();
            // A scan already running is not started again, only re-announced and re-timed; if
            // startLeScan fails nothing is broadcast and isScanning stays false.
            if (isScanning || mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                isScanning = true;
                broadcast(ACTION_DEVICE_SCANNING, null, null);
                mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            }
        } else if (isScanning) {
            isScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            broadcast(ACTION_DEVICE_STOP_SCAN, null, null);
        }
    }

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Results that arrive after the stop has run are dropped by isScanning, and
                    // add returns false for an address already reported.
                    if (isScanning && mFoundAddresses.add(device.getAddress())) {
                        broadcast(ACTION_DEVICE_FOUND, device.getAddress(), device.getName());
                    }
                }
            });
        }
    };

    public void connect(String address) {
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            broadcast(ACTION_DEVICE_CONNECT_FAIL, address, null);
            return;
        }
        // Any earlier connection to the address is closed first, so its BluetoothGatt is released
        // rather than just replaced in the map.
        closeDevice(address);
        // autoConnect false asks for a direct connection; the outcome arrives later in
        // mGattCallback.
        BluetoothGatt gatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            broadcast(ACTION_DEVICE_CONNECT_FAIL, address, null);
        } else {
            // Stored before the link is up so disconnect and closeDevice can reach a connection
            // still in progress.
            mGatts.put(address, gatt);
        }
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = address == null ? null : mGatts.get(address);
        if (gatt != null) {
            // Only asks the stack to disconnect; the maps are cleared and the broadcast sent when
            // STATE_DISCONNECTED reaches onConnectionStateChange.
            gatt.disconnect();
        }
    }

    /** Releases the connection without telling the app. */
    public void closeDevice(String address) {
        if (address == null) {
            return;
        }
        // Removing the control makes write refuse this address from now on.
        mControls.remove(address);
        BluetoothGatt gatt = mGatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // A connected state with any other status matches neither branch and does nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mGatts.put(address, gatt);
                broadcast(ACTION_DEVICE_CONNECTED, address, null);
                // Discovery is the second step; write refuses the bulb until onServicesDiscovered
                // stores its control.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // mControls holds the address only after discovery succeeded, so a drop before
                // that is reported as a failed connection, and a drop after it as a disconnection.
                boolean wasReady = mControls.remove(address) != null;
                mGatts.remove(address);
                // Closing releases the client, so a later connect starts from a fresh
                // BluetoothGatt.
                gatt.close();
                broadcast(wasReady ? ACTION_DEVICE_DISCONNECTED : ACTION_DEVICE_CONNECT_FAIL, address, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            BluetoothGattService service = gatt.getService(BULB_SERVICE_UUID);
            BluetoothGattCharacteristic control = service == null ? null : service.getCharacteristic(CONTROL_CHARACTERISTIC_UUID);
            // A failed discovery, or a device without the bulb service and characteristic, is
            // closed and reported as a failed connection.
            if (status != BluetoothGatt.GATT_SUCCESS || control == null) {
                Log.w(TAG, "no bulb service on " + address);
                closeDevice(address);
                broadcast(ACTION_DEVICE_CONNECT_FAIL, address, null);
                return;
            }
            mControls.put(address, control);
            // Besides ACTION_DEVICE_FOUND, only this broadcast carries the device name.
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, address, gatt.getDevice().getName());
        }
    };

    private void broadcast(String action, String address, String name) {
        Intent intent = new Intent(action);
        // Scan broadcasts pass null for both extras.
        intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS, address);
        intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_NAME, name);
        sendBroadcast(intent);
    }

    /** Writes a command to the bulb; false when it has no open link. */
    private boolean write(String address, byte... command) {
        BluetoothGatt gatt = address == null ? null : mGatts.get(address);
        BluetoothGattCharacteristic control = address == null ? null : mControls.get(address);
        if (gatt == null || control == null) {
            Log.w(TAG, "no connected bulb at " + address);
            return false;
        }
        // The value is stored on the characteristic and then sent; writeCharacteristic returns
        // false when the stack does not accept the write.
        control.setValue(command);
        return gatt.writeCharacteristic(control);
    }

    public void controlLightPowerOn(String address) {
        // The preference changes only when the write was accepted, not when the bulb acknowledges
        // it.
        if (write(address, CMD_POWER, (byte) 1)) {
            SharedPrefsUtil.putValue(this, "is_power_on", true);
        }
    }

    public void controlLightPowerOff(String address) {
        if (write(address, CMD_POWER, (byte) 0)) {
            SharedPrefsUtil.putValue(this, "is_power_on", false);
        }
    }

    public void controlLightAutoMode(String address) {
        if (write(address, CMD_MODE, (byte) 1)) {
            SharedPrefsUtil.putValue(this, "is_auto_mode", true);
        }
    }

    public void controlLightManualMode(String address) {
        if (write(address, CMD_MODE, (byte) 0)) {
            SharedPrefsUtil.putValue(this, "is_auto_mode", false);
        }
    }

    public void controlLightChangeColor(String address, int color) {
        // Each channel 0-255 becomes one byte with the same bits, so colour 0xFFFF8000 is sent as
        // 03 FF 80 00; alpha is dropped.
        write(address, CMD_COLOR, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
    }

    /** level 0-255. */
    public void controlLightWhiteBrightness(String address, int level) {
        // The cast keeps only the low eight bits, so 255 is sent as FF and 256 as 00.
        write(address, CMD_WHITE, (byte) level);
    }

    public void clearBulbCloseTime(String address) {
        // A one-byte command with no argument.
        write(address, CMD_CLEAR_CLOSE_TIME);
    }
}
