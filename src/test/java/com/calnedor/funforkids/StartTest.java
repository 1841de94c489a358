/*
 * Starts the app through AppHost and has AppHost.run work for 3000 before checking anything. It
 * then checks that the current screen is a SplashFragment whose play button is visible, has a
 * background and is laid out, and finally saves a screenshot.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the launcher shows the splash, which fades its controls in. The README's start
 * command runs this alone; it writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void startsOnTheSplashWithItsPlayButton() throws Exception {
        ParentActivity activity = (ParentActivity) AppHost.start().get();
        // The wait comes before the checks because the splash fades its controls in after start.
        AppHost.run(3000);

        assertTrue(AppHost.currentScreen(activity) instanceof SplashFragment);
        View play = activity.findViewById(R.id.splash_play_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertNotNull(play.getBackground());
        // isShown also needs every ancestor to be visible, and a width above zero proves that
        // layout has run; View.VISIBLE alone shows neither.
        assertTrue(play.isShown() && play.getWidth() > 0);

        File png = AppHost.screenshot(activity, "start.png");
        // The absolute path is printed so that the saved picture can be found after the run.
        System.out.println("Start screenshot: " + png.getAbsolutePath());
    }
}
