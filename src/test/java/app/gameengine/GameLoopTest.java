/*
 * Runs the loop that PlayerFactory builds under Robolectric, with frames held to a paused
 * Choreographer, and counts visitor callbacks. After onReady and START, one simulated second
 * should give about 30 ticks and a leftover update fraction in [0, 1). After PAUSE no ticks
 * arrive, and STOP_AND_FULL_RELEASE calls onRelease once. The loop has its own thread, so each
 * step waits in real time before idling the main looper.
 */
package app.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnedor.funforkids.FocusTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {

    /**
     * Atomic and volatile because the render thread writes these while the test thread reads them.
     */
    private final AtomicInteger ticks = new AtomicInteger();
    private final AtomicInteger releases = new AtomicInteger();
    private volatile double lastUpdate = -1;

    private final GameVisitor visitor = new GameVisitor() {
        @Override public void onUpdate(double fraction) { lastUpdate = fraction; }
        @Override public void onTick(float timeStep) { ticks.incrementAndGet(); }
        @Override public void onStop() { }
        @Override public void onPause() { }
        @Override public void onResume() { }
        @Override public void onRelease() { releases.incrementAndGet(); }
        @Override public void onFinish() { }
    };

    /**
     * A control that does nothing; only lifecycle events drive the loop here.
     */
    private final PlayerControl control = new PlayerControl() {
        @Override public void addListener(PlayerEventListener listener) { }
        @Override public void onUpdate(double fraction) { }
        @Override public void onTick() { }
        @Override public void removeListener(PlayerEventListener listener) { }
    };

    /** Advances simulated time a frame at a time, then lets the render thread catch up. */
    private static void run(long millis) throws InterruptedException {
        // For 1000 ms this runs 63 frames (t = 0 to 992), 1008 ms of simulated time; for 0 it runs
        // none and only waits.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Real time for the render thread to act on what the frames posted, then the main looper
        // runs whatever it posted back.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ticksThirtyTimesASecondUntilPausedAndReleasesOnFullStop() throws Exception {
        // Frames come every 16 ms of simulated time, as on a device; the default runs a self
        // re-posting frame callback forever. The loop starts from System.nanoTime(), real time
        // here: simulated time is put over an hour ahead, so the first frame's gap counts as zero.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime()).plusHours(1));
        PlayerEventListener loop = PlayerFactory.create(control, RuntimeEnvironment.getApplication());
        FocusTracker tracker = new FocusTracker(() -> { });
        Thread.sleep(300); // the render thread starts
        loop.onReady(visitor);
        run(0);
        loop.onEvent(LifecycleEvent.START, tracker);
        run(1000);
        int perSecond = ticks.get();
        // 1008 ms at 30 per second is about 30.2 ticks; the range leaves room for the first frame
        // and for timing.
        assertTrue("ticks in a second: " + perSecond, perSecond >= 28 && perSecond <= 31);
        assertTrue("leftover fraction: " + lastUpdate, lastUpdate >= 0 && lastUpdate < 1);

        loop.onEvent(LifecycleEvent.PAUSE, tracker);
        run(0);
        // Taken after run(0), so ticks already in flight at the pause are counted before the
        // check.
        int paused = ticks.get();
        run(1000);
        assertEquals("no ticks while paused", paused, ticks.get());

        loop.onEvent(LifecycleEvent.STOP_AND_FULL_RELEASE, tracker);
        // Checked with no wait, so onRelease must have run by the time onEvent returns.
        assertEquals(1, releases.get());
    }
}
