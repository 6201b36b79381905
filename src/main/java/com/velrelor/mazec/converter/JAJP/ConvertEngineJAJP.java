/*
 * Builds Japanese input candidates: predict and convert each fill a ConvertResult with prediction,
 * conversion and single-character candidate lists, drawing on the character converter, dictionary
 * prediction, kanji-to-kana reading expansion and the clause converter. Character candidates are
 * gathered first and their strings registered in mWorkReplaceMap, so a matching word found later
 * moves into the character list instead of appearing twice. The work fields mWorkList, mWorkSet
 * and mWorkReplaceMap are shared across calls and cleared step by step, so one call must finish
 * before another starts. commit learns confirmed words and stores the previous word that
 * empty-input prediction searches from.
 */
package com.velrelor.mazec.converter.JAJP;

import com.velrelor.mazec.converter.CandidateFilter;
import com.velrelor.mazec.converter.CharChecker;
import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.converter.DefaultCandidateFilter;
import com.velrelor.mazec.converter.MmjiClause;
import com.velrelor.mazec.converter.MmjiDictionary;
import com.velrelor.mazec.converter.MmjiSentence;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.converter.PrefixCandidateFilter;
import com.velrelor.mazec.util.MonitorTarget;
import com.velrelor.mazec.util.ProcessCanceledException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ConvertEngineJAJP extends ConvertEngine{

	public static final int kMMJImConvertEngineJAJPFreqMinNonSystem = 500;

	public static final int DIC_LANG_INIT = 0; // 辞書言語(初期値)
	private int mDictType = 0; // 現在の辞書言語(初期値は日本語)

	public static final int MAX_OUTPUT_LENGTH = 50;

	public ConvertEngineJAJP(final String writableDictionaryName, final boolean forPreference) {
		// With forPreference true only the base dictionary setup runs; the converter fields stay
		// null and init is not called.
		super("/data/data/com.velrelor.mazectabproduct/lib/libMazecJpnDic.so", writableDictionaryName);
		// 設定変更実行中は以下の処理は行わない
		if (!forPreference) {
			// 辞書クリア
			mDictionary.clearDictionary();
			mDictionary.clearApproxPattern();
			mDictionary.setInUseState(false);

			// 変換エンジン準備
			mClauseConverter = new ClauseConverterJAJP();
			mCharConverter = new CharConverterJAJP();
			mKanjiKanaConverter = new KanjiKanaConverter();
			mPrefixFilter = new PrefixCandidateFilter();

			// 初期化
			init();
		}
	}

	public ConvertEngineJAJP(final String writableDictionaryName) {
		this(writableDictionaryName, false);
	}

	@Override
	public void init() {
		clearPreviousWord();
		// Both converters get the shared dictionary here; commit hands it to the clause converter
		// again after learning.
		mClauseConverter.setDictionary(mDictionary);
		mCharConverter.setDictionary(mDictionary);
	}

	@Override
	protected void finalize() {
		close();
	}

	/**
	 * 漢字かな変換エンジンを閉じてからエンジンを終了します
	 */
	@Override
	public void close() {
		// The null check and reset make a second close, such as one from finalize, skip the kanji
		// converter.
		if (mKanjiKanaConverter != null) {
			mKanjiKanaConverter.closeConverter();
			mKanjiKanaConverter = null;
		}

		super.close();
	}

	/**
	 * Reconfigures the shared dictionary before every search in predict; clearDictionary runs
	 * first so sources from an earlier call do not remain. Empty input sets three sources for
	 * next-word search. Longer input adds sources as the length passes 1, 2 and 3; for example
	 * length 3 includes the strlen > 2 block but not strlen > 3. The user and learning sources
	 * come last.
	 */
	private void setDictionaryForPrediction(final int strlen) {
		final MmjiDictionary dict = mDictionary;
		dict.clearDictionary();

		// 英数カナの場合は辞書を使わない
		if (mDictType == DIC_LANG_JP_EISUKANA) {
			// Returns right after clearing, before the approximate pattern is cleared, so no
			// source is set.
			return;
		}

		dict.clearApproxPattern();
		if (strlen == 0) {
			dict.setDictionary(2, 100, PREDICT_LIMIT);
			dict.setDictionary(3, 10, PREDICT_LIMIT);
			dict.setDictionary(-2, FREQ_LEARN, FREQ_LEARN);
		} else {
			dict.setDictionary(0, 100, PREDICT_LIMIT * 4);
			dict.setDictionary(8, 10, 109);
			dict.setDictionary(3, 10, 109);

			if (strlen > 1) {
				dict.setDictionary(1, 100, PREDICT_LIMIT * 4);
				dict.setDictionary(9, 100, PREDICT_LIMIT * 4);
				dict.setDictionary(14, 100, PREDICT_LIMIT * 4);
			}
			if (strlen > 2) {
				dict.setDictionary(2, 109, 109);
				dict.setDictionary(10, 100, PREDICT_LIMIT * 4);
			}
			if (strlen > 3) {
				dict.setDictionary(11, 100, PREDICT_LIMIT * 4);
			}

			dict.setDictionary(-1, FREQ_USER, FREQ_USER);
			dict.setDictionary(-2, FREQ_LEARN, FREQ_LEARN);
		}
	}

	/** 単文節変換エンジン */
	private ClauseConverterJAJP mClauseConverter = null;

	/** 単文字変換エンジン */
	private CharConverterJAJP mCharConverter = null;

	/** 漢字かな変換エンジン */
	private KanjiKanaConverter mKanjiKanaConverter = null;

	/** ワークとして利用されるMMjiWordのArrayList */
	ArrayList<MmjiWord> mWorkList = new ArrayList<MmjiWord>();

	/** ワークとして利用されるSet */
	HashSet<String> mWorkSet = new HashSet<String>();

	/** ワークとして利用されるMap */
	HashMap<String, MmjiWord> mWorkReplaceMap = new HashMap<String, MmjiWord>();

	/** 接頭語フィルタ オブジェクトを使いまわします */
	private PrefixCandidateFilter mPrefixFilter = null;

	/** キャンセル監視対象 */
	private MonitorTarget mMonitorTarget = null;

	@Override
	public void setMonitorTarget(final MonitorTarget mt) {
		mMonitorTarget = mt;
		if (mClauseConverter != null)
			mClauseConverter.setMonitorTarget(mt);
	}

	/**
	 * Polled between steps and once per word in the prediction loop, so a long search stops by
	 * throwing.
	 */
	private void checkCanceled() throws ProcessCanceledException {
		if (mMonitorTarget != null && mMonitorTarget.isCanceled()) {
			throw new ProcessCanceledException();
		}
	}

	@Override
	public ConvertResult predict(final String str)
			throws ProcessCanceledException {
		ConvertResult result = null;

		final int len = str.length();
		if (len == 0) {
			result = predictNext();
		} else {
			result = new ConvertResult(str);
			if (mEnableConvert == false)
				return result;

			// 単文字変換(文字変換)
			mWorkList.clear();
			mWorkReplaceMap.clear();
			mCharConverter.characterConvert(str, mWorkList);

			// 文字候補の取得 (あとで隣に持ってくる)
			final MmjiWord[] atoCandis = mWorkList.toArray(new MmjiWord[0]);
			// A null value marks a character candidate as unfilled; the first later word with the
			// same string fills the slot instead of being listed, and the rebuilt character list
			// shows that word.
			for (final MmjiWord w : atoCandis)
				mWorkReplaceMap.put(w.candidate, null);
			mWorkList.clear();
			mWorkSet.clear();
			boolean freq_more_than_user_store = false;

			// 予測(リテラル)
			predict(str, mWorkList, true,
					DefaultCandidateFilter.defaultCandidateFilter, mWorkSet);

			final int n = mWorkList.size();
			// The flag is set if any literal prediction has frequency below FREQ_USER (500). For
			// example frequencies 600, 600, 500 leave it false and the fallback below runs; a
			// single word at 120 sets it and the fallback is skipped.
			for (int i = 0; i < n; i++) {
				final MmjiWord cand = mWorkList.get(i);
				if (cand.frequency < FREQ_USER) {
					freq_more_than_user_store = true;
					break;
				}
			}
			final ArrayList<MmjiWord> workList = new ArrayList<MmjiWord>(n);
			addConvertedWords(workList, mWorkList, mWorkReplaceMap);
			// The fallback is also skipped when at least PREDICT_LIMIT (100) predictions remain
			// after character candidates are taken out.
			freq_more_than_user_store |= workList.size() >= PREDICT_LIMIT;
			mWorkList.clear();

			// 予測(ひらがな変換)
			if (freq_more_than_user_store == false) {
				// With exactly one kanji, every kana spelling is searched with kcr as the filter,
				// so only words matching the pattern built from the input pass. mWorkSet removes
				// duplicates across spellings, and the sort merges results from the separate
				// searches by frequency.
				if (CharChecker.countOfKanji(str) == 1) {
					// 漢字かな変換
					final KanjiConvertResult kcr = mKanjiKanaConverter
							.convert(str);
					final String[] candis = kcr.getCandidates();
					for (final String s : candis) {
						predict(s, mWorkList, true, kcr, mWorkSet);
					}
					Collections.sort(mWorkList, mMmjiWordComparatorByFrequency);
				} else {
					// ひらがな変換したもので予測
					final String hiragana = mCharConverter
							.convertToHiragana(str);
					// Runs only when hiragana conversion changes the input; the prefix filter is
					// set to the original string.
					if (hiragana != null && hiragana.equals(str) == false) {
						// 前方一致検索(上限100件)
						mPrefixFilter.setPrefix(str);
						predict(hiragana, mWorkList, true, mPrefixFilter, mWorkSet);
					}
				}
			}
			addConvertedWords(workList, mWorkList, mWorkReplaceMap);
			result.setPredictionCandidates(workList);
			mWorkSet.clear();
			workList.clear();

			// 連文節変換
			final List<MmjiWord> words = consecutiveClauseConvert(str);
			// Consecutive-clause results go in before single-clause ones, and both share mWorkSet,
			// so a later word equal to an earlier one is dropped.
			if (words != null) {
				addConvertedWordsWithDupCheck(workList, words, mWorkReplaceMap,
						mWorkSet);
			}

			// 単文節変換
			mWorkList.clear();
			singleClauseConvert(str, mWorkList,
					DefaultCandidateFilter.defaultCandidateFilter);

			// 重複を除いて追加
			addConvertedWordsWithDupCheck(workList, mWorkList,
					mWorkReplaceMap, mWorkSet);

			// 変換結果の設定
			result.setConversionCandidates(workList);

			// あとで登録してあった文字候補に置き換え
			mWorkList.clear();
			// Rebuilds the character list in its original order, using each filled replacement
			// where one exists.
			for (final MmjiWord w : atoCandis) {
				final MmjiWord w2 = mWorkReplaceMap.get(w.candidate);
				mWorkList.add(w2 != null ? w2 : w);
			}
			result.setCharacterCandidates(mWorkList);
		}
		return result;
	}

	/**
	 * words の単語を result に追加します。replaceMap に未設定の文字候補と同じ単語は
	 * result には加えず replaceMap に登録します。
	 *
	 * @param result
	 * @param words
	 * @param replaceMap
	 */
	private void addConvertedWords(final ArrayList<MmjiWord> result,
			final List<MmjiWord> words,
			final HashMap<String, MmjiWord> replaceMap) {
		// Example: replaceMap {"亜": null} and words [亜, 阿] put 亜 into the map and 阿 into result; a
		// second 亜 goes to result because its slot is already filled.
		final int n = words.size();
		for (int i = 0; i < n; i++) {
			final MmjiWord w = words.get(i);
			final String s = w.candidate;
			if (replaceMap.containsKey(s) && replaceMap.get(s) == null) {
				replaceMap.put(s, w);
			} else {
				result.add(w);
			}
		}
	}

	/**
	 * The string is added to dupSet even when the word goes into replaceMap, so any later word
	 * with that string is skipped entirely.
	 */
	private void addConvertedWordsWithDupCheck(final ArrayList<MmjiWord> result,
			final List<MmjiWord> words,
			final HashMap<String, MmjiWord> replaceMap, final HashSet<String> dupSet) {
		final int n = words.size();
		for (int i = 0; i < n; i++) {
			final MmjiWord w = words.get(i);
			final String s = w.candidate;
			if (dupSet.contains(s) == false) {
				if (replaceMap.containsKey(s) && replaceMap.get(s) == null) {
					replaceMap.put(s, w);
				} else {
					result.add(w);
				}
				dupSet.add(s);
			}
		}
	}

	/**
	 * 直前の単語から次の単語を予測して返します
	 *
	 * @return 結果
	 */
	private ConvertResult predictNext() throws ProcessCanceledException {
		// Prediction from the previous word only; mWorkList itself is passed on as the prediction
		// candidates.
		final ConvertResult result = new ConvertResult("");

		if (mEnableConvert == false)
			return result;

		mWorkList.clear();
		mWorkSet.clear();

		predict("", mWorkList, true,
				DefaultCandidateFilter.defaultCandidateFilter, mWorkSet);

		result.setPredictionCandidates(mWorkList);

		return result;
	}

	@Override
	public ConvertResult convert(final String str)
			throws ProcessCanceledException {

		// Uses the same character-candidate handling as predict, but only single-clause conversion
		// and no prediction.
		checkCanceled();
		final ConvertResult result = new ConvertResult(str);
		if (mEnableConvert == false)
			return result;

		// 単文字変換(文字変換)
		mWorkList.clear();
		mWorkReplaceMap.clear();
		mCharConverter.characterConvert(str, mWorkList);

		// 文字候補の取得 (あとで隣に持ってくる)
		final MmjiWord[] atoCandis = mWorkList.toArray(new MmjiWord[0]);
		for (final MmjiWord w : atoCandis)
			mWorkReplaceMap.put(w.candidate, null);
		mWorkList.clear();

		// 通常変換
		singleClauseConvert(str, mWorkList,
				DefaultCandidateFilter.defaultCandidateFilter);
		final ArrayList<MmjiWord> workList = new ArrayList<MmjiWord>(mWorkList
				.size());
		addConvertedWords(workList, mWorkList, mWorkReplaceMap);
		// 変換結果の設定
		result.setConversionCandidates(workList);

		// 取得した文字変換の結果を返す
		mWorkList.clear();
		for (final MmjiWord w : atoCandis) {
			final MmjiWord w2 = mWorkReplaceMap.get(w.candidate);
			mWorkList.add(w2 != null ? w2 : w);
		}
		result.setCharacterCandidates(mWorkList);
		return result;
	}

	/** 予想候補として、候補リストを返す */
	private void predict(final String str, final ArrayList<MmjiWord> ar,
			final boolean usePrevWord, final CandidateFilter filter, HashSet<String> dupSet)
			throws ProcessCanceledException {
		// Accepts at most PREDICT_LIMIT words per call; words rejected by the filter or by dupSet
		// do not count, so reading continues until the dictionary returns null or 100 are
		// accepted. Empty input searches from the previous word and adds nothing when usePrevWord
		// is false or no previous word exists.
		int wd_cnt = 0;

		final int len = str.length();

		setDictionaryForPrediction(len);
		mDictionary.setInUseState(true);

		if (len == 0) {
			final MmjiWord prevWord = getPrevWord();
			if (usePrevWord == false || prevWord == null) {
				return;
			}
			// 直前の単語から次の単語を予測する
			mDictionary.searchWord(2, 0, str, prevWord);
		} else {
			mDictionary.searchWord(1, 0, str);
		}

		// 空データなら新しくつくる
		dupSet = dupSet != null ? dupSet : new HashSet<String>();

		while (wd_cnt < PREDICT_LIMIT) {
			checkCanceled();
			final MmjiWord result = mDictionary.getNextWord();
			if (result == null) {
				break;
			} else {
				final String candidate = result.candidate;
				if(filter.isAllowed(candidate) && dupSet.contains(candidate) == false) {
					dupSet.add(candidate);
					ar.add(result);
					wd_cnt++;
				}
			}
		}
	}

	/**
	 * 連文節変換を行います
	 *
	 * @param str
	 * @return 変換結果
	 */
	private List<MmjiWord> consecutiveClauseConvert(final String str)
			throws ProcessCanceledException {
		// Passes CONSEC_CONV_LIMIT (12); a null return is handled by the caller.
		final List<MmjiWord> cnvResult = mClauseConverter.consecutiveClauseConvert(str, CONSEC_CONV_LIMIT);
		return cnvResult;
	}

	/**
	 * 単文節変換を行い、filter で許可された候補を result に追加します
	 *
	 * @param str
	 * @param result
	 * @param filter
	 */
	private void singleClauseConvert(final String str,
			final List<MmjiWord> result, final CandidateFilter filter)
			throws ProcessCanceledException {
		// 通常変換
		final List<MmjiWord> cnvResult = mClauseConverter
				.singleClauseConvert(str);

		// A null result adds nothing.
		if (cnvResult != null) {
			for (final MmjiWord w : cnvResult)
				if (filter.isAllowed(w.candidate))
					result.add(w);
		}
	}

	/**
	 * 複数の単語をユーザー辞書へ追加します
	 *
	 * @param sentences
	 *            追加する単語
	 */
	@Override
	public boolean addUserWords(final List<MmjiWord> sentences) {
		final int n = sentences.size();
		for (int i = 0; i < n; i++) {
			final MmjiWord sentence = sentences.get(i);
			// A word whose part of speech has right value 0 is given the dictionary's POS at index
			// 6 before storing; addUserWord and commit apply the same rule.
			if (sentence.partOfSpeech.right == 0) {
				sentence.partOfSpeech = mDictionary
						.getPOS(6);
			}
		}
		return super.addUserWords(sentences);
	}

	/** ユーザー辞書登録メソッド */
	@Override
	public boolean addUserWord(final MmjiWord word) {
		if (word.partOfSpeech.right == 0) {
			word.partOfSpeech = mDictionary.getPOS(6);
		}
		return super.addUserWord(word);
	}

	/** 確定した単語を学習し、直前の単語として保持します */
	@Override
	public void commit(final MmjiWord word) {
		// Learning happens only when both flags are true; otherwise the words themselves become
		// the previous word.
		boolean learn = mEnableLearning && mIsLearningEnabledByUser;
		if (word.partOfSpeech.right == 0) {
			word.partOfSpeech = mDictionary.getPOS(6);
		}

		mDictionary.setInUseState(true);
		MmjiWord prevWord = getPrevWord();

		// 文は文節ごとに学習する
		if (word instanceof MmjiSentence) {
			final MmjiSentence sentence = (MmjiSentence) word;
			// Each clause is learned with the preceding clause as context. If learnWord returns
			// null the chain stops and the previous word is cleared, so the next empty-input
			// prediction returns nothing.
			for (final MmjiClause wd : sentence.elements) {
				final MmjiWord w = learn ? learnWord(wd, prevWord) : wd;
				if (w != null) {
					prevWord = w;
				} else {
					prevWord = null;
					break;
				}
			}
		} else {
			prevWord = learn ? learnWord(word, prevWord) : word;
		}
		setPrevWord(prevWord);

		mClauseConverter.setDictionary(mDictionary);
	}

	/** 過去の履歴をリセットします */
	@Override
	public void reset() {
		mClauseConverter.reset();
	}

	/**
	 * Caps each prediction call and is the base for the dictionary source limits (times 4 gives
	 * 400).
	 */
	public static final int PREDICT_LIMIT = 100;

	public static final int DIC_LANG_JP = 0; // 日本語
	public static final int DIC_LANG_EN = 1; // 英語
	public static final int DIC_LANG_JP_PERSON_NAME = 2; // 人名

	/**
	 * These two values serve as the frequency bounds of the learning and user sources and as the
	 * threshold in predict.
	 */
	public static final int FREQ_LEARN = 600;
	public static final int FREQ_USER = 500;

	public static final int DIC_LANG_EN_EMAIL_ADDRESS = 5;

	/** 英数カナの辞書種別 */
	public static final int DIC_LANG_JP_EISUKANA = 4;

	public static final int DIC_LANG_JP_POSTAL_ADDRESS = 6;

	public static final int DIC_USERDIC = 3; // ユーザー辞書

	/** 連文節変換の上限 */
	public static final int CONSEC_CONV_LIMIT = 12;
}
