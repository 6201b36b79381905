package com.velrelor.mazec.converter.JAJP;

import com.velrelor.mazec.converter.CandidateFilter;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 漢字かな変換の結果です。読み候補を保持し、パターンに一致する候補のみを許可します
 * @see CandidateFilter
 *
 */
public class KanjiConvertResult implements CandidateFilter{
	/** 漢字変換候補 */
	private HashSet<String> mCandidates = null;
	/** 結果として返す候補となりえるかを判定するパターン */
	private Pattern mKanjiPattern = null;

	/**
	 * コンストラクタ
	 *
	 * @param vec
	 * @param pattern
	 */
	public KanjiConvertResult(final List<String> vec, final String pattern) {
		// 候補の重複は削除しておく
		mCandidates = new HashSet<String>(vec);
		mKanjiPattern = Pattern.compile(pattern);
	}

	/**
	 * 候補の配列を取り出します
	 * 
	 * @return 重複を除いた候補の配列です
	 */
	public String[] getCandidates() {
		// HashSet iteration gives no fixed order; duplicate readings were already dropped in the
		// constructor.
		return mCandidates.toArray(new String[0]);
	}

	/**
	 * 文字列がパターンに一致するかを判定します
	 * 
	 * @param word
	 * @return 一致すれば true
	 */
	@Override
	public boolean isAllowed(final String word) {
		// matches() requires the whole word to fit the pattern, not just a part of it.
		return mKanjiPattern.matcher(word).matches();
	}
}
