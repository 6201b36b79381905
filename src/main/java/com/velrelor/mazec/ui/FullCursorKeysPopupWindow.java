/*
 * Shows a cross-shaped cursor pad as a square popup centred on an anchor view. popup() shows the
 * window and builds eight screen-space hit rectangles, an inner and an outer half for each arm.
 * touch() needs these rectangles, so popup() must come first. It then lights the one arm that was
 * hit, at level ON or ON2, and reports how the selected key changed since the previous touch. The
 * shared static sizes come from the disc and button bitmaps when the first instance is built.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;

public class FullCursorKeysPopupWindow extends CursorKeysPopuper {
	/**
	 * Transitions returned by touch(): KEEP for the same key or still none, ON when leaving none,
	 * CHANGE for a switch between keys, and OFF when returning to none.
	 */
	public static final int TOUCH_RESULT_KEEP	= 0;
	public static final int TOUCH_RESULT_ON		= 1;
	public static final int TOUCH_RESULT_CHANGE	= 2;
	public static final int TOUCH_RESULT_OFF	= 3;
	
	/**
	 * These values index mHitRects; the "2" variants are the outer half of each arm.
	 */
	public static final int CURSOR_KEY_UP2		= 0;
	public static final int CURSOR_KEY_UP		= 1;
	public static final int CURSOR_KEY_LEFT2	= 2;
	public static final int CURSOR_KEY_LEFT		= 3;
	public static final int CURSOR_KEY_RIGHT	= 4;
	public static final int CURSOR_KEY_RIGHT2	= 5;
	public static final int CURSOR_KEY_DOWN		= 6;
	public static final int CURSOR_KEY_DOWN2	= 7;
	public static final int CURSOR_KEY_NONE		= -1;

	/**
	 * Image levels used by the arm views: unlit, inner half pressed, or outer half pressed.
	 */
	private static final int KEY_STATE_OFF	= 0;
	private static final int KEY_STATE_ON	= 1;
	private static final int KEY_STATE_ON2	= 2;
	
	/**
	 * -1 means not yet measured. The first constructor fills these values, and every later
	 * instance reuses them.
	 */
	private static int mPopupSize = -1;
	private static int mLongSize = -1;
	private static int mShortSize = -1;
	
	private ImageView mImageViewUp;
	private ImageView mImageViewDown;
	private ImageView mImageViewLeft;
	private ImageView mImageViewRight;
	
	private int mKeyType;
	private Rect[] mHitRects;
	
    public FullCursorKeysPopupWindow(Context context) {
    	super(context);
    	
    	if( mPopupSize == -1 ) {
    		Resources res = MazecIms.getInstance().getResources();
    		Bitmap bmpCursorDiscLRNormal = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.cursor_disc_left_n"));
    		Bitmap bmpCursorButtonBlack = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.cursor_button_blank"));

    		// The side of the square popup is two arm lengths plus the centre button width.
    		mPopupSize = bmpCursorDiscLRNormal.getWidth() + bmpCursorDiscLRNormal.getWidth() + bmpCursorButtonBlack.getWidth();
        	
    		// mLongSize is the arm length, taken from the left-disc bitmap width; mShortSize is
    		// the arm thickness, taken from its height.
    		mLongSize = bmpCursorDiscLRNormal.getWidth();
    		mShortSize = bmpCursorDiscLRNormal.getHeight();
    	}
    	
    	LayoutInflater inflater =
    			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// ポップアップの表示領域の設定
    	View view = inflater.inflate(RHelper.getResource("layout.cursor_keys_popup"), null);

    	mImageViewUp = (ImageView)view.findViewById(RHelper.getResource("id.cursor_disc_up"));
    	mImageViewDown = (ImageView)view.findViewById(RHelper.getResource("id.cursor_disc_down"));
    	mImageViewLeft = (ImageView)view.findViewById(RHelper.getResource("id.cursor_disc_left"));
    	mImageViewRight = (ImageView)view.findViewById(RHelper.getResource("id.cursor_disc_right"));

    	mImageViewUp.setImageLevel(KEY_STATE_OFF);
    	mImageViewDown.setImageLevel(KEY_STATE_OFF);
    	mImageViewLeft.setImageLevel(KEY_STATE_OFF);
    	mImageViewRight.setImageLevel(KEY_STATE_OFF);
    	
    	mKeyType = CURSOR_KEY_NONE;
    	
    	mHitRects = new Rect[8];
    	
    	setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	setContentView(view);
    	setBackgroundDrawable(null);
    	setTouchable(true);
    	setOutsideTouchable(true);
    }
    
	@Override
	public int touch(int x, int y) {
    	int oldKeyType = mKeyType;
    	int result = TOUCH_RESULT_KEEP;
    	
    	// Every arm is cleared before the hit test, so at most one arm is lit afterwards.
    	mKeyType = CURSOR_KEY_NONE;
    	mImageViewUp.setImageLevel(KEY_STATE_OFF);
    	mImageViewDown.setImageLevel(KEY_STATE_OFF);
    	mImageViewLeft.setImageLevel(KEY_STATE_OFF);
    	mImageViewRight.setImageLevel(KEY_STATE_OFF);

    	// Checked in index order. Rect.contains excludes the right and bottom edges, so
    	// neighbouring halves never both match.
    	if( mHitRects[CURSOR_KEY_UP2].contains(x, y) ) {
    		mKeyType = CURSOR_KEY_UP2;
    		mImageViewUp.setImageLevel(KEY_STATE_ON2);
    	} else if( mHitRects[CURSOR_KEY_UP].contains(x, y) ) {
    		mKeyType = CURSOR_KEY_UP;
    		mImageViewUp.setImageLevel(KEY_STATE_ON);
    	} else if( mHitRects[CURSOR_KEY_LEFT2].contains(x, y) ) {
    		mKeyType = CURSOR_KEY_LEFT2;
    		mImageViewLeft.setImageLevel(KEY_STATE_ON2);
    	} else if( mHitRects[CURSOR_KEY_LEFT].contains(x, y) ) {
    		mKeyType = CURSOR_KEY_LEFT;
    		mImageViewLeft.setImageLevel(KEY_STATE_ON);
    	} else if( mHitRects[CURSOR_KEY_RIGHT].contains(x, y) ) {
    		mKeyType = CURSOR_KEY_RIGHT;
    		mImageViewRight.setImageLevel(KEY_STATE_ON);
    	} else if( mHitRects[CURSOR_KEY_RIGHT2].contains(x, y) ) {
    		mKeyType = CURSOR_KEY_RIGHT2;
    		mImageViewRight.setImageLevel(KEY_STATE_ON2);
    	} else if( mHitRects[CURSOR_KEY_DOWN].contains(x, y) ) {
    		mKeyType = CURSOR_KEY_DOWN;
    		mImageViewDown.setImageLevel(KEY_STATE_ON);
    	} else if( mHitRects[CURSOR_KEY_DOWN2].contains(x, y) ) {
    		mKeyType = CURSOR_KEY_DOWN2;
    		mImageViewDown.setImageLevel(KEY_STATE_ON2);
    	}
    	
    	// Example: NONE to UP returns ON, UP to UP2 returns CHANGE, UP2 to NONE returns OFF, and
    	// UP to UP returns KEEP.
    	if( oldKeyType != mKeyType ) {
    		if( oldKeyType == CURSOR_KEY_NONE ) {
    			result = TOUCH_RESULT_ON;
    		} else if( mKeyType == CURSOR_KEY_NONE ) {
    			result = TOUCH_RESULT_OFF;
    		} else {
    			result = TOUCH_RESULT_CHANGE;
    		}
    	}
    	
    	return result;
	}

	@Override
	public int getKeyType() {
		return mKeyType;
	}

	@Override
    public void popup(View parent, int anchorXInScreen, int anchorYInScreen, int anchorX, int anchorY,
    		int anchorWidth, int anchorHeight) {
    	// Centres the square on the anchor. For example, an anchor width of 200 and a popup size
    	// of 120 give anchorX + 40.
    	int popupXInScreen = anchorX + (anchorWidth - mPopupSize)/2;
    	int popupYInScreen = anchorY + (anchorHeight - mPopupSize)/2;
    	
    	showAtLocation(parent, Gravity.NO_GRAVITY, popupXInScreen, popupYInScreen);
    	update(mPopupSize, mPopupSize);
    	
    	// The same centring in screen coordinates, which touch() uses for its hit tests.
    	int x = anchorXInScreen + (anchorWidth - mPopupSize)/2;
    	int y = anchorYInScreen + (anchorHeight - mPopupSize)/2;
    	
		// With long L = 40 and short S = 20, the up arm covers columns x+40 to x+60. Its top half,
		// rows y to y+20, is UP2 and its lower half is UP. The other arms mirror this, and the
		// centre square x+40..x+60 by y+40..y+60 is in no rectangle, so a touch there gives
		// CURSOR_KEY_NONE.
		mHitRects[CURSOR_KEY_UP2]	= new Rect(x + mLongSize, y, x + mLongSize + mShortSize, y + mLongSize/2);
		mHitRects[CURSOR_KEY_UP]	= new Rect(x + mLongSize, y + mLongSize/2, x + mLongSize + mShortSize, y + mLongSize);
		mHitRects[CURSOR_KEY_LEFT2]	= new Rect(x, y + mLongSize, x + mLongSize/2, y + mLongSize + mShortSize);
		mHitRects[CURSOR_KEY_LEFT]	= new Rect(x + mLongSize/2, y + mLongSize, x + mLongSize, y + mLongSize + mShortSize);
		mHitRects[CURSOR_KEY_RIGHT]	= new Rect(x + mLongSize + mShortSize, y + mLongSize, x + mLongSize*3/2 + mShortSize, y + mLongSize + mShortSize);
		mHitRects[CURSOR_KEY_RIGHT2] = new Rect(x + mLongSize*3/2 + mShortSize, y + mLongSize, x + mLongSize*2 + mShortSize, y + mLongSize + mShortSize);
		mHitRects[CURSOR_KEY_DOWN]	= new Rect(x + mLongSize, y + mLongSize + mShortSize, x + mLongSize + mShortSize, y + mLongSize*3/2 + mShortSize);
		mHitRects[CURSOR_KEY_DOWN2]	= new Rect(x + mLongSize, y + mLongSize*3/2 + mShortSize, x + mLongSize + mShortSize, y + mLongSize*2 + mShortSize);
}
}
