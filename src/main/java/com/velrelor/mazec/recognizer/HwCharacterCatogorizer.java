/*
 * Maps characters to recognizer category codes. When a filter is active, the code comes from the
 * filter and language alone; when all characters are allowed, the character is looked up in lists
 * loaded once from a resource map and then by Unicode ranges. The lists come through
 * charactersForFilter, which loads the shared static map on first use. categoryForText looks only
 * at the first character of a text. Results are lists because, with no filter, one character can
 * fall in the hiragana list, the katakana list and one further category at once.
 */
package com.velrelor.mazec.recognizer;

import com.velrelor.mazec.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Character categories: 0 none, 1 hiragana, 2 katakana, 4 alphabet, 8 number, 16 symbol, 32 kanji
 * Filters: 0 off, 1 hiragana, 2 katakana, 3 alphabet, 4 number, 5 ja symbol, 6 en symbol, 8 kanji,
 *          9 uppercase, 10 lowercase
 */
public class HwCharacterCatogorizer {
	/**
	 * Shared by every call; stays null until the first lookup triggers the load.
	 */
	private static HashMap<String, String> mCharacterCategories = null;

	private static void initCharacterCategories() {
		if (mCharacterCategories == null) {
			// Each key maps to a string of characters, and membership is tested with indexOf.
			mCharacterCategories = (HashMap<String, String>) ResourceUtil.loadMapXML("recognition_filter_map");
		}
	}

	/**
	 * Empty text yields a one-element list holding RC_UNDEFINED; otherwise only the first
	 * character is judged, so for "ab1" only 'a' counts.
	 */
	public static List<Integer> categoryForText(String text, String lang, int filter) {
		List<Integer> retval;
		if (text.length() == 0) {
			retval = new ArrayList<Integer>();;
			retval.add(HwRecognizerConstants.RC_UNDEFINED);
		} else {
			retval = categoriesForCharacter(text.charAt(0), lang, filter);
		}

		return retval;
	}

	/*
	 *   双方向のバイナリフィルタでテキストのカテゴリを判定する文字リスト登録版
	 */
	public static List<Integer> categoriesForCharacter(char ch, String lang, int filter) {
		ArrayList<Integer> categories = new ArrayList<Integer>();

		// With a filter set, the character itself is ignored and the list always gets exactly one
		// element.
		if (filter != HwRecognizerConstants.RF_ALL) {
			int cate = HwRecognizerConstants.RC_UNDEFINED;
			// Japanese accepts the hiragana, katakana, alphabet, number, Japanese symbol and kanji
			// filters; any other filter, such as uppercase, leaves RC_UNDEFINED.
			if ("ja_JP".equals(lang)) {
				switch (filter) {
				case HwRecognizerConstants.RF_HIRAGANA:
					cate = HwRecognizerConstants.RC_HIRAGANA;
					break;
				case HwRecognizerConstants.RF_KATAKANA:
					cate = HwRecognizerConstants.RC_KATAKANA;
					break;
				case HwRecognizerConstants.RF_ALPHABET:
					cate = HwRecognizerConstants.RC_ALPHABET;
					break;
				case HwRecognizerConstants.RF_NUMBER:
					cate = HwRecognizerConstants.RC_NUMBER;
					break;
				case HwRecognizerConstants.RF_JA_SYMBOL:
					cate = HwRecognizerConstants.RC_SYMBOL;
					break;
				case HwRecognizerConstants.RF_KANJI:
					cate = HwRecognizerConstants.RC_KANJI;
					break;
				default:
					break;
				}
			} else {
				// Other languages fold uppercase and lowercase into alphabet and use the English
				// symbol filter; kana and kanji filters give RC_UNDEFINED here.
				switch (filter) {
				case HwRecognizerConstants.RF_ALPHABET:
				case HwRecognizerConstants.RF_UPPERCASE:
				case HwRecognizerConstants.RF_LOWERCASE:
					cate = HwRecognizerConstants.RC_ALPHABET;
					break;
				case HwRecognizerConstants.RF_NUMBER:
					cate = HwRecognizerConstants.RC_NUMBER;
					break;
				case HwRecognizerConstants.RF_EN_SYMBOL:
					cate = HwRecognizerConstants.RC_SYMBOL;
					break;
				default:
					break;
				}
			}
			categories.add(cate);
		} else {
			// With no filter, the character is tested against list after list; the hiragana and
			// katakana tests both run, and each can add a category.
			String nsch = Character.toString(ch);
			String characters;

			characters = HwCharacterCatogorizer.charactersForFilter(HwRecognizerConstants.RF_HIRAGANA);
			if (characters != null && characters.indexOf(nsch) >= 0) {
				categories.add(HwRecognizerConstants.RC_HIRAGANA);
			}
			characters = HwCharacterCatogorizer.charactersForFilter(HwRecognizerConstants.RF_KATAKANA);
			if (characters != null && characters.indexOf(nsch) >= 0) {
				categories.add(HwRecognizerConstants.RC_KATAKANA);
			}
			// Alphabet, number and Japanese symbol are tried in that order and stop at the first
			// hit, so a character in both the number and symbol lists is reported only as a
			// number.
			characters = HwCharacterCatogorizer.charactersForFilter(HwRecognizerConstants.RF_ALPHABET);
			if (characters != null && characters.indexOf(nsch) >= 0) {
				categories.add(HwRecognizerConstants.RC_ALPHABET);
			} else {
				characters = HwCharacterCatogorizer.charactersForFilter(HwRecognizerConstants.RF_NUMBER);
				if (characters != null && characters.indexOf(nsch) >= 0) {
					categories.add(HwRecognizerConstants.RC_NUMBER);
				} else {
					characters = HwCharacterCatogorizer.charactersForFilter(HwRecognizerConstants.RF_JA_SYMBOL);
					if (characters != null && characters.indexOf(nsch) >= 0) {
						categories.add(HwRecognizerConstants.RC_SYMBOL);
					} else if (categories.size() == 0) {
						int cate = HwCharacterCatogorizer.categoryForCharacterByUnicode(ch, filter);
						categories.add(cate);
					}
				}
			}
		}

		return categories;
	}

	/*
	 *   双方向のバイナリフィルタでテキストのカテゴリを判定するUnicodeレンジ版
	 *   双方向フィルタモードで、個々の文字を単に機種依存のUnicodeレンジで判定する場合はこれを使う
	 */
	public static int categoryForCharacterByUnicode(char ch, int filter) {
		int retval = HwRecognizerConstants.RC_UNDEFINED;

		// Every code below 0x100 gets a category: ASCII digits and letters by range, and
		// everything else, including Latin-1 letters such as U+00E9, counts as a symbol.
		if (ch < 0x100) {
			if ('0' <= ch && ch <= '9') {
				retval = HwRecognizerConstants.RC_NUMBER;
			} else if (('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z')) {
				retval = HwRecognizerConstants.RC_ALPHABET;
			} else {
				retval = HwRecognizerConstants.RC_SYMBOL;
			}
		} else if (0x2000 <= ch && ch < 0x27c0) {
			retval = HwRecognizerConstants.RC_SYMBOL;
		} else if (0x2fcd <= ch && ch < 0x3040) {
			retval = HwRecognizerConstants.RC_SYMBOL;
		} else if (0x3040 <= ch && ch < 0x30a0) {
			retval = HwRecognizerConstants.RC_HIRAGANA;
		} else if (0x30a0 <= ch && ch < 0x3100) {
			retval = HwRecognizerConstants.RC_KATAKANA;
		} else if (0x31f0 <= ch && ch < 0x3200) {
			retval = HwRecognizerConstants.RC_KATAKANA;
		} else if (0x3400 <= ch && ch < 0x4d90) {
			retval = HwRecognizerConstants.RC_KANJI;
		} else if (0x4e00 <= ch && ch < 0xa000) {
			retval = HwRecognizerConstants.RC_KANJI;
		} else if (0xff00 <= ch && ch < 0xfff0) {
			if (0xff10 <= ch && ch <= 0xff19) {
				retval = HwRecognizerConstants.RC_NUMBER;
			} else if ((0xff21 <= ch && ch <= 0xff3a) || (0xff41 <= ch && ch <= 0xff5a)) {
				retval = HwRecognizerConstants.RC_ALPHABET;
			} else if (0xff66 <= ch && ch <= 0xff9d) {
				retval = HwRecognizerConstants.RC_KATAKANA;
			} else {
				retval = HwRecognizerConstants.RC_SYMBOL;
			}
		}

		return retval;
	}

	/**
	 * Gives null for a filter without a case here, kanji and off included, or for a key absent
	 * from the map.
	 */
	public static String charactersForFilter(int filter) {
		String ret = null;

		if (mCharacterCategories == null) {
			initCharacterCategories();
		}

		switch (filter) {
		case HwRecognizerConstants.RF_HIRAGANA:
			ret = mCharacterCategories.get("JA_HIRAGANA");
			break;
		case HwRecognizerConstants.RF_KATAKANA:
			ret = mCharacterCategories.get("JA_KATAKANA");
			break;
		case HwRecognizerConstants.RF_ALPHABET:
			ret = mCharacterCategories.get("ALPHABET");
			break;
		case HwRecognizerConstants.RF_NUMBER:
			ret = mCharacterCategories.get("NUMBER");
			break;
		case HwRecognizerConstants.RF_JA_SYMBOL:
			ret = mCharacterCategories.get("JA_SYMBOL");
			break;
		case HwRecognizerConstants.RF_EN_SYMBOL:
			ret = mCharacterCategories.get("EN_SYMBOL");
			break;
		case HwRecognizerConstants.RF_UPPERCASE:
			ret = mCharacterCategories.get("UPPERCASE");
			break;
		case HwRecognizerConstants.RF_LOWERCASE:
			ret = mCharacterCategories.get("LOWERCASE");
			break;
		}

		return ret;
	}

}
