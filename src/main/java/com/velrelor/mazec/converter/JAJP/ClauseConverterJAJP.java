/*
 * Converts a kana reading into word candidates using exact-match dictionary lookups. A clause is
 * an independent word (left 0) followed by a chain of attached words, each of whose left bits
 * overlap the preceding right bits; clausesFrom and addAttached enumerate these, and lookup caches
 * results per reading. singleClauseConvert keeps clauses that span the whole reading, while
 * consecutiveClauseConvert assembles sentences from right to left by dynamic programming.
 * setDictionary must precede conversion, and every lookup checks the monitor target so a cancel
 * aborts with ProcessCanceledException.
 */
package com.velrelor.mazec.converter.JAJP;

import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.MmjiClause;
import com.velrelor.mazec.converter.MmjiDictionary;
import com.velrelor.mazec.converter.MmjiPOS;
import com.velrelor.mazec.converter.MmjiSentence;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.util.MonitorTarget;
import com.velrelor.mazec.util.ProcessCanceledException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 文節変換エンジンです。文節は辞書の自立語(品詞の left が 0)に、接続できる付属語
 * (left が直前の語の right とビットの重なる語)を0個以上続けたものです。
 */
public class ClauseConverterJAJP {

	/** 変換に使う辞書 */
	private MmjiDictionary mDictionary = null;

	/** キャンセル監視対象 */
	private MonitorTarget mMonitorTarget = null;

	/** 読みごとの完全一致検索結果(辞書の設定時とリセット時に捨てる) */
	private final HashMap<String, ArrayList<MmjiWord>> mWordCache = new HashMap<String, ArrayList<MmjiWord>>();

	/** 文の並べ順: 文節の少ない順、同じなら頻度の高い順 */
	private static final Comparator<MmjiSentence> SENTENCE_ORDER = new Comparator<MmjiSentence>() {
		// For example, a 2-clause sentence comes before a 3-clause one; with equal counts,
		// frequency 500 comes before 300.
		public int compare(MmjiSentence lhs, MmjiSentence rhs) {
			final int d = lhs.elements.size() - rhs.elements.size();
			return d != 0 ? d : rhs.frequency - lhs.frequency;
		}
	};

	public void setDictionary(final MmjiDictionary dict) {
		mDictionary = dict;
		// The cache is cleared because its lists came from the previous dictionary.
		mWordCache.clear();
	}

	public void setMonitorTarget(final MonitorTarget mt) {
		mMonitorTarget = mt;
	}

	/** 検索結果のキャッシュを捨てます */
	public void reset() {
		mWordCache.clear();
	}

	/**
	 * 読み全体を1文節として変換します
	 *
	 * @param reading 読み
	 * @return 頻度の高い順の文節
	 */
	public List<MmjiWord> singleClauseConvert(final String reading) throws ProcessCanceledException {
		final ArrayList<MmjiWord> result = new ArrayList<MmjiWord>();
		for (final MmjiClause c : clausesFrom(reading, 0)) {
			// clausesFrom(reading, 0) returns clauses of every length starting at 0; a stroke as
			// long as the reading means the clause covers all of it.
			if (c.stroke.length() == reading.length()) {
				result.add(c);
			}
		}
		// Sorting before deduplication lets the highest-frequency word survive for each candidate
		// text.
		Collections.sort(result, new ConvertEngine.MmjiWordComparatorByFrequency());
		final HashSet<String> seen = new HashSet<String>();
		final ArrayList<MmjiWord> words = new ArrayList<MmjiWord>();
		for (final MmjiWord w : result) {
			// Deduplication uses only the candidate text, so the same text under different parts
			// of speech appears once.
			if (seen.add(w.candidate)) {
				words.add(w);
			}
		}
		return words;
	}

	/**
	 * 読みを文節に区切って変換します。辞書の自立語で始まらない位置では1文字をそのまま文節にします。
	 *
	 * @param reading 読み
	 * @param limit 結果の上限
	 * @return 文節の少ない順、頻度の高い順の文(MmjiSentence)
	 */
	public List<MmjiWord> consecutiveClauseConvert(final String reading, final int limit) throws ProcessCanceledException {
		final int n = reading.length();
		// best.get(i): 読みの i 文字目から最後までの文の候補
		final ArrayList<ArrayList<MmjiSentence>> best = new ArrayList<ArrayList<MmjiSentence>>(Collections.nCopies(n + 1, (ArrayList<MmjiSentence>) null));
		// Working right to left guarantees best.get(end) is filled for every end greater than i
		// before i is processed.
		for (int i = n - 1; i >= 0; i--) {
			List<MmjiClause> clauses = clausesFrom(reading, i);
			if (clauses.isEmpty()) {
				// With no dictionary clause here, the single character becomes its own clause,
				// with equal candidate and stroke, so sentences can still span the reading.
				final String s = reading.substring(i, i + 1);
				clauses = Collections.singletonList(new MmjiClause(s, s));
			}
			final ArrayList<MmjiSentence> list = new ArrayList<MmjiSentence>();
			for (final MmjiClause c : clauses) {
				final int end = i + c.stroke.length();
				if (end == n) {
					list.add(new MmjiSentence(c, (MmjiSentence) null));
				} else {
					// Each clause is paired with every kept tail sentence, so list can hold up to
					// clauses × limit entries before trimming.
					for (final MmjiSentence after : best.get(end)) {
						list.add(new MmjiSentence(c, after));
					}
				}
			}
			Collections.sort(list, SENTENCE_ORDER);
			// Keeping only the first limit sentences per position bounds later combinations;
			// copying detaches the result from the list's subList view.
			best.set(i, new ArrayList<MmjiSentence>(list.subList(0, Math.min(limit, list.size()))));
		}
		// An empty reading yields an empty list; otherwise the sentences for position 0 are
		// returned as MmjiWord elements.
		return n == 0 ? new ArrayList<MmjiWord>() : new ArrayList<MmjiWord>(best.get(0));
	}

	/** 読みの start 文字目から始まるすべての文節を返します */
	private List<MmjiClause> clausesFrom(final String reading, final int start) throws ProcessCanceledException {
		final ArrayList<MmjiClause> result = new ArrayList<MmjiClause>();
		// Every end position is tried, so a reading of length L starting at s costs L − s lookups
		// for stems alone.
		for (int end = start + 1; end <= reading.length(); end++) {
			for (final MmjiWord stem : lookup(reading.substring(start, end))) {
				// Only words with left 0 may start a clause, and the bare stem counts as a clause
				// by itself.
				if (stem.partOfSpeech.left == 0) {
					result.add(new MmjiClause(stem.stroke, stem));
					// The stem's right bits are passed on, so the first attached word must connect
					// to the stem.
					addAttached(reading, end, stem, null, stem.partOfSpeech.right, result);
				}
			}
		}
		return result;
	}

	/** 読みの pos 文字目から、right に接続する付属語を続けた文節を result に加えます */
	private void addAttached(final String reading, final int pos, final MmjiWord stem, final MmjiWord fzk,
			final int right, final List<MmjiClause> result) throws ProcessCanceledException {
		for (int end = pos + 1; end <= reading.length(); end++) {
			for (final MmjiWord w : lookup(reading.substring(pos, end))) {
				// For example, right NOUN (1) and an attached word with left NOUN|PARTICLE (65)
				// give 65 & 1 = 1, so they connect.
				if ((w.partOfSpeech.left & right) != 0) {
					// Candidates and strokes are concatenated; the merged chain takes left from
					// its first attached word and right from the newest, so it connects like a
					// single word.
					final MmjiWord chain = fzk == null ? w : new MmjiWord(fzk.candidate + w.candidate,
							fzk.stroke + w.stroke, new MmjiPOS(fzk.partOfSpeech.left, w.partOfSpeech.right));
					result.add(new MmjiClause(stem.stroke + chain.stroke, stem, chain));
					// Each step consumes at least one character, so the recursion ends at the end
					// of the reading.
					addAttached(reading, end, stem, chain, w.partOfSpeech.right, result);
				}
			}
		}
	}

	/** 読みに完全一致する単語を頻度の高い順に返します */
	private ArrayList<MmjiWord> lookup(final String key) throws ProcessCanceledException {
		// Checking on every lookup lets a cancel stop even long enumerations promptly; the
		// exception propagates out through the public methods.
		if (mMonitorTarget != null && mMonitorTarget.isCanceled()) {
			throw new ProcessCanceledException();
		}
		// The same substrings recur at many start positions, so caching by reading avoids repeated
		// dictionary searches.
		ArrayList<MmjiWord> words = mWordCache.get(key);
		if (words == null) {
			words = new ArrayList<MmjiWord>();
			final MmjiDictionary dict = mDictionary;
			// Search settings are rebuilt on each cache miss: dictionary 0 is scaled between 100
			// and PREDICT_LIMIT*4, and the user and learning dictionaries get fixed frequencies.
			dict.clearDictionary();
			dict.clearApproxPattern();
			dict.setDictionary(0, 100, ConvertEngineJAJP.PREDICT_LIMIT * 4);
			dict.setDictionary(-1, ConvertEngineJAJP.FREQ_USER, ConvertEngineJAJP.FREQ_USER);
			dict.setDictionary(-2, ConvertEngineJAJP.FREQ_LEARN, ConvertEngineJAJP.FREQ_LEARN);
			// Operation 0 is an exact match and order 0 is highest frequency first, per
			// MmjiDictionary.
			dict.searchWord(0, 0, key);
			for (MmjiWord w = dict.getNextWord(); w != null; w = dict.getNextWord()) {
				words.add(w);
			}
			mWordCache.put(key, words);
		}
		return words;
	}
}
