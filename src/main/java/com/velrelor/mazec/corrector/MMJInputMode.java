/*
 * Input modes held as bit flags. createByValue first looks for an exact match. Failing that, any
 * value with the keyboard bit set, such as 0x30, maps to keyboard mode, and anything else, such as
 * 0x11, gives null.
 */
package com.velrelor.mazec.corrector;

public enum MMJInputMode {
	MMJHandwriteingMode (0x0010),
	MMJKeyboardMode (0x0020);

	private final int value;

	MMJInputMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static MMJInputMode createByValue(int value) {
		MMJInputMode[] values = values();
		for (MMJInputMode data: values) {
			if (data.getValue() == value) {
				return data;
			}
		}
		if((MMJKeyboardMode.getValue() & value) > 0) {	// bit mask
			return MMJKeyboardMode;
		}
		return null;
	}
}
