/*
 * Dialog preference that edits an integer delay with a seek bar, saved in steps of 100 from 200 to
 * 2000. Binding reads the persisted value, defaulting to MazecPreferences' autoCommitDelay, and
 * the bar holds it less 200. Touch moves update the label, and a positive close rounds and saves
 * the value.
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

public class AutoCommitStrokeSeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private final int mMax = 1800;
    private int mCurVal = 800;
    private SeekBar mSeekBar;
    private TextView mCurValText;

    public AutoCommitStrokeSeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(RHelper.getResource("layout.auto_commit_stroke_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }

    public AutoCommitStrokeSeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(RHelper.getResource("layout.auto_commit_stroke_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }

    private void initDialog(Context context, AttributeSet attrs) {
    }

    @Override
    protected void onBindDialogView(View view) {
        mCurVal = new MazecPreferences().autoCommitDelay;

        mCurVal = getPersistedInt(mCurVal);
        // The bar starts at 0, so it holds the value less 200. For example, a stored 800 becomes
        // progress 600, and a full bar of 1800 means 2000.
        mCurVal -= 200;

        mCurValText = (TextView) view.findViewById(RHelper.getResource("id.tv_curval"));

        mCurValText.setText(String.format("%.1f", Math.round((mCurVal + 200) / 100f) / 10f));

        mSeekBar = (SeekBar) view.findViewById(RHelper.getResource("id.seekbar"));
        mSeekBar.setOnSeekBarChangeListener(this);
        // Max is set before progress because the bar clamps progress to its current max.
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mCurVal);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Example: progress 1234 gives round(14.34) = 14, which is saved as 1400; the label
            // had shown 1.4.
            persistInt(Math.round((mCurVal + 200) / 100f) * 100);
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only user moves count. The setProgress call made while binding also arrives here, and it
        // is ignored.
        if (fromTouch) {
            mCurVal = progress;
            String val = String.format("%.1f", Math.round((progress + 200) / 100f) / 10f);
            mCurValText.setText(val);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
