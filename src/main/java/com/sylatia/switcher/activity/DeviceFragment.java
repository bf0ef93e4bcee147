/*
 * Shows the known BLE devices in a swipeable list and lets the user scan for, connect to,
 * disconnect from and remove them. mDevices is the one list shared by the adapter, the
 * swipe-remove handler and the public update methods. It is filled from the database when the view
 * is created with an empty list, and is changed in place after that. The public methods change
 * device state even while the fragment is paused but redraw only while resumed, and onResume
 * invalidates the list to catch up. Connect and disconnect requests go out as
 * DeviceConnectionChangeEvent on the EventBus. Scanning and closing a connection call the
 * BleService that MainActivity hands over lazily.
 */
package com.sylatia.switcher.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylatia.switcher.R;
import com.sylatia.switcher.db.MyDataController;
import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.domain.event.DeviceConnectionChangeEvent;
import com.sylatia.switcher.service.BleService;
import com.sylatia.switcher.view.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeviceFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Matched in onActivityResult to apply the name and icon returned for a device.
     */
    private static final int REQUEST_CODE_FOR_DEVICE_SETTING = 9;

    private SwipeListView mListView;
    private TextView tvDeviceName, tvOperate;

    /**
     * Fetched lazily by getService() and kept once it is non-null.
     */
    private BleService mBleService = null;

    /**
     * Created on the first scanDevice() call. stopScanningDevice() sets it back to null after
     * dismissing, so the next scan builds a new dialog.
     */
    private ProgressDialog mProgressDialog; // 扫描进度

    // 搜索到的蓝牙设备
    private List<BleDevice> mDevices = new ArrayList<BleDevice>();
    /**
     * Reads mDevices through the field, so replacing the list in onCreateView is picked up on the
     * next redraw.
     */
    private DeviceListAdapter mDeviceAdapter = new DeviceListAdapter();

    @Override
    public void onResume() {
        super.onResume();
        // Forces a redraw so name, icon and status changes made while paused become visible.
        mDeviceAdapter.notifyDataSetInvalidated();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_bluetooth,container,false);
        ImageView ivRefresh = (ImageView) rootview.findViewById(R.id.fragment_refresh_bluetooth);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检查蓝牙是否打开, 没打开就提示开启
                if (!((MainActivity)getActivity()).isBtEnabled()) {
                    Toast.makeText(getActivity(), R.string.refresh_tip, Toast.LENGTH_SHORT).show();
                    return;
                }

                //在请求到权限之前，最后会执行到这个方法，然后到申请权限的界面
                ((MainActivity) getActivity()).requestPermission(4, Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, new Runnable() {
                    // Second callback of the permission request with code 4: it shows an alert
                    // whose OK button only dismisses it, while the first callback above is empty.
                    @Override
                    public void run() {
                        new android.app.AlertDialog.Builder(getActivity()).setTitle(getString(R.string.hint_text))
                                .setMessage(getString(R.string.ACCESS_COARSE_LOCATION_fail)).setCancelable(true)
                                .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });

                // 连接蓝牙服务, 开始扫描设备
                getService();
                // Scanning starts only if the service exists and the location permission is
                // already granted at this moment; otherwise this tap starts no scan.
                if (null != mBleService && ((MainActivity)getActivity()).myCheckPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    mBleService.scanLeDevice(true);
                }

            }
        });

        mListView = (SwipeListView)rootview.findViewById(R.id.listView);
        mListView.setAdapter(mDeviceAdapter);
        mListView.setRemoveListener(new SwipeListView.RemoveListener() {
            @Override
            public void removeItem(SwipeListView.RemoveDirection direction, int position) {
                // The position indexes mDevices directly because the adapter shows that list in
                // the same order.
                BleDevice device = mDevices.get(position);
                // 是否只是删除,还是说断开连接并删除 (1: 已连接)
                if (device.getStatus() == BleDevice.DEVICE_STATUS_CONNECTED) {
                    // For a connected device the disconnect event with a null address is posted
                    // first, then the service closes that address.
                    EventBus.getDefault().post(new DeviceConnectionChangeEvent(null, false));

                    // 断开连接但不暂定服务
                    getService();
                    if (null != mBleService) {
                        mBleService.closeDevice(device.getAddress());
                    }
                }

                // 删除列表中的设备
                mDevices.remove(position);
                mDeviceAdapter.notifyDataSetChanged();

                // 硬盘上也随即删除
                MyDataController.deleteBleDevice(device.getAddress());

                // 发送设备列表更新广播
                Intent intent = new Intent();
                // Other components hear of the removal through a broadcast with the bare action
                // "remove_device" and no extras.
                intent.setAction("remove_device");
                getActivity().sendBroadcast(intent);
            }
        });

        // Only an empty list is loaded from the database, so a list that already holds devices is
        // kept when the view is created again.
        if (mDevices.size() == 0) {
            mDevices = MyDataController.getDbDeviceList();
        }

        return rootview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finds the device by address, ignoring case, and updates its name and icon in place; only
        // the first match changes.
        if (requestCode == REQUEST_CODE_FOR_DEVICE_SETTING) {
            String name = data.getStringExtra("ble_name");
            String address = data.getStringExtra("ble_address");
            String icon = data.getStringExtra("ble_icon");
            for(int i=0;i<mDevices.size();i++){
                if(address.equalsIgnoreCase(mDevices.get(i).getAddress())){
                    BleDevice device = mDevices.get(i);
                    device.setName(name);
                    device.setIconPath(icon);
                    mDevices.set(i,device);
                    break;
                }
            }
            // When the fragment is not resumed the redraw is left to onResume.
            if(isResumed()){
                mDeviceAdapter.notifyDataSetInvalidated();
            }
        }
    }

    // 更新设备列表中设备
    public void updateDevice(BleDevice changedDevice) {
        // Only the name is copied; an unknown address is ignored.
        BleDevice device = getCachedDevice(changedDevice.getAddress());
        if (device != null) {
            device.setName(changedDevice.getName());
        }
    }

    // 添加到设备列表
    public void addDeviceToList(String address, String name) {
        // A blank address or name is ignored, and an address already in the list (ignoring case)
        // is not added twice. The new entry lives in memory only; addDeviceToDb is a separate
        // call.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
            return;
        }

        BleDevice device = getCachedDevice(address);

        if (device == null) {
            mDevices.add(new BleDevice(address, name));
            if (isResumed()) {
                mDeviceAdapter.notifyDataSetChanged();
            }
        }
    }

    // 添加到设备数据库
    public void addDeviceToDb(String address, String name) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
            return;
        }

        // The existence check avoids a second record for the same address; an existing record
        // keeps its old name.
        if (!MyDataController.isBleDeviceExist(address)) {
            MyDataController.addBleDevice(address, name);
        }
    }

    /**
     * Returns the first device whose address matches ignoring case, or null when the list is
     * empty, nothing matches or the address is null.
     */
    public BleDevice getCachedDevice(String address) {
        // Check for cached devices.
        BleDevice device = null;
        if (mDevices.size() > 0) {
            for (BleDevice d : mDevices) {
                if (d.getAddress().equalsIgnoreCase(address)) {
                    device = d;
                    break;
                }
            }
        }
        return device;
    }

    public void scanDevice () {
        // Does nothing unless resumed, so no dialog is shown over a paused fragment.
        if (!isResumed()) {
            return;
        }
        if (mProgressDialog == null ) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Searching for Bluetooth devices ...");
            // Cancelling the dialog stops the BLE scan through the service.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getService();
                    if (null != mBleService) {
                        mBleService.scanLeDevice(false);
                    }
                }
            });
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    // 关闭扫描进度条
    public void stopScanningDevice() {
        // Returns without dismissing when there is no dialog, it is not showing, or the fragment
        // is not resumed.
        if (null == mProgressDialog || !mProgressDialog.isShowing() || !isResumed()) {
            return;
        }

        mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    // 更改设备状态
    public void changeDeviceStatus(String address, int status, boolean isUpdate) {
        // The status is stored even while paused or when isUpdate is false, and the next redraw
        // shows it; only the immediate redraw is skipped.
        BleDevice device = getCachedDevice(address);
        if (null == device) {
            return;
        }
        device.setStatus(status);
        if (!isResumed() || !isUpdate) {
            return;
        }
        mDeviceAdapter.notifyDataSetInvalidated();
    }
    /**
     * Same as the three-argument form with a redraw requested.
     */
    public void changeDeviceStatus(String address, int status) {
        changeDeviceStatus(address, status, true);

    }

    /**
     * Asks for confirmation. OK posts a disconnect event with a null address and closes the
     * dialog; cancel only closes it.
     */
    private void requestDisconnectDevice(String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.hint_text));
        builder.setMessage(getString(R.string.sure_text));
        builder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 断开通讯蓝牙
                EventBus.getDefault().post(new DeviceConnectionChangeEvent(null, false));

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Asks MainActivity only while the cached service is null, so a null result is tried again on
     * the next call.
     */
    private void getService() {
        if (null == mBleService) {
            mBleService = ((MainActivity) getActivity()).getBleServiceInstance();
            return;
        }
    }

    /**
     * Passed to TimeSettingActivity as the "stopTime" extra when a device name is tapped.
     */
    private long getDeviceStopTime(String address) {
        return ((MainActivity) getActivity()).getDeviceStoptime(address);
    }

    private class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDevices.size();
        }
        @Override
        public Object getItem(int i) {
            return mDevices.get(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, so the red text of a connected device never
            // carries over to another row; tvDeviceName and tvOperate end up pointing at the last
            // row built.
            View device_list_view = LayoutInflater.from(getActivity()).inflate(R.layout.bluetooth_list_item_new, null);
            tvDeviceName = (TextView) device_list_view.findViewById(R.id.device_name_tv);
            tvOperate = (TextView) device_list_view.findViewById(R.id.operation_tv);

            final BleDevice device = mDevices.get(i);
            tvDeviceName.setText(device.getName());
            tvOperate.setText(device.getStatusDes());
            tvDeviceName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the time settings for this device with its address, name and stored
                    // stop time.
                    Intent intent = new Intent(getActivity(), TimeSettingActivity.class);
                    intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS, device.getAddress());
                    intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_NAME, device.getName());
                    intent.putExtra("stopTime", getDeviceStopTime(device.getAddress()));
                    startActivity(intent);
                }
            });

            tvOperate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 状态: 0 已发现, 1 已连接, 2 连接中
                    switch (device.getStatus()) {
                        // A disconnected device is marked connecting and redrawn before the
                        // connect event is posted, so the row changes at once. Taps while it is
                        // connecting fall to the default case and do nothing.
                        case BleDevice.DEVICE_STATUS_DISCONNECTED:
                            // 准备连接
                            device.setStatus(BleDevice.DEVICE_STATUS_CONNECTING);
                            mDeviceAdapter.notifyDataSetInvalidated();

                            EventBus.getDefault().post(new DeviceConnectionChangeEvent(device.getAddress(), true));
                            break;
                        case BleDevice.DEVICE_STATUS_CONNECTED:
                            // 准备断开连接
                            requestDisconnectDevice(device.getAddress());
                            break;
                        default:
                            break;
                    }
                }
            });

            // Connected rows are drawn in red; other rows keep the layout's default colours.
            if (device.getStatus() == BleDevice.DEVICE_STATUS_CONNECTED) {
                tvDeviceName.setTextColor(Color.RED);
                tvOperate.setTextColor(Color.RED);
            }
            return device_list_view;
        }
    }
}
