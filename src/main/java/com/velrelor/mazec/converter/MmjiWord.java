package com.velrelor.mazec.converter;

/**
 * MmjiWord class
 */
public class MmjiWord {

	/**
	 * before conversion
	 */
	public final static int WORD_TYPE_NONE = 0;
	/**
	 * input value
	 */
	public final static int WORD_TYPE_INPUT = 1;
	/**
	 * word that is converted
	 */
	public final static int WORD_TYPE_CONVERSION = 2;
	/**
	 * word that is predicted
	 */
	public final static int WORD_TYPE_PREDICTION = 3;
	/**
	 * word that is correct of wrong writing
	 */
	public final static int WORD_TYPE_CORRECTION = 4;
	/**
	 * character candidate
	 */
	public final static int WORD_TYPE_CHARACTER = 5;

	/**
	 * dictionary ID
	 */
	public int id;
	/**
	 * conversion candidate
	 */
	public String candidate;
	/**
	 * key input string
	 */
	public String stroke;
	/**
	 * part of speech
	 */
	public MmjiPOS partOfSpeech;
	/**
	 * goodness degree
	 */
	public int frequency;
	/**
	 * candidate attribute
	 */
	public int attribute;
	/**
	 * word class of this object(conversion/prediction/correction)
	 */
	public int wordType = WORD_TYPE_NONE;

	/**
	 * Every field is non-null after this: empty strings, id 0 and a fresh MmjiPOS.
	 */
	public MmjiWord() {
		this(0, "", "", new MmjiPOS(), 0, 0);
	}

	/**
	 * Constructor
	 *
	 * @param candidate  MmjiWord#candidate
	 * @param stroke MmjiWord#stroke
	 */
	public MmjiWord(String candidate, String stroke) {
		// Each shorter constructor creates its own MmjiPOS and leaves unspecified numbers at 0.
		this(0, candidate, stroke, new MmjiPOS(), 0, 0);
	}

	/**
	 * Constructor
	 *
	 * @param candidate  MmjiWord#candidate
	 * @param stroke MmjiWord#stroke
	 * @param frequency   MmjiWord#frequency
	 */
	public MmjiWord(String candidate, String stroke, int frequency) {
		this(0, candidate, stroke, new MmjiPOS(), frequency, 0);
	}

	/**
	 * Constructor
	 * @param candidate MmjiWord#candidate
	 * @param stroke MmjiWord#stroke
	 * @param partOfSpeech MmjiWord#partOfSpeech
	 */
	public MmjiWord(String candidate, String stroke, MmjiPOS partOfSpeech) {
		this(0, candidate, stroke, partOfSpeech, 0, 0);
	}

	/**
	 * Constructor
	 * @param candidate MmjiWord#candidate
	 * @param stroke MmjiWord#stroke
	 * @param partOfSpeech MmjiWord#partOfSpeech
	 * @param frequency MmjiWord#frequency
	 */
	public MmjiWord(String candidate, String stroke, MmjiPOS partOfSpeech, int frequency) {
		this(0, candidate, stroke, partOfSpeech, frequency, 0);
	}

	/**
	 * Constructor
	 *
	 * @param id           MmjiWord#id
	 * @param candidate      MmjiWord#candidate
	 * @param stroke     MmjiWord#stroke
	 * @param partOfSpeech MmjiWord#partOfSpeech
	 * @param frequency   MmjiWord#frequency
	 */
	public MmjiWord(int id, String candidate, String stroke, MmjiPOS partOfSpeech, int frequency) {
		this(id, candidate, stroke, partOfSpeech, frequency, 0);
	}

	/**
	 * Constructor
	 *
	 * @param id           MmjiWord#id
	 * @param candidate      MmjiWord#candidate
	 * @param stroke     MmjiWord#stroke
	 * @param partOfSpeech MmjiWord#partOfSpeech
	 * @param frequency   MmjiWord#frequency
	 * @param attribute    MmjiWord#attribute
	 */
	public MmjiWord(int id, String candidate, String stroke, MmjiPOS partOfSpeech, int frequency, int attribute) {
		// References are stored as given, not copied. wordType stays WORD_TYPE_NONE until
		// ConvertResult assigns one.
		this.id = id;
		this.candidate = candidate;
		this.stroke = stroke;
		this.frequency = frequency;
		this.partOfSpeech = partOfSpeech;
		this.attribute = attribute;
	}
}
