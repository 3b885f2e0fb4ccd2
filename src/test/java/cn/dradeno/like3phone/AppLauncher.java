package cn.dradeno.like3phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.dradeno.like3phone.activity.SyncActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would: the manifest's launcher activity, then each screen it
 * opens in turn, with the device stand-in in place; saves the screen shown to target/screen.png
 * and prints its activity. With -Dlike3phone.bound the device starts bound to the master stand-in's
 * shop. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The device service has to be in place before the first screen starts, or that screen's
        // bind finds nothing.
        DeviceHost.register();
        if (System.getProperty("like3phone.bound") != null) {
            // the device as a scan of the stand-in's binding code leaves it
            AppSession.bind();
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> started = new ArrayList<>();
        started.add(show(launch));
        // Screens that work in the background (the replica's sync) finish on their own, so the app
        // is followed until nothing has started or finished for three seconds and no such screen
        // is still at its work, however long that takes on this machine.
        long end = System.currentTimeMillis() + 60000;
        // Counts one-second rounds in which no screen started or finished; three in a row end the
        // wait.
        int quiet = 0;
        int finishing = 0;
        // The 60-second cap ends the wait even if a sync screen never finishes.
        while ((quiet < 3 || atWork(started)) && System.currentTimeMillis() < end) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                started.add(show(next));
                quiet = 0;
                // A new screen is set up at once, and the quiet count starts over.
                continue;
            }
            // One second of looper time, then one of real time, so the app's background threads
            // also get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(1000);
            int now = 0;
            for (Activity activity : started) {
                now += activity.isFinishing() ? 1 : 0;
            }
            // Only a change in how many screens are finishing counts as activity; an equal count
            // adds a quiet round.
            quiet = now == finishing ? quiet + 1 : 0;
            finishing = now;
        }
        // The last started screen that is not finishing is taken. If all are finishing, the first
        // one is shown.
        Activity shown = started.get(0);
        for (Activity activity : started) {
            if (!activity.isFinishing()) {
                shown = activity;
            }
        }
        View screen = shown.getWindow().getDecorView();
        // createBitmap refuses a width or height of 0, so a screen not yet laid out gives a 1 by 1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory has to exist
        // there.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Activity shown: " + shown.getClass().getName() + " (" + out.getPath() + ")");
    }

    /**
     * A sync screen that has not finished is still at its work.
     */
    private static boolean atWork(List<Activity> started) {
        for (Activity activity : started) {
            if (activity instanceof SyncActivity && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }

    private static Activity show(Intent intent) {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // Three seconds of looper time, so the work the screen posts during setup is done before
        // it is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name its component; one without a component throws a
            // NullPointerException here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
