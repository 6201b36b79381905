/*
 * Tests the dictionary wrapper over a system dictionary library and a writable dictionary file
 * that each test starts without. Words are added or learned, dictionaries are switched on with
 * frequency ranges, and searches are read out through the cursor that searchWord opens and
 * getNextWord advances.
 */
package com.velrelor.mazec.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrelor.mazec.MazecTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(MazecTestRunner.class)
public class MmjiDictionaryImplTest {

	private static final String WRITABLE = "/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic";

	private MmjiDictionaryImpl mDic;

	@Before
	public void setUp() {
		// Removing the writable file and its journal before opening keeps words learned or added
		// in an earlier run out of the order asserted below.
		new File(WRITABLE).delete();
		new File(WRITABLE + "-journal").delete();
		mDic = new MmjiDictionaryImpl("/data/data/com.velrelor.mazectabproduct/lib/libMazecJpnDic.so", WRITABLE);
	}

	@After
	public void tearDown() {
		mDic.close();
		// close is called twice, so the test passes only if a second close on the same object does
		// not throw.
		mDic.close();
		new File(WRITABLE).delete();
		new File(WRITABLE + "-journal").delete();
	}

	/**
	 * Runs one search and drains it into "candidate:frequency" strings in the order returned. The
	 * assertNull after the loop checks that the cursor stays exhausted and does not start over.
	 */
	private List<String> search(int operation, String key) {
		mDic.searchWord(operation, 0, key);
		List<String> result = new ArrayList<String>();
		for (MmjiWord w = mDic.getNextWord(); w != null; w = mDic.getNextWord()) {
			result.add(w.candidate + ":" + w.frequency);
		}
		assertNull(mDic.getNextWord());
		return result;
	}

	/** 学習辞書・ユーザー辞書・システム辞書の語が、設定された頻度の範囲で頻度順に並び、同じ語は上の1つだけ残る。設定のない辞書は引かない */
	@Test
	public void wordsComeInFrequencyOrderFromTheDictionariesSet() {
		assertEquals(0, mDic.addWordToUserDictionary(new MmjiWord("土師", "はし", mDic.getPOS(6))));
		assertEquals(0, mDic.learnWord(new MmjiWord("端", "はし", mDic.getPOS(6)), null));

		// Only the dictionary with index 0 is set here, so the user word 土師 is absent, and every
		// expected frequency lies within 100 to 400.
		mDic.setDictionary(0, 100, 400);
		assertEquals(Arrays.asList("橋:250", "箸:220", "端:190"), search(0, "はし"));
		mDic.setDictionary(0, 100, 1000);
		// Indices -1 and -2 get single-value ranges. In the next search the learned 端 lists at 600
		// and the user word 土師 at 500, and each word appears once.
		mDic.setDictionary(-1, 500, 500);
		mDic.setDictionary(-2, 600, 600);
		assertEquals(Arrays.asList("端:600", "橋:550", "土師:500", "箸:460"), search(1, "はし"));
		// Once clearDictionary has run, no dictionary is set, so the search yields an empty list.
		mDic.clearDictionary();
		assertEquals(Arrays.asList(), search(1, "かんじ"));
	}

	/** 空の語の登録、ない語の削除は -1。複数登録は1語でも失敗すれば -1 で、正しい語は登録される */
	@Test
	public void userDictionaryFailuresReturnMinusOne() {
		assertEquals(-1, mDic.addWordToUserDictionary(new MmjiWord("", "から")));
		assertEquals(-1, mDic.removeWordFromUserDictionary(new MmjiWord("空", "から")));
		// The array holds a valid word and one with an empty reading. The call returns -1, yet the
		// valid word is stored, as the count of 1 shows next.
		assertEquals(-1, mDic.addWordToUserDictionary(new MmjiWord[] {new MmjiWord("空", "から"), new MmjiWord("殻", "")}));
		assertEquals(1, mDic.getUserDictionaryWords().length);
		assertEquals(0, mDic.removeWordFromUserDictionary(new MmjiWord("空", "から")));
		assertEquals(0, mDic.getUserDictionaryWords().length);
	}
}
