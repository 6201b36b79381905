/*
 * Turns the run of romaji segments just before the LAYER1 cursor into hiragana segments by greedy
 * longest match against a table that a static block builds once. A spelling that could still grow
 * into a longer entry is left for later input; a doubled consonant or "tc" becomes small tsu, and
 * an n with no match becomes ん. The new segments replace the run through
 * ComposingText.replaceStrSegment, each with from/to pointing into LAYER0 so the two layers stay
 * aligned.
 */
package com.velrelor.mazec.converter.JAJP;

import com.velrelor.mazec.ComposingText;
import com.velrelor.mazec.StrSegment;
import com.velrelor.mazec.converter.LetterConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * ローマ字をひらがなに変換するクラス。
 * LAYER1 のカーソル直前に続く未変換のローマ字(小文字と - , . ')をひらがなに置き換える。
 * 続きの入力で別の文字になりうる綴り(末尾の n, ky など)はそのまま残す。
 */
public class Roman2KanaConverter implements LetterConverter {

	/**
	 * ローマ字とかなの対応表(ローマ字, かな の順)
	 */
	private static final String[] ROMAN_KANA_TABLE = {
		"a", "あ", "i", "い", "u", "う", "e", "え", "o", "お",
		"ka", "か", "ki", "き", "ku", "く", "ke", "け", "ko", "こ",
		"kya", "きゃ", "kyi", "きぃ", "kyu", "きゅ", "kye", "きぇ", "kyo", "きょ",
		"ga", "が", "gi", "ぎ", "gu", "ぐ", "ge", "げ", "go", "ご",
		"gya", "ぎゃ", "gyi", "ぎぃ", "gyu", "ぎゅ", "gye", "ぎぇ", "gyo", "ぎょ",
		"sa", "さ", "si", "し", "shi", "し", "su", "す", "se", "せ", "so", "そ",
		"sya", "しゃ", "syi", "しぃ", "syu", "しゅ", "sye", "しぇ", "syo", "しょ",
		"sha", "しゃ", "shu", "しゅ", "she", "しぇ", "sho", "しょ",
		"za", "ざ", "zi", "じ", "zu", "ず", "ze", "ぜ", "zo", "ぞ",
		"zya", "じゃ", "zyi", "じぃ", "zyu", "じゅ", "zye", "じぇ", "zyo", "じょ",
		"ja", "じゃ", "ji", "じ", "ju", "じゅ", "je", "じぇ", "jo", "じょ",
		"jya", "じゃ", "jyi", "じぃ", "jyu", "じゅ", "jye", "じぇ", "jyo", "じょ",
		"ta", "た", "ti", "ち", "chi", "ち", "tu", "つ", "tsu", "つ", "te", "て", "to", "と",
		"tya", "ちゃ", "tyi", "ちぃ", "tyu", "ちゅ", "tye", "ちぇ", "tyo", "ちょ",
		"cha", "ちゃ", "chu", "ちゅ", "che", "ちぇ", "cho", "ちょ",
		"tha", "てゃ", "thi", "てぃ", "thu", "てゅ", "the", "てぇ", "tho", "てょ",
		"da", "だ", "di", "ぢ", "du", "づ", "de", "で", "do", "ど",
		"dya", "ぢゃ", "dyi", "ぢぃ", "dyu", "ぢゅ", "dye", "ぢぇ", "dyo", "ぢょ",
		"dha", "でゃ", "dhi", "でぃ", "dhu", "でゅ", "dhe", "でぇ", "dho", "でょ",
		"na", "な", "ni", "に", "nu", "ぬ", "ne", "ね", "no", "の",
		"nya", "にゃ", "nyi", "にぃ", "nyu", "にゅ", "nye", "にぇ", "nyo", "にょ",
		"nn", "ん", "n'", "ん", "xn", "ん",
		"ha", "は", "hi", "ひ", "hu", "ふ", "fu", "ふ", "he", "へ", "ho", "ほ",
		"hya", "ひゃ", "hyi", "ひぃ", "hyu", "ひゅ", "hye", "ひぇ", "hyo", "ひょ",
		"fa", "ふぁ", "fi", "ふぃ", "fe", "ふぇ", "fo", "ふぉ",
		"ba", "ば", "bi", "び", "bu", "ぶ", "be", "べ", "bo", "ぼ",
		"bya", "びゃ", "byi", "びぃ", "byu", "びゅ", "bye", "びぇ", "byo", "びょ",
		"pa", "ぱ", "pi", "ぴ", "pu", "ぷ", "pe", "ぺ", "po", "ぽ",
		"pya", "ぴゃ", "pyi", "ぴぃ", "pyu", "ぴゅ", "pye", "ぴぇ", "pyo", "ぴょ",
		"ma", "ま", "mi", "み", "mu", "む", "me", "め", "mo", "も",
		"mya", "みゃ", "myi", "みぃ", "myu", "みゅ", "mye", "みぇ", "myo", "みょ",
		"ya", "や", "yi", "い", "yu", "ゆ", "ye", "いぇ", "yo", "よ",
		"ra", "ら", "ri", "り", "ru", "る", "re", "れ", "ro", "ろ",
		"rya", "りゃ", "ryi", "りぃ", "ryu", "りゅ", "rye", "りぇ", "ryo", "りょ",
		"wa", "わ", "wi", "うぃ", "wu", "う", "we", "うぇ", "wo", "を",
		"va", "ゔぁ", "vi", "ゔぃ", "vu", "ゔ", "ve", "ゔぇ", "vo", "ゔぉ",
		"xa", "ぁ", "xi", "ぃ", "xu", "ぅ", "xe", "ぇ", "xo", "ぉ",
		"la", "ぁ", "li", "ぃ", "lu", "ぅ", "le", "ぇ", "lo", "ぉ",
		"xya", "ゃ", "xyu", "ゅ", "xyo", "ょ", "lya", "ゃ", "lyu", "ゅ", "lyo", "ょ",
		"xtu", "っ", "xtsu", "っ", "ltu", "っ", "ltsu", "っ", "xwa", "ゎ", "lwa", "ゎ",
		"-", "ー", ",", "、", ".", "。",
	};

	/** ローマ字からかなへの表 */
	private static final HashMap<String, String> TABLE = new HashMap<String, String>();
	/** 表のローマ字の、途中までの綴り */
	private static final HashSet<String> PREFIXES = new HashSet<String>();
	/** 表のローマ字の最大長 */
	private static int sMaxLength = 0;

	static {
		// Steps by 2 because the table alternates a romaji spelling with its kana.
		for (int i = 0; i < ROMAN_KANA_TABLE.length; i += 2) {
			String roman = ROMAN_KANA_TABLE[i];
			TABLE.put(roman, ROMAN_KANA_TABLE[i + 1]);
			// Adds every proper prefix; "kya" adds "k" and "ky" but not "kya" itself.
			for (int n = 1; n < roman.length(); n++) {
				PREFIXES.add(roman.substring(0, n));
			}
			// The longest spellings, "xtsu" and "ltsu", make this 4.
			sMaxLength = Math.max(sMaxLength, roman.length());
		}
	}

	/**
	 * LAYER1 のカーソル直前の未変換ローマ字をひらがなにする。
	 *
	 * @param composingText 入力テキスト
	 * @return LAYER1 を書き換えたら true
	 */
	@Override
	public boolean convert(ComposingText composingText) {
		final int layer = ComposingText.LAYER1;
		int end = composingText.getCursor(layer);
		int start = end;
		// Scans left only over single-character romaji segments, so an already converted kana
		// segment ends the run.
		while (start > 0 && isRoman(composingText.getStrSegment(layer, start - 1).string)) {
			start--;
		}
		if (start == end) {
			return false;
		}
		String roman = composingText.toString(layer, start, end - 1);
		// Each run segment came from one LAYER0 character (from insertStrSegment or from the kept
		// characters below), so offset i in roman maps to LAYER0 position base + i.
		int base = composingText.getStrSegment(layer, start).from;

		ArrayList<StrSegment> segs = new ArrayList<StrSegment>();
		int len = roman.length();
		int i = 0;
		while (i < len) {
			String kana = null;
			int used = 0;
			// Longest first: for "kya" it tries "kya" before "ky" and "k"; the loop stops at the
			// first hit, leaving used equal to the matched length.
			for (int n = Math.min(sMaxLength, len - i); n > 0 && kana == null; n--) {
				kana = TABLE.get(roman.substring(i, i + n));
				used = n;
			}
			if (kana == null) {
				char c = roman.charAt(i);
				// 0 serves as the value past the end and never equals a letter.
				char next = (i + 1 < len) ? roman.charAt(i + 1) : 0;
				used = 1;
				// The whole remaining tail is tested: a trailing "ky" stays, and a trailing "n"
				// stays because it begins "na".
				if (PREFIXES.contains(roman.substring(i))) {
					// 続きの入力を待つ
					used = len - i;
				} else if (isConsonant(c) && (next == c || (c == 't' && next == 'c'))) {
					// For "kka", no entry matches "kka", "kk" or "k", and "kka" is no prefix, so
					// the first k becomes っ and "ka" then becomes か; "tchi" gives っ then ち.
					kana = "っ";
				} else if (c == 'n') {
					// For "nka", nothing matches and 'k' is not 'n', so n becomes ん and "ka"
					// follows.
					kana = "ん";
				}
			}
			if (kana == null) {
				// 変換しない文字は1文字ずつそのまま残す
				for (int k = 0; k < used; k++) {
					// Each kept character stays its own segment pointing at its own LAYER0
					// position, so a later call can pick it up again.
					segs.add(new StrSegment(roman.substring(i + k, i + k + 1), base + i + k, base + i + k));
				}
			} else {
				// かなの1文字目からローマ字を1文字ずつ割り当て、残りは最後のかなに割り当てる
				for (int k = 0; k < kana.length(); k++) {
					// "kya" at i = 0 gives き with from/to base..base and ゃ with base+1..base+2;
					// "shi" gives し covering base..base+2.
					int to = (k == kana.length() - 1) ? i + used - 1 : i + k;
					segs.add(new StrSegment(kana.substring(k, k + 1), base + i + k, base + to));
				}
			}
			i += used;
		}

		StringBuilder converted = new StringBuilder();
		for (StrSegment seg : segs) {
			converted.append(seg.string);
		}
		// If every character was kept as typed, the text is left untouched and false is returned.
		if (converted.toString().equals(roman)) {
			return false;
		}
		// replaceStrSegment also moves the cursor: 3 romaji segments replaced by 2 kana segments
		// shift it back by 1.
		composingText.replaceStrSegment(layer, start, end - 1, segs);
		return true;
	}

	/**
	 * 未変換のローマ字のセグメントか
	 */
	private static boolean isRoman(String str) {
		if (str.length() != 1) {
			return false;
		}
		char c = str.charAt(0);
		// Accepts lowercase letters plus - , . and the apostrophe that "n'" needs.
		return ('a' <= c && c <= 'z') || "-,.'".indexOf(c) >= 0;
	}

	/**
	 * 子音字か
	 */
	private static boolean isConsonant(char c) {
		// Any lowercase letter other than a vowel counts, including y and n.
		return 'a' <= c && c <= 'z' && "aiueo".indexOf(c) < 0;
	}
}
