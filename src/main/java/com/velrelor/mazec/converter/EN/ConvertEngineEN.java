/*
 * Produces English candidates for a pen/keyboard IME by combining dictionary prediction,
 * character-conversion results and spell corrections. predict() chooses a path by input length:
 * empty input asks for next-word prediction from the previous word, one or two characters run a
 * plain dictionary search, and longer input also gathers character-conversion and spell-correction
 * candidates. Each search first reconfigures the shared dictionary through
 * setDictionaryForPrediction. adjustSearchKeyCase records the input's letter case in
 * mCandidateCase, and adjustCandCase later reapplies it to results, so the first must run before
 * the second. The mWork* buffers are reused on every call.
 */
package com.velrelor.mazec.converter.EN;

import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.converter.CandidateFilter;
import com.velrelor.mazec.converter.CharConverter;
import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.converter.DefaultCandidateFilter;
import com.velrelor.mazec.converter.MmjiClause;
import com.velrelor.mazec.converter.MmjiDictionary;
import com.velrelor.mazec.converter.MmjiSentence;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.corrector.MMJSpellCorrector;
import com.velrelor.mazec.util.MonitorTarget;
import com.velrelor.mazec.util.ProcessCanceledException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ConvertEngineEN extends ConvertEngine
{
	// 候補のフリクエンシー値範囲
	public static final int FREQ_LEARN = 600;
	/**
	 * Frequency range given to dictionary -1, the dictionary used for every non-empty input.
	 */
	public static final int FREQ_USER = 500;
	// 予測検索時、フリクエンシー値がこの値未満の候補が出たら早期打ち切りとする
	public static final int kMMJImConvertEngineENFreqMinNonSystem = 500;
	/**
	 * Caps how many filtered candidates one search returns; in multi-word prediction the cap
	 * shrinks by the number of results already gathered.
	 */
	public static final int kPredictLimit = 300;
	// 変換時の最小文字列長
	public static final int kMinimumConvertLengthLimit = 2;
	// 候補のケース解析結果
	private static final int CASE_LOWER = 0;
	private static final int CASE_UPPER = 1;
	/**
	 * These codes are only compared with each other, never used as numbers.
	 */
	private static final int CASE_HEAD_UPPER = 3;
	// 検索文字列の大文字小文字のケースを解析するので覚えておく(adjustSearchKeyCaseのみから設定)
	private int mCandidateCase;

	/**
	 * Scratch collections shared by predict and predictNext; each path clears them before use.
	 */
	ArrayList<MmjiWord> mWorkList = new ArrayList<MmjiWord>();
	HashSet<String> mWorkSet = new HashSet<String>();
	/**
	 * Maps a character-conversion candidate string to the prediction word with the same text, or
	 * to null while none has been found.
	 */
	HashMap<String, MmjiWord> mWorkReplaceMap = new HashMap<String, MmjiWord>();

	private MonitorTarget mMonitorTarget = null;
	private CharConverter mCharConverter;
	private MMJSpellCorrector mCorrector = null;

/**
 * When buildSettingOnly is true, mCharConverter and mCorrector stay null and init is skipped.
 */
public ConvertEngineEN(String learnDictionaryPath, boolean buildSettingOnly)
{
	super("/data/data/com.velrelor.mazectabproduct/lib/libMazecEngDic.so", learnDictionaryPath);
	// 設定用でなければ変換エンジンを初期化
	if (!buildSettingOnly) {
		mDictionary.clearDictionary();
		mCharConverter = new CharConverter();
		mCorrector = new MMJSpellCorrector(MazecIms.getInstance());
		mCorrector.setDictionary(mDictionary);

		// Clears the previous word, so next-word prediction starts with no context.
		init();
	}
}

public ConvertEngineEN(String learnDictionaryPath)
{
	this(learnDictionaryPath, false);
}

@Override
public void init()
{
	clearPreviousWord();
}

@Override
protected void finalize()
{
	close();
}

@Override
public void close()
{
	// mCorrector is null when the engine was built for settings only.
	if (mCorrector != null) {
		mCorrector.finalize();
	}
	super.close();
}

/**
 * Empty input uses only dictionary -2 at FREQ_LEARN. One or two characters use only dictionary -1.
 * Three or more characters add dictionaries 0 to 2 (400 to 550) and -2 before -1. Example: "ab"
 * searches only -1, while "abc" searches all five. The clear calls stop setup from an earlier
 * search carrying over.
 */
private void setDictionaryForPrediction(int strlen)
{
	MmjiDictionary dict = mDictionary;
	dict.clearDictionary();
	dict.clearApproxPattern();

	if (strlen == 0) {
		dict.setDictionary(-2, FREQ_LEARN, FREQ_LEARN);
	}
	else {
		// 3文字以上なら辞書0〜2とヒストリも追加使用
		if (strlen > kMinimumConvertLengthLimit) {
			dict.setDictionary(0, 400, 550);
			dict.setDictionary(1, 400, 550);
			dict.setDictionary(2, 400, 550);
			dict.setDictionary(-2, FREQ_LEARN, FREQ_LEARN);
		}
		// 通常の辞書
		dict.setDictionary(-1, FREQ_USER, FREQ_USER);
	}
}

@Override
public void setMonitorTarget(MonitorTarget mt)
{
	mMonitorTarget = mt;
}

private void checkCanceled() throws ProcessCanceledException
{
	// Called on each fetched word so a long search can be aborted between words.
	if (mMonitorTarget != null && mMonitorTarget.isCanceled()) {
		throw new ProcessCanceledException();
	}
}

/**
 * 入力途中文字列に対して予測変換を行います。入力済み文字が存在しない場合には、次候補の予測となります。
 *
 * @param inputString 入力文字列
 * @return 予測変換結果
 * @throws ProcessCanceledException
 * @see #predictNext()
 */
@Override
public ConvertResult predict(String inputString) throws ProcessCanceledException
{
	ConvertResult ret;
	int len = inputString.length();

	if (len == 0) {
		// 予測入力中の0字では次単語予測
		ret = predictNext();
	}
	else {
		CandidateFilter filter = DefaultCandidateFilter.defaultCandidateFilter;
		ret = new ConvertResult(inputString);

		if (len <= kMinimumConvertLengthLimit) {
			// 各単語の予測候補
			mWorkList.clear();
			mWorkSet.clear();
			predict(inputString, mWorkList, true, filter, mWorkSet);
			ret.setPredictionCandidates(mWorkList);
		}
		else {
			mWorkList.clear();
			mCharConverter.characterConvert(inputString, mWorkList);

			mWorkReplaceMap.clear();
			// Copied to an array because mWorkList is reused for prediction just below.
			MmjiWord[] atoCandis = mWorkList.toArray(new MmjiWord[0]);
			for(MmjiWord w : atoCandis ) {
				if (filter.isAllowed(w.candidate)) {
					// A null value marks an allowed character candidate that no prediction has
					// matched yet.
					mWorkReplaceMap.put(w.candidate, null);
				}
			}

			mWorkList.clear();
			mWorkSet.clear();
			// 各単語の予測候補
			predict(inputString, mWorkList, false, filter, mWorkSet);

			ArrayList<MmjiWord> list = new ArrayList<MmjiWord>(mWorkList.size());
			// A prediction whose text equals an allowed character candidate is moved into the map
			// and left out of the prediction list. Example: if both yield "Cat", the prediction
			// word takes the character slot and appears only once.
			addConvertedWords(list, mWorkList, mWorkReplaceMap);
			ret.setPredictionCandidates(list);

			mWorkList.clear();
			// Keeps the character converter's order, swapping in matched prediction words.
			for(MmjiWord w : atoCandis ) {
				MmjiWord w2 = mWorkReplaceMap.get(w.candidate);
				mWorkList.add(w2 != null ? w2 : w);
			}
			ret.setCharacterCandidates(mWorkList);

			// スペル訂正候補
			ArrayList<MmjiWord> corrections = addSpellCorrection(inputString, 16);
			ret.setCorrectionCandidates(corrections);
		}
	}
	return ret;
}

// スペル訂正候補を生成する(空白区切りの候補は文として連結)
private ArrayList<MmjiWord> addSpellCorrection(String searchString, int inputMode)
{
	// Also sets mCandidateCase, which adjustCandCase below depends on.
	String searchKey = adjustSearchKeyCase(searchString);

	mCorrector.setInputMode(inputMode);
	String[] corrections = mCorrector.corrections(searchKey);
	ArrayList<MmjiWord> list = new ArrayList<MmjiWord>();
	for(String correction : corrections) {
		correction = adjustCandCase(correction);
		// 文節分け
		String[] clauses = correction.split(" |\\t");
		int n = clauses.length;

		MmjiWord cand = null;
		if (n == 1) {
			cand = new MmjiWord(correction, correction);
		} else {
			MmjiSentence s = null;
			for(int i = 0; i < n; i++ ) {
				if (clauses[i].length() == 0) continue; // 分節で空白候補は文に連結せず
				s = MmjiSentence.getMmjiSentence(s, new MmjiClause(clauses[i], clauses[i]), " ");
			}
			// If every clause was empty (for example a correction of only spaces), s stays null
			// and nothing is added.
			cand = s;
		}

		if (cand != null) list.add(cand);
	}

	return list;
}

private ConvertResult predictNext() throws ProcessCanceledException
{
	ConvertResult ret = new ConvertResult("");
	// mEnableConvert comes from the base class; when it is false the result carries no candidates.
	if (mEnableConvert) {
		mWorkList.clear();
		mWorkSet.clear();
		predict("", mWorkList, true, DefaultCandidateFilter.defaultCandidateFilter, mWorkSet);
		ret.setPredictionCandidates(mWorkList);
	}
	return ret;
}

private void addConvertedWords(ArrayList<MmjiWord> result, List<MmjiWord> words, HashMap<String, MmjiWord> replaceMap)
{
	int n = words.size();

	for( int i = 0; i < n ; i ++ ) {
		MmjiWord w = words.get(i);
		String s = w.candidate;
		// Only the first word with a given text fills the map; later words with the same text go
		// to result.
		if (replaceMap.containsKey(s) && replaceMap.get(s) == null) {
			replaceMap.put(s, w);
		} else {
			result.add(w);
		}
	}
}

@Override
public ConvertResult convert(String inputString) throws ProcessCanceledException
{
	// No conversion is done here; the result only holds the input.
	ConvertResult ret = new ConvertResult(inputString);
	return ret;
}

private void predict(String inputString, ArrayList<MmjiWord> result, boolean usePrevWord,
		CandidateFilter filter, HashSet<String> dup) throws ProcessCanceledException
{
	int len = inputString.length();
	// searchCandidateWithString reconfigures again for each key it searches, so a remaining tail
	// of two characters or fewer uses only dictionary -1.
	setDictionaryForPrediction(len);
	mDictionary.setInUseState(true);

	if (len == 0) {
		MmjiWord prevWord = getPrevWord();
		if (usePrevWord && prevWord != null) {
			searchCandidateWithPrevWord("", prevWord, filter, kPredictLimit, result, dup);
		}
	}
	else {
		ArrayList<MmjiWord> list = new ArrayList<MmjiWord>();
		searchCandidateWithString(inputString, filter, kPredictLimit, list);

		// 得られた候補を出力
		boolean done = false;

		int rcnt = list.size();
		for (int i = 0; i < rcnt; i++) {
			MmjiWord cand = list.get(i);

			// A candidate below 500 sets done, which stops the multi-word search; it is still
			// added to the results.
			if (cand.frequency < kMMJImConvertEngineENFreqMinNonSystem) done = true;

			String key = cand.candidate;
			if (!dup.contains(key)) {
				result.add(cand);
				dup.add(key);
			}
		}

		if (rcnt >= kPredictLimit) done = true;
		if (!done) {
			// 前方予測候補がNに満たない場合は2単語目以降も検索
			String[] inWordStrs = inputString.split("[ \\t]+");
			int inWordCount = inWordStrs.length;
			if (inWordCount <= 1) {
				// 1単語目で検索済みなので更なる検索は無し
			}
			else {
				MmjiSentence headSentence = null;
				StringBuilder searchStr = new StringBuilder();
				// Each pass takes the words up to i as a fixed head and searches the rest. For
				// "good mor": the head is "good", "mor" is searched, and each hit c becomes the
				// sentence "good c".
				for (int i = 0, n = inWordCount - 1; i < n && !done; i++) {
					String word = inWordStrs[i];
					if (word.length() == 0) continue; // 分節で空白候補は文に連結せず

					headSentence = MmjiSentence.getMmjiSentence(headSentence, new MmjiClause(word, word),	" ");
					int next = i + 1;

					if (inWordCount <= next) {
						// これ以降の検索はできないので追加して終了
						String candStr = headSentence.candidate;
						if (!dup.contains(candStr)) {
							result.add(headSentence);
							dup.add(candStr);
						}
						break;
					}

					// 入力残り文の生成
					searchStr.setLength(0);
					for (; next < inWordCount; next++) {
						word = inWordStrs[next];

						if (word.length() == 0) continue; // 分節で空白候補は文に連結せず
						searchStr.append(word).append(" ");
					}
					// Every remaining word was empty, so there is nothing to search.
					if (searchStr.length() == 0) continue;
					// Drops the trailing space added after the last word.
					searchStr.setLength(searchStr.length() - 1);

					list.clear();
					searchCandidateWithString(searchStr.toString(), filter, kPredictLimit - result.size(), list);

					// 得られた変換済み候補と未変換入力済み文を出力
					int cnt = list.size();
					for (int j = 0; j < cnt; j++) {
						MmjiWord cand = list.get(j);

						if (cand.frequency < kMMJImConvertEngineENFreqMinNonSystem) done = true;

						// The new clause keeps the found word's own candidate and stroke.
						MmjiSentence s = MmjiSentence.getMmjiSentence(headSentence, new MmjiClause(cand.candidate, cand.stroke), " ");

						String candStr = s.candidate;
						if (!dup.contains(candStr)) {
							result.add(s);
							dup.add(candStr);
						}
					}
				}
			}
		}
	}
}

/**
 * Counts only words the filter allows and stops at predictLimit or when the dictionary has no more
 * words. Deduplication is left to the caller.
 */
private void searchCandidateWithString(String inputString, CandidateFilter filter,
		final int predictLimit, ArrayList<MmjiWord> result) throws ProcessCanceledException
{
	String searchKey = inputString;

	if (searchKey.length() == 0) {
		return;
	}
	else {
		searchKey = adjustSearchKeyCase(searchKey);

		setDictionaryForPrediction(searchKey.length());
		mDictionary.searchWord(1, 0, searchKey);

		int count = 0;
		while (count < predictLimit) {
			checkCanceled();

			MmjiWord result_word = mDictionary.getNextWord();
			if (result_word == null) {
				return;
			}

			// Applies the input's case to the result. Example: "HEL" is searched as "hel", and a
			// hit "hello" is returned as "HELLO".
			result_word = adjustCandCase(result_word);
			String key = result_word.candidate;
			if (filter.isAllowed(key)) {
				result.add(result_word);
				count ++;
			}
		}
	}
}

/**
 * Unlike searchCandidateWithString, this removes duplicates here through dup, and only new allowed
 * words count toward predictLimit.
 */
private void searchCandidateWithPrevWord(String prevString, MmjiWord prevWord, CandidateFilter filter,
		final int predictLimit, ArrayList<MmjiWord> result, HashSet<String> dup) throws ProcessCanceledException
{
	setDictionaryForPrediction(0);
	mDictionary.searchWord(2, 0, prevString, prevWord);

	int count = 0;
	while (count < predictLimit) {
		checkCanceled();

		MmjiWord result_word = mDictionary.getNextWord();
		if (result_word == null) {
			break;
		}
		String key = result_word.candidate;
		if (filter.isAllowed(key) && !dup.contains(key)) {
			dup.add(key);
			result.add(result_word);
			count ++;
		}
	}
}

/**
 * Only the first character decides whether the key counts as capitalised. "Hello" gives
 * CASE_HEAD_UPPER, "HELLO" and a lone "H" give CASE_UPPER, and "hELLO" stays CASE_LOWER.
 */
private String adjustSearchKeyCase(String s)
{
	mCandidateCase = CASE_LOWER;
	String key;
	int len = s.length();
	if(len == 0) {
		key = s;
	} else {
		key = s.toLowerCase(); // 検索文字列は小文字に固定
		if ((Character.isUpperCase(s.charAt(0)))) {
			// すべて大文字なら候補も大文字に
			mCandidateCase = CASE_UPPER;
			for (int i = 1; i < len; i++) {
				if (!Character.isUpperCase(s.charAt(i))) {
					// 以降に大文字以外があれば頭文字のみ大文字に
					mCandidateCase = CASE_HEAD_UPPER;
					break;
				}
			}
		}
	}
	return key;
}

/**
 * Changes the candidate in place and returns the same object.
 */
private MmjiWord adjustCandCase(MmjiWord cand) {
	String s = cand.candidate;
	switch(mCandidateCase) {
	case CASE_HEAD_UPPER: {
		char c = s.charAt(0);
		if (Character.isLowerCase(c)) {
			// Only the first character changes: "abc" becomes "Abc", and the rest keeps its
			// dictionary case.
			cand.candidate = Character.toString(Character.toUpperCase(c)) + s.substring(1);
		}
		break;
	}
	case CASE_UPPER: {
		cand.candidate = s.toUpperCase();
		break;
	}

	default:
		break;
	}

	return cand;
}

/**
 * Applies the same rules as the word version, for spell-correction strings.
 */
private String adjustCandCase(String s) {
	String result = s;
	switch(mCandidateCase) {
	case CASE_HEAD_UPPER: {
		char c = s.charAt(0);
		if (Character.isLowerCase(c)) {
			result = Character.toString(Character.toUpperCase(c)) + s.substring(1);
		}
		break;
	}
	case CASE_UPPER:
		result = s.toUpperCase();
		break;

	default:
		break;
	}

	return result;
}

@Override
protected MmjiWord normalizeWord(MmjiWord w)
{
	// The stroke is lowercased to match the lowercased search keys; the candidate is only trimmed
	// so its case is kept.
	w.stroke = w.stroke.trim().toLowerCase();
	w.candidate = w.candidate.trim();
	return w;
}

}
