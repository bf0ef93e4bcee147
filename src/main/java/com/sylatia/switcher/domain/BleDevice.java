/*
 * Holds one device's address, name, icon path and connection status; the first three mirror
 * ble_device_tb columns. It also defines the Intent extra keys that screens use to pass these
 * values. Status is one of three int constants. The two text methods turn it into strings through
 * MyApplication's resources, so they need the application instance to exist. Devices start out
 * disconnected under either constructor.
 */
package com.sylatia.switcher.domain;

import com.sylatia.switcher.MyApplication;
import com.sylatia.switcher.R;

/**
 * 蓝牙设备类
 */

public class BleDevice {

    //Intent中传递的字段名
    public static final String BLE_DEVICE_FIELD_KEY_ICON = "ble_icon";

    public static final String BLE_DEVICE_FIELD_KEY_NAME = "ble_name";

    public static final String BLE_DEVICE_FIELD_KEY_ADDRESS = "ble_address";


    /**
     * The value under this key is epoch milliseconds, as TimeSettingActivity puts a Calendar
     * millis value here.
     */
    public static final String BLE_DEVICE_FIELD_KEY_STOP_TIME = "ble_stop_time";

    public static final String BLE_DEVICE_FIELD_KEY_ALL_FLAG = "all_flag";

    //设备连接状态
    public static final int DEVICE_STATUS_DISCONNECTED = 0;

    public static final int DEVICE_STATUS_CONNECTED = 1;

    public static final int DEVICE_STATUS_CONNECTING = 2;

    /**
     * 蓝牙设备的地址，唯一标识，对应ble_device_tb表的address列
     */
    private String address;

    /**
     * 对应ble_device_tb表的iconPath列
     */
    private String iconPath;

    /**
     * 对应ble_device_tb表的name列
     */
    private String name;

    /**
     * Devices made with the no-argument constructor, such as those read from the database, also
     * start disconnected.
     */
    private int status = DEVICE_STATUS_DISCONNECTED;


    public BleDevice() {
    }

    public BleDevice(String bleAddress, String bleName) {
        this.address = bleAddress;
        this.name = bleName;
        this.status = DEVICE_STATUS_DISCONNECTED;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Any status other than the three constants is described as disconnected.
     */
    public String getStatusDes() {
        // For example, status 2 gives the connecting text, while 5 falls through every test to the
        // disconnected text.
        return status == DEVICE_STATUS_DISCONNECTED ? MyApplication.getInstance().getResources().getString(R.string.ble_disconnected) :
                status == DEVICE_STATUS_CONNECTED ? MyApplication.getInstance().getResources().getString(R.string.ble_connected) :
                        status == DEVICE_STATUS_CONNECTING ? MyApplication.getInstance().getResources().getString(R.string.ble_connecting) :
                                MyApplication.getInstance().getResources().getString(R.string.ble_disconnected);
    }

    /**
     * Maps the status to the label of the action it offers. Statuses other than the three
     * constants get the same label as disconnected.
     */
    public String getDeviceNextOperation() {
        int resId;
        // The label names the opposite of the current state: a connected device (1) gets the
        // disconnect label, a connecting one (2) the cancel label, and a disconnected one (0) the
        // connect label.
        switch (status) {
            case DEVICE_STATUS_CONNECTED:
                resId = R.string.ble_disconnect;
                break;
            case DEVICE_STATUS_CONNECTING:
                resId = R.string.ble_cancel_connect;
                break;
            case DEVICE_STATUS_DISCONNECTED:
                resId = R.string.ble_connect;
                break;
            default:
                resId = R.string.ble_connect;
        }
        return MyApplication.getInstance().getResources().getString(resId);
    }

}
