/*
 * Turns touch events into drag-and-drop of registered item views onto their paired targets. A down
 * event inside an enabled item's enlarged screen rectangle starts a drag and pairs the item with
 * the drop target at the same list index. Move events translate the view with the pointer. When
 * the dragging pointer lifts, the item either drops onto its target or animates back.
 * activePointerId is cleared as soon as the pointer lifts, but dragging stays true until the drop
 * finishes or the return animation ends, so no new drag can start in between.
 */
package app.drag;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zennetix.JakeDragLayer;
import com.calnedor.funforkids.DisplayUtils;
import com.calnedor.funforkids.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DragController {

	private WeakReference<Context> contextRef;
	private ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();
	private List<DragItem> dragItems = new ArrayList<DragItem>();
	
	private JakeDragLayer dragLayer;
	private View parentView;
	private boolean dragging;
	private DragItem dragItem; // Dragged item instance
	private View dragView; // View of the dragged item
	private DropTarget dropTarget; // Target matched to the dragged item
	private float downX;
	private float downY;
	/**
	 * Created on the first return and reused for every later return animation. It ends the drag
	 * once the view has settled.
	 */
	private AnimatorListenerAdapter returnListener;
	
	private int activePointerId;
	private boolean hoverEnabled;
	private Rect hitRect;
	private int verticalInsetCache = -1;
	private int horizontalInsetCache = -1;
	private final SoundPool soundPool;	
	private final int soundId;	
	private boolean autoDrop;
	
	public DragController(Context c) 
	{
		contextRef = new WeakReference<Context>(c);
		dragging = false;
		activePointerId = MotionEvent.INVALID_POINTER_ID;
		hoverEnabled = false;
		
		soundPool = DisplayUtils.createSoundPool(1);		
		soundId = soundPool.load(c, R.raw.bounce1_shortsound, 1);
		
		autoDrop = false;
	}
	
	/**
	 * Animates translation back to zero and scale back to one over 300 ms and then resets. If the
	 * view or context is gone, it resets at once.
	 */
	private void returnDragView() 
	{		
		Context c = contextRef.get();
		
		if(dragView != null && c != null) {
		
			DisplayUtils.playSound(soundPool, soundId);
			
			PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat("translationX", 0);
			PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat("translationY", 0);
			PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat("scaleX", 1);
			PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat("scaleY", 1);
					
			ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(dragView, pvhTX, pvhTY, pvhSX, pvhSY);
			if(returnListener == null) {
				returnListener = new AnimatorListenerAdapter() {
			         @Override
			         public void onAnimationEnd(Animator animation) {		
			        	 resetDrag();
			         }			         
			     };
			}
			anim.addListener(returnListener);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.start();
		}
		else {
			resetDrag();
		}
	}
	
	/**
	 * Runs after the return animation, or directly when no animation is possible. The item's
	 * listener is told the item was put down, and only then is dragging cleared.
	 */
	private void resetDrag() 
	{
		dropTarget = null;
		activePointerId = MotionEvent.INVALID_POINTER_ID;
		if(dragView != null) {
			dragView = null;
		}
		if(dragItem != null) {
			dragItem.putDown();
			dragItem = null;
		}
		dragging = false;
	}

	/**
	 * Returns null when no drag is paired. acceptsDrop receives a null item and the dragged item's
	 * id.
	 */
	private DropTarget findDropTargetAt(float x, float y)
	{
		// Only the target matched to the dragged item is checked
		if(dropTarget != null) {
			if(dropTarget.acceptsDrop(null, x, y, 0, 0, dragView, dragItem.getDragId()))
				return dropTarget;
		}
		return null;
	}
	
	private int getVerticalInset() 
	{
		// Computed once and cached. It rounds 8% of the screen height to the nearest pixel: 1920
		// gives 153.6 + 0.5 = 154, and 3% of a 1080 width gives 32.4 + 0.5 = 32.
		if(verticalInsetCache < 0) {
			verticalInsetCache = (int) ((DisplayUtils.screenHeight * 0.08f) + 0.5f);			
		}
		return verticalInsetCache;
	}
	
	private int getHorizontalInset() 
	{
		if(horizontalInsetCache < 0) {
			horizontalInsetCache = (int) ((DisplayUtils.screenWidth * 0.03f) + 0.5f);			
		}
		return horizontalInsetCache;
	}
	
	private synchronized boolean tryStartDrag(MotionEvent ev) 
	{		
		int maction = ev.getActionMasked();
		// A drag can start only from a down or pointer-down event while no drag is running.
		if(!dragging && (maction == MotionEvent.ACTION_DOWN || maction == MotionEvent.ACTION_POINTER_DOWN)) { 
			int index = ev.getActionIndex();
			int pointerId = ev.getPointerId(index);
			
			int iv = getVerticalInset();
			int ih = getHorizontalInset();
			
			// i counts every item, enabled or not, so it stays the index of the matching drop
			// target. Targets must therefore be added in the same order as their items.
			int i = 0;
			for(DragItem item : getDragItems()) {
				View v = item.getViewRef().get();
				if(v == null) {
					return false;
				}
				if(!item.isEnabled()) {
					i++;
					continue;
				}
				
				float x = ev.getX(index);
				float y = ev.getY(index);
				
				Rect r = hitRect;
				if(r == null) {
					r = new Rect();
					v.getGlobalVisibleRect(r);
					// Negative insets enlarge the hit area, for example by 32 px on each side and
					// by 154 px above and below.
					r.inset(-ih, -iv);
				}
				
				if(r.contains((int)x, (int)y)) {
					dragging = true;
					// The down position is kept so that later moves shift the view by the
					// pointer's offset from it.
					downX = x;
					downY = y;
					dropTarget = dropTargets.get(i);
					dragView = v;
					dragItem = item;
					item.pickUp();
					activePointerId = pointerId;
					return true;
				}
				i++;
			}
		}		
		return false;
	}
	
	/**
	 * Ends an accepted drop by hiding the view with GONE. Unlike resetDrag, it does not call
	 * putDown.
	 */
	private void finishDrop()
	{
		dropTarget = null;
		activePointerId = MotionEvent.INVALID_POINTER_ID;
		if(dragView != null) {
			dragView.setVisibility(View.GONE);
			dragView = null;
		}	
		if(dragItem != null) {
			dragItem = null;
		}
		dragging = false;
	}
	
	/* Interface */
	public synchronized void addDragItem(DragItem item) 
	{
		dragItems.add(item);
	}
	
	public synchronized void addDropTarget(DropTarget t) 
	{
		dropTargets.add(t);
	}
	
	public boolean isDragging(KeyEvent ev) 
	{
		return dragging;
	}
		
	public boolean forwardUnhandledMove(View v, int direction) 
	{	
		if(parentView != null)
		{
			return parentView.dispatchUnhandledMove(v, direction);			
		}		
		return false;
	}
	
	public synchronized List<DragItem> getDragItems() { return dragItems; }	
	
	public boolean handleTouch(MotionEvent ev) 
	{
		int action = ev.getActionMasked();
		switch(action){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger going down while a pointer is tracked is refused here. When no
			// pointer is tracked, tryStartDrag still checks dragging.
			if(activePointerId == MotionEvent.INVALID_POINTER_ID) {
				return tryStartDrag(ev);
			}
			return false;
			
		case MotionEvent.ACTION_MOVE:
			if(activePointerId != MotionEvent.INVALID_POINTER_ID) {	
				int index = ev.findPointerIndex(activePointerId);
				if(index != -1 && dragView != null) {
					float x = ev.getX(index);
					float y = ev.getY(index);
					// Example: a down at (200,300) with the pointer now at (260,280) moves the
					// view by (60,-20).
					float dx = x - downX;
					float dy = y - downY;
					
					dragView.setTranslationX(dx);
					dragView.setTranslationY(dy);
					
					// With autoDrop, the item drops in the middle of a move as soon as the paired
					// target accepts it, without waiting for the pointer to lift.
					if(autoDrop) {
						DropTarget d = findDropTargetAt(x, y);
						if(d != null) {
							dragView.setAlpha(0.f);
							d.onDrop(dragItem, (int)x, (int)y, 0, 0, dragView, null);
							finishDrop();
						}
					}
					
					if(hoverEnabled) {
						DropTarget d = findDropTargetAt(x, y);
						if(d != null) {
							d.onDragEnter(null, (int)x, (int)y, 0, 0, dragView, null);
							d.setActive(true);
						}
						else {
							if(dropTarget.isActive()) { //previous target
								dropTarget.onDragExit(null, (int)x, (int)y, 0, 0, dragView, null);
								dropTarget.setActive(false);
							}
						}
					}
					return true;
				}
			}
			return false;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// A cancel names no pointer, so it ends the drag at the dragging pointer's index. Only the
			// dragging pointer ends the drag; other pointers lifting are ignored.
			int index = action == MotionEvent.ACTION_CANCEL ? ev.findPointerIndex(activePointerId) : ev.getActionIndex();
			if(index != -1 && ev.getPointerId(index) == activePointerId) {
				
				// Cleared before dropping or returning, so later move events for this gesture are
				// ignored.
				activePointerId = MotionEvent.INVALID_POINTER_ID;				
				float x = ev.getX(index);
				float y = ev.getY(index);
				
				DropTarget d = findDropTargetAt(x, y);
				if(d != null) {
					dragView.setAlpha(0.f);
					d.onDrop(dragItem, (int)x, (int)y, 0, 0, dragView, null);
					finishDrop();
				}
				else {
					// Not accepted: the view animates home, and dragging stays true until that
					// animation ends.
					returnDragView();
				}
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Frees the sound pool and sets both lists to null, so this must be the last call made on the
	 * controller.
	 */
	public synchronized void release()
	{
		dragItems.clear();
		dragItems = null;
		
		dragLayer = null;
		
		dropTargets.clear();
		dropTargets = null;

		parentView = null;
		dragItem = null;
		dropTarget = null;
		
		soundPool.release();
	}	
	
	public synchronized void removeDragItem(DragItem item) 
	{
		// Removal goes through DragItem.equals, so it removes the first item with the same dragId.
		dragItems.remove(item);
	}
	
	public synchronized void removeDropTarget(DropTarget t) 
	{
		if(t != null) {
			dropTargets.remove(t);
		}
	}
	
	public void setAutoDrop(boolean b) 
	{
		autoDrop = b;
	}
	
	public void setDragLayer(JakeDragLayer l)
	{
		dragLayer = l;
	}
}
