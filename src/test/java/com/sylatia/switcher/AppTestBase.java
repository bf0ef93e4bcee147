/*
 * A shared Robolectric fixture for the job tests. startMain binds the app's services through
 * Host.prepare, creates two BulbStandIn bulbs and takes MainActivity through setup, then runs the
 * main looper for two seconds. Tests call startMain first, because row, status, connect, tab and
 * deviceList all read the main field it sets. closeMain tears the activity down after each test
 * and restores the default time zone that setLocalTime may have replaced. The helpers find views
 * by resource id and force a layout on the device list so that its rows exist. Time moves through
 * the paused main looper with idle, not through real sleeps.
 */
package com.sylatia.switcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sylatia.switcher.activity.MainActivity;
import com.sylatia.switcher.activity.TimeSettingActivity;
import com.sylatia.switcher.host.BulbStandIn;
import com.sylatia.switcher.service.BleService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Starts MainActivity as AppRun's host does, with two stand-in bulbs in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BleService ble;
    protected BulbStandIn desk;
    protected BulbStandIn hall;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    /**
     * Read when the test instance is built, so that closeMain can put back whatever zone
     * setLocalTime swapped in.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Passing false leaves the manifest permissions ungranted. job03 relies on this to reach the
     * location-permission request. Host.prepare must run before the activity is built, because it
     * registers the service bindings that the activity's setup binds to.
     */
    protected void startMain(boolean grantPermissions) throws Exception {
        ble = Host.prepare(grantPermissions);
        desk = new BulbStandIn("C0:FF:EE:00:00:01", "Desk bulb");
        hall = new BulbStandIn("C0:FF:EE:00:00:02", "Hall bulb");
        // setup() takes the activity through create, start and resume, so its views and service
        // bindings exist once this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs the tasks that start-up posted within two seconds of simulated time, before any
        // test looks at the screen.
        idle(2000);
    }

    @After
    public void closeMain() {
        // The field is null when a test destroyed the activity itself and cleared it (job07, the
        // music tests), or when startMain never ran. The check avoids a second destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TimeZone.setDefault(zone);
    }

    /** Shifts the default time zone so that local time now is this many milliseconds past midnight. */
    protected static void setLocalTime(long millisOfDay) {
        // The result is the offset in [-12h, 12h) that makes now plus offset equal millisOfDay
        // modulo a day. For example, with UTC time 10:00 (36,000,000 ms) and a target of 08:00
        // (28,800,000 ms): floorMod(-7,200,000 + 43,200,000, 86,400,000) = 36,000,000, and minus
        // 43,200,000 gives -7,200,000, which is UTC-2. The range fits in an int, so the cast
        // cannot overflow.
        long offset = Math.floorMod(millisOfDay - System.currentTimeMillis() + 43_200_000L, 86_400_000L) - 43_200_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    protected static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of simulated time, so delayed posts
        // such as time-outs fire with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String toast() {
        // Gives null when no toast has been shown yet, instead of failing on toString.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    protected static String text(int resId) {
        // Assertions compare against the app's own string resources, not literal text.
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    protected ListView deviceList() {
        ListView list = main.findViewById(R.id.listView);
        // A list that has never been measured and laid out has no child views. Forcing a 480×800
        // pass makes it build the rows that fit. Each call repeats the pass, so changes to the
        // adapter show up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The device list's row for a bulb's name. */
    protected View row(String name) {
        ListView list = deviceList();
        // Only rows inside the 800-pixel layout are children, so a row further down is not found.
        // A null result makes status and connect fail with a NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.device_name_tv);
            if (tv.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected String status(String name) {
        return ((TextView) row(name).findViewById(R.id.operation_tv)).getText().toString();
    }

    /** Taps the bulb's status text and waits for the link. */
    protected void connect(BulbStandIn bulb) {
        row(bulb.name).findViewById(R.id.operation_tv).performClick();
        idle(500);
        assertTrue(bulb.isConnected());
    }

    /** A private field of the app's own code, for state no view shows. */
    protected static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself. A field declared in a
        // superclass therefore throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Picks the time some minutes from now on the timer screen and presses Set; returns that minute. */
    protected static Calendar setCloseTime(TimeSettingActivity timer, int minutesFromNow) {
        // Truncated to the whole minute, then moved on. For example, 10:37:45 with minutesFromNow
        // 5 becomes 10:42:00. Past midnight the Calendar rolls to the next day, while the picker
        // only receives the hour and minute.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.MINUTE, minutesFromNow);
        TimePicker picker = timer.findViewById(R.id.clock_close_time);
        picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(at.get(Calendar.MINUTE));
        timer.findViewById(R.id.setting_Time_Close_Button).performClick();
        // Lets the work posted by the Set click run before the caller checks its effects.
        idle(10);
        return at;
    }

    protected void tab(int id) {
        main.findViewById(id).performClick();
        // Gives the tab switch time to swap fragments before the tab's views are looked up.
        idle(100);
    }
}
