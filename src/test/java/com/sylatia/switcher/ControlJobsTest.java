package com.sylatia.switcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sylatia.switcher.util.SharedPrefsUtil;

import org.junit.Test;

/** Jobs 10, 11, 12 and 18: power, colour, mode and broadcast control of a connected bulb. */
public class ControlJobsTest extends AppTestBase {

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0. The event goes straight to
        // the view, not through the looper, so the view handles it before this returns.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Touches the picker's hue ring at an angle (degrees, clockwise from 3 o'clock on screen). */
    private static void touchRing(View picker, int action, double degrees) {
        // The ring is centred horizontally within the top three quarters of the view (h - h/4).
        // Its radius is 80% of half the smaller side. For a 480×400 view: cy = 150, r = min(480,
        // 300)/2 × 0.8 = 120, and 120° lands at (180, 253.9). Screen y grows downward, so positive
        // angles run clockwise.
        float h = picker.getHeight();
        float cx = picker.getWidth() / 2f;
        float cy = (h - h / 4) / 2f;
        float r = Math.min(picker.getWidth(), h - h / 4) / 2f * 0.8f;
        touch(picker, action, cx + r * (float) Math.cos(Math.toRadians(degrees)), cy + r * (float) Math.sin(Math.toRadians(degrees)));
    }

    @Test
    public void job10_powerTabSwitchesTheBulbAndKeepsTheState() throws Exception {
        startMain(true);
        tab(R.id.main_tab_power);
        main.findViewById(R.id.power_on).performClick();
        // With no bulb linked, the power button only shows the no-link toast.
        assertEquals(text(R.string.no_link_error), toast());

        tab(R.id.main_tab_device);
        connect(desk);
        tab(R.id.main_tab_power);
        main.findViewById(R.id.power_off).performClick();
        // Each getValue default is the opposite of the expected value, so the check fails if
        // nothing was written.
        assertArrayEquals(new byte[]{1, 0}, desk.lastCommand());
        assertFalse(SharedPrefsUtil.getValue(main, "is_power_on", true));
        main.findViewById(R.id.power_on).performClick();
        assertArrayEquals(new byte[]{1, 1}, desk.lastCommand());
        assertTrue(SharedPrefsUtil.getValue(main, "is_power_on", false));
    }

    @Test
    public void job11_colourTabSendsPresetsPickedHuesScaledByBrightnessAndWhite() throws Exception {
        startMain(true);
        connect(desk);
        tab(R.id.main_tab_color);
        // Preset buttons 01 and 06 are expected to give pure red and pure blue.
        main.findViewById(R.id.mycolor_button_01).performClick();
        assertEquals(Color.RED, desk.color);
        main.findViewById(R.id.mycolor_button_06).performClick();
        assertEquals(Color.BLUE, desk.color);

        View picker = main.findViewById(R.id.push_burner_colorpicker);
        // A touch-down alone already sends a colour command. 0° on the ring is red (255, 0, 0) and
        // 120° is green.
        touchRing(picker, MotionEvent.ACTION_DOWN, 0);
        assertArrayEquals(new byte[]{3, (byte) 255, 0, 0}, desk.lastCommand());
        touchRing(picker, MotionEvent.ACTION_MOVE, 120);
        touchRing(picker, MotionEvent.ACTION_UP, 120);
        assertEquals(Color.GREEN, desk.color);
        // Two pixels above the bottom edge, inside the bottom quarter below the ring area, where
        // the brightness bar lies. Touching its middle scales green to about half, rgb(0, 128, 0).
        float barY = picker.getHeight() - 2;
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, barY);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, barY);
        assertEquals(Color.rgb(0, 128, 0), desk.color);

        float h = picker.getHeight();
        // A touch at the ring's centre selects white at full level 255.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, (h - h / 4) / 2f);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, (h - h / 4) / 2f);
        assertEquals(255, desk.whiteLevel);
        // With white selected, a quarter of the way along the bar sets the white level to 64,
        // about 255/4. The stored colour stays as it was.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 4f, barY);
        assertEquals(64, desk.whiteLevel);
        assertEquals(Color.rgb(0, 128, 0), desk.color);
    }

    @Test
    public void job12_modeButtonsSendAutoAndManualAndKeepTheMode() throws Exception {
        startMain(true);
        connect(desk);
        tab(R.id.main_tab_color);
        main.findViewById(R.id.burner_auto_control).performClick();
        // The auto button sends {2, 1} and stores true under is_auto_mode. The manual button (id
        // burner_custem_control) sends {2, 0} and stores false.
        assertArrayEquals(new byte[]{2, 1}, desk.lastCommand());
        assertTrue(SharedPrefsUtil.getValue(main, "is_auto_mode", false));
        main.findViewById(R.id.burner_custem_control).performClick();
        assertArrayEquals(new byte[]{2, 0}, desk.lastCommand());
        assertFalse(SharedPrefsUtil.getValue(main, "is_auto_mode", true));
    }

    @Test
    public void job18_broadcastsReachTheBulbAsCommands() throws Exception {
        startMain(true);
        connect(hall);
        // Each case pairs a broadcast action with the bytes that the hall bulb must receive.
        Object[][] cases = {
                {"com.sylatia.ble.action.light_power_off", new byte[]{1, 0}},
                {"com.sylatia.ble.action.light_power_on", new byte[]{1, 1}},
                {"light_auto_control", new byte[]{2, 1}},
                {"light_manual_control", new byte[]{2, 0}},
                {"light_change_color", new byte[]{3, 0x11, 0x22, 0x33}},
                {"light_control_music", new byte[]{3, 0x44, 0x55, 0x66}}};
        for (Object[] c : cases) {
            byte[] bytes = (byte[]) c[1];
            // The colour extra is rebuilt from bytes 1 to 3. These bytes are all below 0x80, so
            // widening them to int keeps their values. Two-byte cases send colour 0.
            int color = bytes.length == 4 ? Color.rgb(bytes[1], bytes[2], bytes[3]) : 0;
            // The address extra targets the hall bulb, which is the one connected in this test.
            main.sendBroadcast(new Intent((String) c[0]).putExtra("ble_address", hall.address).putExtra("color", color));
            // The broadcast reaches its receiver through the main looper, so the receiver runs
            // during this short idle. Each assertion carries the action name to show which case
            // failed.
            idle(10);
            assertArrayEquals((String) c[0], bytes, hall.lastCommand());
        }
    }
}
