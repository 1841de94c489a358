/*
 * Call start first: it stores the one static controller that run and turnDisplay read, and a later
 * start replaces it. After that, run advances simulated time and turns the display, tap sends
 * touches through the activity's own dispatch, currentScreen finds the shown screen, and
 * screenshot saves the window. Every step runs on the test thread and the main looper's simulated
 * clock.
 */
package com.calnedor.funforkids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Robolectric is the app's host here; this does the host's part. It describes every sound for
 * MediaPlayer: 300 ms long, but the music loop 30 s, as the real one is long (ShadowMediaPlayer
 * schedules a looping player's next end twice on every loop, so short loops flood the looper).
 * It gives frames every 16 ms of simulated time, as a display would, and
 * puts simulated time over an hour ahead of System.nanoTime(), which GameLoop starts from and
 * which stays real here, so a loop's first frame gap counts as zero. Then it starts the
 * manifest's launcher activity as a user's tap on the app icon would.
 */
final class AppHost {

    /**
     * run and turnDisplay need start to have set this.
     */
    private static ActivityController<? extends Activity> controller;

    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Only a source equal to this resource URI counts as the loop; any other source, even the
        // same file opened another way, gets 300 ms.
        DataSource loop = DataSource.toDataSource(
                "android.resource://" + app.getPackageName() + "/" + R.raw.a8_bit_retromania_loop02_1);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(source.equals(loop) ? 30000 : 300, 0));
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime()).plusHours(1));
        // The launcher activity is resolved from the manifest by class name, so tests need not
        // name it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        return controller;
    }

    /**
     * Lets the main looper run for the given simulated time, a frame at a time, turning the
     * display when the app asks for the other orientation, as a device does.
     */
    static void run(long millis) {
        // run(100) gives 7 frames, 112 ms; run(0) does nothing.
        for (long t = 0; t < millis; t += 16) {
            // Checked before each frame, so an orientation the app asks for during one frame takes
            // effect at the start of the next.
            turnDisplay();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * A device turns its display and, as the manifest handles orientation and screen size, tells
     * the activity of those two changes; its own locale stays.
     */
    private static void turnDisplay() {
        Activity activity = controller.get();
        int requested = activity.getRequestedOrientation();
        // Only the two fixed orientations map to a configuration value; any other request gives 0,
        // and the display stays as it is.
        int wanted = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
                : requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : 0;
        if (wanted != 0 && wanted != activity.getResources().getConfiguration().orientation) {
            // Changing the qualifiers flips the global configuration and display metrics; the new
            // screen size is then copied into a copy of the activity's configuration, which keeps
            // its own locale.
            RuntimeEnvironment.setQualifiers(wanted == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
            Resources display = activity.getApplication().getResources();
            Configuration turned = new Configuration(activity.getResources().getConfiguration());
            turned.orientation = wanted;
            turned.screenWidthDp = display.getConfiguration().screenWidthDp;
            turned.screenHeightDp = display.getConfiguration().screenHeightDp;
            // The changed bits are compared with what the manifest handles; as both are handled,
            // the activity gets onConfigurationChanged instead of being recreated.
            controller.configurationChange(turned, display.getDisplayMetrics(),
                    ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE);
        }
    }

    static Fragment currentScreen(ParentActivity activity) {
        // Screens are found by the tag they are added under; this returns null when none is shown.
        return activity.getSupportFragmentManager().findFragmentByTag("FragID");
    }

    /** A finger put down on the view's centre and lifted there, sent to the activity. */
    static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // dispatchTouchEvent takes window coordinates: a 200x100 view at (40, 60) is tapped at
        // (140, 110).
        tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, so they form one gesture; the up is stamped 50 ms
        // later, though the clock is not advanced.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        activity.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        activity.dispatchTouchEvent(up);
        // Recycled only after both dispatches, when nothing reads them any more.
        down.recycle();
        up.recycle();
    }

    /** Draws the window into a PNG (needs the native graphics mode). */
    static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
