/*
 * Shows a small strip of menu buttons next to an anchor and follows a finger across it to decide
 * which button is chosen. The constructor uses the support, expiry, vendor, input-mode and re-edit
 * flags to pick a drawable whose image levels line up with mMenuTypes. popup must run first,
 * because it places the window and sets mScreenViewRect; touch then turns each position into an
 * image level, and getMenuType maps that level to a menu type. On Samsung builds the buttons are
 * tested by x, elsewhere by y.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.velrelor.common.BuildOption;
import com.velrelor.common.BuildOption.DeviceVendor;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;

public class MenuButtonsPopupWindow extends PopupWindow {
	/**
	 * Image levels of the button drawable. Each level also indexes mMenuTypes, so level 0 gives
	 * MTYPE_NONE and level 1 gives MTYPE_MENU.
	 */
	private static final int LEVEL_N    = 0;
	private static final int LEVEL_S1   = 1;
	private static final int LEVEL_S2   = 2;
	private static final int LEVEL_S3   = 3;
	/**
	 * Pixels added to every side of the hit rect, and the shift applied to the first threshold in
	 * touch.
	 */
	private static final int TOUCH_SENSITIVITY = 5;

	public static final int MTYPE_NONE      = 0;
	public static final int MTYPE_MENU      = 1;
	public static final int MTYPE_STROKE    = 2;
	public static final int MTYPE_TEXT      = 3;
	public static final int MTYPE_KEYBOARD  = 4;

	/**
	 * Samsung-only left positions of the popup for each orientation, loaded once by the static
	 * block; they stay 0 on other vendors.
	 */
	private static int  mLandscapePopupX = 0;
	private static int  mPortraitPopupX  = 0;

	private boolean    mIsPopupAllowed   = true;
	private int        mImgLevel;
	private ImageView  mImageView;
	private Rect       mScreenViewRect;
	private int        mOptionCount;
	/**
	 * Menu type for each image level. Entries 2 and 3 are filled by the constructor; an unused
	 * entry stays MTYPE_NONE.
	 */
	private int[]      mMenuTypes;
	private int        mPopupWidth;
	private int        mPopupHeight;

	static {
		// Runs at class load, so MazecIms must already have an instance by then.
		Resources r = MazecIms.getInstance().getResources();
		if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
			mLandscapePopupX = r.getDimensionPixelSize(RHelper.getResource("dimen.mazec_menu_popup_landscape_x"));
			mPortraitPopupX  = r.getDimensionPixelSize(RHelper.getResource("dimen.mazec_menu_popup_portrait_x"));
		}
	}

	public MenuButtonsPopupWindow(Context context, int inputMode, boolean inReedit, boolean isFullsupportMazec) {
		this(context, inputMode, inReedit, isFullsupportMazec, false);
	}

	public MenuButtonsPopupWindow(Context context, int inputMode, boolean inReedit, boolean isFullsupportMazec, boolean isExpired) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(RHelper.getResource("layout.menu_buttons_popup"), null);
		// Level 1 is set so the menu button shows as highlighted until the first touch.
		mImgLevel = LEVEL_S1;
		mImageView  = (ImageView)view.findViewById(RHelper.getResource("id.img_menu_buttons"));

		mMenuTypes = new int[4];
		mMenuTypes[0] = MTYPE_NONE;
		mMenuTypes[1] = MTYPE_MENU;
		// Fallback drawable, kept when no branch below picks another, for example for an input
		// mode no case lists.
		int resId = RHelper.getResource("drawable.menu_expanded_c_level");

		// Each branch sets mOptionCount to the number of buttons and fills mMenuTypes to match the
		// drawable's levels; clearing mIsPopupAllowed makes popup do nothing. For example, a
		// non-Samsung, unexpired, full-support build in mode 1 outside re-edit gets level 1 menu,
		// level 2 text and level 3 keyboard.
		if (isFullsupportMazec) {
			if (isExpired) {
				mOptionCount = 2;
				switch (inputMode) {
				case 2:
					mMenuTypes[2]=MTYPE_STROKE;
					if (inReedit) {
						resId = RHelper.getResource("drawable.menu_expanded_s_level");
					} else {
						resId = RHelper.getResource("drawable.menu_expanded_sk_level");	// [menu|stroke|keyboard]
						mMenuTypes[3]=MTYPE_KEYBOARD;
						mOptionCount = 3;
					}
					break;

				case 3:
					resId = RHelper.getResource("drawable.menu_expanded_s_level");	// [menu|stroke]
					mMenuTypes[2]=MTYPE_STROKE;
					break;

				case 1:
					if (inReedit) {
						mIsPopupAllowed = false;
					} else {
						resId = RHelper.getResource("drawable.menu_expanded_k_level");	// [menu|keyboard]
						mMenuTypes[2]=MTYPE_KEYBOARD;
					}
					break;
				}
			} else {
				if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
					mOptionCount = 2;
					switch (inputMode) {
					case 2:
						resId = RHelper.getResource("drawable.menu_expanded_s_level");	// [menu|stroke]
						mMenuTypes[2]=MTYPE_STROKE;
						break;

					case 1:
						resId = RHelper.getResource("drawable.menu_expanded_c_level");	// [menu|text]
						mMenuTypes[2]=MTYPE_TEXT;
						break;
					}
				} else {
					mOptionCount = 3;
					switch (inputMode) {
					case 2:
						mMenuTypes[2]=MTYPE_STROKE;
						if (inReedit) {
							resId = RHelper.getResource("drawable.menu_expanded_s_level");	// [menu|stroke]
							mOptionCount = 2;
						} else {
							resId = RHelper.getResource("drawable.menu_expanded_sk_level");	// [menu|stroke|keyboard]
							mMenuTypes[3]=MTYPE_KEYBOARD;
						}
						break;

					case 1:
						mMenuTypes[2]=MTYPE_TEXT;
						if (inReedit) {
							resId = RHelper.getResource("drawable.menu_expanded_c_level");	// [menu|text]
							mOptionCount = 2;
						} else {
							resId = RHelper.getResource("drawable.menu_expanded_ck_level");	// [menu|text|keyboard]
							mMenuTypes[3]=MTYPE_KEYBOARD;
						}
						break;

					case 3:
						resId = RHelper.getResource("drawable.menu_expanded_cs_level");	// [menu|text|stroke]
						mMenuTypes[2]=MTYPE_TEXT;
						mMenuTypes[3]=MTYPE_STROKE;
						break;
					}
				}
			}
		} else {
			if (isExpired) {
				mIsPopupAllowed = false;
			} else {
				if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
					mIsPopupAllowed = false;
				} else {
					mOptionCount = 2;
					switch (inputMode) {
					case 2:
						resId = RHelper.getResource("drawable.menu_expanded_k_level");	// [menu|keyboard]
						mMenuTypes[2]=MTYPE_KEYBOARD;
						break;

					case 3:
						resId = RHelper.getResource("drawable.menu_expanded_c_level");	// [menu|text]
						mMenuTypes[2]=MTYPE_TEXT;
						break;
					}
				}
			}
		}

		mImageView.setImageResource(resId);

		Options op = null;
		// On Samsung the measuring bitmap is decoded at its stored pixel size, with no density
		// scaling.
		if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
			op = new Options();
			op.inScaled = false;
		}
		Resources r = context.getResources();
		// The popup size depends only on whether there are three buttons, not on the drawable
		// picked above.
		int resKey = mOptionCount == 3 ? RHelper.getResource("drawable.menu_expanded_sk_n") : RHelper.getResource("drawable.menu_expanded_s_n");
		Bitmap bmp = BitmapFactory.decodeResource(r, resKey, op);
		mPopupWidth = bmp.getWidth();
		mPopupHeight  = bmp.getHeight();

		mImageView.setImageLevel(mImgLevel);
		mScreenViewRect = new Rect();

		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(view);
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	/**
	 * Splits the hit rect along one axis into mOptionCount equal bands. Only the first
	 * mOptionCount-1 bands are tested, in order, and a position past them keeps the default level.
	 * Example (not Samsung): 3 buttons, height 150, rect top 95, so delta is 50 and the thresholds
	 * are 150 and 200; y=120 gives level 3, y=170 level 2, and y=220 stays at level 1. Outside the
	 * rect the level is 0.
	 */
	public void touch(int x, int y) {
		int posCheck;
		int popupHeightWidth;
		int screenViewRectTopLeft;
		if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
			// horizontal layout: only the x position selects the option
			y = mScreenViewRect.top + mScreenViewRect.height()/2;
			posCheck = x;
			popupHeightWidth = mPopupWidth;
			screenViewRectTopLeft = mScreenViewRect.left;
		} else {
			posCheck = y;
			popupHeightWidth = mPopupHeight;
			screenViewRectTopLeft = mScreenViewRect.top;
		}

		if (mScreenViewRect.contains(x, y)) {
			mImgLevel = BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG ? LEVEL_S2 : LEVEL_S1;
			int delta  = popupHeightWidth/mOptionCount;
			int thres = screenViewRectTopLeft + TOUCH_SENSITIVITY + delta;
			for (int i = 0; i < mOptionCount - 1; i++) {
				if (posCheck < thres) {
					// Samsung counts levels up from the left; other vendors count down from the
					// top, so the top band gets the highest level.
					mImgLevel = BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG ? i+1 : mOptionCount-i;
					break;
				}
				thres += delta;
			}
		} else {
			mImgLevel = LEVEL_N;
		}
		mImageView.setImageLevel(mImgLevel);
	}

	/**
	 * Returns MTYPE_NONE after a touch outside the popup, and MTYPE_MENU before any touch.
	 */
	public int getMenuType() {
		return mMenuTypes[mImgLevel];
	}

	/**
	 * When the popup is disallowed, mScreenViewRect stays empty, so contains is false and touch
	 * always sets level 0.
	 */
	public void popup(View parent, int anchorScreenX, int anchorScreenY, int anchorPopupX, int anchorPopupY, int anchorWidth, int anchorHeight) {
		if (mIsPopupAllowed) {
			int deltaX;
			int deltaY;
			if (BuildOption.DEVICE_VENDOR == DeviceVendor.SAMSUNG) {
				Configuration config = MazecIms.getInstance().getResources().getConfiguration();
				boolean isLandscape = false;
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					isLandscape = true;
				}
				// anchorPopupX cancels out here, so on Samsung x is just the orientation's fixed
				// offset. y places the popup above the anchor, overlapping it by 7 pixels.
				deltaX = -anchorPopupX + (isLandscape ? mLandscapePopupX : mPortraitPopupX);
				deltaY = -mPopupHeight + 7;
			} else {
				deltaX = 0;
				// Elsewhere the popup's left edge meets the anchor's left edge, and its bottom
				// meets the anchor's bottom.
				deltaY = anchorHeight - mPopupHeight;
			}
			int x = anchorPopupX + deltaX;
			int y = anchorPopupY + deltaY;

			showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
			update(mPopupWidth, mPopupHeight);

			// For every vendor the hit rect is bottom-aligned to the anchor on screen and grown by
			// TOUCH_SENSITIVITY on each side. For example, an anchor at (10,400) with height 60
			// and a 100x150 popup gives (5,305)-(115,465).
			int screenX = anchorScreenX;
			int screenY = anchorScreenY + anchorHeight - mPopupHeight;
			mScreenViewRect.set(screenX - TOUCH_SENSITIVITY, screenY - TOUCH_SENSITIVITY, mPopupWidth + screenX + TOUCH_SENSITIVITY, mPopupHeight + screenY + TOUCH_SENSITIVITY);
		}
	}
}
