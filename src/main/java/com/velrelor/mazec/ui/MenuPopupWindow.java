/*
 * Builds a full-screen menu panel for the input method. The constructor inflates the layout, hides
 * the sections that don't fit the input mode, and wires each item so that choosing it dismisses
 * the popup; settings and Mushroom call MazecIms directly. The chosen filter, line width and
 * colour are not sent anywhere: after dismissal the caller checks the has* methods and reads the
 * values back from the content view through the getSelected* methods.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrelor.common.BuildOption;
import com.velrelor.common.BuildOption.DeviceVendor;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.MazecPreferences;
import com.velrelor.mazec.MushProxyActivity;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.stroke.StrokeConstants;

public class MenuPopupWindow extends PopupWindow {

	private int  mInputMode;

	public MenuPopupWindow(Context context, String curText, int inputMode, String lang) {
		super(context);

		mInputMode = inputMode;

		MazecPreferences prefs = MazecIms.getInstance().getPrefs();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(RHelper.getResource("layout.menu_popup"), null);

		// Any touch that reaches the root, meaning the area around the panel, dismisses the menu.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MenuPopupWindow.this.dismiss();
				return true;
			}
		});
		LinearLayout layout = (LinearLayout)view.findViewById(RHelper.getResource("id.linearLayoutTop"));
		// Consuming every touch on the panel itself keeps it from reaching the root listener,
		// which would dismiss the menu.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// select filter
		MenuSelectFilter msf = (MenuSelectFilter)view.findViewById(RHelper.getResource("id.menu_select_filter"));
		// Each section is optional in the layout, and a missing one is skipped.
		if (msf != null) {
			if (mInputMode == MazecIms.INPUT_MODE_TEXT) {
				msf.initView(prefs.filter, lang);
				msf.setOnSelectFilterListener(new MenuSelectFilter.OnSelectFilterListener() {
					@Override
					public void onSelect(int filter) {
						MenuPopupWindow.this.dismiss();
					}
				});
			} else {
				msf.setVisibility(View.GONE);
			}
		}

		// settings
		TextView tv = (TextView)view.findViewById(RHelper.getResource("id.menu_settings"));
		if (tv != null) {
			tv.setOnClickListener(new TextView.OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuPopupWindow.this.dismiss();
					MazecIms.getInstance().showSettings();
				}
			});
		}
		TextView tv1 = (TextView)view.findViewById(RHelper.getResource("id.menu_mushroom"));
		if (tv1 != null) {
			// This item is shown only when Mushroom intents exist and the vendor is not Amazon;
			// the current text is passed on when it is chosen.
			if (MushProxyActivity.hasMushIntents(MazecIms.getInstance()) && BuildOption.DEVICE_VENDOR != DeviceVendor.AMAZON) {
				tv1.setOnClickListener(new TextView.OnClickListener() {
					@Override
					public void onClick(View v) {
						MenuPopupWindow.this.dismiss();
						MazecIms.getInstance().startMushroom(curText);
					}
				});
			} else {
				tv1.setVisibility(View.GONE);
			}
		}

		// line width
		MenuSelectLineWidth mslw = (MenuSelectLineWidth)view.findViewById(RHelper.getResource("id.menu_select_line_width"));
		if (mslw != null) {
			if (mInputMode == MazecIms.INPUT_MODE_STROKE) {
				mslw.initView(prefs.lineWidthType);
				mslw.setOnSelectLineWidthListener(new MenuSelectLineWidth.OnSelectLineWidthListener() {
					@Override
					public void onSelect(int width) {
						MenuPopupWindow.this.dismiss();
					}
				});
			} else {
				mslw.setVisibility(View.GONE);
			}
		}

		// line color
		MenuSelectLineColor mslc = (MenuSelectLineColor)view.findViewById(RHelper.getResource("id.menu_select_line_color"));
		if (mslc != null) {
			if (mInputMode == MazecIms.INPUT_MODE_STROKE) {
				mslc.initView(prefs.lineColor);
				mslc.setOnSelectLineColorListener(new MenuSelectLineColor.OnSelectLineColorListener() {
					@Override
					public void onSelect(int color) {
						MenuPopupWindow.this.dismiss();
					}
				});
			} else {
				mslc.setVisibility(View.GONE);
			}
		}

		setContentView(view);
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	/**
	 * Sizes the window to fill the display below the status bar. statusBarHeight is the display
	 * height minus the visible frame height; for example, 1920 - 1845 = 75 gives a window 1845
	 * pixels high. The negative offsets of the parent's global rect move the window back to the
	 * screen edge. Nothing is shown when the parent has no visible area.
	 */
	public void popup(View parent) {
		Display disp = ((WindowManager)(MazecIms.getInstance().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		int dispWidth   = disp.getWidth();
		int dispHeight  = disp.getHeight();

		Rect r = new Rect();
		parent.getWindowVisibleDisplayFrame(r); 
		int statusBarHeight = dispHeight - r.height();

		if (parent.getGlobalVisibleRect(r)) {
			showAtLocation(parent, Gravity.BOTTOM, -r.left, -r.top);
			update(dispWidth, dispHeight - statusBarHeight);
		}
	}

	/**
	 * True only in text mode, the only mode in which the filter section is live.
	 */
	public boolean hasSelectedFilter() {
		return mInputMode == MazecIms.INPUT_MODE_TEXT;
	}

	public int getSelectedFilter() {
		View view = getContentView();
		MenuSelectFilter msf = (MenuSelectFilter)view.findViewById(RHelper.getResource("id.menu_select_filter"));
		// Returns 0 when the layout has no filter section.
		return msf != null ? msf.getSelectedFilter() : 0;
	}

	public boolean hasSelectedLineWidth() {
		return mInputMode == MazecIms.INPUT_MODE_STROKE;
	}

	public int getSelectedLineWidth() {
		View view = getContentView();
		MenuSelectLineWidth mslw = (MenuSelectLineWidth)view.findViewById(RHelper.getResource("id.menu_select_line_width"));
		return mslw != null ? mslw.getSelectedLineWidth() : 0;
	}

	public boolean hasSelectedLineColor() {
		return mInputMode == MazecIms.INPUT_MODE_STROKE;
	}

	public int getSelectedLineColor() {
		View view = getContentView();
		MenuSelectLineColor mslc = (MenuSelectLineColor)view.findViewById(RHelper.getResource("id.menu_select_line_color"));
		// Falls back to the default stroke colour when the layout has no colour section.
		return mslc != null ? mslc.getSelectedLineColor() : StrokeConstants.DEFAULT_STROKE_COLOR;
	}
}
