/*
 * Wraps a vertical scroll view with special handling when the OS release string starts with "2.2".
 * On such releases a fling toward an edge that is already reached is zeroed. When a scroll change
 * leaves the view at either edge, a synthetic touch-down and touch-up are fed to the view itself,
 * instead of the normal onScrollChanged handling. A non-zero colour set through
 * setFadingEdgeColor() replaces the default solid colour used for fading edges.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ExtScrollView extends ScrollView {
    private static boolean mIsAndroid2_2 = Build.VERSION.RELEASE.startsWith("2.2");
    private int mFadingEdgeColor = 0x00000000;
    
    public ExtScrollView(Context context) {
        super(context, null);
    }
    
    public ExtScrollView(Context context, AttributeSet attrs) {
   		super(context, attrs);
    }

    public ExtScrollView(Context context, AttributeSet attrs, int defStyle) {
   		super(context, attrs, defStyle);
   	}

    @Override
	public void fling (int velocityY) {
		if( mIsAndroid2_2 ) {
			// A negative velocity moves toward the top, and a positive one toward the bottom; each
			// is cleared if that edge is already reached.
			if( velocityY < 0 ) {
				if( !canScrollTop() ) {
					velocityY = 0;
				}
			} else if( velocityY > 0 ) {
				if( !canScrollBottom() ) {
					velocityY = 0;
				}
			}
		}
		
    	super.fling(velocityY);
    }
    
    public boolean canScrollTop() {
    	return getScrollY() > 0;
    }
    
    public boolean canScrollBottom() {
    	return getScrollY()+getHeight() < computeVerticalScrollRange();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	if( mIsAndroid2_2 ) {
    		// On the 2.2 path super.onScrollChanged is never called. At either edge a DOWN then an
    		// UP at (1,1) with the same timestamp go through this view's own onTouchEvent.
    		if( !canScrollTop() || !canScrollBottom() ) {
                long eventTime = System.currentTimeMillis();
    			MotionEvent cancel = MotionEvent.obtain( eventTime, eventTime, MotionEvent.ACTION_DOWN, 1.0f, 1.0f, 0);
    			onTouchEvent( cancel );
    			cancel = MotionEvent.obtain( eventTime, eventTime, MotionEvent.ACTION_UP, 1.0f, 1.0f, 0);
    			onTouchEvent( cancel );
    		}
    	} else {
    		super.onScrollChanged(l, t, oldl, oldt);
    	}
    }
    
    public void setFadingEdgeColor(int color) {
    	mFadingEdgeColor = color;
    }
    
    @Override
	public int getSolidColor() {
		// Zero means no colour was set, so a fully transparent value cannot replace the default.
		return mFadingEdgeColor != 0x00000000 ? mFadingEdgeColor : super.getSolidColor();
	}
}
