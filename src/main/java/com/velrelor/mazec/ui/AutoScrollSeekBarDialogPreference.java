/*
 * Dialog preference that edits an integer delay from 0 to 1000 with a seek bar, saved rounded to a
 * multiple of 100. Binding reads the persisted value, defaulting to MazecPreferences'
 * autoScrollDelay, and uses it directly as progress. Touch moves update mCurVal and a label that
 * shows the value over 1000 to one decimal, and a positive close persists it.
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

public class AutoScrollSeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private final int mMax = 1000;
    private int mCurVal = 600;
    private SeekBar mSeekBar;
    private TextView mCurValText;

    public AutoScrollSeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(RHelper.getResource("layout.auto_scroll_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }

    public AutoScrollSeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(RHelper.getResource("layout.auto_scroll_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }

    private void initDialog(Context context, AttributeSet attrs) {
    }

    @Override
    protected void onBindDialogView(View view) {
        mCurVal = new MazecPreferences().autoScrollDelay;

        mCurVal = getPersistedInt(mCurVal);

        mCurValText = (TextView) view.findViewById(RHelper.getResource("id.tv_curval"));
        // For example, 650 gives round(6.5) = 7, shown as 0.7.
        mCurValText.setText(String.format("%.1f", Math.round(mCurVal / 100f) / 10f));

        mSeekBar = (SeekBar) view.findViewById(RHelper.getResource("id.seekbar"));
        mSeekBar.setOnSeekBarChangeListener(this);
        // Max must come before progress, which the bar clamps to its current max.
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mCurVal);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // A negative close saves nothing, so the next bind reads the previous value again.
            persistInt(Math.round(mCurVal / 100f) * 100);
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // The setProgress call made while binding also lands here with fromTouch false, and it is
        // ignored.
        if (fromTouch) {
            mCurVal = progress;
            String val = String.format("%.1f", Math.round(progress / 100f) / 10f);
            mCurValText.setText(val);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
