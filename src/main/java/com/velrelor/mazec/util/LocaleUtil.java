/*
 * Reports every language code other than exactly "ja_JP" as Latin, null included.
 */
package com.velrelor.mazec.util;

public class LocaleUtil {
	public static boolean isLatinLanguage(String languageCode) {
		return !("ja_JP".equals(languageCode));
	}
}
