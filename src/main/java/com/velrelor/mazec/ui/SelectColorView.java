/*
 * Shows a stroke color palette that is either collapsed to one swatch or expanded to the full
 * list. Child 0 is the swatch for the current color, and children 1 onward are the list entries,
 * found by id. Clicking the swatch expands the list, and clicking an entry collapses it and
 * selects that color; setEnabled(false) or setDispSelected also collapse it. Every path changes
 * mDispMode or mSelectedColor first and then calls updateView, which rebuilds visibility,
 * background and image levels from those two fields alone.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.stroke.StrokeConstants;

public class SelectColorView extends LinearLayout {

    /** 色選択リスナ */
    public interface OnSelectColorListener {
        /**
         * 色選択時に呼ばれる。
         * @param color (選択されたパレットの色)
         */
        void onSelect(int color);

        /**
         * 表示切り替え時に呼ばれる。
         * @param isDispList (選択中のパレットを表示する場合はfalse)
         */
        void onDispChange(boolean isDispList);
    }


    /**
     * Display modes kept in mDispMode: collapsed to the swatch, or expanded to the list.
     */
    private static final int MODE_SELECTED_COLOR = 1;
    private static final int MODE_COLOR_LIST = 2;

    /**
     * Image levels for list entries; the swatch instead uses one level per color, set in
     * updateView.
     */
    private static final int COLOR_NOT_SELECTED = 0;
    private static final int COLOR_SELECTED = 1;

    /** 色変更通知リスナ */
    private OnSelectColorListener mOnSelectColorListener = null;


    private int mDispMode = MODE_SELECTED_COLOR;
    /**
     * Holds a color value that is compared against the LINECOLOR constants, not an index.
     */
    private int mSelectedColor = StrokeConstants.DEFAULT_STROKE_COLOR;

    public SelectColorView(Context context) {
        super(context);
    }

    public SelectColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 色選択パレットを設定する。
     * @param selectedColor (対象のcolor)
     * @param isDispList (選択中のパレットを表示する場合はfalse)
     */
    public void initView(int selectedColor, boolean isDispList) {
        // isDispList true starts the palette expanded; the mode is set here because updateView
        // reads it at the end of this method.
        mDispMode = isDispList ? MODE_COLOR_LIST : MODE_SELECTED_COLOR;
        mSelectedColor = selectedColor;

        final int n = getChildCount();
        if (n > 0) {
            // The swatch handler is only installed when the layout has children; it expands the
            // list and reports true after redrawing.
            ImageView imageView =(ImageView)getChildAt(0);
            imageView.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v) {
                    mDispMode = MODE_COLOR_LIST;
                    updateView();
                    if (mOnSelectColorListener != null)
                        mOnSelectColorListener.onDispChange(true);
                }
            });
        }

        // Eight entries are bound to their own colors; an id with no view in the layout is
        // skipped.
        setOnClickListener(RHelper.getResource("id.color_palette_black"), StrokeConstants.LINECOLOR_BLACK);
        setOnClickListener(RHelper.getResource("id.color_palette_gray"), StrokeConstants.LINECOLOR_GRAY);

        setOnClickListener(RHelper.getResource("id.color_palette_red"), StrokeConstants.LINECOLOR_RED);
        setOnClickListener(RHelper.getResource("id.color_palette_blue"), StrokeConstants.LINECOLOR_BLUE);
        setOnClickListener(RHelper.getResource("id.color_palette_green"), StrokeConstants.LINECOLOR_GREEN);
        setOnClickListener(RHelper.getResource("id.color_palette_yellow"), StrokeConstants.LINECOLOR_YELLOW);

        setOnClickListener(RHelper.getResource("id.color_palette_white"), StrokeConstants.LINECOLOR_WHITE);
        setOnClickListener(RHelper.getResource("id.color_palette_pink"), StrokeConstants.LINECOLOR_PINK);

        updateView();
    }

    /**
     * Missing views are ignored, so a layout without some entry simply offers fewer colors.
     */
    private void setOnClickListener(int resid, final int clr) {
        View view = findViewById(resid);
        if (view != null)
            view.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v) {
                    onSelectColor(clr);
                }
            });
    }

    /**
     * 色選択。
     * @param color (色)
     */
    private void onSelectColor(int color) {
        // Fields change first, so the listener sees the new mode and color; onDispChange(false)
        // comes before onSelect, and both run before the views are redrawn.
        mDispMode = MODE_SELECTED_COLOR;
        mSelectedColor = color;
        // リスナに変更通知
        if (mOnSelectColorListener != null) {
            mOnSelectColorListener.onDispChange(false);
            mOnSelectColorListener.onSelect(mSelectedColor);
        }
        updateView();
    }

    /**
     * ViewのEnabledを設定する。
     *
     * @param enabled (Enabled なら true)
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Only the swatch is enabled or disabled here; the list entries keep their own state.
        // Child 0 is expected to exist.
        ImageView imageView = (ImageView)getChildAt(0);
        imageView.setEnabled(enabled);

        // 選択中以外を表示していたら、選択中のみ表示にする
        if (enabled == false)
            setDispSelected();
    }

    /**
     * 色選択パレット表示更新
     */
    public void updateView() {
        // 全て選択解除にする
        final int n = getChildCount();
        if (n > 0) {
            // 選択中を表示する領域を更新
            ImageView current =(ImageView)getChildAt(0);
            // Collapsed: background 0 removes the list background, the swatch shows, and entries 1
            // onward are GONE, so they take no space.
            if (mDispMode == MODE_SELECTED_COLOR) {
                setBackgroundResource(0);
                current.setVisibility(View.VISIBLE);
                // 色一覧用ImageView群(0番以外)を非表示にする
                for (int i = 1; i < n; i++) {
                    View view = getChildAt(i);
                    view.setVisibility(View.GONE);
                }
                int level = 0;
                // Swatch level per color: black 0, gray 1, white 2, red 3, blue 4, green 5, yellow
                // 6, pink 7. For example, red gives level 3. An unknown color keeps 0, the black
                // level.
                if (mSelectedColor == StrokeConstants.LINECOLOR_BLACK) {
                	level = 0;
                } else if (mSelectedColor == StrokeConstants.LINECOLOR_GRAY) {
                	level = 1;
                } else if (mSelectedColor == StrokeConstants.LINECOLOR_WHITE) { 
                	level = 2;
                } else if (mSelectedColor == StrokeConstants.LINECOLOR_RED) {
                	level = 3;
                } else if (mSelectedColor == StrokeConstants.LINECOLOR_BLUE) {
                	level = 4;
                } else if (mSelectedColor == StrokeConstants.LINECOLOR_GREEN) {
                	level = 5;
                } else if (mSelectedColor == StrokeConstants.LINECOLOR_YELLOW) {
                	level = 6;
                } else if (mSelectedColor == StrokeConstants.LINECOLOR_PINK) {
                	level = 7;
                }
                current.setImageLevel(level);
            } else {
                // Expanded: the list background appears, the swatch is GONE, and every entry is
                // reset to unselected before one is raised.
                setBackgroundResource(RHelper.getResource("drawable.color_palette_back"));
                current.setVisibility(View.GONE);
                // 色一覧用ImageView群(0番以外)を表示する
                for (int i = 1; i < n; i++) {
                    ImageView view = (ImageView)getChildAt(i);
                    view.setVisibility(View.VISIBLE);
                    view.setImageLevel(COLOR_NOT_SELECTED);
                }
                
                // An unknown color falls back to highlighting the black entry. For example, with
                // red selected, only the red entry is set to level 1.
                int selectedResid = RHelper.getResource("id.color_palette_black");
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
                
                final ImageView imageView = (ImageView)findViewById(selectedResid);
                if (imageView != null)
                    imageView.setImageLevel(COLOR_SELECTED);
            }
        }
    }

    /**
     * 選択中のパレットのみの表示にする。
     */
    public void setDispSelected() {
        // Does nothing, and sends no notification, unless the list is expanded, so repeated calls
        // report the collapse only once.
        if (mDispMode == MODE_COLOR_LIST) {
            mDispMode = MODE_SELECTED_COLOR;
            updateView();
            if (mOnSelectColorListener != null)
                mOnSelectColorListener.onDispChange(false);
        }
    }

    /**
     * 色変更リスナを設定する。
     * @param l 色変更リスナ
     */
    public void setOnSelectColorListener(OnSelectColorListener l) { mOnSelectColorListener = l; }
}
