/*
 * Holds the state of one frame-based sprite animation: the frame resource ids, the sequence of
 * frame positions to show, the drawables loaded for those ids, motion as a speed and direction
 * turned into per-axis velocity, and timing turned into frame counts at about 30 frames per
 * second. Loading and releasing bitmaps go through frameLock, so a load and a release cannot
 * overlap. A group of flags (ready, flipped, paused, stopped, target frame) is read and written
 * through methods synchronized on the sprite itself, which is a separate lock from frameLock.
 * restart and getFrameCount refresh the frame total and alpha step from the current length and
 * translate values.
 */
package com.calnedor.funforkids;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class AnimatedSprite {

    /**
     * Chooses the drawable source in loadBitmaps: the shared cache through
     * DisplayUtils.getCachedDrawable when true, otherwise DisplayUtils.getBitmapDrawable. Clones
     * copy it.
     */
    private final boolean cached;
    int slot;
    public AtomicInteger tag;

    private float speed = 0;
    private double direction = 0;
    private boolean flipped = false;
    private boolean hidden = false;
    private double durationMs = 30;
    private boolean paused = false;
    private boolean bitmapsLoaded = false;
    private boolean looping = true;
    private int delay = 0;
    private int loopLimit = 1;
    private boolean stopped = false;
    private boolean enabled = true;
    private boolean smoothing = true;
    private int totalFrames = 0;
    private int framesRendered = 0;
    /**
     * Guards bitmaps, bitmapsLoaded and bitmapsReleased while bitmaps load or are released. It is
     * not the monitor used by the synchronized accessors, so holding one does not block the other.
     */
    private final Object frameLock = new Object();
    private boolean bitmapsReleased = false;
    private boolean scrolling = false;
    private boolean touchable = true;

    private float velocityX;
    private float velocityY;
    private int[] frameOrder;
    private int[] frames;
    private BitmapDrawable[] bitmaps;
    private boolean ready;
    private int lastFrame;
    int pivotY;
    private int layer;
    private float translateX;
    private float translateY;
    int frameCount;
    private int lengthMs;
    /**
     * Amount handed out per rendered frame, so that over totalFrames frames the value moves from
     * translateX to translateY. recalculateFrames sets it and advanceAlpha returns it.
     */
    private float alphaStep;
    int translationDelay;
    private int durationFrames;
    private int targetFrame;
    private float scaleX;
    private float scaleY;

    double accumulatedX;
    double accumulatedY;
    double smoothedX;
    double smoothedY;
    float alpha;
    double lastFrameTime;
    boolean ended;
    int loopsDone;
    boolean started;
    double alphaStartTime;
    AtomicInteger alphaSteps;
    boolean completed;
    AtomicInteger frameSteps;
    AtomicInteger translationSteps;
    long lastUpdateTime;
    int frameOffset;
    AtomicBoolean running;
    boolean active;
    double timeAccumulator;

    public int anchorX;
    public int anchorY;
    public int pivotX;
    public int boundsBottom;
    public AtomicInteger pendingCount;
    public int scrollStartTime;
    public int scrollDelay;

    /**
     * Uses slot -1 and uncached drawables.
     */
    public AnimatedSprite() {
        this(-1, false);
    }

    public AnimatedSprite(int slot, boolean cached) {
        this.slot = slot;
        this.cached = cached;
        // initDefaults must run first, because clearPlaybackState calls frameSteps and running,
        // which initDefaults creates.
        initDefaults();
        clearPlaybackState();
        tag = new AtomicInteger(-1);
    }

    /**
     * Runs only under frameLock from ensureBitmapsLoaded, which has already checked that frames is
     * non-null. An empty frames array gives an empty bitmaps array and still marks the sprite as
     * loaded.
     */
    private void loadBitmaps(Resources r) {
        int[] frames = this.frames;
        // One drawable per frame id, in the same order, from the cache when cached is set.
        bitmaps = new BitmapDrawable[frames.length];
        int index = 0;
        for (int resId : frames) {
            BitmapDrawable drawable = cached
                    ? DisplayUtils.getCachedDrawable(r, resId)
                    : DisplayUtils.getBitmapDrawable(r, resId);
            bitmaps[index] = drawable;
            index++;
        }
        bitmapsLoaded = true;
    }

    /**
     * Recycles the bitmap of each non-null drawable, clears its slot, then drops the array.
     * Afterwards getBitmaps returns null while bitmapsLoaded stays true. Runs under frameLock from
     * recycle.
     */
    private void recycleBitmaps() {
        if (bitmaps != null) {
            int index = 0;
            for (BitmapDrawable d : bitmaps) {
                if (d != null) {
                    DisplayUtils.recycleBitmap(d.getBitmap());
                    bitmaps[index] = null;
                }
                index++;
            }
            bitmaps = null;
        }
    }

    /**
     * Direction is in degrees from the positive x axis. The y part is negated, so 90 degrees gives
     * a negative velocityY, which points up on Android's downward y axis. Example: speed 10 at 90
     * degrees gives cos near 0 and sin 1, so velocityX is about DisplayUtils.toDisplayX(0) and
     * velocityY is -DisplayUtils.toDisplayY(10).
     */
    private void updateVelocity() {
        double radians = Math.toRadians(direction);
        velocityX = DisplayUtils.toDisplayX((float) Math.cos(radians) * speed);
        velocityY = -DisplayUtils.toDisplayY((float) Math.sin(radians) * speed);
    }

    // Frames are assumed to last 33 ms each
    private void recalculateFrames() {
        // Example: lengthMs 100 gives f = 100 / 33 ≈ 3.03, so totalFrames is 4. With translateX 0
        // and translateY 1, alphaStep is 1 / 3.03 ≈ 0.33. With lengthMs 0, totalFrames is 0 and
        // isComplete is true before any frame.
        float f = getLengthMs() / 33.0F;
        totalFrames = (int) Math.ceil(f);
        alphaStep = (getTranslateY() - getTranslateX()) / f;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isInteractive() {
        return touchable;
    }

    public boolean isSmoothing() {
        return smoothing;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public boolean isBitmapsLoaded() {
        return bitmapsLoaded;
    }

    public void ensureBitmapsLoaded(Resources r) {
        // Loads at most once per sprite. After any release sets bitmapsReleased, nothing in this
        // class clears it, so the bitmaps are never reloaded.
        if (!bitmapsLoaded && frames != null) {
            synchronized (frameLock) {
                if (!bitmapsReleased && !bitmapsLoaded) {
                    loadBitmaps(r);
                }
            }
        }
    }

    /**
     * Frees every loaded bitmap except the one the view now uses as its background, so the view
     * keeps that bitmap. When a background is present it must be a BitmapDrawable, or the cast
     * throws.
     */
    public void releaseUnusedBitmaps(View view) {
        synchronized (frameLock) {
            bitmapsReleased = true;
            if (bitmaps != null) {
                Bitmap background;
                if (view != null && view.getBackground() != null) {
                    background = ((BitmapDrawable) view.getBackground()).getBitmap();
                } else {
                    background = null;
                }
                int index = 0;
                for (BitmapDrawable d : bitmaps) {
                    // With no background bitmap nothing is recycled, but bitmapsReleased is still
                    // set, which blocks later loading.
                    if (background != null && d != null && d.getBitmap() != background) {
                        DisplayUtils.recycleBitmap(d.getBitmap());
                        bitmaps[index] = null;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Releases all bitmaps whatever the view shows and, like releaseUnusedBitmaps, blocks any
     * later load.
     */
    public void recycle() {
        synchronized (frameLock) {
            bitmapsReleased = true;
            recycleBitmaps();
        }
    }

    /**
     * Resets the render counters and alpha for another play. recalculateFrames refreshes
     * totalFrames, so isComplete is measured against the current length and translate values.
     */
    public void restart() {
        frameCount = 0;
        enabled = true;
        framesRendered = 0;
        completed = false;
        alphaSteps.set(0);
        alpha = 0f;
        alphaStartTime = 0;
        recalculateFrames();
    }

    /**
     * Resets the playback position and loop progress but leaves timing, motion and bitmaps as they
     * are. lastFrame -1 makes getMarker fall back to sequence position 0.
     */
    public void clearPlaybackState() {
        lastFrame = -1;
        layer = -1;
        active = true;
        frameOffset = 0;
        lastFrameTime = 0d;
        frameSteps.set(0);
        targetFrame = -1;
        ended = false;
        loopsDone = 0;
        started = false;
        running.set(false);
        looping = true;
    }

    /**
     * Creates new atomic objects for alphaSteps, frameSteps, translationSteps, pendingCount and
     * running. A reference taken earlier to one of the old objects is then no longer updated by
     * this sprite.
     */
    public void initDefaults() {
        timeAccumulator = 0;
        active = true;
        lastUpdateTime = 0;
        scrollStartTime = 0;
        frameCount = 0;
        completed = false;
        alphaSteps = new AtomicInteger(0);
        alpha = 0f;
        loopsDone = 0;
        lastFrameTime = 0d;
        frameSteps = new AtomicInteger(0);
        translationSteps = new AtomicInteger(0);
        pendingCount = new AtomicInteger(0);
        smoothedX = 0;
        smoothedY = 0;
        accumulatedX = 0;
        accumulatedY = 0;
        boundsBottom = 0;
        pivotX = 0;
        anchorY = 0;
        anchorX = 0;
        targetFrame = -1;
        ended = false;
        started = false;
        running = new AtomicBoolean(false);
    }

    public void setLengthMs(int lengthMs) {
        this.lengthMs = lengthMs;
        recalculateFrames();
    }

    public void setTranslate(float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
        recalculateFrames();
    }

    public void setDirection(double direction) {
        // Velocity is recomputed only when the value changes. setSpeed and setSpeedAndDirection
        // follow the same rule.
        if (this.direction != direction) {
            this.direction = direction;
            updateVelocity();
        }
    }

    public void setFrameOrder(int... frameOrder) {
        this.frameOrder = frameOrder;
    }

    public void setLastFrame(int lastFrame) {
        this.lastFrame = lastFrame;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setInteractive(boolean touchable) {
        this.touchable = touchable;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public void setFrames(int... frames) {
        this.frames = frames;
    }

    public synchronized void setTargetFrame(int targetFrame) {
        this.targetFrame = targetFrame;
    }

    public void setPivotY(int pivotY) {
        this.pivotY = pivotY;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public AnimatedSprite clone() {
        // Copies the frame arrays, which must both be non-null, plus timing, delays,
        // translate, motion, tag and ready. lengthMs, layer, pivots, flags and bitmaps start
        // fresh.
        AnimatedSprite clone = new AnimatedSprite(slot, cached);
        clone.setFrames(frames.clone());
        clone.setFrameOrder(frameOrder.clone());
        clone.setDurationFrames(getDurationFrames());
        clone.durationMs = durationMs;
        // getFrameCount also recomputes this sprite's totalFrames and alphaStep before it returns.
        clone.setFrameCount(getFrameCount());
        clone.setDelay(getDelay());
        clone.setTranslationDelay(getTranslationDelay());
        // The clone's lengthMs is still 0 here, so the recalculation this triggers gives it
        // totalFrames 0 until setLengthMs is called.
        clone.setTranslate(getTranslateX(), getTranslateY());
        // The new sprite starts at speed 0 and direction 0, so its velocity is computed here only
        // if the source's speed or direction differs from those.
        clone.setSpeedAndDirection(getSpeed(), getDirection());
        clone.tag.set(tag.get());
        clone.setReady(isReady());
        return clone;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public float getTranslateX() {
        return translateX;
    }

    public synchronized void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Counts one rendered frame and returns the per-frame alpha step.
     */
    public float advanceAlpha() {
        framesRendered++;
        return alphaStep;
    }

    public synchronized void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public int getLengthMs() {
        return lengthMs;
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setSpeed(float speed) {
        if (this.speed != speed) {
            this.speed = speed;
            updateVelocity();
        }
    }

    public double getDirection() {
        return direction;
    }

    public void setSpeedAndDirection(float speed, double direction) {
        if (this.speed != speed || this.direction != direction) {
            this.speed = speed;
            this.direction = direction;
            updateVelocity();
        }
    }

    public int[] getFrameOrder() {
        return frameOrder;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public double getDurationMs() {
        return durationMs;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int[] getFrames() {
        return frames;
    }

    public void setTranslationDelay(int translationDelay) {
        this.translationDelay = translationDelay;
    }

    public synchronized int getTargetFrame() {
        return targetFrame;
    }

    public void setDurationMs(int durationMs) {
        double ms = durationMs;
        // One frame is 1000 / 30 ms. Adding 0.5 before the cast rounds to the nearest frame for
        // non-negative input. Example: 100 ms gives 3.0 + 0.5, so 3 frames; 50 ms gives 1.5 + 0.5,
        // so 2 frames.
        this.durationFrames = (int) (ms / 33.333333333333336 + 0.5);
        this.durationMs = ms;
    }

    public BitmapDrawable[] getBitmaps() {
        return bitmaps;
    }

    public void setDurationFrames(int durationFrames) {
        this.durationFrames = durationFrames;
        // Keeps durationMs in step with the frame count at 1000 / 30 ms per frame, so 3 frames
        // give 100.0 ms.
        this.durationMs = durationFrames * 33.333333333333336;
    }

    public int getPivotY() {
        return pivotY;
    }

    public synchronized boolean isFlipped() {
        return flipped;
    }

    public int getLayer() {
        return layer;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public int getLoopLimit() {
        return loopLimit;
    }

    /**
     * The frame index to publish: the sequence entry at the last published position, or at
     * position 0 when none was published since the last clearPlaybackState. -1 with no sequence.
     */
    public int getMarker() {
        // A lastFrame outside the sequence is treated like one never published. Example: order {4,
        // 7, 9} with lastFrame 1 returns 7, and with lastFrame 5 returns 4.
        int[] order = frameOrder;
        if (order == null || order.length == 0) {
            return -1;
        }
        int position = lastFrame;
        if (position < 0 || position >= order.length) {
            position = 0;
        }
        return order[position];
    }

    public synchronized boolean isScrolling() {
        return scrolling;
    }

    public float getSpeed() {
        return speed;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public int getFrameCount() {
        // Recomputes totalFrames and alphaStep as a side effect. The returned frameCount itself is
        // not changed by that.
        recalculateFrames();
        return frameCount;
    }

    public int getDelay() {
        return delay;
    }

    public int getDurationFrames() {
        return durationFrames;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public float getScaleY() {
        return scaleY;
    }

    public int getTranslationDelay() {
        return translationDelay;
    }

    public boolean isComplete() {
        // True once advanceAlpha has run at least totalFrames times.
        return framesRendered >= totalFrames;
    }
}
