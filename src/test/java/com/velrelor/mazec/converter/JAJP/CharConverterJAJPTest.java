/*
 * Checks the ordered candidate lists the Japanese character converter builds for katakana, spaced
 * Latin letters and a digit string.
 */
package com.velrelor.mazec.converter.JAJP;

import static org.junit.Assert.assertEquals;

import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.converter.MmjiWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(MazecTestRunner.class)
public class CharConverterJAJPTest {

	private static List<String> convert(CharConverterJAJP converter, String str) {
		// Only candidate strings are kept, in the order characterConvert added them.
		ArrayList<MmjiWord> cands = new ArrayList<MmjiWord>();
		converter.characterConvert(str, cands);
		List<String> result = new ArrayList<String>();
		for (MmjiWord word : cands) {
			result.add(word.candidate);
		}
		return result;
	}

	/** res/xml の文字変換表からかな・英字・数字の候補ができる(空白の項目を含む) */
	@Test
	public void characterCandidatesComeFromTheXmlMaps() {
		Robolectric.buildService(MazecIms.class).get();
		CharConverterJAJP converter = new CharConverterJAJP();

		assertEquals(Arrays.asList("かな"), convert(converter, "カナ"));
		// Order counts: the half-width upper-case form comes first and each form keeps its space,
		// full-width forms with a full-width space.
		assertEquals(Arrays.asList("A B", "ａ　ｂ", "Ａ　Ｂ"), convert(converter, "a b"));
		assertEquals(Arrays.asList("1,234", "１２３４", "１，２３４"), convert(converter, "1234"));
	}
}
