package com.velrelor.mazec.corrector;

import org.apache.commons.codec.language.DoubleMetaphone;

/**
 * Stand-in for the third-party Metaphone3 phonetic encoder, which can't be had. It keeps only the
 * members MMJPhonologicalCorrector calls and hands the encoding on to commons-codec's
 * DoubleMetaphone (primary code). Double Metaphone has no "exact" mode, so SetEncodeExact does
 * nothing.
 */
public class Metaphone3 {
	private final DoubleMetaphone mEncoder = new DoubleMetaphone();
	private String mWord = "";
	private String mMetaph = "";

	public void SetEncodeExact(boolean encodeExact) {
		// Double Metaphone has no exact mode; its codes are used as they are.
	}

	public void SetKeyLength(int keyLength) {
		mEncoder.setMaxCodeLen(keyLength);
	}

	public void SetWord(String word) {
		mWord = word;
	}

	public void Encode() {
		String code = mEncoder.doubleMetaphone(mWord);
		mMetaph = (code == null) ? "" : code;
	}

	public String GetMetaph() {
		return mMetaph;
	}
}
