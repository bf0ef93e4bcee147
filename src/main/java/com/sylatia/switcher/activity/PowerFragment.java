/*
 * Shows an on/off switch pair and a light image for the device connected in the hosting
 * MainActivity, and turns taps into power commands. On creation it paints both buttons and the
 * image from the stored "is_power_on" preference. Each tap repaints them at once, then
 * doPowerControl asks MainActivity for the connected device, so the fragment must be attached to a
 * MainActivity. A command leaves the fragment only as a PowerEvent on the default EventBus. The
 * preference is only read here, never written.
 */
package com.sylatia.switcher.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.sylatia.switcher.R;
import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.domain.event.PowerEvent;
import com.sylatia.switcher.util.SharedPrefsUtil;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.LogUtil;

public class PowerFragment extends Fragment {
    private ImageView   mLightImageView;
    private ImageButton btnPowerOn;
    private ImageButton btnPowerOff;

    public PowerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_open, container, false);

        mLightImageView = (ImageView) rootview.findViewById(R.id.light_Open_imageView);
        btnPowerOn = (ImageButton) rootview.findViewById(R.id.power_on);
        btnPowerOff = (ImageButton) rootview.findViewById(R.id.power_off);

        btnPowerOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons and image change before the connection is checked, so with no
                // connected device the screen still shows the new state and only the toast
                // follows.
                btnPowerOn.setBackgroundResource(R.mipmap.on_light);
                btnPowerOff.setBackgroundResource(R.mipmap.off_dark);
                mLightImageView.setImageResource(R.mipmap.light_on_image);
                doPowerControl(true);
            }
        });

        btnPowerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPowerOn.setBackgroundResource(R.mipmap.on_dark);
                btnPowerOff.setBackgroundResource(R.mipmap.off_light);
                mLightImageView.setImageResource(R.mipmap.light_off_image);
                doPowerControl(false);
            }
        });

        // A missing key gives true, so a first launch shows the on state.
        boolean isPowerOn = SharedPrefsUtil.getValue(getActivity(), "is_power_on", true);
        Log.i("flag", "----" + isPowerOn);
        if (isPowerOn) {
            btnPowerOn.setBackgroundResource(R.mipmap.on_light);
            btnPowerOff.setBackgroundResource(R.mipmap.off_dark);
            mLightImageView.setImageResource(R.mipmap.light_on_image);
        } else {
            btnPowerOn.setBackgroundResource(R.mipmap.on_dark);
            btnPowerOff.setBackgroundResource(R.mipmap.off_light);
            mLightImageView.setImageResource(R.mipmap.light_off_image);
        }

        return rootview;
    }


    /**
     * 电源控制处理函数
     *
     * @param isOn 是否打开电源
     */
    private void doPowerControl(boolean isOn) {
        LogUtil.d("PowerOn..." + isOn);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        BleDevice device = ((MainActivity) getActivity()).getBleConnected();
        // A null device or any status but connected only shows a toast and posts no event.
        if (null != device && BleDevice.DEVICE_STATUS_CONNECTED == device.getStatus()) {// 设备已连接
            if (isOn) {
                mLightImageView.setImageResource(R.mipmap.light_on_image);
            } else {
                mLightImageView.setImageResource(R.mipmap.light_off_image);
            }
            // The event carries the device address and the requested state; delivering the command
            // to the device is up to the EventBus subscribers.
            EventBus.getDefault().post(new PowerEvent(device.getAddress(), isOn));

        } else {// 设备未连接，提示
            Toast.makeText(getActivity(), R.string.no_link_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
