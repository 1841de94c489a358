/*
 * Defines one callback that receives the tapped view along with its hit rectangle.
 */
package app.gameengine;

import android.graphics.Rect;
import android.view.View;

/**
 * Told when a view is tapped; rect is the view's hit area.
 */
public interface RectTapListener {
    void onTapRect(View view, Rect rect);
}
