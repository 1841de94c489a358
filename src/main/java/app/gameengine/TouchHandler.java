/*
 * Takes a whole touch event, or one pointer of it by index.
 */
package app.gameengine;

import android.view.MotionEvent;

public interface TouchHandler
{

    public void onTouch(MotionEvent event);

    public boolean handlePointer(MotionEvent event,int pointerIndex);

}
