/*
 * Runs ParentActivity through pause, resume, focus, Home, back, recreate and restart with
 * Robolectric's ActivityController, and checks how the screens respond. AppHost starts the app,
 * advances simulated time with run, taps views and returns the current screen fragment. Private
 * fields such as the splash music and the loop's paused flag are read by reflection. The tests
 * share static state: the default locale, DisplayUtils' locale and MusicPlayer's player.
 * restoreStatics resets them after each test. The xhdpi 360x640 dp qualifier gives a 720x1280
 * pixel window.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.gameengine.Language;

/** ParentActivity across Android's lifecycle, driven through its ActivityController. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LifecycleTest {

    private final Locale defaultLocale = Locale.getDefault();
    /**
     * Rebuilt by start() and by the tests that recreate the activity; activity is always reread
     * from controller.get() afterwards.
     */
    private ActivityController<?> controller;
    private ParentActivity activity;

    @After
    public void restoreStatics() throws Exception {
        // DisplayUtils keeps its own locale, so both must be reset or a later test would inherit
        // the language set here.
        Locale.setDefault(defaultLocale);
        DisplayUtils.setLocale(defaultLocale);
        // Clearing the static player makes the next test begin without this test's MediaPlayer.
        field(MusicPlayer.class, "player").set(null, null);
    }

    @Test
    public void pauseStopsTheSplashMusicAndLoopAndResumeWithFocusStartsThemOnce() throws Exception {
        // 3000 ms into the splash, its music plays and its sprite loop runs.
        start();
        SplashFragment splash = (SplashFragment) screen();
        MediaPlayer music = (MediaPlayer) field(SplashFragment.class, "backgroundMusic").get(splash);
        Object loop = field(SplashFragment.class, "spriteAnimator").get(splash);
        assertTrue(music.isPlaying());
        assertFalse(loopPaused(loop));

        // The 300 ms lets the pause take effect before the music and the loop are checked.
        controller.pause();
        controller.windowFocusChanged(false);
        AppHost.run(300);
        assertFalse(music.isPlaying());
        assertTrue(loopPaused(loop));
        // Resumed without focus, nothing restarts; the focus gain then starts the music and the
        // loop within the same call.
        controller.resume();
        AppHost.run(100);
        assertFalse("waits for focus", music.isPlaying());
        controller.windowFocusChanged(true);
        assertTrue(music.isPlaying());
        assertFalse(loopPaused(loop));

        // A later focus change alone does not resume again (which would restart the music).
        AppHost.run(500);
        // The 500 ms played before the toggle must survive it; a second resume would show as a
        // position below 500.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertTrue(music.getCurrentPosition() >= 500);
    }

    @Test
    public void aScreenChangeAskedForWhilePausedIsShownOnResumeWithItsTransition() throws Exception {
        start();
        GameSelectorFragment menu = openMenu();
        // The tap asks for point and learn. The pause arrives 16 ms later, before the change is
        // made, so the menu stays until the resume.
        AppHost.tap(activity, ((ViewGroup) menu.getView()).getChildAt(0));
        AppHost.run(16);
        controller.pause();
        controller.windowFocusChanged(false);
        AppHost.run(300);
        assertSame("held while paused", menu, screen());
        controller.resume();
        controller.windowFocusChanged(true);
        assertTrue(screen() instanceof GameFragment);
        // Point and learn slides in from the right (slide_in_left), the transition asked for.
        Animation slide = screen().getView().getAnimation();
        Transformation at = new Transformation();
        // 720x1280 is the window size at xhdpi. At time 0, a slide from the right maps the
        // top-left corner to a positive x.
        slide.initialize(720, 1280, 720, 1280);
        slide.setStartTime(0);
        slide.getTransformation(0, at);
        float[] corner = {0, 0};
        at.getMatrix().mapPoints(corner);
        assertTrue(corner[0] > 0);
    }

    @Test
    public void homeArmsARestartAfterTwoSecondsAwayButNotForAStoreVisit() throws Exception {
        start();
        // A screen sets purchasing before it opens the store; the splash clears it on return.
        activity.setPurchasing(true);
        // Away more than two seconds with purchasing set, the activity must not finish; it only
        // shows the splash again.
        leave();
        Thread.sleep(2100); // KillAppTimer reads System.currentTimeMillis, which AppHost.run leaves
        comeBack();
        assertFalse(activity.isFinishing());
        assertTrue(screen() instanceof SplashFragment);

        openMenu();
        // Back within two seconds, so the activity simply resumes on the menu.
        leave();
        comeBack();
        assertFalse("back sooner: it just resumes", activity.isFinishing());
        assertTrue(screen() instanceof GameSelectorFragment);
        // That return stopped the timer: a later pause without Home (the power key) never restarts.
        Thread.sleep(2100);
        // A pause without userLeaving, as from the power key, after more than two seconds: the
        // timer stopped by the last return must not finish the activity.
        controller.pause();
        controller.windowFocusChanged(false);
        comeBack();
        assertFalse(activity.isFinishing());

        leave();
        Thread.sleep(2100);
        comeBack();
        // A Home absence of more than two seconds finishes the activity and starts ParentActivity
        // again as a new, cleared task.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParentActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        controller.pause().stop().destroy();
        // The activity is built from the restart intent to check that the new task opens on the
        // splash.
        controller = Robolectric.buildActivity(ParentActivity.class, restart).setup();
        activity = (ParentActivity) controller.get();
        AppHost.run(100);
        assertTrue(screen() instanceof SplashFragment);
    }

    @Test
    public void backDoesNothingAndARecreatedActivityFindsItsScreenAgain() throws Exception {
        start();
        GameSelectorFragment menu = openMenu();
        // Back down and up are swallowed: the activity keeps running and the menu is the same
        // fragment instance.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.run(100);
        assertFalse(activity.isFinishing());
        assertSame(menu, screen());

        // recreate()'s steps, with a frame before the focus: AppHost's paused Choreographer gives
        // none without time, and recreate() itself fails there.
        Bundle saved = new Bundle();
        // saveInstanceState before destroy passes the fragment state to the new controller through
        // saved.
        controller.pause().stop().saveInstanceState(saved).destroy();
        controller = Robolectric.buildActivity(ParentActivity.class, activity.getIntent())
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume().visible();
        activity = (ParentActivity) controller.get();
        AppHost.run(32);
        controller.windowFocusChanged(true);
        // 700 ms after focus, the restored menu must answer a tap as a freshly shown menu would.
        AppHost.run(700);
        assertTrue(screen() instanceof GameSelectorFragment);
        AppHost.tap(activity, ((ViewGroup) screen().getView()).getChildAt(0));
        AppHost.run(200);
        assertTrue(screen() instanceof GameFragment);
    }

    @Test
    public void theFirstStartClearsPreferencesEveryStartCountsAndTheStoredLanguageApplies() throws Exception {
        // hasReviewed, set before the first start, is wiped; the first start also sets
        // defaultValuesSet and counts one start.
        Context app = RuntimeEnvironment.getApplication();
        AppPreferences.setHasReviewed(app, true);
        start();
        assertFalse(AppPreferences.hasReviewed(app));
        assertTrue(AppPreferences.getPreferences(app).getBoolean("defaultValuesSet", false));
        assertEquals(1, AppPreferences.getTimesStarted(app));
        controller.pause().stop().destroy();

        // Set again after the first start, hasReviewed survives. The count reaches 2, and the
        // stored language decides the resources' locale.
        AppPreferences.setHasReviewed(app, true);
        AppPreferences.setLanguage(app, Language.de);
        start();
        assertTrue(AppPreferences.hasReviewed(app));
        assertEquals(2, AppPreferences.getTimesStarted(app));
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aFingerPutDownBeforeAScreenChangeIsNotLiftedOnTheNextScreen() throws Exception {
        start();
        // The play tap starts the switch to the menu. The finger goes down before the menu is
        // shown 16 ms later.
        AppHost.tap(activity, activity.findViewById(R.id.splash_play_button));
        touch(MotionEvent.ACTION_DOWN);
        AppHost.run(16);
        GameSelectorFragment menu = (GameSelectorFragment) screen();
        GlobalTouchController content = (GlobalTouchController) menu.getContentView();
        GlobalTouchController.TouchListener menuTouches =
                (GlobalTouchController.TouchListener) field(GameSelectorFragment.class, "touchController").get(menu);
        List<Integer> seen = new ArrayList<>();
        // Wraps the menu's own listener to record which actions reach it, while still passing
        // every event on.
        GlobalTouchController.TouchListener recorder = new GlobalTouchController.TouchListener() {
            public boolean dispatchTouchEvent(MotionEvent ev) {
                seen.add(ev.getActionMasked());
                return menuTouches.dispatchTouchEvent(ev);
            }
            public boolean onInterceptTouchEvent(MotionEvent ev) { return true; }
            public boolean onTouchEvent(MotionEvent ev) { return false; }
        };
        content.setTouchController(recorder);

        // The UP of the finger put down on the splash must not reach the menu, but a whole new
        // DOWN and UP pair does.
        touch(MotionEvent.ACTION_UP);
        assertTrue(seen.isEmpty());
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), seen);
    }

    private void start() throws Exception {
        controller = AppHost.start();
        activity = (ParentActivity) controller.get();
        // 3000 ms brings the splash to the point where its music plays and its play button
        // answers.
        AppHost.run(3000);
    }

    private GameSelectorFragment openMenu() {
        AppHost.tap(activity, activity.findViewById(R.id.splash_play_button));
        // 700 ms lets the menu's transition end so its buttons accept taps.
        AppHost.run(700);
        return (GameSelectorFragment) screen();
    }

    /** The Home key: the leave hint, then the pause, the focus loss and the stop. */
    private void leave() {
        // userLeaving comes first because it is what marks Home, unlike a plain pause. The 100 ms
        // lets the activity handle the stop.
        controller.userLeaving();
        controller.pause();
        controller.windowFocusChanged(false);
        controller.stop();
        AppHost.run(100);
    }

    private void comeBack() {
        controller.restart().resume();
        controller.windowFocusChanged(true);
        AppHost.run(100);
    }

    /** One finger, away from every button. */
    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Pixel (5, 1270) of the 720x1280 window, at the bottom-left edge.
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 1270, 0);
        activity.dispatchTouchEvent(event);
        // recycle returns the obtained event to the pool once it has been dispatched.
        event.recycle();
    }

    private Fragment screen() {
        return AppHost.currentScreen(activity);
    }

    private static boolean loopPaused(Object loop) throws Exception {
        // Reads the loop's private paused flag through whatever concrete class the loop has.
        return (boolean) field(loop.getClass(), "paused").get(loop);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
