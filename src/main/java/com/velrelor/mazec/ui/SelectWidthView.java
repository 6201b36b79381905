/*
 * Shows a stroke-width palette that collapses to one icon for the current width or expands into
 * the four width entries. Child 0 is the icon, and children 1 onward are entries found by id and
 * bound to StrokeConstants width types. Clicking the icon expands the list, and clicking an entry
 * selects that width and collapses it; setEnabled(false) and setDispSelected also collapse it.
 * Every path updates mDispMode or mSelectedWidth and then has updateView rebuild visibility,
 * background and image levels from them.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.stroke.StrokeConstants;

public class SelectWidthView extends LinearLayout {

    /** 線の太さ選択リスナ */
    public interface OnSelectWidthListener {
        /**
         * 線の太さ選択時に呼ばれる。
         * @param width (選択された線の太さ)
         */
        void onSelect(int width);

        /**
         * 表示切り替え時に呼ばれる。
         * @param isDispList (選択中のパレットを表示する場合はfalse)
         */
        void onDispChange(boolean isDispList);
    }

    /**
     * Modes stored in mDispMode: collapsed icon or expanded list.
     */
    private static final int MODE_SELECTED_WIDTH = 1;
    private static final int MODE_WIDTH_LIST = 2;

    private static final int WIDTH_NOT_SELECTED = 0;
    /**
     * Image levels for list entries: 0 unselected, 1 selected.
     */
    private static final int WIDTH_SELECTED = 1;

    /** 線の太さ変更通知リスナ */
    private OnSelectWidthListener mOnSelectWidthListener = null;

    private int mDispMode = MODE_SELECTED_WIDTH;
    /**
     * Width type compared against the LINEWIDTHTYPE constants; it is 0 until initView or a click
     * sets it.
     */
    private int mSelectedWidth = 0;

    public SelectWidthView(Context context) {
        super(context);
    }

    public SelectWidthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 線の太さ選択パレットを設定する。
     * @param selectedWidth (対象の線の太さ)
     * @param isDispList (選択中のパレットを表示する場合はfalse)
     */
    public void initView(int selectedWidth, boolean isDispList) {
        // The mode and width must be set before updateView runs at the end.
        mDispMode = isDispList ? MODE_WIDTH_LIST : MODE_SELECTED_WIDTH;
        mSelectedWidth = selectedWidth;

        final int n = getChildCount();
        if (n > 0) {
            // The handler is only installed when children exist; it expands the list, redraws,
            // then reports onDispChange(true).
            ImageView imageView =(ImageView)getChildAt(0);
            imageView.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v) {
                    mDispMode = MODE_WIDTH_LIST;
                    updateView();
                    if (mOnSelectWidthListener != null)
                        mOnSelectWidthListener.onDispChange(true);
                }
            });
        }

        setOnClickListener(RHelper.getResource("id.width_palette_thin"), StrokeConstants.LINEWIDTHTYPE_THIN);
        setOnClickListener(RHelper.getResource("id.width_palette_normal"), StrokeConstants.LINEWIDTHTYPE_NORMAL);
        setOnClickListener(RHelper.getResource("id.width_palette_semibold"), StrokeConstants.LINEWIDTHTYPE_SEMIBOLD);
        setOnClickListener(RHelper.getResource("id.width_palette_bold"), StrokeConstants.LINEWIDTHTYPE_BOLD);

        updateView();
    }

    /**
     * A missing entry view is skipped, so that width can't be picked from this layout.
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
     * 線の太さ選択。
     * @param lwt (線の太さ)
     */
    private void onSelectWidth(int lwt) {
        // Fields update first; the listener gets onDispChange(false) then onSelect, before the
        // views redraw.
        mDispMode = MODE_SELECTED_WIDTH;
        mSelectedWidth = lwt;
        // リスナに変更通知
        if (mOnSelectWidthListener != null) {
            mOnSelectWidthListener.onDispChange(false);
            mOnSelectWidthListener.onSelect(mSelectedWidth);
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

        // Only child 0 is toggled; the list entries are left as they are, and child 0 is expected
        // to exist.
        ImageView imageView = (ImageView)getChildAt(0);
        imageView.setEnabled(enabled);

        // 選択中以外を表示していたら、選択中のみ表示にする
        if (enabled == false)
            setDispSelected();
    }

    /**
     * 線の太さ選択パレット表示更新
     */
    public void updateView() {
        // 全て選択解除にする
        final int n = getChildCount();
        if (n > 0) {
            // 選択中を表示する領域を更新
            ImageView current =(ImageView)getChildAt(0);
            // Collapsed: no background, icon visible, entries GONE.
            if (mDispMode == MODE_SELECTED_WIDTH) {
                setBackgroundResource(0);
                current.setVisibility(View.VISIBLE);
                // 一覧用ImageView群(0番以外)を非表示にする
                for (int i = 1; i < n; i++) {
                    View view = getChildAt(i);
                    view.setVisibility(View.GONE);
                }
                int level = 0;
                // Icon level per width: thin 0, normal 1, semibold 2, bold 3. For example, BOLD
                // gives 3. An unknown width keeps level 0, the thin level, while list mode below
                // highlights normal for the same value.
                switch (mSelectedWidth) {
                case StrokeConstants.LINEWIDTHTYPE_NORMAL: 
                    level = 1;
                    break;
                case StrokeConstants.LINEWIDTHTYPE_THIN: 
                    level = 0;
                    break;
                case StrokeConstants.LINEWIDTHTYPE_SEMIBOLD:
                    level = 2;
                    break;
                case StrokeConstants.LINEWIDTHTYPE_BOLD:
                    level = 3;
                    break;
                }
                current.setImageLevel(level);
            } else {
                // Expanded: the width list background is shown, the icon is hidden, and all
                // entries are reset to level 0 before the selected one is raised to 1.
                setBackgroundResource(RHelper.getResource("drawable.width_palette_back"));
                current.setVisibility(View.GONE);
                // 一覧用ImageView群(0番以外)を表示する
                for (int i = 1; i < n; i++) {
                    ImageView view = (ImageView)getChildAt(i);
                    view.setVisibility(View.VISIBLE);
                    view.setImageLevel(WIDTH_NOT_SELECTED);
                }
                
                // An unmatched width highlights the normal entry.
                int selectedResid = RHelper.getResource("id.width_palette_normal");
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
                
                // No entry is raised if the id has no view.
                final ImageView imageView = (ImageView)findViewById(selectedResid);
                if (imageView != null)
                    imageView.setImageLevel(WIDTH_SELECTED);
            }
        }
    }

    /**
     * 選択中のパレットのみの表示にする。
     */
    public void setDispSelected() {
        // Only acts while expanded, so no repeated onDispChange(false) is sent once collapsed.
        if (mDispMode == MODE_WIDTH_LIST) {
            mDispMode = MODE_SELECTED_WIDTH;
            updateView();
            if (mOnSelectWidthListener != null)
                mOnSelectWidthListener.onDispChange(false);
        }
    }

    /**
     * 線の太さ変更リスナを設定する。
     * @param l 線の太さ変更リスナ
     */
    public void setOnSelectWidthListener(OnSelectWidthListener l) { mOnSelectWidthListener = l; }
}
