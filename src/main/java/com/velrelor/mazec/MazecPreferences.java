/*
 * Mutable holder of user settings, with each field initialized to its default. No loading or
 * saving happens here. Two defaults depend on the build: a higher handwriting panel is on for
 * Samsung devices, and conversion candidates are shown by default on tablets. The delays are in
 * milliseconds, and the font size is relative to 1.0 as normal.
 */
package com.velrelor.mazec;

import com.velrelor.common.BuildOption;
import com.velrelor.mazec.stroke.StrokeConstants;

public class MazecPreferences {
	public int filter = 0;
	public int lineWidthType = StrokeConstants.DEFAULT_STROKE_LINEWIDTHTYPE;
	public int lineColor = StrokeConstants.DEFAULT_STROKE_COLOR;
	public boolean autoScrollEnabled = true;
	public int autoScrollDelay = 600;	// 600 ms
	public boolean fullscreenEnabled = false;
	public boolean autoCommitEnabled = false;
	public int autoCommitDelay = 1000;	// 1000 ms
	public int autoScrollAreaWidth = 26;
	public float wordspacingCoef = 0.4f;

	public int inputMode = MazecIms.INPUT_MODE_TEXT;
	public int inputModeInReedit = MazecIms.INPUT_MODE_TEXT;
	public int useButtonType = 1;
	public boolean dispFilterList = false;
	public boolean dispColorList = false;
	public boolean dispWidthList = false;
	/**
	 * True only when BuildOption reports the Samsung vendor.
	 */
	public boolean isHigherHwPanel = BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG;
	public boolean isBaselineUp = false;
	/**
	 * True only for the tablet device type.
	 */
	public boolean showCnvCandidates = BuildOption.DeviceType.TABLET == BuildOption.DEVICE_TYPE;
	public boolean showAdvertisement = true;
	/**
	 * Empty matches the default that PreferencePasswordProxyActivity treats as no password set.
	 */
	public String mazecSettingPassword = "";
	public boolean isAutoLearningEnabled = false;
	public boolean isPrevNextKeysEnabled = false;
	public boolean isMushroomEnabled = false;
	public boolean isEasyModeEnabled = false;
	public float convResultFontSize = 1.0f; // 通常サイズを１とする
	public int theme = 0;
}
