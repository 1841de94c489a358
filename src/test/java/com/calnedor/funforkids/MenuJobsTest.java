/*
 * Opens the game-type menu from the splash for each test and checks its buttons, tap timing, click
 * sound and background music against AppHost's simulated clock. The buttons are children of the
 * menu root: 0 to 2 open the three games and 3 goes home. Sound and music are read through
 * Robolectric's SoundPool and MediaPlayer shadows. The music player comes from MusicPlayer's
 * static field, which dropMusic clears after each test.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.reflect.Field;

/** The game-type menu, reached from the splash's play button, driven by taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuJobsTest {

    private ActivityController<?> controller;
    private ParentActivity activity;

    @After
    public void dropMusic() throws Exception {
        // Without this, the next test would find the last test's released or playing player.
        field(MusicPlayer.class, "player").set(null, null);
    }

    @Test
    public void eachButtonOpensItsGameAfterTheClickAndOnlyTheFirstTapCounts() throws Exception {
        // In the order of buttons 0, 1 and 2.
        Class<?>[] games = {GameFragment.class, WholePieceFragment.class, QuizFragment.class};
        for (int i = 0; i < games.length; i++) {
            GameSelectorFragment menu = openMenu();
            ViewGroup root = (ViewGroup) menu.getView();
            View button = root.getChildAt(i);
            SoundPool sounds = (SoundPool) field(GameSelectorFragment.class, "soundPool").get(menu);

            // The menu was shown at 16 ms, so this tap lands at 516 ms, before the 600 ms the
            // buttons wait.
            AppHost.run(500);
            AppHost.tap(activity, button);
            AppHost.run(100);
            assertSame("not touchable before 600 ms", menu, screen());
            assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.buttonclick));

            // Now at 716 ms the first tap counts. The repeated tap and the tap on the next button
            // (index 3 after the last game) are ignored.
            AppHost.run(100);
            AppHost.tap(activity, button);
            AppHost.tap(activity, root.getChildAt((i + 1) % 4));
            AppHost.run(64);
            // Only one click is heard, and 64 ms in the screen has not changed yet; 128 ms in it
            // has.
            assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.buttonclick).size());
            assertSame("the change waits for the click", menu, screen());
            AppHost.run(64);
            assertTrue(games[i].getSimpleName(), games[i].isInstance(screen()));
            AppHost.run(300);
            assertTrue("the second tap is ignored", games[i].isInstance(screen()));
            // openMenu builds a fresh activity each round, so the old one is torn down here.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void homeReturnsToTheSplashAndTheMusicStopsSoon() throws Exception {
        GameSelectorFragment menu = openMenu();
        // 2616 ms after the menu appeared, past its 2500 ms start, so the music player exists to
        // be checked.
        AppHost.run(2600);
        MediaPlayer music = music();

        AppHost.tap(activity, ((ViewGroup) menu.getView()).getChildAt(3));
        AppHost.run(150);
        assertTrue(screen() instanceof SplashFragment);
        // After the 300 ms slide, home asks for a 300 ms delay (not 1000), then a 500 ms fade.
        AppHost.run(1050);
        // 150 + 1050 = 1200 ms from the tap covers the 300 + 300 + 500 = 1100 ms, so the player is
        // released and the static field cleared.
        assertNull(music());
        assertEquals(State.END, shadowOf(music).getState());
    }

    @Test
    public void musicStartsAfterTheSplashDelayPausesWithTheAppAndStopsWhenTheMenuGoes() throws Exception {
        GameSelectorFragment menu = openMenu();
        // 16 + 2400 = 2416 ms, still under 2500.
        AppHost.run(2400);
        assertNull("2500 ms after coming from the splash", music());
        AppHost.run(200);
        MediaPlayer music = music();
        assertTrue(music.isPlaying());

        controller.pause();
        assertEquals(State.PAUSED, shadowOf(music).getState());
        controller.resume();
        AppHost.run(300);
        // The pause comes 300 ms after the resume, so the pending start falls due in the next 600
        // ms while paused.
        controller.pause();
        AppHost.run(600);
        assertFalse("a start due while paused is dropped", music.isPlaying());
        // The resume schedules a new start 500 ms ahead: not playing at 400 ms, playing at 600 ms.
        controller.resume();
        AppHost.run(400);
        assertFalse(music.isPlaying());
        AppHost.run(200);
        assertTrue("500 ms after a resume", music.isPlaying());

        // Leaving for a game keeps the music 1000 ms after the slide, then fades it out.
        AppHost.tap(activity, ((ViewGroup) menu.getView()).getChildAt(0));
        // 1300 ms is the 300 ms slide plus the 1000 ms hold, so the game shows while the music
        // still plays; 700 ms more covers the fade and the release.
        AppHost.run(1300);
        assertTrue(screen() instanceof GameFragment);
        assertTrue(music.isPlaying());
        AppHost.run(700);
        assertEquals(State.END, shadowOf(music).getState());

        // Back from the game, the menu starts it again after 500 ms.
        AppHost.tap(activity, activity.findViewById(R.id.game_home_button));
        // The menu shows 400 ms after the game's home tap, still without music; the music starts
        // 500 ms in and plays by 600 ms.
        AppHost.run(400);
        assertTrue(screen() instanceof GameSelectorFragment);
        assertNull(music());
        AppHost.run(200);
        assertTrue(music().isPlaying());
    }

    /** Starts the app and taps the splash's play button; the menu has just been shown. */
    private GameSelectorFragment openMenu() throws Exception {
        controller = AppHost.start();
        activity = (ParentActivity) controller.get();
        // 3000 ms readies the splash's play button, and 16 ms after the tap the menu is the
        // current screen.
        AppHost.run(3000);
        AppHost.tap(activity, activity.findViewById(R.id.splash_play_button));
        AppHost.run(16);
        return (GameSelectorFragment) screen();
    }

    private Fragment screen() {
        return AppHost.currentScreen(activity);
    }

    private static MediaPlayer music() throws Exception {
        return (MediaPlayer) field(MusicPlayer.class, "player").get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
