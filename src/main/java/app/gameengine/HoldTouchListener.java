/*
 * Turns touches on a view into click callbacks. A press by any pointer arms the listener and
 * records that pointer, and lifting that same pointer calls the subclass's onClick. Optional
 * tinting through HighlightTouchListener marks the press and, when both flags are set, restores
 * resetColor on release or cancel.
 */
package app.gameengine;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.calnedor.funforkids.HighlightTouchListener;

public abstract class HoldTouchListener implements View.OnTouchListener {
    private boolean resetTintOnRelease;
    private final boolean visualFeedback;
    private boolean pressed;
    private int activePointerId;
    private int resetColor;
    private int highlightColor;

    /**
     * Defaults: no tint on press and no tint restored on release.
     */
    public HoldTouchListener() {
        this(false, false);
    }

    public HoldTouchListener(boolean visualFeedback, boolean resetTintOnRelease) {
        this.resetTintOnRelease = resetTintOnRelease;
        this.visualFeedback = visualFeedback;
        pressed = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        resetColor = Color.TRANSPARENT;
        // 0x99000000 is black at alpha 153 of 255, about 60% opaque.
        highlightColor = 0x99000000;
    }

    abstract public void onClick(View v);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int pointerId = event.getPointerId(event.getActionIndex());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pressed = true;
                // A later pointer's down replaces the recorded one. With finger 0 down and then
                // finger 1 down, lifting 0 is ignored and lifting 1 clicks.
                activePointerId = pointerId;
                if (visualFeedback) {
                    HighlightTouchListener.tintView(v, highlightColor);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Ups from other pointers leave the state unchanged but are still consumed.
                if (pointerId == activePointerId) {
                    if (pressed) {
                        onClick(v);
                    }
                    pressed = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    if(visualFeedback && resetTintOnRelease) {
                        HighlightTouchListener.tintViewSafely(v, resetColor);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears the state without calling onClick.
                if (visualFeedback && resetTintOnRelease) {
                    HighlightTouchListener.tintViewSafely(v, resetColor);
                }
                pressed = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                return true;
        }
        // Other actions, such as moves, return false.
        return false;
    }

}
