/*
 * Drives GameImageViewInterpolated tick by tick against AnimatedSprite models and checks frame
 * stepping, one-shot and looping sequences, release, alpha fades, movement and background loading.
 * Each cycle is one 33.33 ms game tick. A GameStateAdapter records every onStepFinished type in
 * events, which the tests compare with the notices they expect. Frames are checked by identity:
 * the view's background must be the very drawable at that index of the current model's
 * getBitmaps().
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.gameengine.GameVisitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calnedor.funforkids.GameImageViewInterpolated.AnimationType;

/** Drives the view as GameLoop does: onTick(1f), then onUpdate(delta), once per 33.33 ms. */
@RunWith(RobolectricTestRunner.class)
public class GameImageViewInterpolatedTest {

    /**
     * Shared by the listener of every view a test builds, and cleared between the two sprites of
     * one test.
     */
    private final List<AnimationType> events = new ArrayList<>();

    private GameImageViewInterpolated view(AnimatedSprite sprite) {
        GameImageViewInterpolated v = new GameImageViewInterpolated(RuntimeEnvironment.getApplication());
        v.setModels(sprite);
        v.addListener(new GameStateListener.GameStateAdapter() {
            @Override
            public void onUpdated(GameVisitor visitor) {
            }

            @Override
            public void onTicked(GameVisitor visitor) {
            }

            @Override
            public void onStepFinished(GameVisitor visitor, int slot, AnimationType type) {
                events.add(type);
            }
        });
        return v;
    }

    /** Frames A, B, C (three distinct drawables), played in the given order. */
    private static AnimatedSprite sprite(int... order) {
        // The three frames are distinct drawables so assertShows can tell them apart; 150 ms per
        // frame is 4.5 ticks.
        AnimatedSprite s = new AnimatedSprite();
        s.setFrames(R.drawable.star_jumping_1_960x640, R.drawable.star_jumping_2_960x640,
                R.drawable.star_jumping_3_960x640);
        s.setFrameOrder(order);
        s.setDurationMs(150);
        return s;
    }

    private static void cycles(GameImageViewInterpolated v, int n) {
        for (int i = 0; i < n; i++) {
            // onTick comes before onUpdate with delta 1.0, so each cycle draws exactly the newest
            // step.
            v.onTick(1f);
            v.onUpdate(1.0);
        }
    }

    private static void assertShows(GameImageViewInterpolated v, int frame) {
        // assertSame rather than equals: a frame counts as shown only if it is the same object the
        // model holds.
        assertSame(v.getCurrentModel().getBitmaps()[frame], v.getBackground());
    }

    @Test
    public void sequenceStepsAtItsDurationAfterItsDelayAndRestartsAtItsFirstFrame() {
        AnimatedSprite s = sprite(2, 0, 1);
        s.setDelay(20);
        s.setReady(true);
        s.setFlipped(true);
        GameImageViewInterpolated v = view(s);
        v.reloadResources();
        assertShows(v, 2);
        // First step at 33.3 + 150 + 20 ms (tick 7, position 0), then one every 150 ms.
        cycles(v, 11);
        // Frame 2 stays through tick 11, frame 0 appears at tick 12 and frame 1 at tick 17, one
        // position about every 4.5 ticks after the first step.
        assertShows(v, 2);
        cycles(v, 1);
        assertShows(v, 0);
        cycles(v, 4);
        assertShows(v, 0);
        cycles(v, 1);
        assertShows(v, 1);

        // restartAnimation goes straight back to position 0, which is frame 2, not frame 0.
        v.restartAnimation();
        assertShows(v, 2);
    }

    @Test
    public void oneShotSequenceNotifiesOnceAndLoopingOneNever() {
        // Without setReady the two frames play once: one ANIMATION notice, the flipped flag
        // cleared, and the last frame 1 still shown after 40 ticks.
        AnimatedSprite once = sprite(0, 1);
        once.setFlipped(true);
        GameImageViewInterpolated v = view(once);
        v.reloadResources();
        cycles(v, 40);
        assertEquals(List.of(AnimationType.ANIMATION), events);
        assertFalse(once.isFlipped());
        assertShows(v, 1);

        events.clear();
        // With setReady(true) the same frames loop, so no notice arrives and isFlipped stays set.
        AnimatedSprite looping = sprite(0, 1);
        looping.setReady(true);
        looping.setFlipped(true);
        GameImageViewInterpolated w = view(looping);
        w.reloadResources();
        cycles(w, 40);
        assertEquals(List.of(), events);
        assertTrue(looping.isFlipped());
    }

    /** As the quiz's reward layer: released by the loop, then given new frames for the next reward. */
    @Test
    public void aReleasedViewSkipsItsFramesAndPlaysTheNextModels() {
        GameImageViewInterpolated v = view(sprite(0, 1));
        v.reloadResources();
        // Ticks after onRelease must skip the released frames. restartAnimation and setModels then
        // make the view play the next sprite, which ends on its last frame 2.
        v.onRelease();
        cycles(v, 2);
        v.restartAnimation();
        AnimatedSprite next = sprite(1, 2);
        next.setFlipped(true);
        v.setModels(next);
        v.reloadResources();
        cycles(v, 40);
        assertShows(v, 2);
    }

    @Test
    public void alphaFadeReachesItsTargetAfterItsDelay() {
        AnimatedSprite s = new AnimatedSprite();
        s.setTranslate(1f, 0f);
        s.setLengthMs(500);
        s.setFrameCount(390);
        s.setStopped(true);
        GameImageViewInterpolated v = view(s);
        // The view's own 0.5 holds until the fade's first step. That step starts from the sprite's
        // first translate value 1, less one tick's share: 1 - 33/500.
        v.setAlpha(0.5f);
        // The delay counts from tick 1, so the first of the 16 steps comes at tick 13.
        cycles(v, 12);
        assertEquals(0.5f, v.getAlpha(), 0f);
        cycles(v, 1);
        assertEquals(1f - 33f / 500f, v.getAlpha(), 1e-4f);
        // The 20 more cycles reach tick 33, past the last of the 16 steps, and the ALPHA notice
        // must still come only once.
        cycles(v, 20);
        assertEquals(0f, v.getAlpha(), 0f);
        assertEquals(List.of(AnimationType.ALPHA), events);
    }

    @Test
    public void speedAndDirectionMoveTheView() {
        // The design size in either orientation, so one design unit is one pixel.
        DisplayUtils.setScreenSize(RuntimeEnvironment.getApplication(), 640, 1136);
        // With 640x1136 set, one design unit is one pixel, so a speed of 10 units moves exactly 10
        // px per tick.
        AnimatedSprite s = new AnimatedSprite();
        s.setSpeedAndDirection(10f, 90);
        s.setPaused(true);
        GameImageViewInterpolated v = view(s);
        v.setX(200);
        v.setY(500);
        // 90 degrees is straight up; onUpdate blends the last two steps by delta.
        v.onTick(1f);
        // The first tick moves y from 500 to 490, and delta 0.5 draws halfway, at 495. The second
        // tick reaches 480 at delta 1.0. cos 90° keeps x at 200 within the tolerance.
        v.onUpdate(0.5);
        assertEquals(495, v.getY(), 1e-3f);
        v.onTick(1f);
        v.onUpdate(1.0);
        assertEquals(480, v.getY(), 1e-3f);
        assertEquals(200, v.getX(), 1e-3f);
    }

    @Test
    public void loadingInTheBackgroundCallsTheListenerAndShowsTheFirstFrame() throws Exception {
        AnimatedSprite s = sprite(1, 0);
        GameImageViewInterpolated v = view(s);
        List<Boolean> toggles = new ArrayList<>();
        // The listener gets true once loading ends, and that call arrives through the main looper,
        // which is why the loop below idles it.
        v.loadModelsInBackground(toggles::add);
        // Real sleeps let the loader thread work, up to 5 s. Each round idles the main looper so
        // posted callbacks run, and the loop stops at the first toggle.
        for (int i = 0; i < 500 && toggles.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true), toggles);
        assertTrue(s.isBitmapsLoaded());
        assertShows(v, 1);
    }
}
