/*
 * Tests the first or last character of a string against printable ASCII and two punctuation sets;
 * empty strings always give false.
 */
package com.velrelor.mazec.util;

public class StringChecker {

    private static final String PUNC_STR = "!\"%'(),-./:;?[\\]{}";

    private static final String PUNC_FBS_STR = "!,.;?";

    /**
     * String が文頭に来る文字か
     */
    public static boolean headWordString(String str) {
        boolean rc;

        rc = false;

        int len;
        len = str.length();
        if (len != 0) {
            char chr;
            chr = str.charAt(0);
            if ((PUNC_STR.indexOf(chr) < 0) && ('!' <= chr) && (chr <= '\u007f')) {
                rc = true;
            }
        }

        return rc;
    }

    /**
     * String が文末に来る文字か
     */
    public static boolean tailWordString(String str) {
        boolean rc;

        rc = false;

        int len;

        len = str.length();
        if (len != 0) {
            char chr;
            chr = str.charAt(len - 1);

            // The marks in PUNC_FBS_STR are accepted first, although they are also in PUNC_STR, so
            // "end." is true while "x)" is false.
            if (PUNC_FBS_STR.indexOf(chr) >= 0) {
                rc = true;
            } else if (PUNC_STR.indexOf(chr) < 0) {
                rc = ('!' <= chr) && (chr <= '\u007f');
            }
        }

        return rc;
    }

    /**
     * 文字が 記号文字か
     */
    public static boolean isPuncChar(char chr) {
        boolean rc;

        rc = PUNC_STR.indexOf(chr) >= 0;

        return rc;
    }
}
