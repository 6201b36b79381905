/*
 * A dialog preference that edits a word-spacing coefficient, stored as a float, through a seek
 * bar. Seek bar progress 0..90 maps to coefficients 0.1..1.0 via progress = coefficient × 100 −
 * 10. onBindDialogView reads the persisted value, or MazecPreferences' default, and sets both the
 * bar and the text. onProgressChanged keeps mCurVal and the text in step with drags.
 * onDialogClosed converts mCurVal back and persists it when the dialog closes with a positive
 * result.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrelor.mazec.MazecPreferences;
import com.velrelor.mazec.RHelper;

public class WordspacingCoefSeekBarDialogPreference extends DialogPreference implements
	SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBar;
	private TextView mCurValText;
	/**
	 * Progress 0 stands for 0.1 and progress 90 for 1.0.
	 */
	private final int mMax = 90;
	/**
	 * Holds the progress value, not the coefficient; the coefficient is round((mCurVal + 10) / 10)
	 * / 10.
	 */
	private int mCurVal = 10;

	public WordspacingCoefSeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(RHelper
			.getResource("layout.wordspacing_coef_seekbar_pref_dialog"));
		initDialog(context, attrs);
	}

	public WordspacingCoefSeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setDialogLayoutResource(RHelper
			.getResource("layout.wordspacing_coef_seekbar_pref_dialog"));
		initDialog(context, attrs);
	}

	private void initDialog(Context context, AttributeSet attrs) {
	}

	@Override
	protected void onBindDialogView(View view) {
		// Supplies the default used when no value has been persisted yet.
		MazecPreferences config = new MazecPreferences();
		float wordspacingCoef = getPersistedFloat(config.wordspacingCoef);
		// For example, a stored 0.5 gives 50, then 40 after subtracting the offset.
		mCurVal = (int) (wordspacingCoef * 100f);
		mCurVal -= 10;

		mCurValText = (TextView) view.findViewById(RHelper.getResource("id.tv_curval"));
		mCurValText.setText(String.format("%.1f", (Math.round((mCurVal + 10) / 10f) / 10f)));

		mSeekBar = (SeekBar) view.findViewById(RHelper.getResource("id.seekbar"));
		// setProgress below reports fromTouch false, so it does not overwrite mCurVal, which is
		// already set.
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mCurVal);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Rounds to a tenth: progress 43 gives 53 / 10 = 5.3, which rounds to 5, so 0.5 is
			// stored; progress 45 gives 5.5, which rounds to 6, so 0.6 is stored.
			float value = Math.round((mCurVal + 10) / 10f) / 10f;
			persistFloat(value);
		}
		super.onDialogClosed(positiveResult);
	}

	/* SeekBar OnSeekBarChangeListener */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Only user drags update the value; programmatic changes are ignored here.
		if (fromTouch) {
			mCurVal = progress;
			mCurValText.setText(String.format("%.1f", (Math.round((progress + 10) / 10f) / 10f)));
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
