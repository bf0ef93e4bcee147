/*
 * Shows a close-timer and a rename screen for the BLE device connected in the hosting
 * MainActivity. One Handler drives two self-rescheduling loops: DISPCURRENTTIME redraws a 12-hour
 * clock at each minute boundary, and SHOWCOUNTER redraws the time left until mTimeToClose and, at
 * zero, clears the timer and posts a power-off PowerEvent. onResume starts the clock loop and
 * re-reads the device and BleService from MainActivity, so the buttons see a null device until the
 * first resume. The set button copies the close time from the TimerClock view, and the cancel
 * button sends a clear command through BleService and resets that view. A receiver for the
 * "remove_device" broadcast also clears the timer, and onDestroy stops the handler and unregisters
 * the receiver.
 */
package com.sylatia.switcher.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sylatia.switcher.R;
import com.sylatia.switcher.db.MyDataController;
import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.domain.event.PowerEvent;
import com.sylatia.switcher.service.BleService;
import com.sylatia.switcher.util.SharedPrefsUtil;
import com.sylatia.switcher.view.TimerClock;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class SettingFragment extends Fragment {
    private static final int  DISPCURRENTTIME = 1; // 刷新当前时间的消息
    private static final int  SHOWCOUNTER = 2;     // 刷新倒计时的消息
    private TextView          mCounterTextTv;  // 时间间隔
    private TextView          mCurrentTimeTv;  // 实时时间
    private TimerClock        mClock;          // 设定时间指向的闹钟
    private ImageButton       mRenameBtn;      // 重命名按钮
    private ImageButton       mSetTimerBtn;    // 设置倒计时按钮
    private ImageButton       mCancelTimerBtn; // 取消倒计时按钮
    private BleDevice         mDeviceConnected; // 已连接的设备
    private BleService        mBleService;      // 蓝牙服务
    private EditText          et_name;
    /**
     * Absolute close time in epoch milliseconds, compared with System.currentTimeMillis in
     * setTimerText; 0 means no timer is set.
     */
    private long              mTimeToClose;     // 关闭的时间
    public static final String ACTION_CHANGE_NAME = "com.sylatia.setting.action.change";
    private Receiver          mReceiver;        // 用于接收消息的广播接收器实例

    /**
     * Returns the pending close time in epoch milliseconds, or 0 when none is set.
     */
    public long getmTimeToClose() {
        return mTimeToClose;
    }

    public SettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.time_setting, container, false);
        mCounterTextTv = (TextView) root.findViewById(R.id.counterText);
        mCurrentTimeTv = (TextView) root.findViewById(R.id.current_Time);
        mClock = (TimerClock) root.findViewById(R.id.clock_close_time);
        mRenameBtn = (ImageButton) root.findViewById(R.id.btn_rename_device);
        mSetTimerBtn = (ImageButton) root.findViewById(R.id.setting_Time_Close_Button);
        mCancelTimerBtn = (ImageButton) root.findViewById(R.id.setting_Time_Cancel_Button);

        mRenameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDeviceConnected == null) {    // 如果设备没连接，Toast提示
                    Toast.makeText(getActivity(), R.string.no_link_error, Toast.LENGTH_SHORT).show();
                } else {    // 进行重命名操作
                    String deviceName = mDeviceConnected.getName();
                    // 传入设备原始的设备名作为参数，匹配原来的名字
                    rename(deviceName);
                }
            }
        });

        mSetTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDeviceConnected == null) {
                    Toast.makeText(getActivity(), R.string.no_link_error, Toast.LENGTH_SHORT).show();
                } else {
                    // Missing key reads as true; a timer is only started while the stored power
                    // state is on.
                    boolean isPowerOn = SharedPrefsUtil.getValue(getActivity(), "is_power_on", true);
                    if (!isPowerOn) {
                        Toast.makeText(getActivity(), R.string.power_off_error, Toast.LENGTH_SHORT).show();
                    } else {
                        mTimeToClose = mClock.getmCloseTime();// 用来设置设备的关闭时间
                        // A zero close time from the clock is treated as no timer, so nothing is
                        // started or repainted.
                        if (mTimeToClose != 0) {
                            mSetTimerBtn.setBackgroundResource(R.mipmap.set_timer_light);
                            // Starts the countdown at once; each setTimerText call schedules the
                            // next tick itself.
                            mTimerHandler.sendEmptyMessage(SHOWCOUNTER);
                            mCancelTimerBtn.setBackgroundResource(R.mipmap.cancel_timer_dark);
                            mClock.setResetFlag(true);
                        }
                    }
                }
            }
        });

        mCancelTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDeviceConnected == null) {
                    Toast.makeText(getActivity(), R.string.no_link_error, Toast.LENGTH_SHORT).show();
                } else if (mTimeToClose != 0) {
                    mCancelTimerBtn.setBackgroundResource(R.mipmap.cancel_timer_light);
                    mSetTimerBtn.setBackgroundResource(R.mipmap.set_timer_dark);
                    // 发送取消计时的命令
                    mBleService.clearBulbCloseTime(mDeviceConnected.getAddress());
                    clearClose();
                    mClock.removeMessages();
                }
            }
        });
        initReceiver();
        return root;
    }

    private void initReceiver() {
        // The view is made again each time the tab comes back, but the receiver is registered once.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        // Only this action is matched, and the registration goes through MainActivity's
        // registerOwnReceiver.
        filter.addAction("remove_device");
        ((MainActivity) getActivity()).registerOwnReceiver(mReceiver, filter);
    }

    /**
     * Returns both the fragment and the TimerClock to the no-timer state: turn count and close
     * time zero, reset flag off, the clock moved to the current time, and the counter text back to
     * the not-set string.
     */
    private void clearClose() {
        mClock.setTurnCount(0);
        mTimeToClose = 0L;
        mCounterTextTv.setText(R.string.not_set_time_text_string);
        mClock.setResetFlag(false);
        mClock.setCurrentTime(Calendar.getInstance().getTimeInMillis());
        mClock.setmCloseTime(0L);
    }

    /**
     * Runs on every resume, so a device connected or removed while this tab was away is picked up
     * here; with a timer pending it points the clock at the close time and redraws the countdown
     * text.
     */
    private void init() {
        mDeviceConnected = ((MainActivity) getActivity()).getBleConnected();    // 设备连接状态
        mBleService = ((MainActivity) getActivity()).getBleServiceInstance();
        if (mTimeToClose == 0) { // 未设置设备关闭时间
            mCounterTextTv.setText(R.string.not_set_time_text_string);
        } else {
            mClock.setCurrentTime(mTimeToClose);
            setTimerText();
        }
    }

    /**
     * Computes whole seconds left and chooses both the text and the next tick: under a minute it
     * shows seconds and ticks every second, under an hour it shows rounded-up minutes and ticks
     * every minute, otherwise it shows hours and truncated minutes.
     */
    private void setTimerText() {
        String text = getString(R.string.time_success_text_string);
        long seconds;
        // Integer division truncates: 90,500 ms remaining gives 90 s. A close time already passed,
        // as on a late tick, counts as 0.
        seconds = Math.max(0, (mTimeToClose - System.currentTimeMillis()) / 1000);
        if (seconds >= 0) {// 如果时间大于或等于0
            // Zero is reached in the last second or later. It clears the timer and posts power off,
            // and the loop ends because no further tick is scheduled.
            if (seconds == 0){
                clearClose();
                // 关闭电源
                if(null != mDeviceConnected)
                EventBus.getDefault().post(new PowerEvent(mDeviceConnected.getAddress(), false));
            }

            else {// 大于0
                if (seconds < 60) {// 不到1分钟
                    text += seconds + "s";
                    // Per-second ticks keep the seconds count live through the last minute.
                    mTimerHandler.sendEmptyMessageDelayed(SHOWCOUNTER, 1000);
                } else if (seconds < 3600) { // 不到1小时
                    // Minutes are rounded up, so 61 s shows as "2ms".
                    text += (long) Math.ceil(seconds / 60.0) + "ms";
                    // Example: at 61 s left the next tick comes about 60 s later, with about 1 s
                    // left, which falls into the per-second branch.
                    mTimerHandler.sendEmptyMessageDelayed(SHOWCOUNTER, 60000);
                } else {
                    // Example: 3,725 s gives 3,725 / 3600 = 1 hour and (3,725 % 3600) / 60 = 125 /
                    // 60 = 2, so the text ends in "1hr 2ms".
                    text += seconds / 3600 + "hr ";
                    text += (seconds % 3600) / 60 + "ms";
                    mTimerHandler.sendEmptyMessageDelayed(SHOWCOUNTER, 60000);
                }
                // Only the positive branch sets this text; at zero the not-set text from
                // clearClose stays.
                mCounterTextTv.setText(text);
            }

        }
    }

    /**
     * 弹出重命名对话框
     *
     * @param oldName 传入设备原来的名字，点击按钮后作为对比
     */
    private void rename(final String oldName) {
        // The button keeps its light image while the dialog is open; both dialog buttons set it
        // back to the dark one.
        mRenameBtn.setBackgroundResource(R.mipmap.rename_light);
        View renameView = LayoutInflater.from(getActivity()).inflate(R.layout.rename, null);
        final EditText et_name = (EditText) renameView.findViewById(R.id.et_name);
        et_name.setText(oldName);
        AlertDialog.Builder renameBuider = new AlertDialog.Builder(getActivity()).setTitle("Rename Device").setView(renameView)
                .setIcon(R.mipmap.toolbar_color_a1).setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRenameBtn.setBackgroundResource(R.mipmap.rename_dark);
            }
        }).setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trimmed name is checked and stored, so a blank or unchanged name changes
                // nothing.
                String newName = et_name.getText().toString().trim();
                if (!TextUtils.isEmpty(newName) && !TextUtils.equals(newName, oldName)) {

                    // 更新数据库中的设备名
                    MyDataController.updateBleDevice(mDeviceConnected.getAddress(), newName, mDeviceConnected.getIconPath());

                    // 更新内存 中的设备名
                    mDeviceConnected.setName(newName);

                    // 通知设备名已发生变化
                    EventBus.getDefault().post(mDeviceConnected);
                }
                mRenameBtn.setBackgroundResource(R.mipmap.rename_dark);
            }
        });

        AlertDialog dialog = renameBuider.create();

        dialog.show();
    }

    /**
     * 显示现在时间
     * 调用该函数每分钟发送一次更新当前时间的消息
     */
    private void dispCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        // Example: at 14:05:42.300 the text is "2:05 PM" and the next call comes 60000 − 42000 −
        // 300 = 17,700 ms later, right at 14:06.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        // Hours 12–23 become 12, 1–11 PM; hour 0 shows as 12 AM.
        if (hour >= 12) {
            hour = hour - 12;
            mCurrentTimeTv.setText((hour == 0 ? 12 : hour) + ":" + format(minute) + " " + "PM");
        } else {
            mCurrentTimeTv.setText((hour == 0 ? 12 : hour) + ":" + format(minute) + " " + "AM");
        }
        // Shows again at the next minute.
        mTimerHandler.sendEmptyMessageDelayed(DISPCURRENTTIME, 60000 - seconds * 1000 - calendar.get(Calendar.MILLISECOND));
    }


    /**
     * Zero-pads values under 10 to two digits, so minute 5 becomes "05"; larger values pass
     * through unchanged.
     */
    private String format(int timeSeg) {
        if (timeSeg < 10) {
            return "0" + timeSeg;
        } else {
            return "" + timeSeg;
        }
    }

    @Override
    public void onDestroy() {
        Log.i("onDestroy", "unregisterReceiver");
        super.onDestroy();
        // Every queued message of both loops is removed before the handler is dropped, so no tick
        // touches the views after destruction.
        mTimerHandler.removeCallbacksAndMessages(null);
        mTimerHandler = null;
        if (mReceiver != null) {
            Log.i("mReceiver", "unregisterReceiver");
            ((MainActivity) getActivity()).unregisterReceiver(mReceiver);
        }
        // The TimerClock view's own handler is cleared as well, since it schedules messages of its
        // own.
        mClock.clearHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        dispCurrentTime();
        init();
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment; both loops run there and
     * update views directly.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOWCOUNTER:
                    setTimerText();
                    break;

                case DISPCURRENTTIME:
                    dispCurrentTime();
                    break;
            }
        }
    };

    /**
     * Clears only the local timer when a "remove_device" broadcast arrives; unlike the cancel
     * button it sends no BLE command.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("remove_device")) {
                Log.i("remove_device", "----" + action);
                clearClose();
            }
        }
    }
}
