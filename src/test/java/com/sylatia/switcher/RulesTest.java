/*
 * Tests under Robolectric the rules the app's jobs rest on: version order, parsing the server's
 * answer and its defaults, the device table, status texts, the clock's angle maths, a close time
 * that rolls over to the next day, the settings tab's clock and countdown, and the refusals for no
 * link, power off, auto mode and a blank name. main, desk, hall and helpers such as startMain,
 * connect, tab, idle and text come from AppTestBase. Each test that touches main calls startMain
 * before doing so.
 */
package com.sylatia.switcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sylatia.switcher.activity.TimeSettingActivity;
import com.sylatia.switcher.db.MyDataController;
import com.sylatia.switcher.domain.BleDevice;
import com.sylatia.switcher.domain.JsonResponseParser;
import com.sylatia.switcher.domain.ServerResponse;
import com.sylatia.switcher.domain.VersionInfo;
import com.sylatia.switcher.util.SharedPrefsUtil;
import com.sylatia.switcher.view.TimerClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

/** The rules the jobs rest on, each branch that can break. */
public class RulesTest extends AppTestBase {

    @Test
    public void versionCompareNewerOlderEqual() {
        // Components compare as numbers: 10 beats 9 here, although the string "10" sorts before
        // "9"; the result is exactly 1, -1 or 0.
        assertEquals(1, new VersionInfo("1.0.10").compareTo(new VersionInfo("1.0.9")));
        // The first component settles it: 1 is less than 2, so the later zeros never count.
        assertEquals(-1, new VersionInfo("1.2.0").compareTo(new VersionInfo("2.0.0")));
        assertEquals(0, new VersionInfo("3.1.4").compareTo(new VersionInfo("3.1.4")));
    }

    @Test
    public void jsonParserFullNullDataAndMissingKey() throws Throwable {
        JsonResponseParser parser = new JsonResponseParser();
        // data is itself JSON, escaped inside the outer object, and it must come back as raw text;
        // the same class is passed as both type arguments.
        ServerResponse full = (ServerResponse) parser.parse(ServerResponse.class, ServerResponse.class,
                "{\"flag\":\"Y\",\"message\":\"ok\",\"errCode\":\"0\",\"data\":\"{\\\"versionNo\\\":\\\"1.0.1\\\"}\"}");
        assertEquals("Y", full.getFlag());
        assertEquals("ok", full.getMessage());
        assertEquals("{\"versionNo\":\"1.0.1\"}", full.getData());
        // A JSON null in data must give Java null, not the text "null".
        ServerResponse noData = (ServerResponse) parser.parse(ServerResponse.class, ServerResponse.class,
                "{\"flag\":\"Y\",\"message\":\"m\",\"errCode\":\"0\",\"data\":null}");
        assertNull(noData.getData());
        // The reply says "Y" but lacks errCode and data, and the result is "N" with "99999": a
        // reply with keys missing counts as a failure whatever its flag says.
        ServerResponse missing = (ServerResponse) parser.parse(ServerResponse.class, ServerResponse.class,
                "{\"flag\":\"Y\",\"message\":\"m\"}");
        assertEquals("N", missing.getFlag());
        assertEquals("99999", missing.getErrCode());
    }

    @Test
    public void dataControllerAddExistsUpdateDeleteList() {
        // The table starts empty in each test, so the address is absent until added.
        assertFalse(MyDataController.isBleDeviceExist("11:22:33:44:55:66"));
        MyDataController.addBleDevice("11:22:33:44:55:66", "Porch");
        MyDataController.addBleDevice("11:22:33:44:55:77", "Attic");
        assertTrue(MyDataController.isBleDeviceExist("11:22:33:44:55:66"));
        // The row is found by address, and both the name and the icon path are replaced.
        MyDataController.updateBleDevice("11:22:33:44:55:66", "Garden", "icon.png");
        BleDevice updated = MyDataController.getBleDevice("11:22:33:44:55:66");
        assertEquals("Garden", updated.getName());
        assertEquals("icon.png", updated.getIconPath());
        // Of the two rows, deleting "Attic" leaves only the renamed one, and a lookup of the
        // deleted address gives null.
        MyDataController.deleteBleDevice("11:22:33:44:55:77");
        List<BleDevice> list = MyDataController.getDbDeviceList();
        assertEquals(1, list.size());
        assertEquals("Garden", list.get(0).getName());
        assertNull(MyDataController.getBleDevice("11:22:33:44:55:77"));
    }

    @Test
    public void bleDeviceStatusTexts() {
        // Each pair is {status text, next action} as resource names, for the statuses 0, 1, 2 and
        // 7; 7 reads like 0, so a status outside 0 to 2 shows as disconnected.
        String[][] expected = {{"ble_disconnected", "ble_connect"}, {"ble_connected", "ble_disconnect"},
                {"ble_connecting", "ble_cancel_connect"}, {"ble_disconnected", "ble_connect"}};
        int[] statuses = {0, 1, 2, 7};
        for (int i = 0; i < statuses.length; i++) {
            BleDevice device = new BleDevice("A", "B");
            device.setStatus(statuses[i]);
            assertEquals(text(id(expected[i][0])), device.getStatusDes());
            assertEquals(text(id(expected[i][1])), device.getDeviceNextOperation());
        }
    }

    private static int id(String name) {
        // Resolves a string resource by name at run time, so the table above can hold names rather
        // than ids.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "string", "com.sylatia.switcher");
    }

    @Test
    public void timerClockDegreesByQuadrantAndAxis() {
        // On a 200 by 200 layout the centre is (100, 100). Angles run clockwise from twelve
        // o'clock with screen y growing downward: (186.6, 50) is 86.6 right of and 50 above the
        // centre, which is 60°. The axis points give 0, 90, 180 and 270, and the centre itself
        // gives 0, all within 0.05.
        TimerClock clock = new TimerClock(RuntimeEnvironment.getApplication());
        clock.layout(0, 0, 200, 200);
        float[][] cases = {{186.6f, 50, 60}, {186.6f, 150, 120}, {13.4f, 150, 240}, {13.4f, 50, 300},
                {100, 0, 0}, {200, 100, 90}, {100, 200, 180}, {0, 100, 270}, {100, 100, 0}};
        for (float[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], clock.computeDegree(175, 100, c[0], c[1]), 0.05f);
        }
    }

    @Test
    public void timeSettingPastMinuteMeansTomorrow() throws Exception {
        startMain(true);
        TimeSettingActivity timer = Robolectric.buildActivity(TimeSettingActivity.class,
                new Intent().putExtra(BleDevice.BLE_DEVICE_FIELD_KEY_ADDRESS, "C0:FF:EE:00:00:01")).setup().get();
        // With an offset of 0 the chosen minute is not ahead of now, so the stored stop time is
        // the returned moment plus one day; the lookup passes a null address.
        Calendar at = setCloseTime(timer, 0);
        at.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(at.getTimeInMillis(), main.getDeviceStoptime(null));
    }

    @Test
    public void settingClockNoonAndMidnightAndCountdownTextSecondsMinutesHoursAndALateZeroPowersOff() throws Exception {
        startMain(true);
        connect(desk);
        tab(R.id.main_tab_setting);
        // The fragment's field and its two private methods are reached by reflection, so renaming
        // any of them fails this test at run time, not at compile time.
        Object setting = field(main, "mSettingFragment");
        Field close = setting.getClass().getDeclaredField("mTimeToClose");
        close.setAccessible(true);
        Method tick = setting.getClass().getDeclaredMethod("setTimerText");
        tick.setAccessible(true);
        Method show = setting.getClass().getDeclaredMethod("dispCurrentTime");
        show.setAccessible(true);
        // Hours 12 and 0 both show as 12, with PM and AM telling them apart.
        for (Object[] c : new Object[][]{{12, "12:30 PM"}, {0, "12:30 AM"}}) { // half past the hour, wherever now is
            // setLocalTime takes milliseconds past midnight: 12 × 3,600,000 + 1,800,000 is 12:30.
            setLocalTime((Integer) c[0] * 3_600_000L + 1_800_000L);
            show.invoke(setting);
            assertEquals(c[1], ((TextView) main.findViewById(R.id.current_Time)).getText().toString());
        }
        TextView counter = main.findViewById(R.id.counterText);
        String prefix = "Bulb turns off: ";
        // Milliseconds ahead and the expected text: 30,500 is under a minute and shows seconds,
        // 450,500 (7 min 30.5 s) shows 8ms, and 3,700,500 (1 h 1 min 40.5 s) shows 1hr 1ms.
        Object[][] cases = {{30_500L, "30s"}, {450_500L, "8ms"}, {3_700_500L, "1hr 1ms"}};
        for (Object[] c : cases) {
            close.set(setting, System.currentTimeMillis() + (Long) c[0]);
            tick.invoke(setting);
            assertEquals(prefix + c[1], counter.getText().toString());
        }
        // Once the close time has passed, a tick resets the text to not set and sends {1, 0}, the
        // command that job 17 checks ends with the bulb's power off.
        close.set(setting, System.currentTimeMillis() - 1_500); // a tick that comes late
        tick.invoke(setting);
        assertEquals(text(R.string.not_set_time_text_string), counter.getText().toString());
        assertArrayEquals(new byte[]{1, 0}, desk.lastCommand());
    }

    /** Clicking the view shows exactly one toast, with this message. */
    private void refused(int viewId, int messageId) {
        // The count is taken first, so toasts shown earlier in the test don't hide a missing or
        // extra one.
        int shown = ShadowToast.shownToastCount();
        main.findViewById(viewId).performClick();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(text(messageId), toast());
    }

    @Test
    public void refusalsWithoutLinkPowerOffAutoModeAndBlankRename() throws Exception {
        startMain(true);
        tab(R.id.main_tab_color);
        // No bulb is linked yet, so the colour, timer and rename buttons all refuse with
        // no_link_error.
        refused(R.id.mycolor_button_01, R.string.no_link_error);
        tab(R.id.main_tab_setting);
        refused(R.id.setting_Time_Close_Button, R.string.no_link_error);
        refused(R.id.btn_rename_device, R.string.no_link_error);
        // A power-on broadcast for the hall bulb while nothing is linked must send it nothing;
        // idle(10) lets the receiver run first.
        main.sendBroadcast(new Intent("com.sylatia.ble.action.light_power_on").putExtra("ble_address", hall.address));
        idle(10);
        assertTrue(hall.received.isEmpty());

        tab(R.id.main_tab_device);
        connect(desk);
        // The desk bulb is linked, but the stored power flag is false, so both colour and auto
        // mode refuse with power_off_error.
        SharedPrefsUtil.putValue(main, "is_power_on", false);
        tab(R.id.main_tab_color);
        refused(R.id.mycolor_button_02, R.string.power_off_error);
        refused(R.id.burner_auto_control, R.string.power_off_error);
        SharedPrefsUtil.putValue(main, "is_power_on", true);
        // Auto mode goes on and sends {2, 1}; the refused colour click after it sends nothing, so
        // {2, 1} is still the last command.
        main.findViewById(R.id.burner_auto_control).performClick();
        refused(R.id.mycolor_button_02, R.string.demo_error);
        assertArrayEquals(new byte[]{2, 1}, desk.lastCommand());

        tab(R.id.main_tab_setting);
        main.findViewById(R.id.btn_rename_device).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("Desk bulb", MyDataController.getBleDevice(desk.address).getName());
    }
}
