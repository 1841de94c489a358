/*
 * Polled idle timer: start() records the current time, and isTimedOut() compares the elapsed
 * milliseconds with a fixed 2000.
 */
package app.gameengine;

import android.util.Log;

/**
 * Times out 2 seconds after start() until reset() is called.
 */

public class KillAppTimer {
    private long startTime;

    public KillAppTimer() {
        startTime = 0;
    }

    public boolean isTimedOut() {
        // Zero means stopped, so this stays false until start(); started at 10,000 ms, it is true
        // from 12,000 ms.
        return startTime > 0 && System.currentTimeMillis() - startTime >= 2000;
    }

    public void reset() {
        startTime = 0;
        Log.d("state", "resetKillAppTimer");
    }

    public void start() {
        Log.d("state", "killAppAfterCertainIdleTime");
        startTime = System.currentTimeMillis();
    }
}
