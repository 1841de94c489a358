/*
 * Decides whether a dragged view has reached a fixed screen rectangle, and passes enter, exit and
 * drop events to a weakly held listener. A drag can be accepted only when its id equals targetId,
 * and then the distance between centers decides. The class never changes the active flag after
 * construction; callers set and read it.
 */
package app.drag;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

public class DistanceDropTarget implements DropTarget {

	private WeakReference<DropTargetListener> listenerRef;
	private boolean active;
	private final int snapRadius;
	public final int targetId;
	public final Rect targetRect;
	
	public DistanceDropTarget(DropTargetListener l, int targetId, Rect r, int snapRadius)
	{
		// The reference is weak, so each callback is skipped once the listener has been collected.
		listenerRef = new WeakReference<DropTargetListener>(l);
		this.snapRadius = snapRadius;
		this.targetId = targetId;
		this.targetRect = r;
		active = false;
	}
	
	@Override
	public void onDragEnter(DragItem item, int x, int y, int xOffset, int yOffset, View v, Object userData)
	{
		DropTargetListener l = listenerRef.get();
		if(l != null) {
			l.onTargetEnter(item, this);
		}
	}

	@Override
	public boolean acceptsDrop(DragItem item, float x, float y, int xOffset, int yOffset, View v, int dragId) 
	{
		// Accepts when the view's center lies within snapRadius of the target's center
		if(targetId == dragId) {
			// Layout edge plus translation gives where the view is drawn right now. The x and y
			// arguments are not used.
			float l = v.getTranslationX()+v.getLeft();
			float t = v.getTranslationY()+v.getTop();
			int w = v.getWidth();
			int h = v.getHeight();
			Rect r = new Rect((int)(l), (int)(t), (int)(l+w), (int)(t+h));
			
			// Example: target center (100,100) and view center (130,140) give sqrt(900 + 1600) =
			// 50, which is accepted when snapRadius is at least 50.
			double diff = Math.sqrt(Math.pow((targetRect.centerX() - r.centerX()), 2) + Math.pow((targetRect.centerY() - r.centerY()), 2));
			return (diff <= snapRadius);
		}
		return false;
	}

	@Override
	public void onDragExit(DragItem item, int x, int y, int xOffset, int yOffset, View v, Object userData) 
	{		
		DropTargetListener l = listenerRef.get();
		if(l != null) {
			l.onTargetExit(item, this);
		}
	}
	
	@Override
	public void onDrop(DragItem item, int x, int y, int xOffset, int yOffset, View v, Object userData)
	{		
		DropTargetListener l = listenerRef.get();
		if(l != null) {
			l.onTargetDrop(item, this);
		}
	}	
	
	@Override
	public boolean isActive() {	return active; }
	@Override
	public boolean equals(Object o) {
		// Equality uses the id alone, matching hashCode, so list removal finds any DropTarget with
		// the same id.
		return (o instanceof DropTarget && getId() == ((DropTarget) o).getId());
	}
	@Override
	public void setActive(boolean b) { active = b; }
	@Override
	public int getId() { return targetId; }
	
	@Override
	public int hashCode() {
		return getId();
	}
}
