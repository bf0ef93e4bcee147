/*
 * Static helpers that run SQL on ble_device_tb through the SqliteOperation singleton and turn rows
 * into BleDevice objects. Writes pass their values as bound arguments rather than joining them
 * into the SQL. Reads close their cursor before returning.
 */
package com.sylatia.switcher.db;

import android.database.Cursor;

import com.sylatia.switcher.domain.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 数据库操作工具类
 * <p>
 */
public class MyDataController {

    /**
     * The address column is declared unique, so inserting an address that is already stored breaks
     * that constraint; isBleDeviceExist can check this first.
     */
    public static void addBleDevice(String address, String name) {
        String sql = "insert into ble_device_tb(address,name) values(?,?)";
        SqliteOperation.getInstance().execSql(sql, new String[]{address, name});
    }

    public static void deleteBleDevice(String address) {
        String sql = "delete from ble_device_tb where address=?";
        SqliteOperation.getInstance().execSql(sql, new String[]{address});
    }

    /**
     * Changes only the name and icon path; the address is used only to find the row.
     */
    public static void updateBleDevice(String address, String name, String iconPath) {
        String sql = "update ble_device_tb set name=?,iconPath=? where address=?";
        SqliteOperation.getInstance().execSql(sql, new String[]{name, iconPath, address});
    }

    /**
     * Returns null when no row matches or the cursor is null. Only the first row is read, and the
     * unique address allows no more than one.
     */
    public static BleDevice getBleDevice(String address) {
        BleDevice bleDevice = null;
        String sql = "select * from ble_device_tb where address=?";
        Cursor cursor = SqliteOperation.getInstance().query(sql, new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            bleDevice = new BleDevice();
            bleDevice.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            bleDevice.setName(cursor.getString(cursor.getColumnIndex("name")));
            bleDevice.setIconPath(cursor.getString(cursor.getColumnIndex("iconPath")));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return bleDevice;
    }

    /**
     * Returns null only when the cursor is null; an empty table gives an empty list. Columns are
     * read by position, in the order the select names them.
     */
    public static List<BleDevice> getDbDeviceList() {
        List<BleDevice> deviceList = null;
        String sql = "select address,name,iconPath from ble_device_tb";
        Cursor cursor = SqliteOperation.getInstance().query(sql, null);
        if (cursor != null) {
            deviceList = new ArrayList<BleDevice>();
            while (cursor.moveToNext()) {
                BleDevice bleDevice = new BleDevice();
                bleDevice.setAddress(cursor.getString(0));
                bleDevice.setName(cursor.getString(1));
                bleDevice.setIconPath(cursor.getString(2));
                deviceList.add(bleDevice);
            }
            cursor.close();
        }
        return deviceList;
    }

    /**
     * True only when a row with this address exists; a null cursor counts as not found.
     */
    public static boolean isBleDeviceExist(String address) {
        boolean isAddressExist = true;
        String sql = "select id from ble_device_tb where address=?";
        Cursor cursor = SqliteOperation.getInstance().query(sql, new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            isAddressExist = false;
        }
        return isAddressExist;
    }
}
