/*
 * Receives the drop, enter and exit events passed on by a distance-based drop target.
 */
package app.drag;

public interface DropTargetListener {

	public void onTargetDrop(DragItem item, DistanceDropTarget target);
	public void onTargetEnter(DragItem item, DistanceDropTarget target);
	public void onTargetExit(DragItem item, DistanceDropTarget target);
}
