/*
 * Wraps a draggable view with an id and an optional listener, both held weakly, and reports
 * pick-up and put-down to that listener. Equality and hash use only dragId, so two items with the
 * same id count as the same item in lists.
 */
package app.drag;

import android.view.View;

import java.lang.ref.WeakReference;

public class DragItem 
{
	private WeakReference<View> viewRef;
	private WeakReference<DragItemListener> listenerRef;	
	private boolean enabled = true;
	/**
	 * Compared with a target's id to decide which target may accept this item.
	 */
	private int dragId;
	private float scaleX;
	private float scaleY;
	
	public DragItem(View view, DragItemListener l, int id)
	{
		viewRef = new WeakReference<View>(view);
		listenerRef = new WeakReference<DragItemListener>(l);
		dragId = id;
		scaleX = 1;
		scaleY = 1;
	}
	
	public int getDragId() { 
		return dragId; 
	}
	
	public float getScaleX() { return scaleX; }
	public float getScaleY() { return scaleY; }
	public WeakReference<View> getViewRef() { return viewRef; }	
	public synchronized boolean isEnabled() { return enabled; }
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof DragItem && getDragId() == ((DragItem) o).getDragId());
	}
	
	public void putDown()
	{
		DragItemListener l = listenerRef.get();
		if(l != null) {
			l.onItemPutDown(this);
		}
	}
	
	public void pickUp()
	{
		DragItemListener l = listenerRef.get();
		if(l != null) {
			l.onItemPickedUp(this);
		}
	}	

	public void setScale(float x, float y)
	{
		scaleX = x;
		scaleY = y;
	}
	
	@Override
	public int hashCode()
	{
		return getDragId();
	}
}
