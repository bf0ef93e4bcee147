package com.sylatia.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.sylatia.switcher.activity.MainActivity;
import com.sylatia.switcher.activity.StartActivity;
import com.sylatia.switcher.server.CheckInServer;
import com.sylatia.switcher.util.SharedPrefsUtil;
import com.sylatia.switcher.util.TerminalUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

/** Jobs 1 and 2: the splash with its check-in, and the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private CheckInServer server;

    private void startServer() throws Exception {
        server = new CheckInServer(URI.create(app.getString(R.string.server_url)).getPort(), releases.getRoot(),
                CheckInServer.DEFAULT_KEY).start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private ActivityController<StartActivity> launch() {
        return Robolectric.buildActivity(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
    }

    /** Waits for the activity the splash starts next. */
    private Intent next() throws Exception {
        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog dialogAfter(AlertDialog previous) throws Exception {
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous, 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void job01_splashRegistersTheTerminalOnceAndOpensMain_alsoWithTheServerDown() throws Exception {
        startServer();
        ActivityController<StartActivity> start = launch();
        ViewGroup content = start.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0).getAnimation() instanceof AlphaAnimation);
        start.start().resume().visible();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(SharedPrefsUtil.getValue(app, "terminal", false));
        assertTrue(server.terminals().containsKey(TerminalUtil.getDeviceUuid(app)));

        server.stop();
        server = null;
        SharedPrefsUtil.putValue(app, "terminal", false);
        launch().start().resume().visible();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(SharedPrefsUtil.getValue(app, "terminal", false));
    }

    @Test
    public void job02_newerVersionAsksFirst_noGoesOn_yesDownloadsAndDropsAForeignFile() throws Exception {
        Files.write(new File(releases.getRoot(), "A-0.9.0.apk").toPath(), new byte[]{1});
        Files.write(new File(releases.getRoot(), "A-1.0.1.apk").toPath(), "not this app".getBytes());
        Files.write(new File(releases.getRoot(), "A-1.0.1.txt").toPath(), "Faster scans".getBytes());
        startServer();
        launch().start().resume().visible();
        AlertDialog ask = dialogAfter(null);
        assertEquals("new version found", shadowOf(ask).getTitle().toString());
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("1.0.1\nFaster scans"));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        File download = new File(Environment.getExternalStorageDirectory(), "A-1.0.1.apk");
        Files.write(download.toPath(), "not".getBytes()); // an interrupted download, resumed
        launch().start().resume().visible();
        dialogAfter(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> !download.exists(), 15000));
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
