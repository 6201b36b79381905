/*
 * Classifies characters and strings by type bit flags. Alphabet, number and katakana characters,
 * plus "no-learn" and "no-head" characters, come from sets built once, at class load, from the
 * char_check_map XML resource. Kanji is a fixed code range instead. Per-character flags are ORed
 * together, and stringType ANDs them across a whole string.
 */
package com.velrelor.mazec.converter;

import com.velrelor.mazec.util.ResourceUtil;

import java.util.HashMap;
import java.util.HashSet;

/********************************************
 * 文字のチェックをするクラス。
 *  このクラスではクラスの初回ロード時にXMLファイルを読み込みます。
 ********************************************/
public class CharChecker {
	public final static int CHAR_TYPE_NONE =	0;
	public final static int CHAR_TYPE_ALPHA =	1;
	public final static int CHAR_TYPE_NUMBER =	2;
	public final static int CHAR_TYPE_KATAKANA =	4;
	public final static int CHAR_TYPE_KANJI =	8;
	/**
	 * The mask covers alphabet, number and katakana but excludes kanji, so all-kanji strings never
	 * count as pseudo-words.
	 */
	public final static int CHAR_TYPE_PSEUDOWORD_CHAR = CHAR_TYPE_ALPHA | CHAR_TYPE_NUMBER | CHAR_TYPE_KATAKANA;
	
	/**
	 * isKanji tests this inclusive range, U+4E00 to U+9FFF. The fields are public and non-final,
	 * so any caller can change it.
	 */
	public static char kKanjiFirst = 0x4e00;
	public static char kKanjiLast = 0x9fff;
	public static boolean isKanji(char c) { return (kKanjiFirst <= c && c <= kKanjiLast); }
	
	private static HashSet<Character> mNoLearnChars = null;
	private static HashSet<Character> mNoHeadChars = null;
	private static HashSet<Character> mAlphaChars = null;
	private	static HashSet<Character> mNumChars = null;
	private	static HashSet<Character> mKatakanaChar = null;

	private CharChecker() { }
	
	static {
		// Runs once when the class loads. Each set is built from one key of the loaded map.
		HashMap<String, String> charCheckMap = (HashMap<String, String>)ResourceUtil.loadMapXML("char_check_map");
		mNoLearnChars = strToCharSet(charCheckMap.get("no-learn-chars"));
		mNoHeadChars = strToCharSet(charCheckMap.get("no-head-chars"));
		mAlphaChars = strToCharSet(charCheckMap.get("alphabet-chars"));
		mNumChars = strToCharSet(charCheckMap.get("number-chars"));
		mKatakanaChar = strToCharSet(charCheckMap.get("katakana-chars"));
	}
	
	/**
	 * 文字列に含まれる漢字の数を数えます。
	 * @param str
	 * @return 漢字の数。
	 */
	public static int countOfKanji(String str) {
		int cnt = 0;
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			if (isKanji(str.charAt(i))) {
				++cnt;
			}
		}
		return cnt;
	}
	
	/**
	 * A null string, as from a missing map key, yields an empty set, so that check matches no
	 * character.
	 */
	private static HashSet<Character> strToCharSet(String str) {
		HashSet<Character> charSet = new HashSet<Character>();
		if (str != null) {
			for (char c : str.toCharArray()) {
				charSet.add(c);
			}
		}
		return charSet;
	}
	
	/**
	 * A character listed in several sets gets several bits, for example alpha and number both set.
	 */
	public static int charType(final char c) {
		int flag = 0;
		if (mAlphaChars.contains(c)) { flag |= CHAR_TYPE_ALPHA; }
		if (mNumChars.contains(c)) { flag |= CHAR_TYPE_NUMBER; }
		if (mKatakanaChar.contains(c)) { flag |= CHAR_TYPE_KATAKANA; }
		if (isKanji(c)) { flag |= CHAR_TYPE_KANJI; }
		return flag;
	}

	/**
	 * ANDing keeps only the types every character shares. If "a" is alpha only and "1" is number
	 * only, "a1" gives 0. The loop stops early once no bit remains. An empty string returns
	 * CHAR_TYPE_NONE.
	 */
	public static int stringType(final String str) {
		int flag = CHAR_TYPE_NONE;
		int len = str.length();
		if (len > 0) {
			flag = charType(str.charAt(0));
			for (int i = 1; i < len && flag != 0; ++i) {
				flag &= charType(str.charAt(i));
			}
		}
		return flag;
	}

	/**
	 * True as soon as any character has any of the requested bits.
	 */
	public static boolean existsCharTypes(int charType, final String str) {
		boolean result = false;
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			if ((charType(str.charAt(i)) & charType) != 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static int countCharTypes(int charType, final String str) {
		int count = 0;
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			if ((charType(str.charAt(i)) & charType) != 0) {
				count++;
			}
		}
		return count;
	}

	public static boolean kanjiContainString(final String str) {
		return existsCharTypes(CHAR_TYPE_KANJI, str);
	}

	/**
	 * True only if every character is in the no-learn set, so an empty string also returns true.
	 */
	public static boolean noLearnString(final String str) {
		if (mNoLearnChars != null) {
			int len = str.length();
			for (int i = 0; i < len; ++i) {
				if (mNoLearnChars.contains(str.charAt(i)) == false) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * True when the first character is in the no-head set. An empty string returns false.
	 */
	public static boolean oddWordString(final String str) {
		if (mNoHeadChars != null) {
			if (str.length() > 0) {
				if (mNoHeadChars.contains(str.charAt(0))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the string has more than one character and all characters share at least one of
	 * alpha, number or katakana. "abc" of alphabet characters qualifies, while a single character
	 * never does.
	 */
	public static boolean pseudoWordString(final String str) {
		boolean result = false;
		int len = str.length();
		if (len > 1) {	// XXX: 文字列1文字の場合も対象に含めたい場合は変更する必要あり。
			if ((stringType(str) & CharChecker.CHAR_TYPE_PSEUDOWORD_CHAR) != 0) {
				result = true;
			}
		}
		return result;
	}
	
}
