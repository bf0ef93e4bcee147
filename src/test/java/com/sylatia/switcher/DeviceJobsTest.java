package com.sylatia.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.sylatia.switcher.db.MyDataController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs 3 to 9: the main screen, scan, connect, disconnect, link lost, Bluetooth off, remove. */
public class DeviceJobsTest extends AppTestBase {

    private static String dialogMessage() {
        // Reads the most recent AlertDialog. This throws if no AlertDialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void swipeAway(String name) {
        ListView list = deviceList();
        // Ten pixels below the row's top keeps the drag inside that row.
        float y = row(name).getTop() + 10;
        long t = SystemClock.uptimeMillis();
        // A horizontal drag from x 20 to x 300 over 150 ms, sent to the list itself so that its
        // swipe handling sees the whole gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, y, 0));
        idle(100);
    }

    private static boolean scanning() {
        // True while any LE scan callback is still registered, which means a scan is running.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void job03_mainScreenBindsServicesAsksLocationForTheScanAndSwapsTabs() throws Exception {
        // Permissions are left ungranted so that the activity has to ask for location access.
        startMain(false);
        assertSame(ble, main.getBleServiceInstance());
        assertNotNull(main.getMusicServiceInstance());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the pending request as denied. The denial must show the location-failure dialog
        // and leave the scan off.
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(text(R.string.ACCESS_COARSE_LOCATION_fail), dialogMessage());
        assertFalse(scanning());

        // Each pair is a tab button and a view that must be on screen once that tab is selected.
        // The device tab comes last, so the activity ends on the device list.
        int[][] tabs = {{R.id.main_tab_music, R.id.fragment_music_listView}, {R.id.main_tab_color, R.id.push_burner_colorpicker},
                {R.id.main_tab_power, R.id.power_on}, {R.id.main_tab_setting, R.id.btn_rename_device}, {R.id.main_tab_device, R.id.listView}};
        for (int[] tab : tabs) {
            tab(tab[0]);
            assertTrue(main.findViewById(tab[0]).isSelected());
            assertTrue(main.findViewById(tab[1]).isShown());
        }
        List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
        assertEquals(3, receivers.size()); // Bluetooth and player events, and the timer tab's removal one
        for (ShadowApplication.Wrapper receiver : receivers) {
            // Masking with the flag accepts receivers that carry other flags as well, as long as
            // each one is not exported.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }

        // The first back press shows the exit toast and keeps the activity. The second, with no
        // idle in between, finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(text(R.string.exit_text), toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void job04_scanListsEachBulbOnceWithKnownDevicesAndEndsWithItsDialog() throws Exception {
        MyDataController.addBleDevice("AA:BB:CC:DD:EE:FF", "Old bulb");
        startMain(true);
        // The start-up scan shows a progress dialog that stays open while the scan runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle(3000);
        assertEquals(3, deviceList().getCount());
        assertNotNull(row("Old bulb"));
        assertEquals(text(R.string.ble_disconnected), status("Desk bulb"));
        // Another ten seconds later the scan has ended, its dialog is closed and no scan callback
        // is left.
        idle(10000);
        assertFalse(progress.isShowing());
        assertFalse(scanning());

        main.findViewById(R.id.fragment_refresh_bluetooth).performClick();
        idle(100);
        assertTrue(scanning());
        // Cancelling the refresh dialog must stop the scan it started.
        ShadowDialog.getLatestDialog().cancel();
        idle(100);
        assertFalse(scanning());

        // With the adapter off, refresh shows a tip toast instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.findViewById(R.id.fragment_refresh_bluetooth).performClick();
        assertEquals(text(R.string.refresh_tip), toast());
    }

    @Test
    public void job05_connectSavesTheBulbAndShowsItConnected() throws Exception {
        startMain(true);
        row("Desk bulb").findViewById(R.id.operation_tv).performClick();
        // Read before any idle, so the row shows the connecting state straight after the tap.
        assertEquals(text(R.string.ble_connecting), status("Desk bulb"));
        idle(500);
        assertTrue(desk.isConnected());
        assertEquals(desk.address, main.getBleConnected().getAddress());
        assertTrue(MyDataController.isBleDeviceExist(desk.address));
        assertEquals(text(R.string.ble_connected), status("Desk bulb"));
        // A connected bulb's name is drawn in red.
        assertEquals(Color.RED, ((TextView) row("Desk bulb").findViewById(R.id.device_name_tv)).getCurrentTextColor());
    }

    @Test
    public void job05_connectFailureShowsADialogAndNoAnswerTimesOut() throws Exception {
        // A stored device whose address is malformed fails at once: a dialog appears and the row
        // falls back to disconnected.
        MyDataController.addBleDevice("not-an-address", "Broken bulb");
        startMain(true);
        row("Broken bulb").findViewById(R.id.operation_tv).performClick();
        idle(100);
        assertEquals(text(R.string.connection_connect_data_fail), dialogMessage());
        assertEquals(text(R.string.ble_disconnected), status("Broken bulb"));

        hall.answers = false;
        row("Hall bulb").findViewById(R.id.operation_tv).performClick();
        idle(4000);
        assertEquals(text(R.string.ble_connecting), status("Hall bulb"));
        idle(1500);
        assertEquals(text(R.string.ble_disconnected), status("Hall bulb"));
        assertEquals(text(R.string.connection_connect_data_fail), toast());
    }

    @Test
    public void job05_switchingToASilentBulbTimesOut_alsoWhenItsRowIsRemovedMeanwhile() throws Exception {
        startMain(true);
        connect(desk);
        // Switching away from a connected bulb to a silent one must time out in the same way.
        hall.answers = false;
        row("Hall bulb").findViewById(R.id.operation_tv).performClick();
        idle(5500);
        assertEquals(text(R.string.ble_disconnected), status("Hall bulb"));
        assertEquals(text(R.string.connection_connect_data_fail), toast());

        // The row is removed while its connect is still pending. The time-out that fires
        // afterwards must not put the row back.
        row("Hall bulb").findViewById(R.id.operation_tv).performClick();
        swipeAway("Hall bulb");
        idle(5500);
        assertNull(row("Hall bulb"));
    }

    @Test
    public void job06_disconnectAfterConfirmingDoesNotReconnect() throws Exception {
        startMain(true);
        connect(desk);
        // Tapping a connected row asks for confirmation before disconnecting.
        row("Desk bulb").findViewById(R.id.operation_tv).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.sure_text), dialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(desk.isConnected());
        assertNull(main.getBleConnected());
        assertEquals(text(R.string.ble_disconnected), status("Desk bulb"));
        // After a confirmed disconnect, ten seconds pass with no reconnect, unlike after a dropped
        // link in job07.
        idle(10000);
        assertFalse(desk.isConnected());
    }

    @Test
    public void job07_linkLostShowsADialogThenReconnects_alsoAfterASwitchOfBulbs_butNotOnceClosed() throws Exception {
        startMain(true);
        connect(desk);
        // Simulates losing the link. The app must show the no-link dialog, clear the connected
        // device, and reconnect within six seconds.
        desk.dropLink();
        idle(100);
        assertEquals(text(R.string.no_link_error), dialogMessage());
        assertNull(main.getBleConnected());
        idle(6000);
        assertTrue(desk.isConnected());
        assertEquals(desk.address, main.getBleConnected().getAddress());

        // Kept so that the next loss can be shown to open a new dialog instead of reusing this
        // one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        connect(hall);
        hall.dropLink();
        idle(100);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(text(R.string.no_link_error), dialogMessage());

        controller.pause().stop().destroy(); // closed before the reconnect is due
        // Cleared so that closeMain does not destroy the activity a second time. The following
        // twelve seconds show that no reconnect runs after close.
        controller = null;
        idle(12000);
        assertFalse(hall.isConnected());
    }

    @Test
    public void job08_bluetoothOffShowsADialogAndClearsTheDevice_andALaterLinkLossIsToldOnceItIsBackOn() throws Exception {
        startMain(true);
        connect(desk);
        // Bluetooth turning off must show the link-error dialog and clear the connected device.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(100);
        assertEquals(text(R.string.link_error), dialogMessage());
        assertNull(main.getBleConnected());

        desk.dropLink(); // the link goes with Bluetooth
        // When Bluetooth comes back, the desk bulb is reconnected within six seconds. A later loss
        // of that link still shows the no-link dialog.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(6000);
        assertTrue(desk.isConnected());
        desk.dropLink();
        idle(100);
        assertEquals(text(R.string.no_link_error), dialogMessage());
    }

    @Test
    public void job09_swipeRemovesTheDeviceEverywhere() throws Exception {
        startMain(true);
        connect(desk);
        // Removing the connected bulb must drop its row, delete it from the store, break its link
        // and broadcast remove_device.
        swipeAway("Desk bulb");
        assertEquals(1, deviceList().getCount());
        assertNull(row("Desk bulb"));
        assertFalse(MyDataController.isBleDeviceExist(desk.address));
        assertFalse(desk.isConnected());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "remove_device".equals(i.getAction())));
    }
}
