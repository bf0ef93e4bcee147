/*
 * Runs the splash screen against a CheckInServer on the port of the app's server setting, serving
 * release files from a temporary folder. Job 1 checks the fade, one terminal registration and one
 * start of MainActivity, then a start with the server down, then that nothing opens when the
 * splash is left before any reply. Job 2 puts a newer release on the server: the splash holds with
 * a dialog, "no" goes on, and "yes" downloads, deletes a file that is not this app and goes on.
 * Each test stops its server afterwards.
 */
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
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;

/** Jobs 1 and 2: the splash with its check-in, and the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    /**
     * Robolectric gives each test a new application, so preferences and started activities don't
     * carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CheckInServer server;

    private void startServer() throws Exception {
        // The port comes from server_url, so the app's requests land on this server.
        server = new CheckInServer(URI.create(app.getString(R.string.server_url)).getPort(), releases.getRoot(),
                CheckInServer.DEFAULT_KEY).start();
    }

    @After
    public void stopServer() {
        // Job 1 stops its server partway and sets the field to null, so there is nothing left to
        // stop.
        if (server != null) {
            server.stop();
        }
    }

    private ActivityController<StartActivity> launch() {
        // Uses the launcher's intent, as a tap on the home screen would, and only creates the
        // activity; callers drive the rest of its life.
        return Robolectric.buildActivity(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
    }

    /** Waits for the activity the splash starts next, and checks that it starts no other after it. */
    private Intent next() throws Exception {
        // Waits up to 15 s for a start and takes it off the queue; the next 1 s must then pass
        // with no further start, so an activity opened twice fails here.
        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertFalse(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 1000));
        return next;
    }

    /** Waits for the next dialog, and checks that the splash stays with it past its own end. */
    private AlertDialog dialogAfter(AlertDialog previous) throws Exception {
        // Waits for a dialog other than previous, compared by identity, and ignores a time-out;
        // the 1.5 s with no start shows the splash staying put while the dialog is open.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous, 15000);
        assertFalse(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 1500));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void job01_splashRegistersTheTerminalOnceAndOpensMain_alsoWithTheServerDown_andNothingOnceLeft() throws Exception {
        startServer();
        ActivityController<StartActivity> start = launch();
        ViewGroup content = start.get().findViewById(android.R.id.content);
        // The fade is attached at create, before the activity is started.
        assertTrue(content.getChildAt(0).getAnimation() instanceof AlphaAnimation);
        start.start().resume().visible();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // After registering, the "terminal" flag is set and the server holds this phone's uuid.
        assertTrue(SharedPrefsUtil.getValue(app, "terminal", false));
        assertTrue(server.terminals().containsKey(TerminalUtil.getDeviceUuid(app)));

        server.stop();
        server = null;
        // Clearing the flag makes the splash register again, this time with the server down;
        // registration fails, so the flag stays false, yet MainActivity still opens.
        SharedPrefsUtil.putValue(app, "terminal", false);
        launch().start().resume().visible();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(SharedPrefsUtil.getValue(app, "terminal", false));

        // This socket accepts connections but never answers, so the request hangs while the splash
        // is destroyed; the 3 s that follow must show no start.
        try (ServerSocket silent = new ServerSocket(URI.create(app.getString(R.string.server_url)).getPort())) {
            launch().start().resume().visible().pause().stop().destroy(); // left before the server answers
        }
        assertFalse(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
    }

    @Test
    public void job02_newerVersionHoldsTheSplash_noGoesOnOnce_yesDownloadsDropsAForeignFileAndGoesOnOnce() throws Exception {
        // 0.9.0 is older than the app, the 1.0.1 apk holds bytes that are not this app, and the
        // .txt gives the notes shown under the version in the dialog.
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
        // A partial file at the download path; after "yes", the path must be empty and
        // MainActivity must still open once.
        Files.write(download.toPath(), "not".getBytes()); // an interrupted download, resumed
        launch().start().resume().visible();
        dialogAfter(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(download.exists());
    }
}
