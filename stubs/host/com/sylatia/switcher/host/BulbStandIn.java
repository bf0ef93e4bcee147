/*
 * Stand-in for the Bluetooth LE light bulb, a device these machines lack; host side, run under
 * Robolectric. Each bulb advertises its address and name to running LE scans every second,
 * answers a connection by offering the bulb service and control characteristic (see BleService)
 * and reporting the link up, can drop the link, and decodes each command written to it into its
 * state, which it exposes and prints.
 */
package com.sylatia.switcher.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.sylatia.switcher.service.BleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BulbStandIn {

    public final String address;
    public final String name;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /** Whether it answers connections (a bulb that is off at the mains does not). */
    public boolean answers = true;

    public boolean power;
    public boolean autoMode;
    public int color;
    public int whiteLevel = -1;
    public int closeTimeClears;
    public final List<byte[]> received = new ArrayList<>();

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                callback.onLeScan(device, -50, new byte[0]);
            }
            handler.postDelayed(this, 1000);
        }
    };

    /** Puts a bulb in range: it advertises and answers connections. */
    public BulbStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> handler.post(() -> answer(newGatt)));
        handler.post(advertise);
    }

    private void answer(BluetoothGatt newGatt) {
        if (!answers) {
            return;
        }
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(BleService.BULB_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleService.CONTROL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                decode(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        shadowOf(gatt).notifyConnection(address);
    }

    private void decode(byte[] command) {
        received.add(command.clone());
        switch (command[0]) {
            case BleService.CMD_POWER:
                power = command[1] == 1;
                break;
            case BleService.CMD_MODE:
                autoMode = command[1] == 1;
                break;
            case BleService.CMD_COLOR:
                color = Color.rgb(command[1] & 0xff, command[2] & 0xff, command[3] & 0xff);
                break;
            case BleService.CMD_WHITE:
                whiteLevel = command[1] & 0xff;
                break;
            case BleService.CMD_CLEAR_CLOSE_TIME:
                closeTimeClears++;
                break;
            default:
                break;
        }
        System.out.println("bulb " + name + " got " + Arrays.toString(command) + ": " + this);
    }

    /** The last command written to the bulb, or null. */
    public byte[] lastCommand() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The bulb drops the link unasked. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    @Override
    public String toString() {
        return String.format("power=%s mode=%s color=#%06X white=%d", power ? "on" : "off", autoMode ? "auto" : "manual",
                color & 0xFFFFFF, whiteLevel);
    }
}
