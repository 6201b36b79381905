/*
 * Runs the start path end to end with the strokes for 一 and 二 and expects 一二 in the editor and an
 * image of the input view.
 */
package com.velrelor.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

@RunWith(MazecTestRunner.class)
public class MazecStartTest {

	/** 起動: 書いた一と二が認識・変換され、最初の変換候補がエディタに入り、入力ビューの画像が残る */
	@Test
	public void writtenCharactersReachTheEditor() throws Exception {
		File png = new File("target/mazec-start-test.png");
		// Deleting the old image first makes the length check prove this run wrote it.
		png.delete();
		String text = MazecStart.run(new ImeHost(), MazecStart.readStrokes(new File("src/test/resources/strokes/ichi_ni.txt")), png);
		assertEquals("一二", text);
		assertTrue(png.length() > 0);
	}
}
