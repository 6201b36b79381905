/*
 * Produces display variants of an input stroke: lowercase, title case, uppercase, and for numeric
 * input the plain number and a comma-grouped number. Each variant is paired with the stroke as its
 * reading. mWorkSet drops duplicates, and mWorkBuffer is reused scratch space, so an instance
 * holds state between calls.
 */
package com.velrelor.mazec.converter;

import java.util.ArrayList;
import java.util.HashSet;

/********************************************
 * 文字装飾を施すクラス。
 ********************************************/
public class CharConverter {

	private HashSet<String> mWorkSet;
	private StringBuilder mWorkBuffer;
	
	public CharConverter() {
		mWorkSet = new HashSet<String>();
		mWorkBuffer = new StringBuilder();
	}

	/**
	 * 入力された文字列をもとにする文字変換候補群を生成します。
	 * 大文字小文字変換、数値の3ケタ区切り変換。
	 * @param stroke
	 * @param candsArray
	 */
	public void characterConvert(String stroke, ArrayList<MmjiWord> candsArray) {
		mWorkSet.clear();
		candsArray.clear();
		// Seeding the set with the stroke drops any variant identical to the input. "abc" yields
		// only "Abc" and "ABC".
		mWorkSet.add(stroke);
		if (stroke.length() > 0) {
			createAlphaCandidates(stroke, mWorkSet, candsArray);
			createNumberCandidates(stroke, mWorkSet, candsArray);
		}
	}
	
	private void createAlphaCandidates(String stroke, HashSet<String> workSet, ArrayList<MmjiWord> candsArray) {
		// 小文字候補を追加。
		final String hankakuAlphaLower = stroke.toLowerCase();
		addCandidate(hankakuAlphaLower, stroke, workSet, candsArray);

		// すべての単語の最初の文字が大文字の候補を追加。
		mWorkBuffer.setLength(0);
		// Capitalizes the first character and every character right after a space, so "hello
		// world" becomes "Hello World". Tabs do not start a new word here.
		int len = hankakuAlphaLower.length();
		boolean addWordFirst = true;
		for (int i = 0; i < len; i++) {
			char c = hankakuAlphaLower.charAt(i);
			
			if (addWordFirst) {
				mWorkBuffer.append(Character.toUpperCase(c));
			} else {
				mWorkBuffer.append(c);
			}

			if (c == ' ') {
				addWordFirst = true;
			} else {
				addWordFirst = false;
			}
		}
		addCandidate(mWorkBuffer.toString(), stroke, workSet, candsArray);

		// すべての文字が大文字の候補を追加。
		final String hankakuAlphaUpper = stroke.toUpperCase();
		addCandidate(hankakuAlphaUpper, stroke, workSet, candsArray);
	}

	private void createNumberCandidates(String stroke, HashSet<String> workSet, ArrayList<MmjiWord> candsArray) {
		try {
			// Non-numeric input, or a value outside the long range, throws and is ignored, so no
			// number candidates are added. "1234567" adds only "1,234,567", because the plain form
			// equals the stroke. "0012" adds "12", and the grouped "12" is dropped as a duplicate.
			long value = Long.parseLong(stroke);

			// 半角数字候補を追加。
			String hankakuNumber = Long.toString(value);
			addCandidate(hankakuNumber, stroke, workSet, candsArray);

			// 3ケタ区切りの候補を追加。
			String hankakuNumberComma = String.format("%1$,d", value);
			// The grouping separator comes from String.format's default locale.
			addCandidate(hankakuNumberComma, stroke, workSet, candsArray);
		} catch (NumberFormatException ex) {
			// 何もしない。
		}
	}
	
	/**
	 * Returns false for null or an already-seen variant. When the variant and the stroke split on
	 * spaces or tabs into the same number of pieces, more than one, each piece becomes a clause
	 * paired with the reading at the same index. The clauses are chained into a space-joined
	 * MmjiSentence, and empty pieces are skipped. Otherwise a single MmjiWord is made.
	 */
	private boolean addCandidate(String cand, String stroke, HashSet<String> workSet, ArrayList<MmjiWord> candsArray) {
    	boolean result = true;
		if (cand == null || workSet.contains(cand)) {
			return false;
		}
		
		MmjiWord newCand;
		final String[] words = cand.split("[ \\t]+");
		final String[] reads = stroke.split("[ \\t]+");
		final int zc = words.length;
		if (zc > 1 && zc == reads.length) {
			MmjiSentence sentence = null;
			for (int i = 0; i < zc; i++) {
				String word = words[i];
				if (word.length() != 0) {
					String read = reads[i];
					sentence = MmjiSentence.getMmjiSentence(sentence, new MmjiClause(word, read), " ");
				}
			}
			newCand = sentence;
		} else {
			newCand = new MmjiWord(cand, stroke);
		}

		workSet.add(cand);
		candsArray.add(newCand);
		return result;
	}

}
