/*
 * Checks that the composing text keeps its key layer (LAYER0) and kana layer (LAYER1) in step.
 * Keys are fed one at a time through the romaji converter, then kana are deleted around the
 * cursor, a key is typed at the cursor and the cursor is moved. After each step the test compares
 * both layers and the cursor.
 */
package com.velrelor.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrelor.mazec.converter.JAJP.Roman2KanaConverter;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MazecTestRunner.class)
public class ComposingTextTest {

	private final ComposingText mText = new ComposingText();
	private final Roman2KanaConverter mConverter = new Roman2KanaConverter();

	/**
	 * Each key goes into LAYER0 with LAYER1 as the target, and the converter runs after every key,
	 * as it would during typing.
	 */
	private void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			mText.insertStrSegment(ComposingText.LAYER0, ComposingText.LAYER1,
					new StrSegment(keys.substring(i, i + 1)));
			mConverter.convert(mText);
		}
	}

	/** かなを消すとその元のキーも消え、カーソル位置への入力は対応するキー位置に入る */
	@Test
	public void deletingAKanaDropsItsKeysAndInsertsFollowTheCursor() {
		// kanji gives three kana, か ん じ, so cursor 1 sits after か and the forward delete (true)
		// removes ん together with its key n.
		type("kanji");
		mText.setCursor(ComposingText.LAYER1, 1);
		assertTrue(mText.delete(ComposingText.LAYER1, true));
		assertEquals("かじ", mText.toString(ComposingText.LAYER1));
		assertEquals("kaji", mText.toString(ComposingText.LAYER0));
		assertEquals(1, mText.getCursor(ComposingText.LAYER1));

		// The backward delete removes か and its keys, leaving the cursor at 0. There a second
		// backward delete has nothing to remove and returns false.
		assertTrue(mText.delete(ComposingText.LAYER1, false));
		assertEquals("ji", mText.toString(ComposingText.LAYER0));
		assertFalse(mText.delete(ComposingText.LAYER1, false));

		// The key goes to the key position that matches kana cursor 0, so a lands in front of ji.
		type("a");
		assertEquals("あじ", mText.toString(ComposingText.LAYER1));
		assertEquals("aji", mText.toString(ComposingText.LAYER0));
		// The end index is inclusive, so cursor - 1 = 0 takes only the kana before the cursor.
		assertEquals("あ", mText.toString(ComposingText.LAYER1, 0, mText.getCursor(ComposingText.LAYER1) - 1));

		// A move of 5 from cursor 1 is clamped at the end, 2, and still counts as a move. One more
		// step from the end reports no move and leaves the cursor at 2.
		assertTrue(mText.moveCursor(ComposingText.LAYER1, 5));
		assertFalse(mText.moveCursor(ComposingText.LAYER1, 1));
		assertEquals(2, mText.getCursor(ComposingText.LAYER1));
	}
}
