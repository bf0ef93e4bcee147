/*
 * Lets the user pick a light colour and brightness for the connected BLE device, and switch it
 * between auto and manual mode. Preset buttons and a colour picker feed two changeColor variants.
 * Both run the same guards in order (link, power preference, auto mode) before posting a
 * ColorChangeEvent on the EventBus; white brightness instead goes straight to the BLE service. The
 * picker's colour and light callbacks keep mColorSelected and mAlphaSelected in step and call
 * changeColor() only when a value really changes. isAutoMode is read from shared preferences when
 * the view is created, and setupAutoMode draws it onto the two mode buttons in onResume and after
 * each mode switch.
 */
package com.sylatia.switcher.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.sylatia.switcher.R;
import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.domain.event.ColorChangeEvent;
import com.sylatia.switcher.domain.event.ColorModeChangeEvent;
import com.sylatia.switcher.util.SharedPrefsUtil;
import com.sylatia.switcher.view.ColorPicker;
import com.sylatia.switcher.view.LightChangeListener;
import com.sylatia.switcher.view.LightColorChanger;

import org.greenrobot.eventbus.EventBus;

public class ColorFragment extends Fragment {
    private static final String TAG = "LightControlActivity";
    private BleDevice mBleDevice;
    private ImageButton mAutoControlButton;
    private ImageButton mManualControlButton;
    private ColorPicker mColorPicker;
    /**
     * Last colour taken from the picker; exactly Color.WHITE sends changeColor() down the
     * white-brightness path.
     */
    private int mColorSelected = Color.WHITE;
    /**
     * Brightness from 0 to 255 that scales mColorSelected; it stays 0 until the picker reports a
     * colour or light change.
     */
    private int mAlphaSelected = 0;

    /**
     * While true every colour change is refused. It is loaded in onCreateView from the
     * "is_auto_mode" preference, where a missing value means manual, and it is set again by the
     * mode buttons.
     */
    private boolean isAutoMode = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read once per view creation; if this is null, every colour and mode action afterwards
        // only shows the no-link toast.
        mBleDevice = ((MainActivity)getActivity()).getBleConnected();
        View v = inflater.inflate(R.layout.fragment_blub, container, false);

        // Each preset sends its colour resource as is and clears the picker's white flag; the
        // seven buttons differ only in the colour.
        v.findViewById(R.id.mycolor_button_01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColor(getResources().getColor(R.color.red));
                mColorPicker.setIsWhite(false);
            }
        });
        v.findViewById(R.id.mycolor_button_02).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColor(getResources().getColor(R.color.orange));
                mColorPicker.setIsWhite(false);
            }
        });
        v.findViewById(R.id.mycolor_button_03).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColor(getResources().getColor(R.color.yellow));
                mColorPicker.setIsWhite(false);
            }
        });
        v.findViewById(R.id.mycolor_button_04).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColor(getResources().getColor(R.color.green));
                mColorPicker.setIsWhite(false);
            }
        });
        v.findViewById(R.id.mycolor_button_05).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColor(getResources().getColor(R.color.cyan));
                mColorPicker.setIsWhite(false);
            }
        });
        v.findViewById(R.id.mycolor_button_06).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColor(getResources().getColor(R.color.blue));
                mColorPicker.setIsWhite(false);
            }
        });
        v.findViewById(R.id.mycolor_button_07).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColor(getResources().getColor(R.color.purple));
                mColorPicker.setIsWhite(false);
            }
        });

        // 自动模式按钮
        mAutoControlButton = (ImageButton) v.findViewById(R.id.burner_auto_control);
        mAutoControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the mode that is already active does nothing, so no duplicate mode event
                // is posted.
                if (!isAutoMode) {
                    // 打开自动模式
                    changeLightControl(true);
                }
            }
        });
        // 手动模式按钮
        mManualControlButton = (ImageButton) v.findViewById(R.id.burner_custem_control);
        mManualControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAutoMode) {
                    // 打开手动模式
                    changeLightControl(false);
                }
            }
        });

        mColorPicker = (ColorPicker) v.findViewById(R.id.push_burner_colorpicker);
        // A new picker colour resets brightness to 255, so changeColor() sends it unscaled: a red
        // of 200 stays 200*255/255 = 200.
        mColorPicker.setOnColorChanger(new LightColorChanger() {
            @Override
            public void onColorChange(final LightColorChanger colorChanger) {
                if (mColorSelected != mColorPicker.getColor()) {
                    mColorSelected = mColorPicker.getColor();
                    mAlphaSelected = 255;
                    changeColor();
                }
            }
        });
        // A brightness change re-reads the picker colour so the scaling uses the colour the picker
        // holds now.
        mColorPicker.setOnLightChangeListener(new LightChangeListener() {
            @Override
            public void onLightChange(int light) {
                if (mAlphaSelected != light) {
                    mAlphaSelected = light;
                    mColorSelected = mColorPicker.getColor();
                    changeColor();
                }
            }
        });

        // 灯控制模式
        isAutoMode = SharedPrefsUtil.getValue(getActivity(), "is_auto_mode", false);
        return v;
    }

    /**
     * Sends the picker colour scaled by mAlphaSelected after the same three guards as
     * changeColor(int); a missing "is_power_on" value counts as powered on.
     */
    private void changeColor() {
        if (null == mBleDevice) {
            Toast.makeText(getActivity(), R.string.no_link_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // 判断设备是否可调节亮度
        boolean isPowerOn = SharedPrefsUtil.getValue(getActivity(), "is_power_on", true);
        if (!isPowerOn) {
            Toast.makeText(getActivity(), R.string.power_off_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // 是否为在演示模式中...
        if (isAutoMode) {
            Toast.makeText(getActivity(), R.string.demo_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // targetColor is only posted for non-white colours; white skips the EventBus and passes
        // mAlphaSelected to the BLE service for this address directly.
        int targetColor = Color.WHITE;
        // White takes the brightness-only path. Other colours are scaled per channel with integer
        // division. For example, (200,100,50) at 128 becomes (100,50,25), and a brightness of 0
        // gives black.
        if (mColorSelected != Color.WHITE) {
            targetColor = Color.rgb(Color.red(mColorSelected) * mAlphaSelected / 255,
                                     Color.green(mColorSelected) * mAlphaSelected / 255,
                                     Color.blue(mColorSelected) * mAlphaSelected / 255);
        } else {
            // 白光
            ((MainActivity)getActivity()).getBleServiceInstance().controlLightWhiteBrightness(mBleDevice.getAddress(), mAlphaSelected);
            return;
        }
        EventBus.getDefault().post(new ColorChangeEvent(mBleDevice.getAddress(), targetColor));
    }

    /**
     * Sends a preset colour exactly as given, with no brightness scaling, once the link, power and
     * auto-mode checks pass.
     */
    private void changeColor(int color) {
        if (null == mBleDevice) {
            Toast.makeText(getActivity(), R.string.no_link_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // 判断设备是否可调节亮度
        boolean isPowerOn = SharedPrefsUtil.getValue(getActivity(), "is_power_on", true);
        if (!isPowerOn) {
            Toast.makeText(getActivity(), R.string.power_off_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // 是否为在演示模式中...
        if (isAutoMode) {
            Toast.makeText(getActivity(), R.string.demo_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // 固定按钮控制的设备亮度最大且色彩不自定义
        mColorPicker.setColor(color);
        mColorPicker.setLight(0);

        // The picker was moved to the preset above with its light set to 0; mColorSelected and
        // mAlphaSelected are left unchanged here.
        EventBus.getDefault().post(new ColorChangeEvent(mBleDevice.getAddress(), color));
    }
    /**
     * Only the link and power checks apply here, because this is how auto mode is left. The
     * buttons are redrawn before the event is posted. This method does not write "is_auto_mode".
     */
    private void changeLightControl(boolean autoMode) {
        if (null == mBleDevice) {
            Toast.makeText(getActivity(), R.string.no_link_error, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isPowerOn = SharedPrefsUtil.getValue(getActivity(), "is_power_on", true);
        if (!isPowerOn) {
            Toast.makeText(getActivity(), R.string.power_off_error, Toast.LENGTH_SHORT).show();
            return;
        }
        isAutoMode = autoMode;
        setupAutoMode();

        // The event carries the device address and COLOR_MODE_AUTO or COLOR_MODE_MANUAL to match
        // autoMode.
        EventBus.getDefault().post(new ColorModeChangeEvent(mBleDevice.getAddress(), autoMode ? ColorModeChangeEvent.COLOR_MODE_AUTO : ColorModeChangeEvent.COLOR_MODE_MANUAL));
    }

    /**
     * Only redraws the two button backgrounds from isAutoMode: the active mode's button gets the
     * light image, the other the dark one.
     */
    private void setupAutoMode() {
        if (isAutoMode) {
            mAutoControlButton.setBackgroundResource(R.mipmap.auto2_light);
            mManualControlButton.setBackgroundResource(R.mipmap.manual_dark);
        } else {
            mAutoControlButton.setBackgroundResource(R.mipmap.auto_dark);
            mManualControlButton.setBackgroundResource(R.mipmap.manual_light);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the buttons so the mode loaded in onCreateView, or changed since, shows whenever
        // the fragment resumes.
        setupAutoMode();
    }
}
