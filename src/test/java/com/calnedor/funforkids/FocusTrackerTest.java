/*
 * Checks that FocusTracker fires its resume callback once per pause, and only when the activity is
 * both resumed and has window focus. The tracker starts paused with focus assumed. A focus change
 * alone never pauses it or fires again.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnedor.funforkids.FocusTracker.FocusEvent;

import org.junit.Test;

public class FocusTrackerTest {

    private int resumes;
    /**
     * The callback only counts, so each assertion reads how many resumes have fired so far.
     */
    private final FocusTracker tracker = new FocusTracker(() -> resumes++);

    @Test
    public void firesOncePerPauseWhenResumedAndFocused() {
        assertTrue("paused until first resumed", tracker.isPaused());
        tracker.handleEvent(FocusEvent.onresume_running);
        assertEquals("focus starts true", 1, resumes);
        assertFalse(tracker.isPaused());

        // A focus change alone never fires it again, nor does losing focus pause.
        tracker.handleEvent(FocusEvent.onWindowFocusChangedNotFocused);
        tracker.handleEvent(FocusEvent.onWindowFocusChangedFocused);
        assertEquals(1, resumes);
        assertFalse(tracker.isPaused());

        // After a pause, resumed without focus (behind the lock screen) waits for focus.
        tracker.handleEvent(FocusEvent.pause);
        // Focus is lost before onresume_running, so the resume alone must not fire; the later
        // focus gain fires it exactly once.
        tracker.handleEvent(FocusEvent.onWindowFocusChangedNotFocused);
        tracker.handleEvent(FocusEvent.onresume_running);
        assertTrue(tracker.isPaused());
        assertEquals(1, resumes);
        tracker.handleEvent(FocusEvent.onWindowFocusChangedFocused);
        assertEquals(2, resumes);
        assertFalse(tracker.isPaused());

        // Focus while paused and not resumed fires nothing.
        tracker.handleEvent(FocusEvent.pause);
        tracker.handleEvent(FocusEvent.onWindowFocusChangedFocused);
        assertEquals(2, resumes);
        assertTrue(tracker.isPaused());
    }
}
