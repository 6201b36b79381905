/*
 * Shows a popup that picks how much handwriting to delete, chosen by where a finger sits along the
 * popup. popup() places the window relative to an anchor view. It then records the window's screen
 * rectangle, widened by TOUCH_SENSITIVITY. touch() splits that rectangle into three equal bands,
 * picks DSTYPE_ALL, DSTYPE_STROKES or DSTYPE_STROKE, and sets the image level to match;
 * getDeleteStrokeType() returns the last choice. Sizes are static and are loaded once from
 * resources when the class loads, so popup() must run before touch() gives real results.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.velrelor.common.BuildOption;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;

public class DeleteStrokePopupWindow extends PopupWindow {
	public static final int DSTYPE_NONE		= 0;
	public static final int DSTYPE_STROKE	= 1;
	public static final int DSTYPE_STROKES	= 2;
	public static final int DSTYPE_ALL		= 3;
	
	/**
	 * Pixel margin added on every side of the hit rectangle and to each band threshold in touch().
	 */
	private static final int TOUCH_SENSITIVITY = 5;
	
	private static int mPopupWidth;
	private static int mPopupHeight;
	private static int mLandscapePopupX;
	private static int mPortraitPopupX;

    private int mDeleteType;
    private ImageView mImageView;
    private Rect mScreenViewRect;
    
    static {
		// Runs when the class loads, so MazecIms.getInstance() must already return a live instance
		// with its resources.
		Resources r = MazecIms.getInstance().getResources();

		String bmpKey = "drawable.delete_stroke_expanded_n";
		Bitmap bmp = BitmapFactory.decodeResource(r, RHelper.getResource(bmpKey));
		
		// isLandscape() is true for the tablet device type. Tablets take their size from dimension
		// resources, while other devices use the expanded bitmap's own pixel size.
		if( !isLandscape() ) {
			mPopupWidth = bmp.getWidth();
			mPopupHeight = bmp.getHeight();
		} else {
			mPopupWidth = r.getDimensionPixelSize(RHelper.getResource("dimen.img_w_delete_stroke_popup"));
			mPopupHeight = r.getDimensionPixelSize(RHelper.getResource("dimen.img_h_delete_stroke_popup"));
		}

		// These x positions are loaded only for the Samsung vendor build, and only popup() reads
		// them, on that same path.
		if( BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ) {
			mLandscapePopupX = r.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_popup_landscape_x"));
			mPortraitPopupX = r.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_popup_portrait_x"));
		}
	}
    
    public DeleteStrokePopupWindow(Context context) {
    	super(context);
    	
    	LayoutInflater inflater =
    			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// ポップアップの表示領域の設定
    	View view = inflater.inflate(RHelper.getResource("layout.delete_stroke_popup"), null);

    	// Starts on single-stroke delete; the image level selects the matching drawable state.
    	mDeleteType = DSTYPE_STROKE;
    	
    	mImageView = (ImageView)view.findViewById(RHelper.getResource("id.img_delete_stroke"));
    	mImageView.setImageLevel(mDeleteType);
    	
    	mScreenViewRect = new Rect();
    	
    	setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	setContentView(view);
    	setBackgroundDrawable(null);
    	setTouchable(true);
    	setOutsideTouchable(true);
    }
    
    // タッチ座標でポップアップウィンドウを更新する
    public void touch(int x, int y) {
    	// Reset first so that a touch outside the hit rectangle reports DSTYPE_NONE.
    	mDeleteType = DSTYPE_NONE;
    	
   		int xy = 0;
   		int popupHeightWidth = 0;
   		int screenViewRectTopLeft = 0;
   		
    	// On Samsung or tablet builds the bands run along x. y is pinned to the rectangle's
    	// vertical centre, so only x decides the hit; on other builds the bands run along y.
    	if( BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG || isLandscape() ) {
           	y = mScreenViewRect.top + mScreenViewRect.height()/2;
           	xy = x;
       		popupHeightWidth = mPopupWidth;
       		screenViewRectTopLeft = mScreenViewRect.left;
    	} else {
           	xy = y;
       		popupHeightWidth = mPopupHeight;
       		screenViewRectTopLeft = mScreenViewRect.top;
    	}

    	// Example: left 95, popup width 90 and margin 5 give dsRange 30, so x < 130 gives ALL, x <
    	// 160 gives STROKES, and anything further in gives STROKE.
    	if( mScreenViewRect.contains(x, y) ) {
    		int dsRange = popupHeightWidth/3;
    		
       		if( xy < screenViewRectTopLeft + TOUCH_SENSITIVITY + dsRange) {
    			mDeleteType = DSTYPE_ALL;
       		} else if( xy < screenViewRectTopLeft + TOUCH_SENSITIVITY + dsRange + dsRange ) {
    			mDeleteType = DSTYPE_STROKES;
    		} else {
    			mDeleteType = DSTYPE_STROKE;
    		}
    	}
    	
    	mImageView.setImageLevel(mDeleteType);
    }
    
    public int getDeleteStrokeType() {
    	return mDeleteType;
    }
    
    // 指定した基準座標でポップアップウィンドウを表示する
    public void popup(View parent, int anchorXInScreen, int anchorYInScreen, int anchorX, int anchorY,
    		int anchorWidth, int anchorHeight) {
    	int offsetX;
    	int offsetY;
    	
    	if( BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ) {
        	Configuration conf = MazecIms.getInstance().getResources().getConfiguration();
        	boolean isLandscape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
        	
        	// Adding -anchorX cancels anchorX, so the popup's x becomes the fixed resource value
        	// for the current orientation. The popup then sits above the anchor, overlapping it by
        	// 7 pixels.
        	offsetX = -anchorX + (isLandscape ? mLandscapePopupX : mPortraitPopupX);
        	offsetY = -mPopupHeight + 7;
    	} else if( isLandscape() ) {
    		// Tablet: the popup's right edge lines up with the anchor's right edge, and it is
    		// centred vertically on the anchor.
    		offsetX = -mPopupWidth + anchorWidth;
    		offsetY = -(mPopupHeight - anchorHeight)/2;
    	} else {
    		// Otherwise the popup is centred horizontally, and its bottom lines up with the
    		// anchor's bottom.
    		offsetX = -(mPopupWidth - anchorWidth)/2;
    		offsetY = anchorHeight - mPopupHeight;
    	}
    	int popupXInScreen = anchorX + offsetX;
    	int popupYInScreen = anchorY + offsetY;

    	// ポップアップの表示
    	showAtLocation(parent, Gravity.NO_GRAVITY, popupXInScreen, popupYInScreen);
    	// Forces the window to the computed size, because the layout mode is WRAP_CONTENT.
    	update(mPopupWidth, mPopupHeight);
    	
		// The same offsets are applied to the anchor's screen coordinates, so the hit rectangle is
		// in the screen coordinates touch() receives.
		int x = anchorXInScreen + offsetX;
		int y = anchorYInScreen + offsetY;
    	mScreenViewRect.set(x - TOUCH_SENSITIVITY, y - TOUCH_SENSITIVITY,
    			x + mPopupWidth + TOUCH_SENSITIVITY, y + mPopupHeight + TOUCH_SENSITIVITY);
    }
    
    /**
     * Depends only on the build's device type, not on the current screen orientation.
     */
    private static boolean isLandscape() {
    	return BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET;
    }
}
