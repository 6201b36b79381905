/*
 * Integer codes for the recognizer: RF_ values name character filters, with RF_ALL meaning no
 * filter, and serve as keys of the filter cache. RC_ values are distinct powers of two, so several
 * categories can be combined in one bitmask.
 */
package com.velrelor.mazec.recognizer;

public interface HwRecognizerConstants {

    public static final int RF_ALL = 0;
    public static final int RF_HIRAGANA = 1;
    public static final int RF_KATAKANA = 2;
    public static final int RF_KANJI = 8;
    public static final int RF_JA_SYMBOL = 5;

    public static final int RF_ALPHABET = 3;
    public static final int RF_EN_SYMBOL = 6;
    public static final int RF_NUMBER = 4;
    public static final int RF_SYMBOL = 7;
    public static final int RF_UPPERCASE = 9;
    public static final int RF_LOWERCASE = 10;

    public static final int RC_UNDEFINED = 0;
    public static final int RC_HIRAGANA = 1;
    public static final int RC_KATAKANA = 2;
    public static final int RC_ALPHABET = 4;
    public static final int RC_NUMBER = 8;
    public static final int RC_SYMBOL = 16;
    public static final int RC_KANJI = 32;
    public static final int RC_UPPERCASE = 64;
    public static final int RC_LOWERCASE = 128;

}
