/*
 * Base for correctors that check candidates against an MmjiDictionary, which finalize closes and
 * releases. These correctors report that compound words cannot be corrected.
 */
package com.velrelor.mazec.corrector;

import com.velrelor.mazec.converter.MmjiDictionary;

public abstract class MMJDictionaryAccessCorrector implements MMJSpellCorrectionMethod {
	protected MmjiDictionary dictionary = null;

	public MMJDictionaryAccessCorrector(final MmjiDictionary dict) {
		dictionary = dict;
	}

	@Override
	public boolean canCorrectCompound() {
		return false;
	}

	@Override
	public void finalize() {
		if(dictionary != null) {
			dictionary.close();
			dictionary = null;
		}
	}
	
	public MmjiDictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(MmjiDictionary dictionary) {
		this.dictionary = dictionary;
	}
}
