/*
 * Replaces HorizontalScrollView's own touch handling with custom handling that also forwards
 * pointer events to a TouchHandler. dispatchTouchEvent passes every event to onTouchEvent, which
 * never calls the base class. So this view scrolls only through smoothScrollBy on move and through
 * the overridden fling. Each down records the scroll position and makes that pointer the tap
 * candidate. Each up is either a tap, forwarded through handlePointer, or a fling attempt.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import app.gameengine.TouchHandler;

public class HorizontalScrollViewWithLFlingLimit extends HorizontalScrollView {

    /**
     * Last seen x for each pointer id, set to -1 after that pointer lifts. An id with no entry
     * reads as 0, so its first move delta is measured from x 0.
     */
    private SparseIntArray lastPointerX;

    private VelocityTracker velocityTracker;

    private int maxFlingVelocity;
    /**
     * Six times the system minimum fling velocity. A slower lift is not a fling.
     */
    private int flingThreshold;


    private TouchHandler touchHandler;

    private int scrollXAtDown;

    /**
     * 15% of the system touch slop, rounded. Example: a slop of 16 px gives 2.4 + 0.5, so 2 px.
     */
    public int moveThreshold;
    private int doubleTapSlop;

    private long tapTime = -1;
    private int tapPointerId = MotionEvent.INVALID_POINTER_ID;

    private long lastEventTime = 1000 + 1;

    /**
     * 35% of the system maximum fling velocity. fling clamps to plus or minus this value.
     */
    private int flingVelocityCap;

    public HorizontalScrollViewWithLFlingLimit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConfig(context);
    }


    /**
     * Runs on cancel. The tracker is non-null here because onTouchEvent obtained one before the
     * switch.
     */
    private void resetTouch() {
        velocityTracker.recycle();
        velocityTracker = null;
        clearTapState();
        lastPointerX.clear();
    }

    private void clearTapState() {
        tapTime = -1;
        tapPointerId = MotionEvent.INVALID_POINTER_ID;
    }

    private void onPointerDown(MotionEvent event, int index, int pointerId) {
        clearTapState();
        recordTap(pointerId, event.getEventTime());
        lastEventTime = event.getEventTime();
        lastPointerX.put(pointerId, (int) event.getX(index));
        // setTouchHandler must be called before the first touch, because the handler is used here
        // without a null check.
        touchHandler.handlePointer(event, index);
    }

    private void onPointerUp(MotionEvent event, int index, int pointerId) {
        if (!handleTap(pointerId, index, event)) {
            tryFling(pointerId, event);
        }
        lastPointerX.put(pointerId, -1);
    }

    private void initConfig(Context context) {

        computeFlingVelocityCap();

        scrollXAtDown = 0;

        lastPointerX = new SparseIntArray();

        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        flingThreshold = (viewConfig.getScaledMinimumFlingVelocity() * 6);
        maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
        float scale = 0.15f;
        moveThreshold = (int) (viewConfig.getScaledTouchSlop() * scale + 0.5f);
        doubleTapSlop = (int) (viewConfig.getScaledDoubleTapSlop() * scale + 0.5f);
    }

    private void recordTap(int pointerId, long eventTime) {
        tapPointerId = pointerId;
        tapTime = eventTime;
    }

    /**
     * Velocity is in pixels per second and capped at maxFlingVelocity. The tracker is recycled
     * after every attempt, so the next event starts a fresh one. Example: with a threshold of 300,
     * an xVel of -800 flings and one of -200 does not.
     */
    private boolean tryFling(int pointerId, MotionEvent event) {
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float xVel = velocityTracker.getXVelocity(pointerId);
        boolean isFling = Math.abs(xVel) > flingThreshold;
        if (isFling) {
            fling((int) xVel);
            touchHandler.onTouch(event);
        }

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        return isFling;
    }

    /**
     * Example: scrollXAtDown 100, a current scroll of 103 and doubleTapSlop 4 give a distance of
     * 3. So the lift of the pointer that went down last counts as a tap.
     */
    private boolean handleTap(int pointerId, int index, MotionEvent event) {

        int scrolledDistance = Math.abs(getScrollX() - scrollXAtDown);
        boolean isTap = pointerId == tapPointerId && scrolledDistance < doubleTapSlop;
        if (touchHandler != null && isTap) {
            tapPointerId = MotionEvent.INVALID_POINTER_ID;
            tapTime = -1;
            touchHandler.handlePointer(event, index);
        } else {
            touchHandler.onTouch(event);
        }

        return isTap;
    }

    /**
     * Skips the base dispatch, so child views never get touches through this view. Returning false
     * reports the event as not consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        onTouchEvent(event);
        return false;
    }

    public void setTouchHandler(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    private void computeFlingVelocityCap() {
        ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
        float scale = 0.35f;
        flingVelocityCap = (int) (viewConfig.getScaledMaximumFlingVelocity() * scale);
    }

    // Reverses the fling direction and clamps it to the allowed range
    @Override
    public void fling(int velocityX) {
        // Example: a system maximum of 8000 gives a cap of 2800. An input of 5000 becomes -5000
        // and is then clamped to -2800.
        int fixedVelocity = -velocityX;
        if (fixedVelocity > flingVelocityCap) {
            fixedVelocity = flingVelocityCap;
        } else if (fixedVelocity < -flingVelocityCap) {
            fixedVelocity = -flingVelocityCap;
        }
        super.fling(fixedVelocity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                scrollXAtDown = getScrollX();
                onPointerDown(event, index, pointerId);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                onPointerUp(event, index, pointerId);
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                return true;
            case MotionEvent.ACTION_MOVE:
                int count = event.getPointerCount();
                int biggestInc = 0;
                // Keeps the largest single-pointer movement with its sign. A finger moving left
                // gives a positive delta and a positive scroll. Example: pointer A moving from 200
                // to 190 (10) and pointer B from 300 to 305 (-5) give 10, which scrolls by 14.
                for (int i = 0; i < count; i++) {
                    pointerId = event.getPointerId(i);


                    int origLastX = lastPointerX.get(pointerId);
                    int x = (int) event.getX(i);
                    int inc = origLastX - x;
                    if (Math.abs(inc) > Math.abs(biggestInc)) {
                        biggestInc = inc;
                    }
                    lastPointerX.put(pointerId, x);
                }

                long eventTime = event.getEventTime();

                // A move more than 3000 ms after the previous event neither scrolls nor is
                // forwarded, though the pointer positions above are still updated.
                if (eventTime - lastEventTime < 3000) {

                    if (Math.abs(biggestInc) > moveThreshold) {
                        smoothScrollBy((int) (biggestInc * 1.42f), 0);
                        touchHandler.onTouch(event);
                    } else {
                        touchHandler.handlePointer(event, index);
                    }
                }

                lastEventTime = event.getEventTime();

                return true;

        }


        return false;
    }

}
