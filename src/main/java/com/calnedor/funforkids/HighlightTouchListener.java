/*
 * Tints a view while one tracked pointer presses it and removes the tint when that pointer leaves
 * or the gesture is cancelled. When the tracked pointer lifts during a press, onReleased is posted
 * to the handler. Hit tests use the view's visible rect, widened by an optional Rect tag, in
 * view-local coordinates. The no-argument Handler binds to the Looper of the thread that builds
 * the listener, and delayed tints and onReleased run on that thread. One shared handler holds all
 * of these, and every removeCallbacksAndMessages(null) drops them all, including a pending
 * onReleased.
 */
package com.calnedor.funforkids;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class HighlightTouchListener implements View.OnTouchListener {

    private int highlightColor;
    /**
     * Id of the pointer that owns the current press, or INVALID_POINTER_ID when none does. Only
     * this pointer's UP or MOVE events change the press.
     */
    private int activePointerId;
    private boolean pressed;
    private int normalColor;
    private Handler handler;
    /**
     * When true, the tint is cleared on release. When false, the view keeps the highlight tint
     * after release until something else resets it.
     */
    private boolean resetOnRelease;
    /**
     * Either 0 or 200 ms. Only whether it is positive is checked, and the post uses a fixed 200.
     */
    private int holdDelay;

    /**
     * Tints the background if the view has one, otherwise the drawable of an ImageView. Does
     * nothing for a null view. SRC_ATOP only colours pixels the drawable already covers, and a
     * TRANSPARENT colour leaves them unchanged, which is how normalColor removes the highlight.
     */
    public static void tintViewSafely(View view, int color) {
        if (view != null) {
            if (view.getBackground() != null) {
                Drawable background = view.getBackground();
                background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                if (imageView.getDrawable() != null) {
                    Drawable drawable = imageView.getDrawable();
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }

            view.invalidate();
        }
    }

    /**
     * Same as tintViewSafely but without the null check, so a null view throws
     * NullPointerException.
     */
    public static void tintView(View view, int color) {
        if (view.getBackground() != null) {
            Drawable background = view.getBackground();
            background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                Drawable drawable = imageView.getDrawable();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        view.invalidate();
    }

    public HighlightTouchListener() {
        this(false);
    }

    /**
     * Must be built on a thread that has a Looper, because the no-argument Handler constructor
     * needs one.
     */
    public HighlightTouchListener(boolean resetOnRelease) {
        this.resetOnRelease = resetOnRelease;
        pressed = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        normalColor = Color.TRANSPARENT;
        // An ARGB colour: black with alpha 0x99 out of 0xFF, so the view shows through partly
        // darkened.
        highlightColor = 0x99000000;
        handler = new Handler();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public void setNormalColor(int color) {
        normalColor = color;
    }

    public void setDelayedHighlight(boolean isDelayed) {
        holdDelay = isDelayed ? 200 : 0;
    }

    /**
     * Runs on the handler's thread after onTouch returns, and only for a release that ended a
     * press.
     */
    public abstract void onReleased(View v);

    @Override
    public boolean onTouch(final View v, MotionEvent ev) {
        boolean didConsume = false;
        Rect childRect = new Rect();
        Point childOffset = new Point();

        int actionIndex = ev.getActionIndex();
        int pointerId = ev.getPointerId(actionIndex);

        int action = ev.getActionMasked();
        int x = -1;
        int y = -1;
        boolean contains = false;
        boolean visible = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new gesture always starts a press; another finger only when none is held.
                if (actionIndex >= 0 && (action == MotionEvent.ACTION_DOWN || activePointerId == MotionEvent.INVALID_POINTER_ID)) {
                    x = (int) ev.getX(actionIndex);
                    y = (int) ev.getY(actionIndex);
                    // getGlobalVisibleRect fills childRect with the visible part in screen
                    // coordinates and childOffset with the view's global origin. The padding tag
                    // adjusts both before they are subtracted.
                    visible = v.getGlobalVisibleRect(childRect, childOffset);
                    if (v.getTag(R.integer.TOUCH_PADDING) != null) {
                        Rect paddingRect = (Rect) v.getTag(R.integer.TOUCH_PADDING);
                        GlobalTouchController.TouchDispatcher.expandRect(childRect, paddingRect);
                        childOffset.x -= paddingRect.left;
                        childOffset.y -= paddingRect.top;
                    }
                    // Converts to view-local coordinates. A view at global (100,300) that is fully
                    // visible at 80x60 gives (100,300,180,360) minus (100,300), which is
                    // (0,0,80,60). A touch at x 50, y 20 then hits.
                    childRect.offset(-childOffset.x, -childOffset.y);
                    // a clipped visible rect is shifted back so it starts at the view's left edge
                    if (visible && childRect.left > 0) {
                        childRect.right = childRect.width();
                        childRect.left = 0;
                    }
                    if (childRect.contains(x, y)) {
                        didConsume = true;
                        pressed = true;
                        activePointerId = pointerId;
                        if (holdDelay > 0) {
                            // Restarts the 200 ms wait, so only the latest delayed press tints.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tintView(v, highlightColor);
                                }
                            }, 200);
                        } else {
                            tintView(v, highlightColor);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // pointerId comes from the action index, so a POINTER_UP of any other finger is
                // ignored and returns false.
                if (pointerId == activePointerId) {
                    didConsume = true;
                    handler.removeCallbacksAndMessages(null);
                    if (pressed) {
                        if (resetOnRelease) {
                            tintViewSafely(v, normalColor);
                        } else {
                            tintView(v, highlightColor);
                        }
                        // Posted rather than called, so onReleased runs after this event is
                        // handled. A new delayed DOWN, a slide out or a cancel within that time
                        // removes it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onReleased(v);
                            }
                        }, 1);
                    } else {
                        tintViewSafely(v, normalColor);
                    }
                    pressed = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    // Recomputed on every move, because the view may have scrolled or moved since
                    // the DOWN.
                    childRect = new Rect();
                    childOffset = new Point();
                    visible = v.getGlobalVisibleRect(childRect, childOffset);
                    if (v.getTag(R.integer.TOUCH_PADDING) != null) {
                        Rect paddingRect = (Rect) v.getTag(R.integer.TOUCH_PADDING);
                        GlobalTouchController.TouchDispatcher.expandRect(childRect, paddingRect);
                        childOffset.x -= paddingRect.left;
                        childOffset.y -= paddingRect.top;
                    }
                    childRect.offset(-childOffset.x, -childOffset.y);
                    if (visible && childRect.left > 0) {
                        childRect.right = childRect.width();
                        childRect.left = 0;
                    }
                    // findPointerIndex returns -1 when the tracked pointer is not in this event.
                    // The press is then dropped without changing the tint.
                    int ptrIdx = ev.findPointerIndex(activePointerId);
                    if (ptrIdx >= 0) {
                        x = (int) ev.getX(ptrIdx);
                        y = (int) ev.getY(ptrIdx);
                        contains = childRect.contains(x, y);
                        if (!pressed && contains) {
                            pressed = true;
                            tintView(v, highlightColor);
                        } else if (pressed && !contains) {
                            handler.removeCallbacksAndMessages(null);
                            tintViewSafely(v, normalColor);
                            pressed = false;
                            activePointerId = MotionEvent.INVALID_POINTER_ID;
                        }
                        didConsume = true;
                    } else {
                        didConsume = true;
                        pressed = false;
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                {
                    didConsume = true;
                    handler.removeCallbacksAndMessages(null);
                    tintViewSafely(v, normalColor);
                    pressed = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                }
                break;
        }
        return didConsume;
    }
}
