/*
 * Shows a row of line-width choices and tracks which one is selected. initView records the
 * starting width, wires a click handler to each of the four width entries it finds by id, then
 * calls updateView. A click stores the new width, tells the optional listener and calls updateView
 * again. updateView drops every child to the unselected image level and raises only the entry
 * matching the stored width, so the stored width and the display stay in step.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.stroke.StrokeConstants;

public class MenuSelectLineWidth extends LinearLayout {

    /** 線の太さ選択リスナ */
    public interface OnSelectLineWidthListener {
        /**
         * Receives one of the StrokeConstants width types after the width field is already updated
         * but before the row is redrawn.
         */
        public void onSelect(int lineWidth);
    }

    /**
     * Image levels for each entry: 0 draws it unselected, 1 selected.
     */
    private static final int WIDTH_NOT_SELECTED = 0;
    private static final int WIDTH_SELECTED = 1;    

    /** 線の太さ変更通知リスナ */
    private OnSelectLineWidthListener mOnSelectListener = null;

    /**
     * Current width type; it is 0 until initView or a click sets it, and getSelectedLineWidth
     * returns it as is.
     */
    private int mSelectedWidth = 0;
    
    public MenuSelectLineWidth(Context context) {
        super(context);
    }

    public MenuSelectLineWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * MenuSelectLineWidth を設定する。
     * @param selectedWidth (選択中の線の太さ)
     */
    public void initView(int selectedWidth) {           
    	mSelectedWidth = selectedWidth;

        setOnClickListener(RHelper.getResource("id.width_palette_thin"), StrokeConstants.LINEWIDTHTYPE_THIN);
        setOnClickListener(RHelper.getResource("id.width_palette_normal"), StrokeConstants.LINEWIDTHTYPE_NORMAL);
        setOnClickListener(RHelper.getResource("id.width_palette_semibold"), StrokeConstants.LINEWIDTHTYPE_SEMIBOLD);
        setOnClickListener(RHelper.getResource("id.width_palette_bold"), StrokeConstants.LINEWIDTHTYPE_BOLD);

        updateView();
    }

    /**
     * An entry missing from the layout is skipped without error, so its width can't be chosen;
     * each handler keeps its own width value.
     */
    private void setOnClickListener(int resid, final int lwt) {
        View view = findViewById(resid);
        if (view != null)
            view.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v) {
                    onSelectWidth(lwt);
                }
            });
    }

    /**
     * 線の太さ選択
     * @param lwt (線の太さ)
     */
    private void onSelectWidth(int lwt) {
    	mSelectedWidth = lwt;
        // リスナに変更通知
        if (mOnSelectListener != null)
            mOnSelectListener.onSelect(lwt);
        updateView();
    }
    
    /**
     * MenuSelectLineWidth表示更新
     */
    public void updateView() {
        // 全て選択解除にする
        final int n = getChildCount();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                // Every child must be an ImageView, or this cast throws.
                ImageView imageView = (ImageView)getChildAt(i);
                imageView.setImageLevel(WIDTH_NOT_SELECTED);
            }
            // 選択中の項目ビューを選択状態にする            
            int selectedResid = RHelper.getResource("id.width_palette_normal");
            // Any value that matches none of the four cases leaves the normal entry highlighted.
            switch (mSelectedWidth) {
			case StrokeConstants.LINEWIDTHTYPE_NORMAL:
				selectedResid = RHelper.getResource("id.width_palette_normal");
				break;
			case StrokeConstants.LINEWIDTHTYPE_THIN:
				selectedResid = RHelper.getResource("id.width_palette_thin");
				break;
			case StrokeConstants.LINEWIDTHTYPE_SEMIBOLD:
				selectedResid = RHelper.getResource("id.width_palette_semibold");
				break;
			case StrokeConstants.LINEWIDTHTYPE_BOLD:
				selectedResid = RHelper.getResource("id.width_palette_bold");
				break;
			}
            
            final ImageView imageView = (ImageView)findViewById(selectedResid);
            if (imageView != null)
                imageView.setImageLevel(WIDTH_SELECTED);
        }
    }

    /**
     * 選択されている線の太さを取得する。
     * @return 選択されている線の太さ
     */
    public int getSelectedLineWidth() {
    	return mSelectedWidth;
    }

    /**
     * 線の太さ変更リスナを設定する。
     * @param l 線の太さ変更リスナ
     */
    public void setOnSelectLineWidthListener(OnSelectLineWidthListener l) { mOnSelectListener = l; }
}
