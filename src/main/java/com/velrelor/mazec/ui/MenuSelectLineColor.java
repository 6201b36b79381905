/*
 * Palette of eight stroke colours for the menu popup. initView records the current colour, makes
 * each swatch select its colour on click, then marks the selection. A click stores the colour,
 * notifies the listener and redraws. Unlike the filter row, the selection is shown by switching
 * each swatch's image level rather than its background.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.stroke.StrokeConstants;

public class MenuSelectLineColor extends LinearLayout {

	/**
	 * Image levels of a swatch drawable: 0 for unmarked, 1 for marked.
	 */
	private static final int COLOR_NOT_SELECTED = 0;
	private static final int COLOR_SELECTED     = 1;

	private OnSelectLineColorListener mOnSelectListener  = null;

	/**
	 * Holds the default stroke colour until initView sets the stored preference.
	 */
	private int mSelectedColor = StrokeConstants.DEFAULT_STROKE_COLOR;

	public interface OnSelectLineColorListener {
		public void onSelect(int color);
	}

	public MenuSelectLineColor(Context context) {
		super(context);
	}

	public MenuSelectLineColor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView(int selectedColor) {
		mSelectedColor = selectedColor;

		setOnClickListener(RHelper.getResource("id.color_palette_black"),  StrokeConstants.LINECOLOR_BLACK);
		setOnClickListener(RHelper.getResource("id.color_palette_gray"),   StrokeConstants.LINECOLOR_GRAY);
		setOnClickListener(RHelper.getResource("id.color_palette_red"),    StrokeConstants.LINECOLOR_RED);
		setOnClickListener(RHelper.getResource("id.color_palette_blue"),   StrokeConstants.LINECOLOR_BLUE);
		setOnClickListener(RHelper.getResource("id.color_palette_green"),  StrokeConstants.LINECOLOR_GREEN);
		setOnClickListener(RHelper.getResource("id.color_palette_yellow"), StrokeConstants.LINECOLOR_YELLOW);
		setOnClickListener(RHelper.getResource("id.color_palette_white"),  StrokeConstants.LINECOLOR_WHITE);
		setOnClickListener(RHelper.getResource("id.color_palette_pink"),   StrokeConstants.LINECOLOR_PINK);

		updateView();
	}

	/**
	 * A swatch missing from the layout is skipped, and none is hidden here.
	 */
	private void setOnClickListener(int resid, final int color) {
		View view = findViewById(resid);
		if (view != null) {
			view.setOnClickListener(new ImageView.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectColor(color);
				}
			});
		}
	}

	/**
	 * The listener runs before the redraw, so a listener that dismisses the popup still finds
	 * mSelectedColor updated.
	 */
	private void onSelectColor(int color) {
		mSelectedColor = color;

		if (mOnSelectListener != null) {
			mOnSelectListener.onSelect(mSelectedColor);
		}

		updateView();
	}

	/**
	 * Every child is cast to ImageView and reset to level 0, then the swatch for mSelectedColor is
	 * set to level 1. A colour that matches no constant marks black. For example, after a click on
	 * red, only the red swatch ends at level 1.
	 */
	public void updateView() {
		int n = getChildCount();
		if (n > 0) {
			for (int i=0; i<n; i++) {
				((ImageView)getChildAt(i)).setImageLevel(COLOR_NOT_SELECTED);
			}
			int   selectedResid = RHelper.getResource("id.color_palette_black");
			if (mSelectedColor == StrokeConstants.LINECOLOR_BLACK) {
				selectedResid = RHelper.getResource("id.color_palette_black");
			} else if (mSelectedColor == StrokeConstants.LINECOLOR_GRAY) {
				selectedResid = RHelper.getResource("id.color_palette_gray");
			} else if (mSelectedColor == StrokeConstants.LINECOLOR_RED) {
				selectedResid = RHelper.getResource("id.color_palette_red");
			} else if (mSelectedColor == StrokeConstants.LINECOLOR_BLUE) {
				selectedResid = RHelper.getResource("id.color_palette_blue");
			} else if (mSelectedColor == StrokeConstants.LINECOLOR_GREEN) {
				selectedResid = RHelper.getResource("id.color_palette_green");
			} else if (mSelectedColor == StrokeConstants.LINECOLOR_YELLOW) {
				selectedResid = RHelper.getResource("id.color_palette_yellow");
			} else if (mSelectedColor == StrokeConstants.LINECOLOR_WHITE) {
				selectedResid = RHelper.getResource("id.color_palette_white");
			} else if (mSelectedColor == StrokeConstants.LINECOLOR_PINK) {
				selectedResid = RHelper.getResource("id.color_palette_pink");
			}

			ImageView view = (ImageView)findViewById(selectedResid);
			if (view != null) {
				view.setImageLevel(COLOR_SELECTED);
			}
		}
	}

	public int getSelectedLineColor() {
		return mSelectedColor;
	}

	public void setOnSelectLineColorListener(OnSelectLineColorListener l) {
		mOnSelectListener = l;
	}
}
