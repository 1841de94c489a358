/*
 * Callbacks that tell an item's owner when it is picked up or put down.
 */
package app.drag;

public interface DragItemListener {

	public void onItemPutDown(DragItem item);	
	public void onItemPickedUp(DragItem item);
}
