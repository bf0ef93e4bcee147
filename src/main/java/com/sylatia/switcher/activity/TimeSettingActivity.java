/*
 * Lets the user pick a daily close time for one device, given by the address and name extras of
 * the launching Intent, and reports the choice by sending broadcast Intents instead of talking to
 * the device. initView sets up the 24-hour picker and the two buttons, then shows the stop time
 * passed in the "stopTime" extra. Setting a time broadcasts "light_close_time_set" with the
 * address and the next time that clock time occurs. Cancelling broadcasts
 * "light_close_time_cancel" with only the address.
 */
package com.sylatia.switcher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sylatia.switcher.R;
import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.view.TopTitleBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 定时设置界面
 */
public class TimeSettingActivity extends BaseActivity {
    private static final String TAG = "TimeSettingActivity";

    private TimePicker mTimePicker;
    private Button mSetButton;
    private Button mCancelButton;
    private TextView mTimeTv;
    private String mDeviceName;
    private String mDeviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setting);
        mDeviceAddress = getIntent().getStringExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS);
        mDeviceName = getIntent().getStringExtra(BleDevice.BLE_DEVICE_FIELD_KEY_NAME);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView(){
        ((TopTitleBar) findViewById(R.id.time_setting_title)).setTitleText(mDeviceName);
        mTimePicker = findViewById(R.id.clock_close_time);
        mTimePicker.setIs24HourView(true);
        mSetButton = findViewById(R.id.setting_Time_Close_Button);
        mSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCloseTime();
            }
        });
        mCancelButton = findViewById(R.id.setting_Time_Cancel_Button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                broadcast("light_close_time_cancel");
                mTimeTv.setText(getResources().getString(R.string.not_set_time_text_string));
            }
        });
        // An absent extra also reads as 0, so 0 means no close time is set and shows the not-set
        // text.
        long timeSet = getIntent().getLongExtra("stopTime",0);

        // The cancel listener set above reads this field only when clicked, which is after this
        // assignment.
        mTimeTv = findViewById(R.id.timer_set_text);

        if(timeSet==0){
            mTimeTv.setText(getResources().getString(R.string.not_set_time_text_string));
        }else {
            mTimeTv.setText(getResources().getString(R.string.time_success_text_string)+parseTime2str(timeSet));
        }
    }
    /**
     * @Title: parseTime2str
     * @Description:time时间戳格式化字符串
     */
    private String parseTime2str(long time) {
        // Formats the epoch milliseconds in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(calendar.getTime());
    }

    /**
     * Sends the cancel action with only the device address, so receivers can tell which device it
     * is for.
     */
    private void broadcast(String action){
        Intent intent = new Intent(action);
        intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS,mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * Same as the one-argument overload, plus the close time in epoch milliseconds under the
     * stop-time key.
     */
    private void broadcast(String action,long closeTime){
        Intent intent = new Intent(action);
        intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS,mDeviceAddress);
        intent.putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_STOP_TIME,closeTime);
        sendBroadcast(intent);
    }

    /**
     * Builds today at the picked hour and minute; if that is already past, it moves one day on.
     * For example, at 22:30 a pick of 07:15 gives today 07:15, which is earlier, so the result is
     * tomorrow 07:15.
     */
    private void setCloseTime(){
        int hour = mTimePicker.getCurrentHour();
        int minute = mTimePicker.getCurrentMinute();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so picking the current minute is usually earlier
        // than now and falls on the next day.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        if (calendar.compareTo(now) == -1) {//判断是否今天的时间还是明天的时间
            //当前设置的钟点已经过去，加一天
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The text here uses Date.toLocaleString, a different format from parseTime2str, which is
        // used when the screen opens.
        mTimeTv.setText(getResources().getString(R.string.time_success_text_string)+calendar.getTime().toLocaleString());
        long close_time = calendar.getTimeInMillis();
        broadcast("light_close_time_set",close_time);

        Toast.makeText(this, R.string.time_success_text, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onBackPressed() {
        // Only finishes the screen, without calling the superclass.
        doExit();
    }


    private void doExit() {
        finish();
    }
}
