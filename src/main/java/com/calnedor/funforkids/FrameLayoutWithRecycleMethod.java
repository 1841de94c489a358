/*
 * Keeps a lazily created list of views whose images should be freed, and on recycleViews passes
 * each view's background, and for ImageViews also its image, to DisplayUtils for recycling.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FrameLayoutWithRecycleMethod extends FrameLayout {

	private List<View> viewsToRecycle;
	
	public FrameLayoutWithRecycleMethod(Context ctx) {
		super(ctx);
	}

	public FrameLayoutWithRecycleMethod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void addViewToRecycle(View viewToRecycle){
		if( viewsToRecycle == null){
			viewsToRecycle = new ArrayList<View>();
		}
		viewsToRecycle.add(viewToRecycle);
	}
	
	public void recycleViews(){
		if( viewsToRecycle != null){
			for (View view : viewsToRecycle) {
				DisplayUtils.recycleBackground(view);
				if( view instanceof ImageView){
					DisplayUtils.recycleImageView((ImageView)view);
				}
			}
		}
	}
	
	/**
	 * Returns the live list, or null if nothing was ever added; this class never clears it, so a
	 * view added twice is recycled twice.
	 */
	public List<View> getViewsWithImagesToRecycle(){
		return viewsToRecycle;
	}
		
}
