/*
 * Shows a recognizer input-filter palette that is either collapsed to one icon for the current
 * filter or expanded to the list of seven filters. Child 0 is the collapsed icon, and children 1
 * onward are list entries found by id and bound to HwRecognizerConstants filter values. Clicking
 * the icon expands the list, clicking an entry selects that filter and collapses it, and
 * setDispSelected collapses it from outside. Each path updates mDispMode or mSelectedFilter and
 * then calls updateView, which derives visibility, background and image levels from those two
 * fields alone.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.recognizer.HwRecognizerConstants;

/**
 * 入力フィルタ選択パレットのクラス
 */
public class SelectFilterView extends LinearLayout {

    /** フィルタ選択リスナ */
    public interface OnSelectFilterListener {
        /**
         * フィルタ選択時に呼ばれる。
         * @param filter (選択されたパレットのフィルタ)
         */
        void onSelect(int filter);

        /**
         * 表示切り替え時に呼ばれる。
         * @param isDispList (選択中のパレットを表示する場合はfalse)
         */
        void onDispChange(boolean isDispList);
    }

    /**
     * Display modes held in mDispMode: collapsed icon or expanded list.
     */
    private static final int MODE_SELECTED_FILTER = 1;
    private static final int MODE_FILTER_LIST = 2;

    /**
     * Image levels for list entries: 0 unselected, 1 selected.
     */
    private static final int FILTER_NOT_SELECTED = 0;
    private static final int FILTER_SELECTED = 1;

    /** フィルタ変更通知リスナ */
    private OnSelectFilterListener mOnSelectFilterListener = null;

    private int mDispMode = MODE_SELECTED_FILTER;
    /**
     * Filter value compared against the RF_ constants; it is 0 until initView or setSelectedFilter
     * sets it.
     */
    private int mSelectedFilter = 0;

    public SelectFilterView(Context context) {
        super(context);
    }

    public SelectFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 入力フィルタ選択パレットを設定する。
     * @param selectedFilter (対象のFILTER)
     * @param isDispList (選択中のパレットを表示する場合はfalse)
     */
    public void initView(int selectedFilter, boolean isDispList) {
        // isDispList true opens the palette already expanded.
        mDispMode = isDispList ? MODE_FILTER_LIST : MODE_SELECTED_FILTER;
        mSelectedFilter = selectedFilter;

        final int n = getChildCount();
        if (n > 0) {
            // The icon handler is only set when children exist; it expands the list, redraws, then
            // reports onDispChange(true).
            ImageView imageView =(ImageView)getChildAt(0);
            imageView.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v) {
                    mDispMode = MODE_FILTER_LIST;
                    updateView();
                    if (mOnSelectFilterListener != null)
                        mOnSelectFilterListener.onDispChange(true);
                }
            });
        }

        // The none entry selects RF_ALL; any id not found in the layout is skipped.
        setOnClickListener(RHelper.getResource("id.filter_palette_none"), HwRecognizerConstants.RF_ALL);
        setOnClickListener(RHelper.getResource("id.filter_palette_kanji"), HwRecognizerConstants.RF_KANJI);
        setOnClickListener(RHelper.getResource("id.filter_palette_hiragana"), HwRecognizerConstants.RF_HIRAGANA);
        setOnClickListener(RHelper.getResource("id.filter_palette_katakana"), HwRecognizerConstants.RF_KATAKANA);
        setOnClickListener(RHelper.getResource("id.filter_palette_alphabet"), HwRecognizerConstants.RF_ALPHABET);
        setOnClickListener(RHelper.getResource("id.filter_palette_number"), HwRecognizerConstants.RF_NUMBER);
        setOnClickListener(RHelper.getResource("id.filter_palette_symbol_ja"), HwRecognizerConstants.RF_JA_SYMBOL);

        updateView();
    }

    /**
     * フィルタ選択状態を設定する。
     * @param filter フィルタ種別
     */
    public void setSelectedFilter(int filter) {
        // Changes the shown filter without notifying the listener and without changing the display
        // mode.
        mSelectedFilter = filter;
        updateView();
    }

    /**
     * Each handler captures its own filter value; a missing view is skipped silently.
     */
    private void setOnClickListener(int resid, final int filter) {
        View view = findViewById(resid);
        if (view != null)
            view.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v) {
                    onSelectFilter(filter);
                }
            });
    }

    /**
     * フィルタ選択。
     * @param filter (フィルタ種別)
     */
    private void onSelectFilter(int filter) {
        // State is set first; the listener hears onDispChange(false) then onSelect, both before
        // the views are redrawn.
        mDispMode = MODE_SELECTED_FILTER;
        mSelectedFilter = filter;
        // リスナに変更通知
        if (mOnSelectFilterListener != null) {
            mOnSelectFilterListener.onDispChange(false);
            mOnSelectFilterListener.onSelect(mSelectedFilter);
        }
        updateView();
    }

    /**
     * 入力フィルタ選択パレット表示更新
     */
    public void updateView() {
        // 全て選択解除にする
        final int n = getChildCount();
        // With no children nothing is shown or changed, though the mode and filter fields keep
        // their values.
        if (n > 0) {
            // 選択中を表示する領域を更新
            ImageView current =(ImageView)getChildAt(0);
            // Collapsed: background removed, icon shown, all list entries GONE.
            if (mDispMode == MODE_SELECTED_FILTER) {
                setBackgroundResource(0);
                current.setVisibility(View.VISIBLE);
                // 一覧用ImageView群(0番以外)を非表示にする
                for (int i = 1; i < n; i++) {
                    View view = getChildAt(i);
                    view.setVisibility(View.GONE);
                }
                int level = 0;
                // Icon level per filter: all 0, kanji 1, hiragana 2, katakana 3, alphabet 4,
                // number 5, Japanese symbol 6. For example, RF_KATAKANA gives 3, and an unknown
                // filter keeps level 0 like RF_ALL.
                switch (mSelectedFilter) {
                case HwRecognizerConstants.RF_ALL:
                    level = 0;
                    break;
                case HwRecognizerConstants.RF_HIRAGANA: 
                    level = 2;
                    break;
                case HwRecognizerConstants.RF_KATAKANA:
                    level = 3;
                    break;
                case HwRecognizerConstants.RF_ALPHABET:
                    level = 4;
                    break;
                case HwRecognizerConstants.RF_NUMBER:
                    level = 5;
                    break;
                case HwRecognizerConstants.RF_JA_SYMBOL:
                    level = 6;
                    break;
                case HwRecognizerConstants.RF_KANJI:
                    level = 1;
                    break;
                default:
                    break;
                }
                current.setImageLevel(level);
            } else {
                // Expanded: list background shown, icon GONE, every entry reset to level 0 before
                // one is raised. Every child must be an ImageView for this cast.
                setBackgroundResource(RHelper.getResource("drawable.filter_palette_back"));
                current.setVisibility(View.GONE);
                // 一覧用ImageView群(0番以外)を表示する
                for (int i = 1; i < n; i++) {
                    ImageView view = (ImageView)getChildAt(i);
                    view.setVisibility(View.VISIBLE);
                    view.setImageLevel(FILTER_NOT_SELECTED);
                }
                
                // An unknown filter leaves the none entry highlighted, matching the level 0
                // fallback above.
                int selectedResid = RHelper.getResource("id.filter_palette_none");
                switch (mSelectedFilter) {
                case HwRecognizerConstants.RF_ALL:
                    selectedResid = RHelper.getResource("id.filter_palette_none");
                    break;
                case HwRecognizerConstants.RF_HIRAGANA: 
                    selectedResid = RHelper.getResource("id.filter_palette_hiragana");
                    break;
                case HwRecognizerConstants.RF_KATAKANA:
                    selectedResid = RHelper.getResource("id.filter_palette_katakana");
                    break;
                case HwRecognizerConstants.RF_ALPHABET:
                    selectedResid = RHelper.getResource("id.filter_palette_alphabet");
                    break;
                case HwRecognizerConstants.RF_NUMBER:
                    selectedResid = RHelper.getResource("id.filter_palette_number");
                    break;
                case HwRecognizerConstants.RF_JA_SYMBOL:
                    selectedResid = RHelper.getResource("id.filter_palette_symbol_ja");
                    break;
                case HwRecognizerConstants.RF_KANJI:
                    selectedResid = RHelper.getResource("id.filter_palette_kanji");
                    break;
                default:
                    break;
            
                }
                
                // If the chosen id has no view in the layout, no entry is highlighted.
                final ImageView imageView = (ImageView)findViewById(selectedResid);    
                if (imageView != null)
                    imageView.setImageLevel(FILTER_SELECTED);
            }
        }
    }

    /**
     * 選択中のパレットのみの表示にする。
     */
    public void setDispSelected() {
        // Only acts while expanded, so a collapsed palette sends no onDispChange(false); here the
        // redraw comes before the notification.
        if (mDispMode == MODE_FILTER_LIST) {
            mDispMode = MODE_SELECTED_FILTER;
            updateView();
            if (mOnSelectFilterListener != null)
                mOnSelectFilterListener.onDispChange(false);
        }
    }

    /**
     * フィルタ変更リスナを設定する。
     * @param l フィルタ変更リスナ
     */
    public void setOnSelectFilterListener(OnSelectFilterListener l) { mOnSelectFilterListener = l; }
}
