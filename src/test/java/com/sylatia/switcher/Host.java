package com.sylatia.switcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sylatia.switcher.server.CheckInServer;
import com.sylatia.switcher.service.BleService;
import com.sylatia.switcher.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The part Android plays for the app on a phone, done under Robolectric: the server stand-in,
 * permissions, Bluetooth hardware and the app's services.
 */
public final class Host {

    private Host() {
    }

    /** The server stand-in on the app's server setting, or null when something answers there. */
    public static CheckInServer startServerIfNone(File releases) throws Exception {
        URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        try (Socket ignored = new Socket(uri.getHost(), uri.getPort())) {
            return null;
        } catch (java.io.IOException nothingThere) {
            releases.mkdirs();
            return new CheckInServer(uri.getPort(), releases, CheckInServer.DEFAULT_KEY).start();
        }
    }

    /** Grants the manifest's permissions, reports BLE hardware, turns the adapter on, binds the services. */
    public static BleService prepare(boolean grantPermissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (grantPermissions) {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bind(app, MusicService.class);
        return bind(app, BleService.class);
    }

    private static <T extends android.app.Service> T bind(Application app, Class<T> service) {
        T instance = Robolectric.buildService(service).create().get();
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                instance.onBind(intent));
        return instance;
    }

    /** Runs the main looper, letting time pass, until the condition holds; false on time-out. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return true;
    }
}
