package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.util.LocaleUtil;

/**
 * Row of filter option images. Each option carries a fixed int filter code, and the same codes
 * must stay paired with the same ids in initView() and updateView().
 */
public class MenuSelectFilter extends LinearLayout {

	private int mSelectedFilter = 0;

	private OnSelectFilterListener mOnSelectFilterListener = null;

	public interface OnSelectFilterListener {
		public void onSelect(int filter);
	}

	public MenuSelectFilter(Context context) {
		super(context);
	}

	public MenuSelectFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Latin languages show the uppercase, lowercase and English-symbol options. All others show
	 * the kanji, kana and Japanese-symbol options. The rest are shown for both.
	 */
	public void initView(int selectedFilter, String lang) {
		mSelectedFilter = selectedFilter;
		boolean isLatin = LocaleUtil.isLatinLanguage(lang);

		setOnClickListener(RHelper.getResource("id.filter_opt_none"),       0, true);
		setOnClickListener(RHelper.getResource("id.filter_opt_kanji"),      8, !isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_hiragana"),   1, !isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_katakana"),   2, !isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_alphabet"),   3, true);
		setOnClickListener(RHelper.getResource("id.filter_opt_number"),     4, true);
		setOnClickListener(RHelper.getResource("id.filter_opt_symbol_ja"),  5, !isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_uppercase"),  9, isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_lowercase"),  10, isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_symbol_en"),  6, isLatin);

		updateView();
	}

	private void setOnClickListener(int resid, int rf, boolean visibility) {
		final int filter = rf;
		View view = findViewById(resid);
		if (view != null) {
			// Hidden options get no click listener, so they can never be selected by a tap.
			if (visibility) {
				view.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelectFilter(filter);
					}
				});
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	private void onSelectFilter(int filter) {
		mSelectedFilter = filter;

		// The listener runs before the highlight updates. In MenuPopupWindow it dismisses the
		// menu, but updateView() still runs afterwards.
		if (mOnSelectFilterListener != null) {
			mOnSelectFilterListener.onSelect(mSelectedFilter);
		}

		updateView();
	}

	public void updateView() {
		int n = getChildCount();
		if (n > 0) {
			// Every direct child must be an ImageView, or the cast throws.
			for (int i=0; i<n; i++) {
				ImageView view = (ImageView)getChildAt(i);
				view.setBackgroundResource(RHelper.getResource("drawable.bk_filter_opt_not_selected"));
			}
			// A code with no case highlights the "none" option. A preset code whose option is
			// hidden highlights nothing visible.
			int selectedResid = RHelper.getResource("id.filter_opt_none");
			switch (mSelectedFilter) {
			case 0:  selectedResid = RHelper.getResource("id.filter_opt_none"); break;
			case 8:  selectedResid = RHelper.getResource("id.filter_opt_kanji"); break;
			case 1:  selectedResid = RHelper.getResource("id.filter_opt_hiragana"); break;
			case 2:  selectedResid = RHelper.getResource("id.filter_opt_katakana"); break;
			case 3:  selectedResid = RHelper.getResource("id.filter_opt_alphabet"); break;
			case 4:  selectedResid = RHelper.getResource("id.filter_opt_number"); break;
			case 5:  selectedResid = RHelper.getResource("id.filter_opt_symbol_ja"); break;
			case 9:  selectedResid = RHelper.getResource("id.filter_opt_uppercase"); break;
			case 10: selectedResid = RHelper.getResource("id.filter_opt_lowercase"); break;
			case 6:  selectedResid = RHelper.getResource("id.filter_opt_symbol_en"); break;
			}
			ImageView view = (ImageView)findViewById(selectedResid);
			if (view != null) {
				view.setBackgroundResource(RHelper.getResource("drawable.bk_filter_opt_selected"));
			}
		}
	}

	public int getSelectedFilter() {
		return mSelectedFilter;
	}

	public void setOnSelectFilterListener(OnSelectFilterListener l) {
		mOnSelectFilterListener = l;
	}
}
