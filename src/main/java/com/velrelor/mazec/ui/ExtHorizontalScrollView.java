/*
 * Wraps a horizontal scroll view so that flings can be switched off. It also reports each scroll
 * change and each layout pass to one optional listener. canScrollRight() and canScrollLeft() test
 * the current offset against the content's scroll range.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ExtHorizontalScrollView extends HorizontalScrollView {
    public interface OnHorizontalScrollListener {
    	public void onScrollChanged(ExtHorizontalScrollView sender, int x, int y, int oldx, int oldy);
    	public void onLayouting(ExtHorizontalScrollView sender);
    }
    
    private static boolean mIsAndroid2_2 = Build.VERSION.RELEASE.startsWith("2.2");
    
    private OnHorizontalScrollListener mScrollListener = null;
    
    private boolean mDisableFling = false;
    
    public ExtHorizontalScrollView(Context context) {
        super(context, null);
    }
    
    public ExtHorizontalScrollView(Context context, AttributeSet attrs) {
   		super(context, attrs);
    }

    public ExtHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
   		super(context, attrs, defStyle);
   	}

    public void disableFling(boolean disable) {
    	mDisableFling = disable;
    }
    
    @Override
	public void fling (int velocityX) {
    	// With fling disabled, super still runs, but with zero velocity.
    	velocityX = mDisableFling ? 0 : velocityX;
    	super.fling(velocityX);
    }
    
    public void setScrollListener(OnHorizontalScrollListener listener) {
    	mScrollListener = listener;
    }
    
    public boolean canScrollRight() {
    	// True once the view has scrolled away from its starting edge.
    	return getScrollX() > 0;
    }
    
    public boolean canScrollLeft() {
    	// Example: scrollX 100 plus width 300 is under a range of 500, so more content lies beyond
    	// the visible right edge.
    	return getScrollX()+getWidth() < computeHorizontalScrollRange();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
    	if( mScrollListener != null ) {
    		mScrollListener.onScrollChanged(this, l, t, oldl, oldt);
    	}
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b ) {
    	// The listener runs after super has laid out the children, so it sees the new sizes and
    	// scroll range.
    	super.onLayout(changed, l, t, r, b);
    	if( mScrollListener != null ) {
    		mScrollListener.onLayouting(this);
    	}
    }
}
