/*
 * Suggests spelling corrections for a lowercase word. It treats each typed key as possibly meant
 * for another key and grows whole-word candidates one letter at a time. corrections first asks
 * keyValues, for each distinct character, which letters that key may stand for and with what
 * weight. Those weights come from the orientation's key table held in the keyTable field, so
 * corrections must set that field before calling keyValues. It then scores letter pairs for each
 * adjacent character pair in bigramProbabilities and chains them into candidates as long as the
 * input. Candidates close in edit distance and found in the dictionary are scored and returned.
 */
package com.velrelor.mazec.corrector;

import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.converter.MmjiDictionary;

import java.util.HashMap;
import java.util.Set;

public class MMJBigramProbabilityCorrector extends MMJDictionaryAccessCorrector {
	/**
	 * Cap on partial candidates kept per step; a step stops adding as soon as the result count
	 * passes it.
	 */
	private static final int DEFAULT_MAX_RESULT_COUNT = 96;

	/**
	 * A letter pair survives only if its scaled table weight is above this. For t then h the
	 * weight is 0.49, so a front score of 40 gives (int)19.6 = 19 and passes, while 35 gives
	 * (int)17.15 = 17 and is dropped.
	 */
	private static final int DEFAULT_THRESHOLD = 17;
	
	private static final String UNREGISTERED_TABLE_NAME = "unregistered";
	
	/**
	 * Set at the start of every corrections call. Rows are indexed by typed key (letters first,
	 * digits after ALPHABET_LETTER_COUNT) and columns by candidate letter.
	 */
	private int[][] keyTable = null;
	
	/**
	 * Letter-pair weights: the row is the earlier letter and the column the following letter, both
	 * a to z in order, so [19][7] is t followed by h. A 0.00 entry times any score is 0, so that
	 * pair never passes the threshold.
	 */
	private static double BIGRAM_PROBABILITY[][] = new double[][] {
					{0.03,	0.35,	0.53,	0.34,	0.18,	0.09,	0.28,	0.10,	0.25,	0.02,	0.15,	1.17,	0.45,	1.62,	0.02,    0.26,    0.01,    1.23,    0.59,    1.10,	0.28,   0.16,    0.08,    0.04,    0.15,    0.08}, // a
					{0.38,	0.06,	0.01,	0.01,	0.43,	0.00,	0.00,	0.01,	0.27,	0.01,	0.00,	0.30,	0.01,    0.01,    0.29,    0.00,    0.00,    0.26,    0.04,    0.01,	0.20,   0.00,    0.00,    0.00,    0.04,    0.00}, // b
					{0.66,	0.00,	0.11,	0.01,	0.41,	0.00,	0.01,	0.81,	0.33,	0.00,	0.36,	0.16,    0.01,    0.01,    0.69,    0.00,    0.01,    0.23,    0.03,    0.24,	0.21,   0.00,    0.00,    0.00,    0.09,    0.03}, // c
					{0.36,	0.02,	0.01,	0.07,	0.80,	0.01,	0.04,	0.02,	0.55,	0.01,	0.00,	0.09,	0.02,	 0.03,	 0.31,	  0.01,	   0.00,	0.16,	 0.06,	  0.03,	0.13,	0.01,	0.02,	  0.00,	  0.06,	   0.01}, // d
					{0.47,	0.13,	0.37,	0.70,	0.25,	0.12,	0.16,	0.08,	0.25,	0.02,	0.07,	0.90,	 0.36,	 1.37,	 0.12,	  0.21,	   0.02,    2.38,	 1.20,	  0.59,	0.12,	0.14,	0.10,	  0.13,	  0.21,	   0.05}, // e
					{0.15,	0.00,	0.00,	0.00,	0.20,	0.14,	0.00,	0.00,	0.21,	0.00,	0.00,	0.13,	 0.00,	 0.00,	 0.17,	  0.00,	   0.00,	0.12,	 0.01,	  0.04,	0.11,	0.00,	0.00,	  0.00,	  0.02,	   0.00}, // f
					{0.31,	0.01,	0.00,	0.01,	0.47,	0.01,	0.08,	0.13,	0.24,	0.00,	0.00,	0.18,	 0.02,	 0.08,	 0.20,	  0.00,	   0.00,	0.25,	 0.04,	  0.02,	0.15,	0.00,	0.01,	  0.00,	  0.05,	   0.00}, // g
					{0.63,	0.01,	0.01,	0.01,	0.66,	0.01,	0.00,	0.01,	0.44,	0.00,	0.01,	0.09,	 0.05,	 0.06,	 0.46,    0.00,    0.00,	0.13,	 0.02,	  0.08,	0.14,   0.00,    0.02,    0.00,    0.18,    0.00}, // h
					{0.57,	0.14,	0.94,	0.39,	0.51,	0.14,	0.25,	0.02,	0.02,    0.01,	0.10,	0.60,	 0.28,	 1.89,	 0.57,	  0.16,	   0.02,	0.25,	 0.98,	  0.66,	0.07,   0.22,    0.01,    0.02,	  0.01,    0.18}, // i
					{0.08,	0.00,	0.00,	0.00,	0.06,	0.00,	0.00,	0.00,	0.02,	0.00,	0.00,	0.00,	 0.00,	 0.00,	 0.05,	  0.00,	   0.00,	0.00,	 0.00,	  0.00,	0.05,   0.00,	0.00,	  0.00,	  0.00,	   0.00}, // j
					{0.20,	0.01,	0.00,	0.00,	0.36,	0.01,	0.00,	0.03,	0.28,	0.00,	0.01,	0.07,	 0.02,	 0.03,	 0.14,	  0.00,	   0.00,	0.05,	 0.05,	  0.01,	0.06,	0.00,	0.01,	  0.00,	  0.05,	   0.00}, // k
					{0.95,	0.05,	0.05,	0.14,	1.23,	0.04,	0.03,	0.02,	1.01,	0.00,	0.05,	0.79,	 0.08,	 0.03,	 0.61,	  0.04,	   0.00,	0.01,	 0.10,	  0.14,	0.23,	0.05,	0.01,	  0.00,	  0.44,	   0.01}, // l
					{0.85,	0.14,	0.10,	0.00,	0.61,	0.01,	0.00,	0.00,	0.49,	0.00,	0.01,	0.02,	 0.13,	 0.02,	 0.41,	  0.20,	   0.00,	0.01,	 0.04,	  0.00,	0.16,	0.00,	0.00,	  0.00,	  0.08,	   0.00}, // m
					{0.62,	0.07,	0.32,	0.53,	1.06,	0.08,	0.81,	0.05,	0.63,	0.02,	0.11,	0.04,	 0.03,	 0.22,	 0.53,	  0.03,	   0.01,	0.03,	 0.38,	  0.74,	0.11,	0.04,	0.02,	  0.00,	  0.07,	   0.05}, // n
					{0.10,	0.15,	0.30,	0.22,	0.12,	0.08,	0.25,	0.06,	0.13,	0.01,	0.07,	0.62,	 0.44,	 1.39,	 0.22,	  0.35,	   0.01,	0.92,	 0.50,	  0.37,	0.47,	0.15,	0.20,	  0.06,	  0.05,	   0.04}, // o
					{0.38,	0.00,	0.00,	0.00,	0.49,	0.01,	0.00,	0.32,	0.30,	0.00,	0.01,	0.18,	 0.01,	 0.01,	 0.34,	  0.13,	   0.00,	0.33,	 0.09,	  0.10,	0.11,	0.00,	0.00,	  0.00,	  0.05,	   0.00}, // p
					{0.00,	0.00,	0.00,	0.00,	0.00,	0.00,	0.00,	0.00,	0.00,	0.00,	0.00,	0.00,	 0.00,	 0.00,	 0.00,	  0.00,	   0.00,	0.00,	 0.00,	  0.00,	0.17,	0.00,   0.00,	  0.00,	  0.00,	   0.00}, // q
					{1.14,	0.10,	0.15,	0.24,	1.16,	0.05,	0.17,	0.06,	1.08,	0.01,	0.09,	0.11,	 0.19,	 0.18,	 0.95,	  0.08,	   0.01,	0.24,	 0.25,	  0.36,	0.25,	0.06,	0.03,	  0.00,	  0.23,	   0.02}, // r
					{0.38,	0.04,	0.38,	0.01,	0.68,	0.02,	0.01,	0.40,	0.53,	0.00,	0.18,	0.13,	 0.17,	 0.08,	 0.35,	  0.23,	   0.03,	0.01,	 0.57,	  1.05,	0.24,	0.01,	0.06,	  0.00,	  0.08,	   0.02}, // s
					{0.67,	0.01,	0.06,	0.00,	1.22,	0.02,	0.01,	0.49,	1.22,	0.00,	0.01,	0.10,	 0.04,	 0.03,	 0.67,	  0.01,	   0.00,	0.57,	 0.12,	  0.34,	0.22,	0.00,	0.03,	  0.00,	  0.19,	   0.08}, // t
					{0.12,	0.13,	0.17,	0.12,	0.17,	0.04,	0.11,	0.02,	0.14,	0.01,	0.03,	0.40,	 0.28,	 0.48,	 0.03,	  0.11,	   0.00,	0.48,	 0.57,	  0.26,	0.00,	0.02,	0.00,	  0.02,	  0.01,	   0.02}, // u
					{0.25,	0.00,	0.00,	0.00,	0.48,	0.00,	0.00,	0.00,	0.30,	0.00,	0.00,	0.01,	 0.00,	 0.00,	 0.09,	  0.00,	   0.00,	0.01,	 0.00,	  0.00,	0.01,	0.00,	0.00,	  0.00,	  0.01,	   0.00}, // v
					{0.21,	0.01,	0.00,	0.01,	0.18,	0.00,	0.00,	0.05,	0.17,	0.00,	0.01,	0.02,	 0.00,	 0.03,	 0.12,	  0.00,	   0.00,	0.02,	 0.05,	  0.00,	0.01,	0.00,	0.00,	  0.00,	  0.01,	   0.00}, // w
					{0.03,	0.00,	0.02,	0.00,	0.03,	0.00,	0.00,	0.01,	0.06,	0.00,	0.00,	0.00,	 0.00,	 0.00,	 0.02,	  0.02,	   0.00,	0.00,	 0.00,	  0.03,	0.01,	0.00,	0.00,	  0.00,	  0.02,	   0.00}, // x
					{0.09,	0.02,	0.07,	0.04,	0.09,	0.01,	0.02,	0.01,	0.03,	0.00,	0.01,	0.10,	 0.07,	 0.09,	 0.06,	  0.08,	   0.00,	0.05,	 0.10,	  0.07,	0.01,	0.00,	0.01,	  0.01,	  0.00,	   0.01}, // y
					{0.13,	0.00,	0.00,	0.00,	0.19,	0.00,	0.00,	0.01,	0.10,	0.00,	0.01,	0.01,	 0.01,	 0.00,	 0.07,	  0.00,	   0.00,	0.00,	 0.00,	  0.00,	0.02,	0.00,	0.00,	  0.00,	  0.03,	   0.04}  // z
	};
	
	public MMJBigramProbabilityCorrector() {
		super(null);
	}

	public MMJBigramProbabilityCorrector(final MmjiDictionary dictionary) {
		super(dictionary);
	}

	@Override
	public MMJSpellCorrectionResult corrections(final String text) {
		// Initialization
		MMJSpellCorrectionResult results = new MMJSpellCorrectionResult();
		// Null or empty input returns an empty result before the key table is read.
		if((text == null) || (text.length() == 0)) {
			return results;
		}

		// 画面の向きに応じたキーテーブルを選ぶ
		keyTable = MMJTypoTable.getKeyTable(MazecIms.getInstance().isLandscapeMode());

		// [text]から単語中の各文字ごととの依存確率表の計算
		char[] chars = text.toCharArray();
		int length = text.length();
		String c;
		HashMap<String, MMJSpellCorrectionResult> keys = new HashMap<String, MMJSpellCorrectionResult>();
		// Each distinct character is looked up once. Characters other than a-z and 0-9 get null
		// and stay out of the map, and any pair containing one yields no bigrams later.
		for(int i = 0; i < length; i++) {
			c = String.valueOf(chars[i]);
			Set<String> keySet = keys.keySet();
			if(!keySet.contains(c)) {
				MMJSpellCorrectionResult result = keyValues(chars[i]);
				if(result != null) {
					keys.put(c, result);
				}
			}
		}

		// [text]の各文字の尤もらしさを計算
		MMJSpellCorrectionResult currentKeys = keys.get(String.valueOf(chars[0]));	// 最初の文字
		// A first character outside a-z and 0-9 has no keys, so no candidate can start.
		if(currentKeys == null) {
			return results;
		}
		// Each step extends kept candidates by one letter, so every final candidate has the
		// input's length. A one-character input skips the loop and keeps the per-key letters. If a
		// pair yields no bigrams, temp is empty and every later step stays empty.
		for(int i = 1; i < length; i++) {
			MMJSpellCorrectionResult bigramProb = bigramProbabilities(chars[i - 1], chars[i], keys);
			String[] sortedKeys = bigramProb.getCorrections();
			String[] sortedCurrentKeys = currentKeys.getCorrections();
			MMJSpellCorrectionResult temp = new MMJSpellCorrectionResult();
			boolean limitReached = false;
			for(String candidate: sortedCurrentKeys) {
				for(String bigram: sortedKeys) {
					// A bigram joins a candidate only when its first letter equals the candidate's
					// last letter. For example, candidate "th" and bigram "he" give "the", scored
					// as the candidate score plus the bigram score.
					char c1 = candidate.charAt(candidate.length() - 1);
					char c2 = bigram.charAt(0);
					if(c1 == c2) {
						String key = candidate + String.valueOf(bigram.charAt(1));
						int prob = currentKeys.getScore(candidate) + bigramProb.getScore(bigram);
						temp.add(key, prob);
						// Both loops end once more than DEFAULT_MAX_RESULT_COUNT entries are held,
						// so the order from getCorrections decides which candidates survive.
						if(temp.getCount() > DEFAULT_MAX_RESULT_COUNT) {
							limitReached = true;
							break;
						}
					}
				}
				if(limitReached) {
					break;
				}
			}
			currentKeys = temp;	// to next bigrams
		}

		MMJSimilarityCalculator calc = new MMJSimilarityCalculator();
		for(String key: currentKeys.getCorrections()) {
			// Skip the candidate identical to the input
			if(!text.equals(key)) {
				int distance = calc.levenshteinDistance(text, key);
				// Keeps candidates within half the input length in edits: for a 5-letter input,
				// distance 2 passes (5 >= 4) but distance 3 fails (5 < 6).
				if(length >= distance * 2) {
					if(MMJSpellCorrectionUtil.existsInDictionary(dictionary, key)) {
						// Closer candidates get a larger bonus by integer division on top of their
						// path score: distance 1 adds 100, 2 adds 50, 3 adds 33.
						int value = 100 / distance;
						value += currentKeys.getScore(key);
						results.add(key, value);
					}
				}
			}
		}
		
		results.normalize();
		
		return results;
	}
	
	/**
	 * Pairs every candidate letter for back with every candidate letter for front. A pair is kept
	 * when its table weight times the front letter's score exceeds DEFAULT_THRESHOLD, and it is
	 * scored as the back letter's score plus that product. If either character is outside a-z and
	 * 0-9, the result is empty.
	 */
	private MMJSpellCorrectionResult bigramProbabilities(char back, char front, HashMap<String, MMJSpellCorrectionResult> keys) {
		MMJSpellCorrectionResult results = new MMJSpellCorrectionResult();
		if((back >= 'a' && back <= 'z') || (back >= '0' && back <= '9')) {
			if((front >= 'a' && front <= 'z') || (front >= '0' && front <= '9')) {
				MMJSpellCorrectionResult backValues = keys.get(String.valueOf(back));
				MMJSpellCorrectionResult frontValues = keys.get(String.valueOf(front));
				for(String backString: backValues.getCorrections()) {
					char backLetter = backString.charAt(0);
					int backIndex = backLetter - 'a';
					for(String frontString: frontValues.getCorrections()) {
						int numF = frontValues.getScore(frontString);
						char frontLetter = frontString.charAt(0);
						int frontIndex = frontLetter - 'a';
						if((backIndex >= 0 && backIndex <= 26) && (frontIndex >= 0 && frontIndex <= 26)) {
							int bp = (int)(BIGRAM_PROBABILITY[backIndex][frontIndex] * numF);
							if(bp > DEFAULT_THRESHOLD) {
								int valueS = backValues.getScore(backString) + bp;
								String keyS = backString + frontString;
								results.add(keyS, valueS);
							}
						}
					}
				}
			}
		}
		return results;		
	}
	
	/**
	 * Returns the letters a typed character may stand for, each with its positive weight from
	 * keyTable. Zero or negative weights are left out. Any character other than a-z and 0-9,
	 * uppercase included, gets null.
	 */
	private MMJSpellCorrectionResult keyValues(char c) {
		MMJSpellCorrectionResult results = null;
		// Check
		if((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
			int key;
			if(c >= 'a' && c <= 'z') { // std a-z
				key = c - 'a';
			} else {
				// Digit rows follow the letter rows, so '0' uses row ALPHABET_LETTER_COUNT.
				key = c - '0' + MMJTypoTable.ALPHABET_LETTER_COUNT;	// 0-9
			}
			results = new MMJSpellCorrectionResult();
			for(int i = 0; i < MMJTypoTable.ALPHABET_LETTER_COUNT; i++) {
				int value = keyTable[key][i];
				if(value > 0) {
					String keyS = String.valueOf(((char)('a' + i)));
					results.add(keyS, value);
				}
			}
		}
		return results;
	}
	
}
