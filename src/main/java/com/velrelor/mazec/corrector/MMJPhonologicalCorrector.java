/*
 * Suggests spelling corrections by encoding the input with Metaphone3 and looking up stored
 * candidates whose metaphone3 column holds the same code in the encoding table. prepare compiles
 * the lookup into the inherited stmt and must run before corrections. corrections binds the code,
 * splits the comma-separated candidate string of the first matching row and scores each candidate.
 * With noise filtering on, candidates are dropped by letter count and edit distance, and the rest
 * get a weighted mix of distance, prefix match, term count and list position; with it off they get
 * descending scores in list order. The encoder and statement are shared by the instance, so both
 * are used only inside synchronized blocks.
 */
package com.velrelor.mazec.corrector;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;

/**
 * Metaphone3による音韻符号を用いたスペル補正
 */
public class MMJPhonologicalCorrector extends
		MMJDatabaseAccessCorrector {

	private static final String COLUMN_METAPHONE3 = "metaphone3";

	private static final String PHONOLOGICAL_TABLE_NAME = "encoding";

	/**
	 * When true, corrections filters and scores candidates; when false it keeps every candidate
	 * other than the input itself, ranked only by list order.
	 */
	private boolean filtersNoise = true;

	/**
	 * Largest distance a candidate may have and still be kept, and also the denominator of the
	 * distance score, so a distance of 0 scores 100 and a distance equal to the threshold scores
	 * 0.
	 */
	private double denoisingThreshold = DEFAULT_FILTER_THRESHOLD;

	private double weightFrequency = DEFAULT_WEIGHT_FREQUENCY;

	private double weightDistance = DEFAULT_WEIGHT_DISTANCE;

	private double weightMatch = DEFAULT_WEIGHT_MATCH;

	private double weightCount = DEFAULT_WEIGHT_COUNT;

	private Metaphone3 encoder = null;

	private static final int DEFAULT_FILTER_THRESHOLD = 280;

	/**
	 * Fixed penalty added to the per-term distance whenever the input has more than one term; with
	 * the default threshold of 280, a compound input scores at most 100*269/280 = 96 on distance.
	 */
	private static final int DEFAULT_WEIGHT_COMPOUND = 11;

	/**
	 * 出現頻度の優先度の重み付け
	 */
	private static final double DEFAULT_WEIGHT_FREQUENCY = 0.01;

	/**
	 * 距離の優先度の重み付け
	 */
	private static final double DEFAULT_WEIGHT_DISTANCE = 0.5;

	/**
	 * マッチ文字数の優先度の重み付け
	 */
	private static final double DEFAULT_WEIGHT_MATCH = 0.25;

	/**
	 * 文字数の優先度の重み付け
	 */
	private static final double DEFAULT_WEIGHT_COUNT = 0.25;

	public MMJPhonologicalCorrector(SQLiteDatabase db) {
		super(db);

		// Configured once here, so every call to corrections encodes with the same settings.
		encoder = new Metaphone3();
		encoder.SetEncodeExact(true);
		encoder.SetKeyLength(16);
	}

	/**
	 * Closes any earlier statement before compiling a new one; returns false and leaves stmt
	 * untouched when there is no database.
	 */
	@Override
	protected boolean prepare() {
		if (db == null) {
			return false;
		}

		if (stmt != null) {
			stmt.close();
		}

		StringBuffer buf = new StringBuffer();
		buf.append("select ");
		buf.append("candidate").append(" from ");
		buf.append(PHONOLOGICAL_TABLE_NAME).append(" where ");
		buf.append(COLUMN_METAPHONE3).append(" = ?");
		stmt = db.compileStatement(buf.toString());

		return true;
	}

	@Override
	public boolean canCorrectCompound() {
		return true;
	}

	@Override
	public MMJSpellCorrectionResult corrections(String string) {
		MMJSpellCorrectionResult results = new MMJSpellCorrectionResult();
		if (string == null || string.length() == 0) {
			return results;
		}

		final int length = string.length();

		// The encoder is a single field too, so it is set and read under the same lock as stmt.
		final String encoding;
		synchronized (this) {
			encoder.SetWord(string);
			encoder.Encode();
			encoding = encoder.GetMetaph();
		}
		if (encoding.length() == 0) {
			return results;
		}

		// Splits on single spaces and hyphens, so "ice-cream" gives two terms; a run of separators
		// yields empty terms, which still count toward termsCount.
		final String[] terms = string.split(" |-");
		final int termsCount = terms.length;

		// With the default weights this is 100*(0.5+0.25+0.25) = 100; the frequency weight is left
		// out of the sum.
		final int maxScore = (int) (100 * (weightDistance + weightMatch + weightCount));

		// Without filtering, the first kept candidate gets maxScore-1, the next maxScore-2, and so
		// on.
		int nonFilterScore = maxScore;

		MMJSimilarityCalculator calc = new MMJSimilarityCalculator();

		synchronized (this) {
			stmt.bindString(1, encoding);

			String words;
			try {
				// Only the first matching row is read, and its candidate column is split on commas
				// below; when no row matches, SQLiteDoneException is thrown, and the bindings are
				// cleared before the early return.
				words = stmt.simpleQueryForString();
			} catch (SQLiteDoneException e) {
				stmt.clearBindings();
				return results;
			}

			final String tokens[] = words.split(",");
			final int wordsNum = tokens.length;

			int index = 0;
			for (String result : tokens) {

				final String lowerResult = result.toLowerCase();
				final String lowerString = string.toLowerCase();

				// The input itself is never offered as its own correction, regardless of case;
				// index still advances so later candidates keep their list position.
				if (lowerResult.equals(lowerString)) {
					index++;
					continue;
				}

				/* ノイズとなる候補を除外 */
				if (filtersNoise) {

					/* 文字数が入力の半分以下の候補を除外 */
					if (lessThanHalfLength(lowerString, lowerResult)) {
						index++;
						continue;
					}

					int ld;
					// Compound inputs are compared term by term plus the fixed penalty; single
					// words use the weighted edit distance, where "teh" against "the" costs 80
					// through one swap.
					if (termsCount > 1) {
						ld = DEFAULT_WEIGHT_COMPOUND
								+ distanceStrings(string, terms, result);
					} else {
						ld = calc.editDistance(string, result);
					}

					/* 距離が閾値を超える候補は除外 */
					if (ld > denoisingThreshold) {
						index++;
						continue;
					}

					/* 各基準スコアの計算 */
					final int ldScore = (int) (100 * (denoisingThreshold - ld) / (denoisingThreshold));

					// Share of the input matched as a leading prefix: "teh" against "the" shares
					// only "t", so 100*1/3 = 33.
					final int matchScore = 100 * prefixMatchCount(string, result) / length;

					// ハイフォンも分割対象とする
					final String[] resultTokens = result.split(" |-");
					final int resultCount = resultTokens.length;

					// Scores 100 when both have the same number of terms, 50 when they differ by
					// one and 33 when they differ by two.
					final int countScore = 100 / (Math.abs(termsCount - resultCount) + 1);

					// Earlier positions in the stored list score higher: of four candidates the
					// first gets 100 and the fourth 25.
					final int freqScore = 100 * (wordsNum - index) / wordsNum;

					// For "the" as the first of four candidates for "teh": ldScore =
					// 100*(280-80)/280 = 71, so 71*0.5 + 33*0.25 + 100*0.25 + 100*0.01 = 69.75,
					// truncated to 69.
					final int score = (int) (ldScore * weightDistance
							+ matchScore * weightMatch
							+ countScore * weightCount
							+ freqScore * weightFrequency);
					// A candidate that appears twice in the list has its two scores summed by add.
					results.add(result, score);
				} else {
					/* ノイズ除去を行わない場合は出現順にスコアを付ける */
					nonFilterScore--;
					results.add(result, nonFilterScore);
				}
				index++;
			}

			stmt.clearBindings();
		}

		// Scales every score by 100/maxScore; with the default weights maxScore is 100, so the
		// scores stay as computed.
		results.normalize(maxScore);

		return results;
	}

	/**
	 * 前からマッチする文字数を返す
	 * @param source 評価文字列
	 * @param target 比較文字列
	 * @return マッチ文字数
	 */
	private int prefixMatchCount(String source, String target) {
		// Counts leading characters of the lowercased source that equal target at the same
		// position, stopping at the first difference or at the end of either string.
		final String lower = source.toLowerCase();
		final int sourceLength = source.length();
		final int targetLength = target.length();

		int count = 0;
		for (int i = 0; i < sourceLength; i++) {
			final char c = lower.charAt(i);
			if (i >= targetLength || (c != target.charAt(i))) {
				break;
			}

			count++;
		}

		return count;
	}

	/**
	 * Levensteinをトークンに対して適用するためのラッパー
	 * @param source 分割文字列を含む評価文字列
	 * @param sourceTerms 分割された文字列
	 * @param target 比較文字列
	 * @return 距離
	 */
	private int distanceStrings(String source, String[] sourceTerms, String target) {
		// With equal term counts the result is the largest edit distance of any aligned term pair,
		// so "ice-cream" against "ice cream" gives 0; otherwise it is the unit-cost Levenshtein
		// distance of the whole strings times 100, which puts it on the scale of the weighted edit
		// distance.
		int distance = 0;

		// ハイフォンも分割対象とする
		final String[] targetTerms = target.split(" |-");

		final int sourceCount = sourceTerms.length;
		final int targetCount = targetTerms.length;

		if (sourceCount == targetCount) {

			for (int i = 0; i < targetCount; i++) {
				MMJSimilarityCalculator calc = new MMJSimilarityCalculator();
				final int ld = calc.editDistance(sourceTerms[i], targetTerms[i]);
				if (distance < ld) {
					distance = ld;
				}
			}

		} else {
			MMJSimilarityCalculator calc = new MMJSimilarityCalculator();
			distance = calc.levenshteinDistance(source, target) * 100;
		}

		return distance;
	}

	/**
	 * 半分しかマッチングしていない候補を除外する為の判定
	 * @param source 評価文字列
	 * @param target 比較文字列
	 * @return 比較対象の英字数がソース英字数の半分以下の場合はtrue
	 */
	private boolean lessThanHalfLength(String source, String target) {

		// Counts only ASCII letters, so spaces, hyphens and digits are ignored; "international"
		// (13) against "inter" (5) returns true because 13 >= 10, and the candidate is dropped.
		int sLength = 0;
		int tLength = 0;

		int length = source.length();
		for (int i = 0; i < length; i++) {

			final char c = source.charAt(i);
			if (c >= 'a' && c <= 'z') {
				sLength++;
			} else if (c >= 'A' && c <= 'Z') {
				sLength++;
			}
		}

		length = target.length();
		for (int i = 0; i < length; i++) {

			final char c = target.charAt(i);
			if (c >= 'a' && c <= 'z') {
				tLength++;
			} else if (c >= 'A' && c <= 'Z') {
				tLength++;
			}
		}

		return (sLength >= (tLength * 2));
	}

	public boolean isFiltersNoise() {
		return filtersNoise;
	}

	public void setFiltersNoise(boolean filtersNoise) {
		this.filtersNoise = filtersNoise;
	}

	public double getDenoisingThreshold() {
		return this.denoisingThreshold;
	}

	public void setDenoisingThreshold(int denoisingThreshold) {
		this.denoisingThreshold = denoisingThreshold;
	}

	public double getWeightFrequency() {
		return weightFrequency;
	}

	public void setWeightFrequency(double weightFrequency) {
		this.weightFrequency = weightFrequency;
	}

	public double getWeightDistance() {
		return weightDistance;
	}

	public void setWeightDistance(double weightDistance) {
		this.weightDistance = weightDistance;
	}

	public double getWeightMatch() {
		return weightMatch;
	}

	public void setWeightMatch(double weightMatch) {
		this.weightMatch = weightMatch;
	}

	public double getWeightCount() {
		return weightCount;
	}

	public void setWeightCount(double weightCount) {
		this.weightCount = weightCount;
	}
}
