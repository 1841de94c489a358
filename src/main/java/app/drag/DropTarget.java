/*
 * Contract for a place a view can be dropped on: an id used for matching, an acceptance test,
 * enter, exit and drop callbacks, and an active flag.
 */
package app.drag;

import android.view.View;

public interface DropTarget {
	
	int getId();
	boolean isActive();
	boolean acceptsDrop(DragItem item, float x, float y, int xOffset, int yOffset, View v, int id);
	void onDrop(DragItem item, int x, int y, int xOffset, int yOffset, View v, Object userData);
	void onDragEnter(DragItem item, int x, int y, int xOffset, int yOffset, View v, Object userData);
	void onDragExit(DragItem item, int x, int y, int xOffset, int yOffset, View v, Object userData);
	void setActive(boolean b);
}
