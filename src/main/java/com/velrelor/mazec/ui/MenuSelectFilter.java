/*
 * Row of recognition-filter options for the menu popup. initView must be called first: it stores
 * the current filter, attaches a click handler to each option view, hides the options that don't
 * fit the language and highlights the current one. A click updates mSelectedFilter, tells the
 * listener and redraws the highlight. The owner reads the value back with getSelectedFilter.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.recognizer.HwRecognizerConstants;
import com.velrelor.mazec.util.LocaleUtil;

public class MenuSelectFilter extends LinearLayout {

	/**
	 * 0 until initView sets it; getSelectedFilter returns whatever was set last.
	 */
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
	 * Latin languages show the uppercase, lowercase and English-symbol options and hide kanji,
	 * hiragana, katakana and Japanese symbol; other languages get the reverse. None, alphabet and
	 * number are always shown.
	 */
	public void initView(int selectedFilter, String lang) {
		mSelectedFilter = selectedFilter;
		boolean isLatin = LocaleUtil.isLatinLanguage(lang);

		setOnClickListener(RHelper.getResource("id.filter_opt_none"),       HwRecognizerConstants.RF_ALL, true);
		setOnClickListener(RHelper.getResource("id.filter_opt_kanji"),      HwRecognizerConstants.RF_KANJI, !isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_hiragana"),   HwRecognizerConstants.RF_HIRAGANA, !isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_katakana"),   HwRecognizerConstants.RF_KATAKANA, !isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_alphabet"),   HwRecognizerConstants.RF_ALPHABET, true);
		setOnClickListener(RHelper.getResource("id.filter_opt_number"),     HwRecognizerConstants.RF_NUMBER, true);
		setOnClickListener(RHelper.getResource("id.filter_opt_symbol_ja"),  HwRecognizerConstants.RF_JA_SYMBOL, !isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_uppercase"),  HwRecognizerConstants.RF_UPPERCASE, isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_lowercase"),  HwRecognizerConstants.RF_LOWERCASE, isLatin);
		setOnClickListener(RHelper.getResource("id.filter_opt_symbol_en"),  HwRecognizerConstants.RF_EN_SYMBOL, isLatin);

		updateView();
	}

	/**
	 * Overloads the View method of the same name. A view absent from the layout is ignored, and a
	 * hidden view gets no handler.
	 */
	private void setOnClickListener(int resid, final int filter, boolean visibility) {
		View view = findViewById(resid);
		if (view != null) {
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

	/**
	 * The listener runs before the redraw, so a listener that dismisses the popup still finds
	 * mSelectedFilter set when it reads it later.
	 */
	private void onSelectFilter(int filter) {
		mSelectedFilter = filter;

		if (mOnSelectFilterListener != null) {
			mOnSelectFilterListener.onSelect(mSelectedFilter);
		}

		updateView();
	}

	/**
	 * Every child is cast to ImageView, so the layout must hold only image views. All children
	 * lose their highlight, then the one for mSelectedFilter gets it; a value outside the listed
	 * constants highlights the none option.
	 */
	public void updateView() {
		int n = getChildCount();
		if (n > 0) {
			for (int i=0; i<n; i++) {
				ImageView view = (ImageView)getChildAt(i);
				view.setBackgroundResource(RHelper.getResource("drawable.bk_filter_opt_not_selected"));
			}
			int selectedResid = RHelper.getResource("id.filter_opt_none");
			switch (mSelectedFilter) {
			case HwRecognizerConstants.RF_ALL: selectedResid = RHelper.getResource("id.filter_opt_none"); break;
			case HwRecognizerConstants.RF_KANJI: selectedResid = RHelper.getResource("id.filter_opt_kanji"); break;
			case HwRecognizerConstants.RF_HIRAGANA: selectedResid = RHelper.getResource("id.filter_opt_hiragana"); break;
			case HwRecognizerConstants.RF_KATAKANA: selectedResid = RHelper.getResource("id.filter_opt_katakana"); break;
			case HwRecognizerConstants.RF_ALPHABET: selectedResid = RHelper.getResource("id.filter_opt_alphabet"); break;
			case HwRecognizerConstants.RF_NUMBER: selectedResid = RHelper.getResource("id.filter_opt_number"); break;
			case HwRecognizerConstants.RF_JA_SYMBOL: selectedResid = RHelper.getResource("id.filter_opt_symbol_ja"); break;
			case HwRecognizerConstants.RF_UPPERCASE: selectedResid = RHelper.getResource("id.filter_opt_uppercase"); break;
			case HwRecognizerConstants.RF_LOWERCASE: selectedResid = RHelper.getResource("id.filter_opt_lowercase"); break;
			case HwRecognizerConstants.RF_EN_SYMBOL: selectedResid = RHelper.getResource("id.filter_opt_symbol_en"); break;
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
