/*
 * Tests the Japanese conversion engine directly. It covers prediction and conversion of readings,
 * sentence splitting into clauses, the two listing orders, learning from commits including
 * next-word prediction, and the user dictionary. Each test installs an IME service instance and
 * gets a fresh engine over deleted dictionary files. Afterwards the engine is closed and the files
 * are deleted again. Results are compared as candidate strings.
 */
package com.velrelor.mazec.converter.JAJP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.converter.MmjiSentence;
import com.velrelor.mazec.converter.MmjiWord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BackgroundTaskHandler と同じく ConvertEngine.getConverter("ja_JP") で作ったエンジンを使う */
@RunWith(MazecTestRunner.class)
public class ConvertEngineJAJPTest {

	private static final String DB_DIR = "/data/data/com.velrelor.mazectabproduct/databases/";

	private ConvertEngine mEngine;

	private static void deleteDatabases() {
		// Removing the writable dictionary, its journal and the reading database keeps learned and
		// user words from carrying over between tests.
		for (String name : new String[] {"writableJAJP.dic", "writableJAJP.dic-journal", "kanji_reading.db"}) {
			new File(DB_DIR + name).delete();
		}
	}

	@Before
	public void setUp() {
		deleteDatabases();
		MazecIms.install(Robolectric.buildService(MazecIms.class).get());
		mEngine = ConvertEngine.getConverter("ja_JP");
	}

	@After
	public void tearDown() {
		mEngine.close();
		deleteDatabases();
	}

	private static List<String> texts(List<MmjiWord> words) {
		List<String> result = new ArrayList<String>();
		for (MmjiWord w : words) {
			result.add(w.candidate);
		}
		return result;
	}

	private List<MmjiWord> predict(String reading) throws Exception {
		return mEngine.predict(reading).getCandidates(ConvertResult.LISTING_FLAG_PRE_CNV_COR);
	}

	/**
	 * A miss fails with the whole candidate list in the message.
	 */
	private MmjiWord find(List<MmjiWord> words, String candidate) {
		for (MmjiWord w : words) {
			if (w.candidate.equals(candidate)) {
				return w;
			}
		}
		throw new AssertionError(candidate + " not in " + texts(words));
	}

	/** かなの予測・変換で辞書の語が頻度順に並び、文の読みは辞書の語からなる文節に区切られる */
	@Test
	public void kanaIsPredictedAndConvertedClauseByClause() throws Exception {
		assertTrue(texts(predict("かんじ")).containsAll(Arrays.asList("漢字", "感じる")));
		assertTrue(texts(predict("漢じ")).contains("漢字"));
		// Index 0 of the list is the reading itself, followed by dictionary words.
		assertEquals(Arrays.asList("かんじ", "漢字", "感じ", "幹事"),
				texts(mEngine.convert("かんじ").getCandidates(ConvertResult.LISTING_FLAG_PRE_CNV_COR)).subList(0, 4));

		MmjiWord sentence = find(predict("わたしはがくせいです"), "私は学生です");
		assertEquals(Arrays.asList("私は", "学生です"), texts(new ArrayList<MmjiWord>(((MmjiSentence) sentence).elements)));
		assertEquals(2, ((MmjiSentence) find(predict("ほんをよんだ"), "本を読んだ")).elements.size());
		// 付属語は接続できる語の後にだけ付く: 私は (名詞+は) はあるが 渡しは (連用形+は) はない
		List<String> clauses = texts(mEngine.convert("わたしは").getCandidates(ConvertResult.LISTING_FLAG_PRE_CNV_COR));
		assertTrue(clauses.contains("私は"));
		assertFalse(clauses.contains("渡しは"));
	}

	/** 予測>変換 の並びは予測候補から、変換>予測 の並びは変換候補から始まり、どちらも両方を並べる */
	@Test
	public void listingFlagsOrderPredictionAndConversion() throws Exception {
		ConvertResult result = mEngine.predict("かんじ");
		assertEquals(Arrays.asList("かんじ", "漢字", "感じ", "感じる", "幹事"),
				texts(result.getCandidates(ConvertResult.LISTING_FLAG_PRE_CNV)));
		assertEquals(Arrays.asList("かんじ", "漢字", "感じ", "幹事", "感じる"),
				texts(result.getCandidates(ConvertResult.LISTING_FLAG_CNV_PRE)));
	}

	/** 確定した文は文節ごとに学習され、直前の語の次に確定した語が次の語として予測される */
	@Test
	public void committedClausesArePredictedAsNextWords() throws Exception {
		mEngine.commit(find(predict("わたしはがくせいです"), "私は学生です"));
		mEngine.breakSequence();
		// After breakSequence an empty reading predicts nothing.
		assertTrue(predict("").isEmpty());

		mEngine.commit(find(predict("かんじ"), "感じ"));
		mEngine.commit(find(predict("わたしは"), "私は"));
		// Committing 私は again, now after 感じ, makes the empty prediction offer 学生です, the clause
		// that followed 私は in the first commit.
		assertEquals(Arrays.asList("学生です"), texts(predict("")));
	}

	/** 学習が有効なら下位の候補を確定すると次から先頭に来る。無効ならパスワード入力でも設定でも順序は変わらない */
	@Test
	public void learningMovesACommittedCandidateFirst() throws Exception {
		mEngine.setInputType(ConvertEngine.INPUT_TYPE_PASSWORD);
		// In password input only the reading is offered, and the commit that follows does not move
		// 幹事 up.
		assertEquals(Arrays.asList("かんじ"), texts(predict("かんじ")));
		mEngine.commit(new MmjiWord("幹事", "かんじ"));
		mEngine.setInputType(ConvertEngine.INPUT_TYPE_NORMAL);
		mEngine.setLearningEnabled(false);
		mEngine.commit(find(predict("かんじ"), "幹事"));
		// Index 1 is checked because index 0 is the reading.
		assertEquals("漢字", predict("かんじ").get(1).candidate);

		mEngine.setLearningEnabled(true);
		mEngine.commit(find(predict("かんじ"), "幹事"));
		assertEquals("幹事", predict("かんじ").get(1).candidate);
		assertEquals("幹事", mEngine.convert("かんじ").getCandidates(ConvertResult.LISTING_FLAG_PRE_CNV_COR).get(1).candidate);
	}

	/** ユーザー辞書に登録・一覧・削除ができ、登録した語は変換で見つかる */
	@Test
	public void userWordsAreListedRemovedAndConverted() throws Exception {
		assertTrue(mEngine.addUserWord(new MmjiWord("真冬", "まふゆ")));
		assertTrue(mEngine.addUserWords(Arrays.asList(new MmjiWord("魔頭", "まとう"), new MmjiWord("阿", "あ"))));
		// Listed here in reading order: あ, まとう, まふゆ.
		assertEquals(Arrays.asList("阿", "魔頭", "真冬"), texts(Arrays.asList(mEngine.userWords())));
		assertTrue(texts(predict("まとうは")).contains("魔頭は"));

		assertTrue(mEngine.removeUserWord(new MmjiWord("魔頭", "まとう")));
		// Removing an absent word and adding an empty candidate both return false.
		assertFalse(mEngine.removeUserWord(new MmjiWord("魔頭", "まとう")));
		assertFalse(mEngine.addUserWord(new MmjiWord("", "まとう")));
		mEngine.reset();
		assertFalse(texts(predict("まとうは")).contains("魔頭は"));
		assertEquals(Arrays.asList("阿", "真冬"), texts(Arrays.asList(mEngine.userWords())));
	}
}
