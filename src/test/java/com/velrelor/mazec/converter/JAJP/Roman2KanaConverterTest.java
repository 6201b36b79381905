/*
 * Checks romaji-to-hiragana conversion fed the way the soft keyboard feeds it, with doubled
 * consonants, both ways of writing ん and a trailing n left as typed.
 */
package com.velrelor.mazec.converter.JAJP;

import static org.junit.Assert.assertEquals;

import com.velrelor.mazec.ComposingText;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.StrSegment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MazecTestRunner.class)
public class Roman2KanaConverterTest {

	/** ソフトキーボードと同じく1キーずつ挿入しては変換した LAYER1 */
	private static String type(String keys) {
		ComposingText text = new ComposingText();
		Roman2KanaConverter converter = new Roman2KanaConverter();
		// Each key is inserted from layer 0 into layer 1 and converted before the next one, so in
		// kan the final n is still an unconverted letter after the last key.
		for (int i = 0; i < keys.length(); i++) {
			text.insertStrSegment(ComposingText.LAYER0, ComposingText.LAYER1,
					new StrSegment(keys.substring(i, i + 1)));
			converter.convert(text);
		}
		return text.toString(ComposingText.LAYER1);
	}

	@Test
	public void romajiTypedKeyByKeyBecomesHiragana() {
		assertEquals("かんじ", type("kanji"));
		assertEquals("っか", type("kka"));
		assertEquals("ん", type("nn"));
		assertEquals("ん", type("n'"));
		assertEquals("しちつきゃ", type("shichitsukya"));
		assertEquals("かn", type("kan"));
	}
}
