/*
 * Checks an MmjiDictionary for a reading: existsInDictionary requires the first returned word's
 * candidate to equal the reading exactly, while matchesInDictionary accepts any returned word.
 * Both first clear the dictionary and reset it to one fixed set of five dictionary settings, so
 * any configuration a caller had placed on dic is replaced. A null reading or dictionary returns
 * false.
 */
package com.velrelor.mazec.corrector;

import com.velrelor.mazec.converter.MmjiDictionary;
import com.velrelor.mazec.converter.MmjiWord;

/**
 * スペル補正用の共通メソッドを提供するユーティリティクラス。
 *
 */
public class MMJSpellCorrectionUtil {

	/**
	 *	文字列と一致する候補が辞書に存在するかを確認する
	 */
	public static boolean existsInDictionary(MmjiDictionary dic, String yomi) {

		if( yomi == null || dic == null ) return false;

		dic.clearDictionary();
		dic.clearApproxPattern();

		dic.setDictionary(0, 400, 550);
		dic.setDictionary(1, 400, 550);
		dic.setDictionary(2, 400, 550);
		dic.setDictionary(-2, 600, 600);
		dic.setDictionary(-1, 500, 500);

		dic.searchWord(0, 0, yomi);
		MmjiWord word =dic.getNextWord();

		// Only the first returned word is compared; an exact match returned later is not seen.
		if( word != null && yomi.equals(word.candidate)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 *	辞書に前方一致する形跡があるかを調べる。
	 */
	public static boolean matchesInDictionary(MmjiDictionary dic, String yomi) {

		if( yomi == null || dic == null ) return false;

		dic.clearDictionary();
		dic.clearApproxPattern();

		dic.setDictionary(0, 400, 550);
		dic.setDictionary(1, 400, 550);
		dic.setDictionary(2, 400, 550);
		dic.setDictionary(-2, 600, 600);
		dic.setDictionary(-1, 500, 500);

		// The setup matches existsInDictionary; only the first searchWord argument differs.
		dic.searchWord(1, 0, yomi);
		if(dic.getNextWord() != null){
			return true;
		}else{
			return false;
		}
	}
}
