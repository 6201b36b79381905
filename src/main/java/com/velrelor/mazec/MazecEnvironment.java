/*
 * Defines integer ids for two recognition core engines and the locale and language code strings.
 * MazecConfig selects engine id 2.
 */
package com.velrelor.mazec;

public class MazecEnvironment {

	/*
	 * 	変換エンジン
	 */
	public static final int RECOGNITION_CORE_ENGINE_TUAT = 2;
	public static final int RECOGNITION_CORE_ENGINE_VO = 1;

	/*
	 * 	言語設定
	 */
	public static final String ENV_LOCALE_ja_JP = "ja_JP";		// 日本語
	public static final String ENV_LOCALE_en_US = "en_US";		// 英語
	public static final String ENV_LANG_JAPANESE = "ja";		// 日本語
	public static final String ENV_LANG_ENGLISH = "en";			// 英語

}
