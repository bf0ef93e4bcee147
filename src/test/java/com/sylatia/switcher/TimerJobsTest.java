/*
 * Tests the settings tab's timer clock, countdown text and cancel, the rename dialog,
 * TimeSettingActivity opened from the device list, and its TopTitleBar. touch plays a finger on a
 * circle around the view's centre at a clock angle, and the clock cases turn the dragged angle
 * into minutes to close.
 */
package com.sylatia.switcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylatia.switcher.activity.TimeSettingActivity;
import com.sylatia.switcher.db.MyDataController;
import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.view.TimerClock;
import com.sylatia.switcher.view.TopTitleBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Jobs 15 to 17 and 19: the settings tab's timer and rename, the timer screen, its title bar. */
public class TimerJobsTest extends AppTestBase {

    private static void touch(View view, int action, double degrees) {
        // The centre is taken from the width alone, so the view is assumed square. The radius is
        // 60% of half the width, and 0° is twelve o'clock going clockwise: on a 200 wide view, 90°
        // lands at (160, 100).
        float c = view.getWidth() / 2f;
        float r = c * 0.6f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                c + r * (float) Math.sin(Math.toRadians(degrees)), c - r * (float) Math.cos(Math.toRadians(degrees)), 0));
    }

    private String counter() {
        return ((TextView) main.findViewById(R.id.counterText)).getText().toString();
    }

    @Test
    public void job15_draggedMinuteHandSetsACountdownAndCancelTellsTheBulb() throws Exception {
        startMain(true);
        connect(desk);
        tab(R.id.main_tab_setting);
        TimerClock clock = main.findViewById(R.id.clock_close_time);
        Calendar now = Calendar.getInstance();
        // The minute hand sits at 6° per minute. Catching it there and dragging 90° in two steps
        // of 45 moves it a quarter hour ahead; the range 13 to 15 allows for the seconds already
        // past the minute.
        int minuteHand = now.get(Calendar.MINUTE) * 6;
        touch(clock, MotionEvent.ACTION_DOWN, minuteHand);
        touch(clock, MotionEvent.ACTION_MOVE, minuteHand + 45);
        touch(clock, MotionEvent.ACTION_MOVE, minuteHand + 90);
        touch(clock, MotionEvent.ACTION_UP, minuteHand + 90);
        long minutesLeft = (clock.getmCloseTime() - System.currentTimeMillis()) / 60000;
        assertTrue("about a quarter of an hour: " + minutesLeft, minutesLeft >= 13 && minutesLeft <= 15);

        main.findViewById(R.id.setting_Time_Close_Button).performClick();
        idle(10);
        // After setting, the text is the success message followed by 14 or 15 minutes.
        assertTrue(counter(), counter().matches(text(R.string.time_success_text_string) + "1[45]ms"));
        main.findViewById(R.id.setting_Time_Cancel_Button).performClick();
        // Cancel sends {5} to the bulb and resets the text.
        assertArrayEquals(new byte[]{5}, desk.lastCommand());
        assertEquals(text(R.string.not_set_time_text_string), counter());
    }

    @Test
    public void clockTakesTheMinuteHandTheNearerWayRoundAcross12() {
        // {seconds past midnight, touch and drag in degrees, minutes to close}: the hand at 3° taken
        // at 355°, and the hand at 357° taken at 3°; the hour hand is near 180° in both.
        int[][] cases = {{6 * 3600 + 30, 355, 0, 5, 10, 1}, {6 * 3600 - 30, 3, 10, 2}};
        // First case: at 6:00:30 the hand is at 3°; the finger goes down at 355°, drags through 0
        // and 5 and is lifted at 10, and 10 − 3 = 7°, or 70 s, gives 1 minute. Second case: at
        // 5:59:30 the hand is at 357°; the finger goes down at 3° and is lifted at 10, and 10 −
        // 357 + 360 = 13°, or 130 s, gives 2 minutes.
        for (int[] c : cases) {
            // The time is set before the clock is built, so each new clock reads that time.
            setLocalTime(c[0] * 1000L);
            TimerClock clock = new TimerClock(RuntimeEnvironment.getApplication());
            clock.layout(0, 0, 200, 200);
            touch(clock, MotionEvent.ACTION_DOWN, c[1]);
            // The items between the touch-down angle and the expected minutes are the moves; the
            // last of them is also where the finger is lifted.
            for (int i = 2; i < c.length - 1; i++) {
                touch(clock, MotionEvent.ACTION_MOVE, c[i]);
            }
            touch(clock, MotionEvent.ACTION_UP, c[c.length - 2]);
            assertEquals(c[c.length - 1], (clock.getmCloseTime() - System.currentTimeMillis()) / 60000);
        }
    }

    @Test
    public void job16_renameSavesTheNameAndTheListShowsIt() throws Exception {
        startMain(true);
        connect(desk);
        tab(R.id.main_tab_setting);
        main.findViewById(R.id.btn_rename_device).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.et_name);
        // The dialog opens holding the current name.
        assertEquals("Desk bulb", name.getText().toString());
        name.setText("Lamp ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The trailing space of "Lamp " is trimmed before the name is saved.
        assertEquals("Lamp", MyDataController.getBleDevice(desk.address).getName());
        tab(R.id.main_tab_device);
        idle(10);
        assertNotNull(row("Lamp"));
    }

    /** Opens the timer screen by clicking the bulb's name in the device list. */
    private ActivityController<TimeSettingActivity> openTimerScreen(String name) {
        // The click only asks for the activity to start, so the intent is taken from main's shadow
        // and the activity is built from it by hand.
        row(name).findViewById(R.id.device_name_tv).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TimeSettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TimeSettingActivity.class, intent).setup();
    }

    @Test
    public void job17_timerScreenSetsTheCloseTimeAndMainActivityPowersTheBulbOff() throws Exception {
        startMain(true);
        connect(desk);
        ActivityController<TimeSettingActivity> screen = openTimerScreen("Desk bulb");
        TimeSettingActivity timer = screen.get();
        assertEquals(desk.address, timer.getIntent().getStringExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS));
        // With an offset of 2 the returned moment is ahead of now, so it is stored unchanged for
        // this address.
        Calendar at = setCloseTime(timer, 2);
        assertEquals(at.getTimeInMillis(), main.getDeviceStoptime(desk.address));
        timer.findViewById(R.id.setting_Time_Cancel_Button).performClick();
        idle(10);
        // Cancel clears the stop time to 0.
        assertEquals(0, main.getDeviceStoptime(desk.address));
        screen.pause().stop().destroy();

        // A stop time of now tells MainActivity to power the bulb off; up to 6 s is allowed for
        // the bulb to see command 1 and go dark.
        main.sendBroadcast(new Intent("light_close_time_set").putExtra("ble_stop_time", System.currentTimeMillis()));
        idle(10);
        assertTrue(Host.idleUntil(() -> desk.lastCommand() != null && desk.lastCommand()[0] == 1 && !desk.power, 6000));
    }

    @Test
    public void job19_titleBarShowsTitleButtonAndImageAndFinishesTheScreen() throws Exception {
        startMain(true);
        TimeSettingActivity timer = openTimerScreen("Hall bulb").get();
        TopTitleBar bar = timer.findViewById(R.id.time_setting_title);
        // The title starts as the name of the bulb whose row was clicked.
        assertEquals("Hall bulb", ((TextView) bar.findViewById(R.id.title_text)).getText().toString());
        bar.setTitleText(R.string.tab_setting);
        assertEquals(text(R.string.tab_setting), ((TextView) bar.findViewById(R.id.title_text)).getText().toString());
        Button button = bar.findViewById(R.id.title_button);
        bar.setButtonText("Close");
        assertEquals("Close", button.getText().toString());
        bar.setLeftImage(R.mipmap.ic_launcher);
        assertEquals(R.mipmap.ic_launcher, shadowOf(((android.widget.ImageView) bar.findViewById(R.id.title_image))
                .getDrawable()).getCreatedFromResId());
        bar.showButton(false);
        assertEquals(View.GONE, button.getVisibility());
        bar.showButton(true);
        // With no action set, the button finishes the screen; setButtonAction then replaces that,
        // and the left image gets no click listener.
        button.performClick();
        assertTrue(timer.isFinishing());
        boolean[] clicked = {false};
        bar.setButtonAction(v -> clicked[0] = true);
        button.performClick();
        assertTrue(clicked[0]);
        assertFalse(bar.findViewById(R.id.title_image).hasOnClickListeners());
    }
}
