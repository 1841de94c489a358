/*
 * Counts ticks after start() and calls fire() once, when the tick count, at 33 ms per tick,
 * reaches the threshold in milliseconds.
 */
package com.calnedor.funforkids;

import java.util.concurrent.atomic.AtomicInteger;

abstract class FrameTimer {

    private boolean running = false;
    private int threshold;
    private AtomicInteger counter = new AtomicInteger(0);

    abstract public void fire();

    public FrameTimer() {
    }

    public void setThreshold(int durationInMs) {
        threshold = durationInMs;
    }

    public void start() {
        counter.set(0);
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void tick() {
        if (running) {
            // stop runs before fire, so fire may call start to rearm the timer. With a threshold
            // of 100 the totals are 33, 66, 99 and 132, so it fires on the fourth tick. A
            // threshold of 0 fires on the first tick.
            if (counter.incrementAndGet() * 33 >= threshold) {
                stop();
                fire();
            }
        }
    }

}
