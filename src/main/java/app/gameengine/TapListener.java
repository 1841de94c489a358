/*
 * Reports a tap for the first finger down and for each further finger down, at that finger's
 * coordinates. It consumes up, cancel and pointer-up events, and leaves moves and other actions
 * unconsumed.
 */
package app.gameengine;

import android.view.MotionEvent;
import android.view.View;

public abstract class TapListener implements View.OnTouchListener {

	public abstract void onTap(View v,float x,float y);
	 
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {

	      final int index =event.getActionIndex();
	      final int action = event.getActionMasked();

	      switch (action) {
	        case MotionEvent.ACTION_DOWN:  
	        case MotionEvent.ACTION_POINTER_DOWN: { 
	          // The action index picks the pointer that just went down, not always pointer zero.
	          onTap(v,event.getX(index),event.getY(index)); 
	          return true;
	        } 
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL: {
	        	return true;
	        }
	        case MotionEvent.ACTION_POINTER_UP: {
	        	return true;
	        }
	        case MotionEvent.ACTION_MOVE: {

	          return false;
	        }
	      }
	      return false;
	    }

	   
	  }
