/*
 * Runs the app end to end under Robolectric with native graphics: prepares the host and two
 * BulbStandIn objects, starts StartActivity from the package's launch intent, follows the activity
 * it starts to MainActivity, waits for the device list, then prints the visible texts and saves a
 * PNG of the main window.
 */
package com.sylatia.switcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sylatia.switcher.activity.MainActivity;
import com.sylatia.switcher.activity.StartActivity;
import com.sylatia.switcher.host.BulbStandIn;
import com.sylatia.switcher.server.CheckInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: run with  mvn -q test -Dtest=AppRun
 * It does what Android would, then starts the launcher activity, prints the main screen's texts
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Kept only to stop it at the end; when this returns null, nothing is stopped here.
        CheckInServer server = Host.startServerIfNone(new File("target/releases"));
        Host.prepare(true);
        new BulbStandIn("C0:FF:EE:00:00:01", "Desk bulb");
        new BulbStandIn("C0:FF:EE:00:00:02", "Hall bulb");
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // Waits up to 20 s for StartActivity to start another activity; the next line takes that
        // intent off the queue.
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("StartActivity did not start MainActivity");
        }
        // MainActivity is built from the intent StartActivity sent, so it gets the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView devices = main.findViewById(com.sylatia.switcher.R.id.listView);
        // Waits up to 15 s for at least two rows, as many as the BulbStandIn objects made above.
        Host.idleUntil(() -> devices.getCount() >= 2, 15000);
        // A condition that never holds, so the wait runs its whole 500 ms before the screen is
        // read.
        Host.idleUntil(() -> false, 500);

        System.out.println("=== main screen ===");
        print(main.getWindow().getDecorView(), "");
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup has given it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
        if (server != null) {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children; each level adds two
        // spaces of indent.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
