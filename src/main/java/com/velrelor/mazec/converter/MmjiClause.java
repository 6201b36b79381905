package com.velrelor.mazec.converter;

/**
 * A clause made from a stem word, optionally followed by one more word, fzk.
 */
public class MmjiClause extends MmjiWord {
	/**
	 * このオブジェクトを初期化します。
	 *
	 * @param candidate  MmjiWord#candidate
	 * @param stroke MmjiWord#stroke
	 */
	public MmjiClause(String candidate, String stroke) {
		super(candidate, stroke);
	}

	/**
	 * このオブジェクトを初期化します。
	 *
	 * @param candidate      MmjiWord#candidate
	 * @param stroke     MmjiWord#stroke
	 * @param partOfSpeech MmjiWord#partOfSpeech
	 * @param frequency   MmjiWord#frequency
	 */
	public MmjiClause(String candidate, String stroke, MmjiPOS partOfSpeech, int frequency) {
		super(candidate, stroke, partOfSpeech, frequency);
	}

	/**
	 *
	 * @param stroke str
	 * @param stem stem
	 */
	public MmjiClause(String stroke, MmjiWord stem) {
		// Text, id, part of speech and frequency come from the stem, but the stroke is the
		// argument; attribute 0.
		super(stem.id, stem.candidate, stroke, stem.partOfSpeech, stem.frequency, 0);
	}

	/**
	 *
	 * @param stroke str
	 * @param stem stem
	 * @param fzk fzk
	 */
	public MmjiClause(String stroke, MmjiWord stem, MmjiWord fzk) {
		// Joins the stem and fzk text. Left connection comes from the stem and right from fzk;
		// frequency comes from the stem only; attribute 1.
		super(stem.id, stem.candidate + fzk.candidate, stroke,
				new MmjiPOS(stem.partOfSpeech.left, fzk.partOfSpeech.right),
				stem.frequency, 1);
	}
}
