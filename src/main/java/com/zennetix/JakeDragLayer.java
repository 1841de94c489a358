/*
 * Gives key, touch and unhandled-move events to a weakly held DragController first, and passes
 * touches it does not take to a second, weakly held TouchListener. Moves go to both, so the other
 * listener keeps tracking a finger during a drag. dispatchTouchEvent returns false on every path.
 */
package com.zennetix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.drag.DragController;

import com.calnedor.funforkids.GlobalTouchController;

import java.lang.ref.WeakReference;

/**
 * A special layout designed to handle drags
 */
public class JakeDragLayer extends FrameLayout {

    private WeakReference<DragController> dragController;
    private WeakReference<GlobalTouchController.TouchListener> nonDragController;

    public JakeDragLayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setDragController(DragController dragController) {
        // Also registers this layer with the controller, so each side refers to the other; this
        // side holds it weakly.
        this.dragController = new WeakReference<DragController>(dragController);
        dragController.setDragLayer(this);
    }

    public void setNonDragController(GlobalTouchController.TouchListener touchListener) {
        this.nonDragController = new WeakReference<GlobalTouchController.TouchListener>(touchListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final DragController dc = dragController.get();
        if (dc != null) {
            // While the controller reports a drag for this key event, the event stops here and
            // FrameLayout never sees it.
            return dc.isDragging(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DragController dc = dragController.get();
        boolean handleEvent = false;
        if (dc != null) {
            handleEvent = dc.handleTouch(ev);
        }
        final int code = ev.getActionMasked();
        // Handled down and up events stop here; the second listener's own return value is not
        // used.
        if (!handleEvent || code == MotionEvent.ACTION_MOVE) {
            GlobalTouchController.TouchListener touchListener = nonDragController.get();
            if (touchListener != null) {
                touchListener.dispatchTouchEvent(ev);
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        final DragController dc = dragController.get();
        if (dc != null) {
            // Lets the controller handle focus moves that found no target; without a controller,
            // FrameLayout's behaviour applies.
            return dc.forwardUnhandledMove(focused, direction);
        }
        return super.dispatchUnhandledMove(focused, direction);
    }
}
