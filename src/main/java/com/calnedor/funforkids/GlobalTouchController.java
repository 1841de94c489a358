/*
 * Routes touch input for a screen region through a swappable TouchListener. GlobalTouchController
 * forwards dispatch, intercept and touch calls to a weakly held listener, falling back to false or
 * to FrameLayout's own onTouchEvent when it is gone. TouchDispatcher is such a listener: under one
 * lock it keeps an ordered list of registered views with touchable flags, and hands down, up and
 * move events straight to those views instead of through the normal hierarchy. Views added later
 * are tried first, and for down and up, delivery stops at the first view that consumes the event.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlobalTouchController extends FrameLayout {

    /**
     * Held weakly, so this view does not keep the listener reachable; it is read on every touch,
     * so it must be set before the first one.
     */
    private WeakReference<TouchListener> touchListener;

    public GlobalTouchController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchController(TouchListener touchListener) {
        this.touchListener = new WeakReference<TouchListener>(touchListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        TouchListener tl = touchListener.get();
        if (tl != null) {
            return tl.dispatchTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        TouchListener tl = touchListener.get();
        if (tl != null) {
            return tl.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        TouchListener tl = touchListener.get();
        if (tl != null) {
            return tl.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    public static interface TouchListener {

        public boolean dispatchTouchEvent(MotionEvent ev);

        public boolean onInterceptTouchEvent(MotionEvent ev);

        public boolean onTouchEvent(MotionEvent ev);
    }

    public static class TouchDispatcher implements TouchListener {

        /**
         * When false, dispatchTouchEvent returns false at once without taking the lock.
         */
        private AtomicBoolean dispatchEnabled;
        private final Object lock = new Object();
        /**
         * Order matters: dispatch walks from the end, so the most recently added view wins a hit
         * test.
         */
        private List<View> touchViews;
        /**
         * Touchable flag per view; a listed view with no entry here is skipped.
         */
        private Map<View, Boolean> touchableMap;

        public TouchDispatcher() {
            touchViews = new ArrayList<View>();
            touchableMap = new HashMap<View, Boolean>();
            dispatchEnabled = new AtomicBoolean(true);
        }

        /**
         * Grows rect outward by each side of exp. Example: rect (left 10, top 10, right 50, bottom
         * 50) with 5 on every side of exp becomes (5, 5, 55, 55).
         */
        public static void expandRect(Rect rect, Rect exp) {
            rect.top -= exp.top;
            rect.left -= exp.left;
            rect.bottom += exp.bottom;
            rect.right += exp.right;
        }

        /**
         * Fills rect with the view's visible area in root coordinates, enlarged by a Rect stored
         * under the TOUCH_PADDING tag. Returns false when no part of the view is visible, and the
         * padding is then not applied.
         */
        private boolean getVisibleTouchRect(View view, Rect rect) {
            boolean visible = view.getGlobalVisibleRect(rect);
            if (visible) {
                if (view.getTag(R.integer.TOUCH_PADDING) != null) {
                    expandRect(rect, (Rect)view.getTag(R.integer.TOUCH_PADDING));
                }
            }
            return visible;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        /**
         * Appends the view, so it is tried before all earlier ones, and returns its index. Adding
         * a view twice makes two list entries but only one flag.
         */
        public int addTouchView(View view, boolean touchable) {
            synchronized (lock) {
                touchViews.add(view);
                touchableMap.put(view, touchable);
                return touchViews.size() - 1;
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // While enabled, every action returns true whether or not a view took it; actions
            // other than down, up and move, such as cancel, reach no view.
            if (!dispatchEnabled.get()) {
                return false;
            }

            synchronized (lock) {
                if (touchViews == null)
                    return false;
                final int action = ev.getActionMasked();
                Rect rect = new Rect();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        // Uses the pointer that changed, so a multi-touch press or release is
                        // tested at that finger's position.
                        final int index = ev.getActionIndex();
                        final int x = (int)ev.getX(index);
                        final int y = (int)ev.getY(index);
                        for (int i = touchViews.size() - 1; i >= 0; --i) {
                            View touchView = touchViews.get(i);
                            if (touchView != null) {
                                Boolean v = touchableMap.get(touchView);
                                if (v != null && v) {
                                    if (getVisibleTouchRect(touchView, rect)) {
                                        if (rect.contains(x, y)) {
                                            final float dx = -rect.left;
                                            final float dy = -rect.top;
                                            // Shifts the event so coordinates are relative to the
                                            // rect's top-left, then shifts it back so the next
                                            // candidate sees the original. Example: a view at left
                                            // 100 with left padding 20 has rect.left 80, so a
                                            // touch at x 90 arrives as x 10.
                                            ev.offsetLocation(dx, dy);
                                            boolean consumed = touchView.dispatchTouchEvent(ev);
                                            ev.offsetLocation(-dx, -dy);

                                            if (consumed) {
                                                // This break leaves only the for loop, so no further
                                                // view gets the consumed event.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        final int index = ev.getActionIndex();
                        final int x = (int)ev.getX(index);
                        final int y = (int)ev.getY(index);
                        for (int i = touchViews.size() - 1; i >= 0; --i) {
                            View touchView = touchViews.get(i);
                            if (touchView != null) {
                                Boolean v = touchableMap.get(touchView);
                                if (v != null && v) {
                                    if (getVisibleTouchRect(touchView, rect)) {
                                        if (rect.contains(x, y)) {
                                            final float dx = -rect.left;
                                            final float dy = -rect.top;
                                            ev.offsetLocation(dx, dy);
                                            boolean consumed = touchView.dispatchTouchEvent(ev);
                                            ev.offsetLocation(-dx, -dy);

                                            if (consumed) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        // Moves skip the hit test and go to every visible touchable view, so a
                        // view keeps receiving a drag after the finger leaves it; results are
                        // ignored.
                        for (int i = touchViews.size() - 1; i >= 0; --i) {
                            View touchView = touchViews.get(i);
                            if (touchView != null) {
                                Boolean v = touchableMap.get(touchView);
                                if (v != null && v) {
                                    if (getVisibleTouchRect(touchView, rect)) {
                                        final float dx = -rect.left;
                                        final float dy = -rect.top;
                                        ev.offsetLocation(dx, dy);
                                        touchView.dispatchTouchEvent(ev);
                                        ev.offsetLocation(-dx, -dy);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                return true;
            }
        }

        /**
         * Inserts at pos and shifts the views from pos onward one place later; pos must lie within
         * 0 to size or List.add throws.
         */
        public int addTouchViewAt(View view, boolean touchable, int pos) {
            synchronized (lock) {
                touchViews.add(pos, view);
                touchableMap.put(view, touchable);
                return pos;
            }
        }

        /**
         * Inserts newView at oldView's index, which pushes oldView one place later; oldView stays
         * registered with its flag. When oldView is absent, newView is appended. The nested calls
         * take the same lock, which Java monitors allow.
         */
        public int replaceTouchView(View newView, View oldView, boolean touchable) {
            synchronized (lock) {
                int oldIndex = touchViews.indexOf(oldView);
                if (oldIndex == -1) {
                    return addTouchView(newView, touchable);
                }
                else {
                    return addTouchViewAt(newView, touchable, oldIndex);
                }
            }
        }

        /**
         * Returns the previous setting.
         */
        public boolean setDispatchEnabled(boolean dispatchEnabled) {
            return this.dispatchEnabled.getAndSet(dispatchEnabled);
        }

        /**
         * Drops the flag and the first list entry; a view added twice leaves one entry that is
         * then skipped because its flag is gone.
         */
        public boolean removeTouchView(View view) {
            synchronized (lock) {
                touchableMap.remove(view);
                return touchViews.remove(view);
            }
        }

        /**
         * Changes the flag only for views already registered; an unknown view is ignored rather
         * than added.
         */
        public void setTouchable(View view, boolean touchable) {
            synchronized (lock) {
                Boolean b = touchableMap.get(view);
                if (b != null && touchable != b) {
                    touchableMap.put(view, touchable);
                }
            }
        }
    }
}
