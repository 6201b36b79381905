/*
 * Shows a popup with a left and a right cursor key separated by a blank gap and maps screen
 * touches to one of four key zones. popup places the window and records its screen rectangle,
 * which touch then hit-tests against, so popup must run before touch gives meaningful results.
 * Each key is split in half: the outer half yields the LEFT2 or RIGHT2 type and the inner half
 * LEFT or RIGHT. ImageView levels show which half is pressed, and touch reports how the pressed
 * key changed since the previous call.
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

import com.velrelor.common.BuildOption;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;

public class CursorKeysPopupWindow extends CursorKeysPopuper {
	public static final int CURSOR_KEY_NONE = -1;
	public static final int CURSOR_KEY_LEFT = 2;
	public static final int CURSOR_KEY_RIGHT = 3;
	public static final int CURSOR_KEY_LEFT2 = 1;
	public static final int CURSOR_KEY_RIGHT2 = 4;

	public static final int TOUCH_RESULT_KEEP = 0;
	public static final int TOUCH_RESULT_ON = 1;
	public static final int TOUCH_RESULT_CHANGE = 2;
	public static final int TOUCH_RESULT_OFF = 3;

	private static final int KEY_STATE_OFF = 0;
	private static final int KEY_STATE_ON = 1;
	private static final int KEY_STATE_ON2 = 2;

	private static final int TOUCH_SENSITIVITY = 0;

	/**
	 * Sizes taken from the key bitmaps in each constructor; they are static, so all instances
	 * share them.
	 */
	private static int mPopupWidth;
	private static int mPopupHeight;
	private static int mLongWidth;
	private static int mBlankWidth;

	private ImageView mImageViewLeft;
	private ImageView mImageViewRight;
	private int mKeyType;
	private Rect mScreenViewRect;

	public CursorKeysPopupWindow(Context context) {
		super(context);

		BitmapFactory.Options op = null;
		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			op = new BitmapFactory.Options();
			op.inScaled = false;
		}
		Resources r = MazecIms.getInstance().getResources();
		Bitmap bmpLeft = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.cursor_left_n"), op);
		Bitmap bmpBlank = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.cursor_blank"), op);
		mPopupHeight = bmpLeft.getHeight();
		mLongWidth = bmpLeft.getWidth();
		mBlankWidth = bmpBlank.getWidth();
		// The layout is key, blank gap, key, so a 60 px key and a 20 px blank give a 140 px popup.
		mPopupWidth = mLongWidth * 2 + mBlankWidth;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(RHelper.getResource("layout.cursor_keys_popup"), null);
		mImageViewLeft = (ImageView) view.findViewById(RHelper.getResource("id.cursor_left"));
		mImageViewRight = (ImageView) view.findViewById(RHelper.getResource("id.cursor_right"));

		mImageViewLeft.setImageLevel(KEY_STATE_OFF);
		mImageViewRight.setImageLevel(KEY_STATE_OFF);

		mKeyType = CURSOR_KEY_NONE;
		mScreenViewRect = new Rect();

		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(view);
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	/**
	 * Screen coordinates are matched against the rectangle from popup. With left 100, key 60 and
	 * blank 20: x 100 to 129 is LEFT2, 130 to 159 LEFT, 160 to 179 none, 180 to 209 RIGHT and 210
	 * to 239 RIGHT2.
	 */
	public int touch(int x, int y) {
		int oldKeyType = mKeyType;
		mKeyType = CURSOR_KEY_NONE;
		mImageViewLeft.setImageLevel(KEY_STATE_OFF);
		mImageViewRight.setImageLevel(KEY_STATE_OFF);

		if (mScreenViewRect.contains(x, y)) {
			if (x < mScreenViewRect.left + TOUCH_SENSITIVITY + mLongWidth / 2) {
				mKeyType = CURSOR_KEY_LEFT2;
				mImageViewLeft.setImageLevel(KEY_STATE_ON2);
			} else if (x < mScreenViewRect.left + TOUCH_SENSITIVITY + mLongWidth) {
				mKeyType = CURSOR_KEY_LEFT;
				mImageViewLeft.setImageLevel(KEY_STATE_ON);
			} else if (x >= mScreenViewRect.left + TOUCH_SENSITIVITY + mLongWidth + mBlankWidth) {
				if (x < mScreenViewRect.left + TOUCH_SENSITIVITY + mPopupWidth - mLongWidth / 2) {
					mKeyType = CURSOR_KEY_RIGHT;
					mImageViewRight.setImageLevel(KEY_STATE_ON);
				} else {
					mKeyType = CURSOR_KEY_RIGHT2;
					mImageViewRight.setImageLevel(KEY_STATE_ON2);
				}
			}
		}
		// Going from no key to a key gives ON, from a key to none gives OFF, from one key to
		// another gives CHANGE, and no change gives KEEP.
		return (oldKeyType != mKeyType) ? ((oldKeyType == CURSOR_KEY_NONE) ? TOUCH_RESULT_ON : (mKeyType == CURSOR_KEY_NONE) ? TOUCH_RESULT_OFF : TOUCH_RESULT_CHANGE)
				: TOUCH_RESULT_KEEP;
	}

	public int getKeyType() {
		return mKeyType;
	}

	/**
	 * Centers the popup horizontally on the anchor and aligns its bottom with the anchor's bottom.
	 * The window is placed using popup-relative coordinates, while the hit rectangle uses screen
	 * coordinates for touch.
	 */
	public void popup(View parent, int anchorScreenX, int anchorScreenY, int anchorPopupX, int anchorPopupY, int anchorWidth, int anchorHeight) {
		int x = anchorPopupX + (anchorWidth - mPopupWidth) / 2;
		int y = anchorPopupY + anchorHeight - mPopupHeight;
		showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
		update(mPopupWidth, mPopupHeight);

		// A 100 px anchor and a 140 px popup shift the rectangle 20 px left of the anchor.
		x = anchorScreenX - ((mPopupWidth - anchorWidth) / 2);
		y = anchorScreenY + anchorHeight - mPopupHeight;
		mScreenViewRect.set(x + TOUCH_SENSITIVITY,
				y + TOUCH_SENSITIVITY,
				x + mPopupWidth + TOUCH_SENSITIVITY,
				y + mPopupHeight + TOUCH_SENSITIVITY);
	}
}
