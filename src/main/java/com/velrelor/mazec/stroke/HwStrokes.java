/*
 * Holds the strokes of one handwritten line, framed by a top line and a baseline where y grows
 * toward the baseline, and splits them into character or word blocks. Segmentation starts with one
 * block per stroke, merges blocks whose x extents overlap, then applies further merges by shape,
 * mark size and gap. It then gives each block outer bounds, inserting stroke-less blank blocks for
 * wide gaps, and sorts each block's strokes by stroke order. The public variants may then shift
 * every block so its baseline sits at y=0. Inner bounds, outer bounds and centre of gravity are
 * cached behind flags that every stroke-changing method clears, while transform maps them in
 * place.
 */
package com.velrelor.mazec.stroke;

import com.velrelor.graphics.Matrix;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HwStrokes {
	/**
	 * Line-width ratios, multiplied by lineHeight() in lineWidthOfType, for the thin, normal,
	 * semi-bold and bold line-width types.
	 */
	private static final float mLineWidthRatioThin = 0.025f;
	private static final float mLineWidthRatioNormal = 0.033f;
	private static final float mLineWidthRatioSemiBold = 0.045f;
	private static final float mLineWidthRatioBold = 0.065f;
	/**
	 * Used as the cap in setWordStrokesBounds: the padding a word block gains on each side of a
	 * wide gap.
	 */
	private static final float kHeightIntervalRatio = 0.1f;

	// ブロック間の隙間が行の高さに対してこの比率を超える場合、ブロック間に空白ブロックを設ける。
	private static final float kHeightIntervalLimitRatio = 0.5f;

	/**
	 * Minimum overlap, relative to the mean width of two blocks, that canMergeByXProjection needs
	 * when the right block extends past the left one.
	 */
	private static final float kMergeOverlapRatio = 0.05f;

	/**
	 * A block is merged by width only when its width is at most this fraction of the average block
	 * width.
	 */
	private static final float kMergeBlockWidthRatio = 0.6f;
	// 結合後のブロックの幅/高さ比の上限
	private static final float kMergeBlockWidthHeightMaxRatio = 1.5f;

	// 行の高さに対してこの比率未満であれば濁点などの付属ブロック
	private static final float kPartsBlockSizeRatio = 0.2f;
	// 濁点などの付属ブロックと親ブロックとの許容間隔比率
	private static final float kPartsBlockIntervalRatio = 0.2f;
	// 付属ブロックの下端がこの位置より上にあること（行の上端からの、行の高さに対する比率）
	private static final float kPartsBlockBottomRatio = 0.5f;

	// 隣接する文字ブロック結合判定の際に使用する 行高さに対する比率
	private static final float kMergeCharBlockHeightIntervalRatio = 0.25f;
	// 隣接する単語ブロック結合判定の際に使用する 行高さに対する比率
	private static final float kMergeWordBlockHeightIntervalRatio = 0.4f;

	/**
	 * Guidelines of the line. lineHeight() is mBaseLine - mTopLine, so it is positive only when
	 * the baseline has the larger y.
	 */
	private float mTopLine = 0f;
	private float mBaseLine = 0f;

	/**
	 * The strokes in the order they are kept. Blocks built from this instance hold the same
	 * HwStroke objects, and identity lookups through indexOf depend on that.
	 */
	private ArrayList<HwStroke> mStrokes;
	/**
	 * Scratch rectangle reused by calcInnerBounds, boundsWithLineWidthType, canMergeByBlockWidth
	 * and getProbableReorderStrokes instead of allocating one per call.
	 */
	private RectF mWorkRect = new RectF();

	// --- コンストラクタ ---
	public HwStrokes() {
		// All caches start absent with their flags cleared, so the first accessor call computes
		// them.
		mInnerBounds = null;
		mOuterBounds = null;
		mCenterOfGravity = null;
		mInnerBoundsFlag = false;
		mOuterBoundsFlag = false;
		mCenterOfGravityFlag = false;

		mStrokes = new ArrayList<HwStroke>();
	}

	@Override
	public HwStrokes clone() {
		HwStrokes strokes = new HwStrokes();
		strokes.setGuidelinesWithTop(mTopLine, mBaseLine);
		strokes.mStrokes.addAll(mStrokes);
		// オプショナル
		if (mOuterBoundsFlag) {
			strokes.setOuterBounds(new RectF(mOuterBounds));
		}
		return strokes;
	}

	/**
	 * Rescales only the copy, and only when the requested guidelines differ from the current ones.
	 */
	public HwStrokes clone(float topLine, float baseLine) {
		HwStrokes strokes = clone();
		if (topLine != mTopLine || baseLine != mBaseLine) {
			strokes.updateGuidelinesWithTop(topLine, baseLine);
		}
		return strokes;
	}

	// 座標位置以外の属性で、インスタンスの同一判定を行う
	public boolean isEqual(HwStrokes strokes) {
		int strkCnt = mStrokes.size();

		// for クイックチェック 始点と終点のストロークのみを対象に、座標以外が同一であるかを確認する。
		if (strkCnt == strokes.strokeCount()) {
			if (strkCnt == 0) {
				return true;
			}
			return mStrokes.get(0).isEqual(strokes.getStroke(0))
					&& mStrokes.get(strkCnt - 1).isEqual(strokes.getStroke(strkCnt - 1));
		}

		return false;
	}

	public void setGuidelinesWithTop(float topLine, float baseLine) {
		mTopLine = topLine;
		mBaseLine = baseLine;
	}

	public float topLine() {
		return mTopLine;
	}

	public float baseLine() {
		return mBaseLine;
	}

	/**
	 * Scales uniformly about the current top line so that the current top and base land on the new
	 * ones. Example: top 10 and base 50 moved to top 0 and base 20 gives a ratio of 20/40 = 0.5.
	 * y=30 becomes 20 after the shift, 10 after scaling and 10 after the final shift. x is also
	 * halved. The current lines must differ, since their gap is the divisor.
	 */
	public void updateGuidelinesWithTop(float top, float base) {
		if (top != mTopLine || base != mBaseLine) {
			Matrix m = new Matrix();

			// 原点座標をmTopLineに移動する
			m.setTranslate(0, -mTopLine);
			// 倍率をセットする
			float y_ratio = (base - top) / (mBaseLine - mTopLine);
			m.postScale(y_ratio, y_ratio);
			// top位置に再度移動する
			m.postTranslate(0, top);

			// transform maps the guidelines as well, so they end exactly at top and base.
			transform(m);
		}
	}

	/**
	 * Each stroke is replaced by the HwStroke that st.transform returns. The cached bounds and
	 * centre are mapped in place rather than invalidated, so they stay usable without being
	 * recomputed.
	 */
	public void transform(Matrix m) {
		int strkCnt = mStrokes.size();
		for (int ii = 0; ii < strkCnt; ++ii) {
			HwStroke st = mStrokes.get(ii);
			mStrokes.set(ii, st.transform(m));
		}

		float[] buf = new float[2];
		if (mInnerBoundsFlag) {
			m.mapRect(mInnerBounds);
		}
		if (mOuterBoundsFlag) {
			m.mapRect(mOuterBounds);
		}
		if (mCenterOfGravityFlag) {
			buf[0] = mCenterOfGravity.x;
			buf[1] = mCenterOfGravity.y;
			m.mapPoints(buf);
			mCenterOfGravity.set(buf[0], buf[1]);
		}
		// The guidelines are mapped as the points (0, top) and (0, base), and only the resulting y
		// is kept.
		buf[0] = 0;
		buf[1] = mTopLine;
		m.mapPoints(buf);
		mTopLine = buf[1];

		buf[0] = 0;
		buf[1] = mBaseLine;
		m.mapPoints(buf);
		mBaseLine = buf[1];
	}

	public void shift(float offsetX) {
		Matrix m = new Matrix();
		m.setTranslate(offsetX, 0);
		transform(m);
	}

	// 差し替え前のストロークに対し、差し替え後の含まれるストロークの差分を求める
	public static HwStrokes diffBetweenStrokes(HwStrokes src, HwStrokes dest) {
		HwStrokes diff = null;

		int srcStrkCnt = src.strokeCount();
		int destStrkCnt = dest.strokeCount();
		if (srcStrkCnt < destStrkCnt)
			return diff; // ストローク数が逆

		int strkCnt = 0;
		int ii = 0;
		for (ii = 0, strkCnt = destStrkCnt; ii < strkCnt; ++ii) {
			HwStroke srcSt = src.getStroke(ii);
			HwStroke dstSt = dest.getStroke(ii);
			if (srcSt.strokeOrder() != dstSt.strokeOrder())
				return diff;
		}

		// 共通部のストロークが一致すれば、残りのストロークを差分とする

		diff = new HwStrokes();
		diff.setGuidelinesWithTop(src.mTopLine, src.mBaseLine);

		for (ii = destStrkCnt, strkCnt = srcStrkCnt; ii < strkCnt; ++ii) {
			HwStroke st = src.getStroke(ii);
			diff.addStroke(st);
		}

		return diff;
	}

	// 2つのHwStrokesの座標の平均を算出する
	private static PointF calcCommonCenterOfGravity(HwStrokes ss1, HwStrokes ss2) {
		PointF pt1 = ss1.centerOfGravity();
		PointF pt2 = ss2.centerOfGravity();

		int numOfPt1 = ss1.mCountOfPoints;
		int numOfPt2 = ss2.mCountOfPoints;

		int numOfPt = numOfPt1 + numOfPt2;
		PointF centralPt = new PointF((pt1.x * numOfPt1 + pt2.x * numOfPt2) / numOfPt,
				(pt1.y * numOfPt1 + pt2.y * numOfPt2) / numOfPt);

		return centralPt;
	}

	// 1ストローク毎の HwStrokes バッファを作成する
	private ArrayList<HwStrokes> divideIntoEachStrokes() {
		int strkCnt = mStrokes.size();
		ArrayList<HwStrokes> newStrokesArray = new ArrayList<HwStrokes>(strkCnt);

		HwStroke stroke = null;
		for (int ii = 0; ii < strkCnt; ++ii) {
			HwStrokes newStrokes = new HwStrokes();
			newStrokes.setGuidelinesWithTop(mTopLine, mBaseLine);

			stroke = mStrokes.get(ii);
			newStrokes.addStroke(stroke);
			newStrokesArray.add(newStrokes);
		}

		return newStrokesArray;
	}

	// X方向への射影が重なる隣接ブロックをマージする
	private static ArrayList<HwStrokes> mergeStrokesByXProjection(ArrayList<HwStrokes> src) {
		// Sorts src in place by inner left edge, then by right edge. Each block is folded into the
		// running block while canMergeByXProjection allows it. The running block's bounds grow
		// with each merge, because addStrokes clears its cache. A list of zero or one block is
		// returned as is.
		int srcCnt = src.size();
		if (srcCnt > 1) {
			Collections.sort(src, mStrokesComparatorByXprojection);

			HwStrokes prevStrokes = null;
			HwStrokes crntStrokes = null;

			ArrayList<HwStrokes> mergeStrokesArray = new ArrayList<HwStrokes>(srcCnt);

			for (int ii = 0; ii < srcCnt; ++ii) {
				crntStrokes = src.get(ii);

				if (prevStrokes == null) {
					prevStrokes = crntStrokes;
				} else {
					int result = canMergeByXProjection(prevStrokes, crntStrokes) ? 0 : 1;

					if (result == 0) { // Merge
						prevStrokes.addStrokes(crntStrokes);
					} else { // not-Merge
						mergeStrokesArray.add(prevStrokes);
						prevStrokes = crntStrokes;
					}
				}
			}

			if (prevStrokes != null) {
				mergeStrokesArray.add(prevStrokes);
			}
			src = mergeStrokesArray;
		}
		return src;
	}

	// topLine, baseLine 間のストローク情報のみを使用し、X方向への射影によるマージを行う
	private static ArrayList<HwStrokes> mergeStrokesByXProjection(ArrayList<HwStrokes> array, float topLine,
			float baseLine) {
		// Like the one-argument version, but overlap is judged only from stroke points whose y
		// lies within [topLine, baseLine], so strokes reaching outside the band do not join
		// blocks. The input list is emptied as blocks are moved out of it.
		int count = array.size();
		if (count > 1) {
			// ボックスを左端順にソート
			Collections.sort(array, mStrokesComparatorByXprojection);

			ArrayList<HwStrokes> mergedArray = new ArrayList<HwStrokes>(count);
			HwStrokes inStrokes = null;
			HwStrokes lStrokes = null;
			HwStrokes rStrokes = null;
			RectF bounds = new RectF();
			RectF rBounds = null;
			float left = 0;
			float right = 0;
			float rBoundsLeft = 0;
			float rBoundsRight = 0;

			while (array.size() > 0) {
				lStrokes = array.get(0);

				mergedArray.add(lStrokes);
				array.remove(0);

				lStrokes.boundsBetweenTop(topLine, baseLine, bounds);

				// boundsBetweenTop yields (0,0,0,0) when no point is in the band. A block with no
				// extent there is passed through without absorbing anything.
				if (!(bounds.width() <= 0 && bounds.height() <= 0)) {
					// 幅か高さを持つ場合のみ、ストロークを持っていると判定
					left = bounds.left;
					right = bounds.right;
				} else {
					continue;
				}

				// left and right stay those of the first block's in-band extent and are not
				// widened by merges. Each later block that overlaps that span is absorbed.
				for (int ii = 0, N = array.size(); ii < N; ++ii) {
					rStrokes = array.get(ii);

					rStrokes.boundsBetweenTop(topLine, baseLine, bounds);

					if (bounds.width() <= 0 && bounds.height() <= 0) {
						// ストロークが存在しない場合
						continue;
					}

					rBounds = bounds;
					rBoundsLeft = rBounds.left;
					rBoundsRight = rBounds.right;

					// Example with span [10,30]: a block at [25,40] joins, one at [5,12] joins,
					// one at [30,40] does not because the left edge must be strictly less than
					// right, and one at [0,8] does not.
					if (rBoundsLeft < left) {
						if (!(rBoundsRight < left)) {
							inStrokes = lStrokes;
						} else {
							inStrokes = null;
						}
					} else if (rBoundsLeft < right) {
						inStrokes = lStrokes;
					} else {
						inStrokes = null;
					}

					if (inStrokes != null) {
						lStrokes.addStrokes(rStrokes);
						// The index is stepped back with the size so the element that slides into
						// position ii is still examined.
						array.remove(ii);
						ii--;
						N--;
					}
				}
			}

			array = mergedArray;
		}

		return array;
	}

	/**
	 * Refuses merges whose combined inner box would be wider than 1.5 times its height. Example: a
	 * union 30 wide and 20 tall gives 1.5 and may merge, while 31 wide does not.
	 */
	private boolean canMergeByBlockWidth(HwStrokes lBlock, HwStrokes rBlock) {
		mWorkRect.set(lBlock.innerBounds());
		mWorkRect.union(rBlock.innerBounds());
		// 結合後に横に長くなりすぎるブロックはマージしない
		float ratio = mWorkRect.width() / mWorkRect.height();
		return (ratio <= kMergeBlockWidthHeightMaxRatio) ? true : false;
	}

	/**
	 * Blocks that touch or overlap merge outright when the right block ends inside the left one.
	 * Otherwise the overlap must exceed 5% of the mean width. Example: [0,10] and [9,19] give
	 * 2*1/20 = 0.1, so they merge. [0,10] and [9.8,19.8] give 0.02, so they do not. A gap between
	 * the blocks never merges.
	 */
	private static boolean canMergeByXProjection(HwStrokes lstksBlock, HwStrokes rstksBlock) {
		boolean can = false;
		final float kRatio = kMergeOverlapRatio; // 0.05f
		RectF lbox = lstksBlock.innerBounds();
		RectF rbox = rstksBlock.innerBounds();
		if (!(lbox.right < rbox.left)) {
			can = true;
			if (!(rbox.right <= lbox.right)) {
				float intersection = lbox.right - rbox.left; // left, rightの包含は除外
				double ratio = 2.0 * intersection / (lbox.width() + rbox.width());
				if (!(ratio > kRatio)) {
					can = false; // 重なりが特定割合以下ならマージしない
				}
			}
		}

		return can;
	}

	/**
	 * The order of steps matters. The back-stroke merge expects single-stroke blocks next to each
	 * other after the x-projection pass. The size, width and gap merges then work on those
	 * results. Strokes are sorted last because merging appends them in x order.
	 */
	private ArrayList<HwStrokes> divideToCharacterStrokesWithBlockMerge(boolean needToMergeBlock) {
		// ストローク単位に切り離す
		ArrayList<HwStrokes> strokesPerCharacterArray = divideIntoEachStrokes();

		// x-projectionでマージする
		strokesPerCharacterArray = mergeStrokesByXProjection(strokesPerCharacterArray);

		// ストローク単位で判定し、独立した一画でないストロークをマージする
		strokesPerCharacterArray = mergeStrokesBackStrokeInOneCharacter(strokesPerCharacterArray);

		if (needToMergeBlock) {
			// 濁点などの付属パーツ
			strokesPerCharacterArray = mergeCharStrokesVoicedConsonantMarks(strokesPerCharacterArray);

			// ブロック幅の類似度にもとづくマージ
			strokesPerCharacterArray = mergeCharStrokesByBlockWidth(strokesPerCharacterArray);

			// ブロック間の隙間にもとづくマージ
			strokesPerCharacterArray = mergeCharStrokesByBlockInterval(strokesPerCharacterArray);
		}

		// Sets the outer bounds before sorting. Sorting only reorders strokes, so it does not
		// change the bounds.
		setCharStrokesBounds(strokesPerCharacterArray);

		// 筆順に基づきストロークを整列させる
		for (int ii = 0, N = strokesPerCharacterArray.size(); ii < N; ++ii) {
			HwStrokes stks = strokesPerCharacterArray.get(ii);
			List<HwStroke> strokes = stks.getStrokes();
			// getStrokes returns the live list, so this sorts the block in place.
			Collections.sort(strokes, mStrokeComparatorByStrokeOrder);
		}

		return strokesPerCharacterArray;
	}

	/**
	 * Only a block after the first can be treated as a mark. Its bottom must lie above the line's
	 * midpoint and both its sides must be under 0.2 of the line height. The gap to the block
	 * before it must be under 0.2 of the line height, and overlaps count as negative gaps.
	 * Example: with top 0 and height 100, a 10x15 box ending at y=25 and starting 10 right of the
	 * previous block joins that block.
	 */
	private ArrayList<HwStrokes> mergeCharStrokesVoicedConsonantMarks(ArrayList<HwStrokes> arrayOfStrokes) {
		// 濁点などの付属パーツ
		float lineHeight = lineHeight();
		float bottomline = mTopLine + (kPartsBlockBottomRatio * lineHeight);
		// このサイズ未満のブロックは濁点などの付属パーツとする
		float maxPartsSize = kPartsBlockSizeRatio * lineHeight;
		// このサイズ未満の隙間にある場合は結合する
		float maxInterval = kPartsBlockIntervalRatio * lineHeight;

		for (int ii = 1, N = arrayOfStrokes.size(); ii < N; ++ii) {
			HwStrokes cst = arrayOfStrokes.get(ii);
			RectF cRect = cst.innerBounds();

			if (!(cRect.bottom < bottomline)) {
				continue;
			}
			// サイズ制限チェック
			if (!((cRect.width() < maxPartsSize) && (cRect.height() < maxPartsSize))) {
				continue;
			}

			HwStrokes pst = arrayOfStrokes.get(ii - 1);

			float interval = calcBlockInterval(pst, cst);
			if (interval < maxInterval) {
				pst.addStrokes(cst);
				arrayOfStrokes.remove(ii);
				ii--;
				N--;
			}
		}

		return arrayOfStrokes;
	}

	/**
	 * Works in passes. Each pass takes the smallest width above ignoreMaxWidth and stops when it
	 * exceeds 60% of the mean block width. Otherwise every block of that width range joins a
	 * neighbour whose union passes canMergeByBlockWidth. The next pass then looks at the next
	 * larger width. Example: widths 40, 10 and 45 give a mean of 31.7 and a limit of 19, so the
	 * width-10 block is merged.
	 */
	private ArrayList<HwStrokes> mergeCharStrokesByBlockWidth(ArrayList<HwStrokes> arrayOfStrokes) {
		float ignoreMaxWidth = 0f; // 処理をスキップする横幅をマージされるブロック毎に変更する
		for (;;) {
			int N = arrayOfStrokes.size();
			if (N <= 1) {
				return arrayOfStrokes;
			}

			float minMaxWidth = 0;
			float sumWidth = 0;
			for (int ii = 0; ii < N; ++ii) {
				HwStrokes block = arrayOfStrokes.get(ii);
				float bWidth = block.innerBounds().width();
				sumWidth += bWidth;
				// Zero-width blocks are never picked, because ignoreMaxWidth starts at 0 and the
				// comparison is strict.
				if (ignoreMaxWidth < bWidth) {
					if ((minMaxWidth <= 0) || (bWidth < minMaxWidth)) {
						minMaxWidth = bWidth;
					}
				}
			}
			if (minMaxWidth <= 0) {
				// 横幅の条件を満たすブロックがない場合
				return arrayOfStrokes;
			}

			// N and the mean width stay fixed for the whole pass even as blocks merge. They are
			// recomputed at the start of the next pass.
			float maxMinAverage = (sumWidth / N) * kMergeBlockWidthRatio;
			if (maxMinAverage < minMaxWidth) {
				// マージ条件を満たすブロックがない場合
				return arrayOfStrokes;
			}

			// マージされるブロック幅の条件対象となるブロックの中から、より近くのブロックにマージする
			for (int ii = 0; ii < N; ++ii) {
				HwStrokes block = arrayOfStrokes.get(ii);
				float bWidth = block.innerBounds().width();
				if (!((ignoreMaxWidth < bWidth) && (bWidth <= minMaxWidth))) {
					continue;
				}

				HwStrokes pBlock = null;
				HwStrokes nBlock = null;

				// 処理の対象となるブロックの前後の他のブロックがマージ対象となる条件を満たすかをチェックする
				if (ii != 0) {
					HwStrokes tempBlock = arrayOfStrokes.get(ii - 1);
					if (canMergeByBlockWidth(tempBlock, block)) {
						// マージの対象になるブロックサイズである場合、そのブロックを選択する
						pBlock = tempBlock;
					}
				}

				if (ii != N - 1) {
					HwStrokes tempBlock = arrayOfStrokes.get(ii + 1);
					if (canMergeByBlockWidth(block, tempBlock)) {
						// マージの対象になるブロックサイズである場合、そのブロックを選択する
						nBlock = tempBlock;
					}
				}

				// When both neighbours qualify, the block joins the one whose combined centre lies
				// nearer its own centre. A tie goes to the next block.
				if ((pBlock != null) && (nBlock != null)) {
					// +-(前後)どちらにもブロックが存在する時、より近いブロックにブロックを追加する
					PointF cPt = block.centerOfGravity();
					PointF pPt = calcCommonCenterOfGravity(pBlock, block);
					PointF nPt = calcCommonCenterOfGravity(nBlock, block);
					float pD2 = calcD2(cPt, pPt);
					float nD2 = calcD2(cPt, nPt);
					if (pD2 < nD2) {
						nBlock = null;
					} else {
						pBlock = null;
					}
				}

				if (pBlock != null) {
					pBlock.addStrokes(block);
					arrayOfStrokes.remove(ii);
					ii--;
					N--;
				} else if (nBlock != null) {
					// The next block is absorbed into the current one, which stays at ii and keeps
					// its index for the loop.
					block.addStrokes(nBlock);
					arrayOfStrokes.remove(ii + 1);
					N--;
				}
			}
			// ignoreMaxWidth strictly increases from pass to pass, and the loop ends when no width
			// above it remains or the 60% test fails.
			ignoreMaxWidth = minMaxWidth;
		}
	}

	/**
	 * Looks at three blocks in a row: b with one stroke, f with at most two and t with at most
	 * three. b's stroke must have been written between a stroke in f and a stroke in t. Then b
	 * must not be flat, must be short relative to f, and the three together must be narrow. When
	 * all of this holds, f and t are folded into b. Positions are looked up in this instance's
	 * mStrokes, so the strokes must belong to it.
	 */
	private ArrayList<HwStrokes> mergeStrokesBackStrokeInOneCharacter(ArrayList<HwStrokes> arrayOfStrokes) {
		int totalStrokeNumber = mStrokes.size();
		int N = arrayOfStrokes.size();

		for (int ii = 0; ii < N - 2; ++ii) {
			HwStrokes bStrokes = arrayOfStrokes.get(ii);
			if (bStrokes.strokeCount() > 1) {
				continue;
			}

			HwStrokes fStrokes = arrayOfStrokes.get(ii + 1);
			if (fStrokes.strokeCount() > 2) {
				continue;
			}

			HwStrokes tStrokes = arrayOfStrokes.get(ii + 2);
			if (tStrokes.strokeCount() > 3) {
				continue;
			}

			// ストロークの順番チェック
			HwStroke bStroke = bStrokes.getStroke(0);
			int index = indexOfStroke(bStroke);
			// A first or last stroke has no neighbour on one side, and -1 means the stroke is not
			// in this instance.
			if ((index == 0) || (index == totalStrokeNumber - 1) || (index < 0)) {
				continue;
			}
			bStroke = mStrokes.get(index - 1);
			int tempIndex = fStrokes.indexOfStroke(bStroke);
			if (tempIndex < 0) {
				continue;
			}
			bStroke = mStrokes.get(index + 1);
			tempIndex = tStrokes.indexOfStroke(bStroke);
			if (tempIndex < 0) {
				continue;
			}

			RectF bBounds = bStrokes.innerBounds();
			if (!(bBounds.width() > bBounds.height() * 3)) { // サイズによる判定

				RectF fBounds = fStrokes.innerBounds();
				// Passes when b's height is at most 0.66 of f's height. Example: f 30 tall and b
				// 19 tall passes, while b 20 tall does not.
				if (!(fBounds.height() * 0.66f < bBounds.height())) { // 前ブロックの高さに対して十分小さいこと
					RectF tBounds = tStrokes.innerBounds();
					float left = bBounds.left;
					float right = bBounds.right;
					left = (fBounds.left < left) ? fBounds.left : left;
					right = (right < fBounds.right) ? fBounds.right : right;
					left = (tBounds.left < left) ? tBounds.left : left;
					right = (right < tBounds.right) ? tBounds.right : right;

					// The combined left-to-right span may be at most twice f's height.
					if (!(right - left > fBounds.height() * 2)) { // 左右の広がり
						if (fStrokes.strokeCount() == 1) {
							bStrokes.addStrokes(fStrokes);
							bStrokes.addStrokes(tStrokes);
							arrayOfStrokes.remove(ii + 2);
							arrayOfStrokes.remove(ii + 1);
							// After two removals, continue moves on to the triple that starts
							// after the merged block.
							N -= 2;
							continue;
						}

						// 2画が2 1 3の2のような画順かを判定
						if (index >= 2) {
							HwStroke firstStroke = mStrokes.get(index - 2);
							HwStroke secondStroke = mStrokes.get(index - 1);

							RectF fstBounds = firstStroke.bounds();
							RectF sndBounds = secondStroke.bounds();
							// With two strokes in f, merges only when the stroke just before b
							// starts at or below 60% of the height of the stroke before that.
							// Example: a first stroke spanning y 0 to 50 needs the second stroke's
							// top at 30 or lower.
							if (!(fstBounds.top + fstBounds.height() * 0.6 > sndBounds.top)) {
								bStrokes.addStrokes(fStrokes);
								bStrokes.addStrokes(tStrokes);
								arrayOfStrokes.remove(ii + 2);
								arrayOfStrokes.remove(ii + 1);
								N -= 2;
								continue;
							}
						}
					}
				}
			}
		}
		return arrayOfStrokes;
	}

	/**
	 * Uses the list's indexOf, so the match follows HwStroke's equality.
	 */
	private int indexOfStroke(HwStroke st) {
		return mStrokes.indexOf(st);
	}

	/**
	 * Neighbour gap must be under a quarter of the line height, and the union must also pass the
	 * width/height limit. Example: a height of 80 gives a limit of 20.
	 */
	private ArrayList<HwStrokes> mergeCharStrokesByBlockInterval(ArrayList<HwStrokes> arrayOfStrokes) {
		// このサイズ未満の隙間にある場合は結合する
		float maxInterval = kMergeCharBlockHeightIntervalRatio * lineHeight();

		return mergeStrokesByBlockIntervalByBlockWidth(arrayOfStrokes, maxInterval);
	}

	/**
	 * Neighbour gap must be under 0.4 of the line height, with no shape test. Example: a height of
	 * 80 gives a limit of 32.
	 */
	private ArrayList<HwStrokes> mergeWordStrokesByBlockInterval(ArrayList<HwStrokes> arrayOfStrokes) {
		// このサイズ未満の隙間にある場合は結合する
		float maxInterval = kMergeWordBlockHeightIntervalRatio * lineHeight();

		return mergeStrokesByBlockIntervalAlways(arrayOfStrokes, maxInterval);
	}

	/**
	 * inStrokes is the running word. A block joins it when the gap from the word's right edge is
	 * at most lineHeight*ratio, and its in-band part, if any, starts within that distance too.
	 * That second test stops a block whose only close part lies outside the band from joining. A
	 * block with no extent starts a new word.
	 */
	private ArrayList<HwStrokes> mergeWordStrokesByBlockInterval(ArrayList<HwStrokes> arrayOfStrokes, float ratio) {
		// このサイズ以下の隙間にある場合は結合する
		int N = arrayOfStrokes.size();
		if (N > 1) {
			float space = lineHeight() * ratio;
			HwStrokes inStrokes = arrayOfStrokes.get(0);
			RectF bounds = new RectF();
			for (int ii = 1; ii < N; ++ii) {
				HwStrokes st = arrayOfStrokes.get(ii);

				RectF bB = inStrokes.innerBounds();
				if (bB.width() <= 0 && bB.height() <= 0) {
					inStrokes = st;
					continue;
				}

				RectF sB = st.innerBounds();
				if (sB.width() <= 0 && sB.height() <= 0) {
					inStrokes = st;
					continue;
				}

				// Uses the word's inner bounds, which addStrokes refreshes after each merge, so
				// the gap is always measured from the word's current right edge.
				float interval = sB.left - bB.right;
				if (interval > space) {
					inStrokes = st;
					continue;
				}

				st.boundsBetweenTop(mTopLine, mBaseLine, bounds);
				if ((bounds.width() > 0 || bounds.height() > 0) && (bounds.left - bB.right) > space) {
					inStrokes = st;
					continue;
				}

				inStrokes.addStrokes(st);
				arrayOfStrokes.remove(ii);
				ii--;
				N--;
			}
		}
		return arrayOfStrokes;
	}

	/**
	 * Each block is compared with the block before it, which may already have grown from earlier
	 * merges in the same loop.
	 */
	private ArrayList<HwStrokes> mergeStrokesByBlockIntervalAlways(ArrayList<HwStrokes> arrayOfStrokes,
			float maxInterval) {
		int N = arrayOfStrokes.size();
		if (N > 1) {
			int ii = 1;
			for (; ii < N; ++ii) {
				HwStrokes sStrokes = arrayOfStrokes.get(ii);
				HwStrokes pStrokes = arrayOfStrokes.get(ii - 1);

				float interval = calcBlockInterval(pStrokes, sStrokes);
				if (interval < maxInterval) {
					pStrokes.addStrokes(sStrokes);
					arrayOfStrokes.remove(ii);
					ii--;
					N--;
				}
			}
		}
		return arrayOfStrokes;
	}

	/**
	 * Same left-to-right chaining as mergeStrokesByBlockIntervalAlways, but a merge also needs
	 * canMergeByBlockWidth to accept the union.
	 */
	private ArrayList<HwStrokes> mergeStrokesByBlockIntervalByBlockWidth(ArrayList<HwStrokes> arrayOfStrokes,
			float maxInterval) {
		int N = arrayOfStrokes.size();
		if (N > 1) {
			int ii = 1;
			for (; ii < N; ++ii) {
				HwStrokes sStrokes = arrayOfStrokes.get(ii);
				HwStrokes pStrokes = arrayOfStrokes.get(ii - 1);

				float interval = calcBlockInterval(pStrokes, sStrokes);
				if (interval < maxInterval && canMergeByBlockWidth(pStrokes, sStrokes)) {
					pStrokes.addStrokes(sStrokes);
					arrayOfStrokes.remove(ii);
					ii--;
					N--;
				}
			}
		}
		return arrayOfStrokes;
	}

	// --- public syntax ---
	// ストローク座標の範囲に基づきストロークを切り離す
	// rangesの値は、切り離すストロークの開始と終了位置の配列であること。（以下の例ではstrokes[0],[1],[4],[5]を
	// 切り離す場合... int[] ranges = new int[] { 0, 1, 4, 5 }; )
	public List<HwStrokes> divideStrokesWithRanges(int[] ranges) {
		int N = ranges.length;
		ArrayList<HwStrokes> newStrokesArray = new ArrayList<HwStrokes>(N);

		for (int ii = 0; ii < N;) {
			HwStrokes stks = new HwStrokes();
			stks.setGuidelinesWithTop(mTopLine, mBaseLine);

			int start = ranges[ii++];
			int end = ranges[ii++];
			for (int jj = start; jj <= end; ++jj) {
				HwStroke stroke = mStrokes.get(jj);
				stks.addStroke(stroke);
			}
			newStrokesArray.add(stks);
		}

		return newStrokesArray;
	}

	/**
	 * ストローク順の基づき文字毎にストロークを切り離す。座標変換処理は行わない
	 * 
	 * @return 切り離されたストローク...<tt>null</tt>はあり得ない
	 */
	public List<HwStrokes> divideToCharacterStrokesWithoutCoordinateTransform() {
		// Runs every merge step. No coordinates change, but outer bounds are set on each block.
		List<HwStrokes> strokesPerCharacterArray = divideToCharacterStrokesWithBlockMerge(true);
		return strokesPerCharacterArray;
	}

	/**
	 * ストロークを文字単位に分離し、各ブロックの座標を補正する
	 * 
	 * @return 分離されたストローク <tt>null</tt>はあり得ない
	 */
	public List<HwStrokes> divideToCharacterStrokes() {
		List<HwStrokes> array = divideToCharacterStrokesWithoutCoordinateTransform();
		// 各ブロックを左詰め・ベースライン基準の座標に補正する
		adjustCoordinate(array);
		return array;
	}

	/**
	 * No merging is done: the ranges alone decide the blocks, which then get outer bounds and are
	 * sorted by stroke order.
	 */
	public List<HwStrokes> divideToCharacterStrokesByRangeWithoutCoordinateTransform(int[] ranges) {
		List<HwStrokes> strokesPerCharacterArray = divideStrokesWithRanges(ranges);

		setCharStrokesBounds(strokesPerCharacterArray);

		// 筆順に基づきストロークを整列させる
		for (int ii = 0, N = strokesPerCharacterArray.size(); ii < N; ++ii) {
			HwStrokes stks = strokesPerCharacterArray.get(ii);
			List<HwStroke> strokes = stks.getStrokes();
			Collections.sort(strokes, mStrokeComparatorByStrokeOrder);
		}

		return strokesPerCharacterArray;
	}

	/**
	 * ストローク座標の範囲に基づき文字毎にストロークを切り離す。
	 * 
	 * @param ranges
	 *            ranges の値は、切出すストロークの開始と終了位置の配列であること。（以下の例ではstrokes[0],[1],[4],[5]を
	 *            切り離す場合... int[] ranges = new int[] { 0, 1, 4, 5 }; )
	 */
	public List<HwStrokes> divideToCharacterStrokesByRange(int[] ranges) {
		List<HwStrokes> array = divideToCharacterStrokesByRangeWithoutCoordinateTransform(ranges);
		adjustCoordinate(array);
		return array;
	}

	/**
	 * 単語単位にストロークを切り離す
	 * 
	 * @return 切り離されたストローク。<u>座標変換は行われません</u>
	 */
	public List<HwStrokes> divideToWordStrokesWithoutCoordinateTransform() {
		// ストローク単位に切り離す
		ArrayList<HwStrokes> strokesArray = divideIntoEachStrokes();

		// x-projectionでマージする
		strokesArray = mergeStrokesByXProjection(strokesArray);

		// ブロック間の間隔にもとづくマージ
		strokesArray = mergeWordStrokesByBlockInterval(strokesArray);

		// May insert blank blocks, which hold no strokes, so the sort below leaves them unchanged.
		setWordStrokesBounds(strokesArray);

		// 筆順に基づきストロークを整列させる
		for (int ii = 0, N = strokesArray.size(); ii < N; ++ii) {
			HwStrokes stks = strokesArray.get(ii);
			List<HwStroke> strokes = stks.getStrokes();
			Collections.sort(strokes, mStrokeComparatorByStrokeOrder);
		}

		return strokesArray;
	}

	public List<HwStrokes> divideToWordStrokes() {
		List<HwStrokes> array = divideToWordStrokesWithoutCoordinateTransform();
		adjustCoordinate(array);
		return array;
	}

	/**
	 * Uses band-limited x-projection and a caller-chosen gap ratio. Example: ratio 0.3 with a line
	 * height of 100 merges gaps up to 30.
	 */
	public List<HwStrokes> divideToWordStrokesByWordSpacingRatioWithoutCoordinateTransform(float ratio) {
		// ストローク単位に切り離す
		ArrayList<HwStrokes> strokesArray = divideIntoEachStrokes();

		// x-projectionでマージする
		strokesArray = mergeStrokesByXProjection(strokesArray, mTopLine, mBaseLine);

		// ブロック間の間隔にもとづくマージ
		strokesArray = mergeWordStrokesByBlockInterval(strokesArray, ratio);

		setWordStrokesBounds(strokesArray);
		// 筆順に基づきストロークを整列させる
		for (int ii = 0, N = strokesArray.size(); ii < N; ++ii) {
			HwStrokes stks = strokesArray.get(ii);
			List<HwStroke> strokes = stks.getStrokes();
			Collections.sort(strokes, mStrokeComparatorByStrokeOrder);
		}

		return strokesArray;
	}

	public List<HwStrokes> divideToWordStrokesByWordSpacingRatio(float ratio) {
		List<HwStrokes> array = divideToWordStrokesByWordSpacingRatioWithoutCoordinateTransform(ratio);
		adjustCoordinate(array);
		return array;
	}

	/**
	 * ストローク座標の範囲に基づき単語単位でストロークを切り離す。<br>
	 * 前処理等による文字単位でのストローク切り離し後に使用する。
	 * 
	 * @param ranges
	 *            ranges の値は、切り離すストロークの開始と終了位置の配列であること。（以下の例ではstrokes[0],[1],[2],[5],[6]を
	 *            切り離す場合... int[] ranges = new int[] { 0, 2, 5, 6 };)
	 */
	public List<HwStrokes> divideToWordStrokesByRangeWithoutCoordinateTransform(int[] ranges) {

		List<HwStrokes> strokesArray = divideStrokesWithRanges(ranges);

		setWordStrokesBounds(strokesArray);

		// 筆順に基づきストロークを整列させる
		for (int ii = 0, N = strokesArray.size(); ii < N; ++ii) {
			HwStrokes stks = strokesArray.get(ii);
			List<HwStroke> strokes = stks.getStrokes();
			Collections.sort(strokes, mStrokeComparatorByStrokeOrder);
		}

		return strokesArray;
	}

	public List<HwStrokes> divideToWordStrokesByRange(int[] ranges) {
		List<HwStrokes> array = divideToWordStrokesByRangeWithoutCoordinateTransform(ranges);
		adjustCoordinate(array);
		return array;
	}

	/**
	 * Moves each block's baseline to y=0 and shifts it left by the previous block's right edge,
	 * read before that block moved. Example: outer bounds [0,30], [35,60] and [70,90] become
	 * [0,30], [5,30] and [10,30]. The first block keeps its x position.
	 */
	private static void adjustCoordinate(List<HwStrokes> strokesArray) {
		// 複数のHwStrokesが設定されているとき、X座標に関してはそれぞれのHwStrokesを恰も一列に並んでいるように
		// 座標補正を行う
		Matrix m = new Matrix();
		float lastX = 0;

		for (int ii = 0, N = strokesArray.size(); ii < N; ++ii) {
			HwStrokes stks = strokesArray.get(ii);
			RectF R = stks.outerBounds();

			// 移動させる座標...左にできるだけ寄せる
			float offsetX = -lastX;
			float offsetY = -stks.mBaseLine;

			// R may be the stored outer-bounds object, which transform maps in place, so its right
			// edge is read before the call.
			lastX = R.right;

			m.setTranslate(offsetX, offsetY);
			stks.transform(m);
		}
	}

	/**
	 * low is half the line height. cap is half a reference gap. With one block, the reference gap
	 * is the mean of its top and bottom margins, each clamped at 0. With several blocks, it is the
	 * mean neighbour gap, with gaps above low reduced by low. Example: height 100 and gaps 10 and
	 * 70 give (10 + 20)/1 ... in fact (10 + 20)/2 = 15, so cap is 7.5.
	 */
	public void setCharStrokesBounds(List<HwStrokes> strokesArray) {
		int N = strokesArray.size();
		if (N == 0) {
			return;
		}

		float descentInterval = lineHeight() * 0.5f;

		// ブロック間の基準間隔の計算
		float baseInterval = 0;

		if (N == 1) {
			HwStrokes stks = strokesArray.get(0);
			RectF bBounds = stks.innerBounds();
			float topInterval = bBounds.top - mTopLine;
			if (topInterval < 0) {
				topInterval = 0;
			}
			float bottomInterval = mBaseLine - bBounds.bottom;
			if (bottomInterval < 0) {
				bottomInterval = 0;
			}
			baseInterval = (topInterval + bottomInterval) / 2;
		} else {
			float allInterval = 0;
			HwStrokes lStrokes = null;
			HwStrokes rStrokes = null;
			for (int ii = 0; ii < N; ++ii) {
				rStrokes = strokesArray.get(ii);
				if (lStrokes != null) {
					float interval = calcBlockInterval(lStrokes, rStrokes);
					if ((0 < interval) && (descentInterval < interval)) {
						interval -= descentInterval;
					}
					allInterval += interval;
				}
				lStrokes = rStrokes;
			}
			baseInterval = allInterval / (N - 1);
		}

		setStrokesBounds(strokesArray, descentInterval, baseInterval / 2);
	}

	/**
	 * Example: a line height of 100 gives low 50 and cap 10.
	 */
	public void setWordStrokesBounds(List<HwStrokes> strokesArray) {
		if (strokesArray.size() == 0) {
			return;
		}

		float height = lineHeight();
		float low = kHeightIntervalLimitRatio * height;
		float cap = kHeightIntervalRatio * height;

		setStrokesBounds(strokesArray, low, cap);
		return;
	}

	/**
	 * Pads blocks with cap and splits gaps. A gap of at most low is shared equally. A wider gap
	 * lets each side grow by (gap-low)/4 and leaves the rest to a new blank block. Blank blocks
	 * have no strokes and only outer bounds, lying on the baseline with zero height. The list is
	 * changed in place.
	 */
	private void setStrokesBounds(List<HwStrokes> strokesArray, float low, float cap) {

		int N = 0;
		N = strokesArray.size();
		if (N == 0) {
			return;
		}

		// Outer bounds of the whole line, used as the left edge a leading blank must reach.
		RectF bounds = outerBounds();

		float baseY = mBaseLine;

		if (low < 0)
			low = 0;
		if (cap < 0)
			cap = 0;

		HwStrokes lBlock = null;
		HwStrokes rBlock = null;
		RectF rBlockBounds = null;

		// 末尾のストロークないし空白ブロック設定
		for (rBlock = strokesArray.get(N - 1); rBlock.strokeCount() == 0; rBlock = strokesArray.get(N - 1)) {
			strokesArray.remove(N - 1);
			N--;
			if (N == 0) {
				return;
			}
		}

		rBlockBounds = rBlock.innerBounds();
		rBlock.setOuterBounds(
				new RectF(rBlockBounds.left, rBlockBounds.top, rBlockBounds.right + cap, rBlockBounds.bottom));

		// 先頭のストローク and 空白ブロック設定
		int ii = 1;
		for (lBlock = strokesArray.get(0); lBlock.strokeCount() == 0; lBlock = strokesArray.get(0)) {
			strokesArray.remove(0);
			N--;
		}

		RectF lBlockOuterBounds = new RectF(lBlock.innerBounds());
		float lblank = lBlockOuterBounds.left - bounds.left;
		if (!(lblank <= 0)) {
			// Example with cap 10 and low 50: a left margin under 110 is absorbed into the first
			// block. A wider margin pads that block by cap and puts a blank block before it.
			if (lblank < (cap + (2 * low))) {
				// 空白がlow * 2 + capよりも小さい場合、左端に寄せる
				lBlockOuterBounds.left = bounds.left;
			} else {
				lBlockOuterBounds.left -= cap;
				lBlockOuterBounds.right += cap;

				// 左端に空白部を設ける
				HwStrokes st = new HwStrokes();

				RectF dBounds = new RectF();

				float dLeft = bounds.left;
				float dRight = dLeft + lBlockOuterBounds.left - bounds.left;
				float dYBottom = baseY;
				float dYTop = mBaseLine;

				dBounds.left = dLeft;
				dBounds.top = dYTop;
				dBounds.right = dRight;
				dBounds.bottom = dYBottom;

				st.setOuterBounds(dBounds);
				st.setGuidelinesWithTop(mTopLine, mBaseLine);

				strokesArray.add(0, st);
				N++;
				// The blank block is inserted at index 0, so the loop must start after the first
				// stroked block.
				ii = 2;
			}
		}

		lBlock.setOuterBounds(lBlockOuterBounds);

		for (; ii < N; ++ii) {

			rBlock = strokesArray.get(ii);
			// outerBounds returns the stored object when one is set, or a fresh copy otherwise, so
			// the setOuterBounds calls below are needed to keep the changes.
			lBlockOuterBounds = lBlock.outerBounds();
			RectF rBlockOuterBounds = rBlock.outerBounds();

			// An existing blank spans from the left block's padded right edge to the next block's
			// left edge. It is never last, because trailing blanks were removed above. One
			// following blank is dropped so that two blanks in a row become one.
			if (rBlock.strokeCount() == 0) {

				HwStrokes nextBlock = strokesArray.get(ii + 1);
				if (nextBlock.strokeCount() == 0) {
					strokesArray.remove(ii + 1); // 連続する空白ブロックは1つにまとめる
					N--;
					nextBlock = strokesArray.get(ii + 1);
				}

				RectF nextOuterBounds = nextBlock.outerBounds();

				float interval = calcBlockInterval(lBlock, nextBlock);

				if (interval > (2 * cap)) {
					lBlockOuterBounds.right += cap;
					nextOuterBounds.left -= cap;
					nextOuterBounds.right += cap;
				}

				float dLeft = lBlockOuterBounds.right;
				float dRight = nextOuterBounds.left;
				float dYBottom = baseY;
				float dYTop = mBaseLine;

				rBlockOuterBounds.left = dLeft;
				rBlockOuterBounds.top = dYTop;
				rBlockOuterBounds.right = dRight;
				rBlockOuterBounds.bottom = dYBottom;

				// A blank with no room collapses to zero width at the next block's left edge.
				if (rBlockOuterBounds.width() <= 0) {
					rBlockOuterBounds.left = dLeft = nextOuterBounds.left;
					rBlockOuterBounds.right = dRight = dLeft;
				}

				lBlock.setOuterBounds(lBlockOuterBounds);
				rBlock.setOuterBounds(rBlockOuterBounds);
				nextBlock.setOuterBounds(nextOuterBounds);

				lBlock = nextBlock;
				// The next block has already been handled as the new left block, so it is skipped.
				ii++;

				continue;
			}

			float interval = calcBlockInterval(lBlock, rBlock);
			if (interval <= 0) {
				lBlock = rBlock;
				continue;
			}

			// Example with low 50: a gap of 30 moves the boundary to its midpoint. A gap of 90
			// grows each block by 10 and leaves a blank 70 wide.
			if (interval <= low) {
				lBlockOuterBounds.right += interval / 2;
				lBlock.setOuterBounds(lBlockOuterBounds);
				rBlockOuterBounds.left = lBlockOuterBounds.right;
				rBlock.setOuterBounds(rBlockOuterBounds);
			} else {
				float growth = (interval - low) / 4;
				lBlockOuterBounds.right += growth;
				lBlock.setOuterBounds(lBlockOuterBounds);
				rBlockOuterBounds.left -= growth;
				rBlock.setOuterBounds(rBlockOuterBounds);

				HwStrokes st = new HwStrokes();

				RectF dBounds = new RectF();

				float dLeft = lBlockOuterBounds.right;
				float dRight = rBlockOuterBounds.left;
				float dYBottom = baseY;
				float dYTop = mBaseLine;

				dBounds.left = dLeft;
				dBounds.top = dYTop;
				dBounds.right = dRight;
				dBounds.bottom = dYBottom;

				st.setOuterBounds(dBounds);
				st.setGuidelinesWithTop(mTopLine, mBaseLine);

				strokesArray.add(ii, st);
				N++;
				// The blank takes index ii, so ii is advanced to stay on rBlock.
				ii++;
			}

			lBlock = rBlock;
		}

	}

	// stk を mStrokes 末端につなげる
	// XpositionLimitが正のとき、stkのinnerボックスの右端がそれを超えたらつなげない。
	// リターン：結合したstkの数
	public int mergeStrokesArray(List<HwStrokes> arrayOfStrokes, float XpositionLimit) {
		int result = 0;

		Matrix m = new Matrix();
		float lastRight = 0;
		boolean flag = false;

		for (int ii = 0, N = arrayOfStrokes.size(); ii < N; ++ii) {
			HwStrokes stks = arrayOfStrokes.get(ii);

			float topline_ = stks.topLine();
			float baseline_ = stks.baseLine();

			m.setTranslate(0, -topline_);

			float y_ratio = (mTopLine - mBaseLine) / (topline_ - baseline_);
			m.postScale(y_ratio, y_ratio);
			m.postTranslate(0, mTopLine);

			m.postTranslate(lastRight, 0);
			stks.transform(m);

			if (XpositionLimit > 0) {
				// The limit applies only once this line has content with a positive right edge.
				// After that it stays active for the rest of the loop.
				if (flag || outerBounds().right > 0) {
					flag = true;
					if (XpositionLimit < stks.innerBounds().right) {
						break;
					}
				}
			}
			addStrokes(stks);
			result++;
			lastRight = stks.outerBounds().right;
		}

		return result;
	}

	// 2点間の距離の2乗
	private static float calcD2(PointF a, PointF b) {
		float difx = a.x - b.x;
		float dify = a.y - b.y;
		float dis2 = difx * difx + dify * dify;
		return dis2;
	}

	/**
	 * Horizontal gap between inner boxes. It is negative when they overlap. Example: a left right
	 * edge of 30 and a right left edge of 25 give -5.
	 */
	public static float calcBlockInterval(HwStrokes lstksBlock, HwStrokes rstksBlock) {
		RectF lBlockBounds = lstksBlock.innerBounds();
		RectF rBlockBounds = rstksBlock.innerBounds();

		float interval = rBlockBounds.left - lBlockBounds.right;
		return interval;
	}

	private PointF centerOfGravity() {
		if (!mCenterOfGravityFlag) {
			calcCenterOfGravity();
		}
		return mCenterOfGravity;
	}

	/**
	 * Mean of all stroke points, cached together with their count for calcCommonCenterOfGravity.
	 * With no strokes, the centre is (0,0) and the count is 0.
	 */
	private void calcCenterOfGravity() {
		PointF cog = new PointF();
		int N = 0;
		int strkCnt = mStrokes.size();
		if (strkCnt > 0) {

			HwStroke stroke = null;
			int pN = 0;

			for (int ii = 0; ii < strkCnt; ++ii) {
				stroke = mStrokes.get(ii);
				List<PointF> points = stroke.points();
				pN = points.size();
				for (int jj = 0; jj < pN; ++jj) {
					PointF pt = points.get(jj);
					cog.x += pt.x;
					cog.y += pt.y;
				}
				N += pN;
			}

			cog.x /= N;
			cog.y /= N;
		}

		mCenterOfGravity = cog;
		mCountOfPoints = N;
		mCenterOfGravityFlag = true;
	}

	/**
	 * Concatenation of every stroke's points in stroke-list order.
	 */
	public List<PointF> points() {
		ArrayList<PointF> points = new ArrayList<PointF>();
		HwStroke stroke = null;
		for (int ii = 0, N = mStrokes.size(); ii < N; ++ii) {
			stroke = mStrokes.get(ii);
			points.addAll(stroke.points());
		}
		return points;
	}

	/**
	 * Each given stroke shifts only the first stroke here that isEqual matches. Strokes with no
	 * match are ignored. The caches are cleared even when nothing moved.
	 */
	public void shiftStrokes(float offsetX, List<HwStroke> strokes) {
		Matrix m = new Matrix();
		m.setTranslate(offsetX, 0);

		HwStroke inStroke = null;
		HwStroke stroke = null;

		for (int jj = 0, N = strokes.size(); jj < N; ++jj) {
			stroke = strokes.get(jj);

			for (int ii = 0, M = mStrokes.size(); ii < M; ++ii) {
				inStroke = mStrokes.get(ii);
				if (inStroke.isEqual(stroke)) {
					mStrokes.set(ii, inStroke.transform(m));
					break;
				}
			}

		}

		mCenterOfGravityFlag = false;
		mOuterBoundsFlag = false;
		mInnerBoundsFlag = false;
	}

	// 空白挿入 xCenterOfGravity が baseX 以降のストロークを offsetX だけ移動する
	public void insertSpace(float baseX, float offsetX) {
		Matrix m = new Matrix();
		m.setTranslate(offsetX, 0);

		HwStroke inStroke = null;
		boolean flag = false;
		for (int ii = 0, N = mStrokes.size(); ii < N; ++ii) {
			inStroke = mStrokes.get(ii);
			if (baseX <= inStroke.xCenterOfGravity()) {
				mStrokes.set(ii, inStroke.transform(m));
				flag = true;
			}
		}
		if (flag) {
			mCenterOfGravityFlag = false;
			mOuterBoundsFlag = false;
			mInnerBoundsFlag = false;
		}
	}

	/**
	 * Example: baseX 100 and offsetX 30 move strokes with x centre at 100 or more left by 30,
	 * remove those between 70 and 100, and leave the rest. The loop runs from the end so removals
	 * do not shift indices still to be visited.
	 */
	public void deleteSpace(float baseX, float offsetX) {
		Matrix m = new Matrix();
		m.setTranslate(-offsetX, 0);

		float removeLeft = baseX - offsetX;

		HwStroke inStroke = null;
		for (int ii = mStrokes.size(); --ii >= 0;) {
			inStroke = mStrokes.get(ii);

			float xCOG = inStroke.xCenterOfGravity();

			if (baseX <= xCOG) {
				mStrokes.set(ii, inStroke.transform(m));
			} else if (removeLeft <= xCOG) {
				mStrokes.remove(ii);
			}
		}
		mCenterOfGravityFlag = false;
		mOuterBoundsFlag = false;
		mInnerBoundsFlag = false;
	}

	/**
	 * Inserting from the last element back, always at index, keeps the replacement order. Example:
	 * [a,X,b] with [p,q] becomes [a,p,q,b]. An empty array just removes the stroke. A missing
	 * stroke changes nothing.
	 */
	public void replaceStroke(HwStroke stroke, HwStroke[] replaceStrokes) {
		int index = mStrokes.indexOf(stroke);
		if (index >= 0) {
			mStrokes.remove(index);
			for (int ii = replaceStrokes.length; --ii >= 0;) {
				mStrokes.add(index, replaceStrokes[ii]);
			}
			mCenterOfGravityFlag = false;
			mOuterBoundsFlag = false;
			mInnerBoundsFlag = false;
		}
	}

	public void replaceStroke(HwStroke stroke, HwStroke newStrokes) {
		int index = mStrokes.indexOf(stroke);
		if (index >= 0) {
			mStrokes.set(index, newStrokes);
			mCenterOfGravityFlag = false;
			mOuterBoundsFlag = false;
			mInnerBoundsFlag = false;
		}
	}

	/**
	 * Keeps a running union of stroke bounds in write order and flags a stroke whose right edge
	 * lies more than 0.8 of the union height left of the union's right edge. Example: with the
	 * union's right edge at 100 and height 50, a stroke ending at 55 is flagged. The first stroke
	 * is never flagged, and fewer than two strokes give an empty set.
	 */
	public Set<Long> getProbableReorderStrokes() {
		HashSet<Long> probableReorderStrokes = new HashSet<Long>();
		mWorkRect.setEmpty();

		int N = mStrokes.size();
		if (N >= 2) {

			HwStroke stroke = mStrokes.get(0);
			mWorkRect.set(stroke.bounds());

			HwStroke st = null;
			RectF r = null;
			for (int ii = 1; ii < N; ++ii) {
				st = mStrokes.get(ii);
				r = st.bounds();
				mWorkRect.union(r);

				if (r.right < mWorkRect.right - (mWorkRect.height() * 0.8f)) {
					probableReorderStrokes.add(st.strokeOrder());
				}
			}
		}
		return probableReorderStrokes;
	}

	/**
	 * Snapshots the current order, lets reorderStrokes() compute a grouped order, then moves only
	 * the flagged strokes in the snapshot. Each flagged stroke goes to the front, or just after
	 * the stroke that precedes it in the grouped order. Unflagged strokes keep their snapshot
	 * order. Strokes are matched by stroke order, so the first stroke with a given order is the
	 * one moved.
	 */
	public void reorderStrokes(Set<Long> probableReorderStrokes) {
		ArrayList<HwStroke> clonedStrokes = new ArrayList<HwStroke>();
		clonedStrokes.addAll(mStrokes);

		reorderStrokes();

		for (int ii = 0, N = mStrokes.size(); ii < N; ++ii) {
			HwStroke stroke = mStrokes.get(ii);

			long strokeOrder = stroke.strokeOrder();
			if (probableReorderStrokes.contains(strokeOrder)) {
				int oldIndex = indexOfStrokeOrder(strokeOrder, clonedStrokes);
				if (ii == 0) { // 最初のストロークがリオーダーの対象の場合、先頭に追加
					HwStroke removedStroke = clonedStrokes.remove(oldIndex);
					clonedStrokes.add(0, removedStroke);
				} else {
					long preStrokeOrder = mStrokes.get(ii - 1).strokeOrder();

					// Already after the same predecessor, so this stroke stays where it is.
					if (oldIndex != 0
							&& clonedStrokes.get(oldIndex - 1).strokeOrder() == preStrokeOrder) {
						continue; // リオーダーされてない
					}

					HwStroke removedStroke = clonedStrokes.remove(oldIndex);
					// リオーダーされたストロークのリオーダー後の直前のストロークがどこにいるかを検索
					int preStrokeNewIndex = indexOfStrokeOrder(preStrokeOrder, clonedStrokes);
					clonedStrokes.add(preStrokeNewIndex + 1, removedStroke);
				}
			}
		}
		setStrokes(clonedStrokes);
	}

	private int indexOfStrokeOrder(long strokeOrder, ArrayList<HwStroke> strokes) {
		int M = strokes.size();
		for (int ii = 0; ii < M; ++ii) {
			HwStroke stroke = strokes.get(ii);
			if (stroke.strokeOrder() == strokeOrder) {
				return ii;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds mStrokes block by block in x order, with each block's strokes in stroke order. The
	 * back-stroke merge reads mStrokes, so it must run before the clear. The blocks keep their own
	 * stroke lists, so clearing mStrokes does not empty them.
	 */
	public void reorderStrokes() {
		// 1ストローク毎に HwStrokes バッファを作成する
		ArrayList<HwStrokes> strokesArray = divideIntoEachStrokes();
		// マージする
		strokesArray = mergeStrokesByXProjection(strokesArray);

		strokesArray = mergeStrokesBackStrokeInOneCharacter(strokesArray);

		// 筆順に基づきストロークを整列させる
		int N = strokesArray.size();
		for (int ii = 0; ii < N; ++ii) {
			HwStrokes stks = strokesArray.get(ii);
			List<HwStroke> strokes = stks.getStrokes();

			Collections.sort(strokes, mStrokeComparatorByStrokeOrder);
		}

		removeAllStrokes();

		for (int ii = 0; ii < N; ++ii) {
			HwStrokes stks = strokesArray.get(ii);
			addStrokes(stks);
		}
	}

	/**
	 * Caches paired with the flags below. A cleared flag makes the next accessor recompute inner
	 * bounds or the centre. For outer bounds, a cleared flag makes the accessor fall back to inner
	 * bounds.
	 */
	private RectF mInnerBounds;
	private RectF mOuterBounds; // optional: 未設定の場合は innerBounds を使用する
	private PointF mCenterOfGravity; // optional: center of gravity counted by
									 // number of points
	private int mCountOfPoints; // optional
	private boolean mInnerBoundsFlag;
	private boolean mOuterBoundsFlag;
	private boolean mCenterOfGravityFlag;

	/**
	 * Returns the cached object itself, so a caller that changes it also changes this instance's
	 * bounds until the next recalculation.
	 */
	public RectF innerBounds() {
		if (!mInnerBoundsFlag) {
			calcInnerBounds();
		}
		return mInnerBounds;
	}

	/**
	 * Reuses the cached rectangle, seeds it with the first stroke's plain bounds, and then takes
	 * the union of each stroke's bounds widened by its line width. The width is looked up again
	 * only when the type changes from the previous stroke, so a stroke of type -1 keeps the
	 * initial width of 1.
	 */
	private void calcInnerBounds() {
		RectF bounds;
		if (mInnerBounds == null) {
			bounds = new RectF();
		} else {
			bounds = mInnerBounds;
			bounds.setEmpty();
		}

		int M = mStrokes.size();
		float lw = 1;
		if (M > 0) {
			int curLwt = -1;
			HwStroke st = null;
			bounds.set(mStrokes.get(0).bounds());
			for (int ii = 0; ii < M; ++ii) {
				st = mStrokes.get(ii);

				int lwt = st.lineWidthType();
				if (curLwt != lwt) {
					lw = lineWidthOfType(lwt);
					curLwt = lwt;
				}

				st.boundsWithLineWidth(lw, mWorkRect);
				bounds.union(mWorkRect);
			}
		}

		mInnerBounds = bounds;
		mInnerBoundsFlag = true;
	}

	/**
	 * Bounds of all strokes using one given line width. dest is reused when given, and a new
	 * rectangle is made otherwise.
	 */
	public RectF boundsWithLineWidthType(int lineWidthType, RectF dest) {
		if (dest == null) {
			dest = new RectF();
		} else {
			dest.setEmpty();
		}

		ArrayList<HwStroke> strokes = mStrokes;
		float lineWidth = lineWidthOfType(lineWidthType);
		for (int ii = 0, strkCnt = strokes.size(); ii < strkCnt; ++ii) {
			HwStroke st = strokes.get(ii);
			st.boundsWithLineWidth(lineWidth, mWorkRect);
			dest.union(mWorkRect);
		}

		return dest;
	}

	public RectF outerBounds() {
		// When outer bounds are set, the stored object is returned and changes to it alter them.
		// Otherwise a new copy of the inner bounds is returned.
		return mOuterBoundsFlag ? mOuterBounds : new RectF(innerBounds());
	}

	public void setOuterBounds(RectF rect) {
		// The rectangle is kept by reference. Any later stroke change clears the flag, so outer
		// bounds must be set after a block's strokes are final.
		mOuterBounds = rect;
		mOuterBoundsFlag = true;
	}

	/**
	 * Bounding box of the stroke points whose y lies within [minTop, maxBottom], inclusive,
	 * without line width. With no such point, the result is (0,0,0,0). Example: points (5,10),
	 * (20,40) and (8,90) with a band of 0 to 50 give (5,10,20,40).
	 */
	private RectF boundsBetweenTop(float minTop, float maxBottom, RectF rect) {
		if (rect == null) {
			rect = new RectF();
		}

		float x_min = 0;
		float x_max = 0;
		float y_min = 0;
		float y_max = 0;

		if (mStrokes.size() > 0) {
			boolean first = true;
			for (HwStroke st : mStrokes) {
				List<PointF> points = st.points();

				for (PointF pt : points) {
					if (minTop <= pt.y && pt.y <= maxBottom) {
						if (first) {
							x_max = pt.x;
							x_min = x_max;
							y_max = pt.y;
							y_min = y_max;
							first = false;
						} else {
							if (pt.x < x_min) {
								x_min = pt.x;
							} else if (x_max < pt.x) {
								x_max = pt.x;
							}

							if (pt.y < y_min) {
								y_min = pt.y;
							} else if (y_max < pt.y) {
								y_max = pt.y;
							}
						}
					}
				}
			}
		}

		rect.set(x_min, y_min, x_max, y_max);

		return rect;
	}

	public int strokeCount() {
		return mStrokes.size();
	}

	public HwStroke getStroke(int index) {
		return mStrokes.get(index);
	}

	/**
	 * The live list: sorting or editing it changes this instance but leaves the cache flags as
	 * they were.
	 */
	public List<HwStroke> getStrokes() {
		return mStrokes;
	}

	public void addStroke(HwStroke stroke) {
		mStrokes.add(stroke);

		mCenterOfGravityFlag = false;
		mOuterBoundsFlag = false;
		mInnerBoundsFlag = false;
	}

	public void addStrokes(HwStrokes stks) {
		mStrokes.addAll(stks.getStrokes());

		mCenterOfGravityFlag = false;
		mOuterBoundsFlag = false;
		mInnerBoundsFlag = false;
	}

	public void setStrokes(List<HwStroke> newStrokes) {
		mStrokes.clear();
		mStrokes.addAll(newStrokes);

		mCenterOfGravityFlag = false;
		mOuterBoundsFlag = false;
		mInnerBoundsFlag = false;
	}

	/**
	 * Returns the stored point object, keeping the first one on a tie. With no points, it returns
	 * null.
	 */
	public PointF getLeftMostPoint() {
		PointF leftPoint = null;
		float x_min = Float.MAX_VALUE;

		for (int ii = 0, N = mStrokes.size(); ii < N; ++ii) {
			HwStroke st = mStrokes.get(ii);
			List<PointF> points = st.points();
			for (int jj = 0, M = points.size(); jj < M; ++jj) {
				PointF p = points.get(jj);
				if (p.x < x_min) {
					leftPoint = p;
					x_min = leftPoint.x;
				}
			}
		}

		return leftPoint;
	}

	/**
	 * Removes the first stroke that isEqual matches and returns its former index, or -1 when none
	 * matches.
	 */
	public int removeStroke(HwStroke stroke) {
		HwStroke cStroke = null;
		for (int ii = 0, N = mStrokes.size(); ii < N; ++ii) {
			cStroke = mStrokes.get(ii);
			if (cStroke.isEqual(stroke)) {
				mStrokes.remove(ii);
				mCenterOfGravityFlag = false;
				mOuterBoundsFlag = false;
				mInnerBoundsFlag = false;
				return ii;
			}
		}
		return -1;
	}

	public void removeAllStrokes() {
		mStrokes.clear();

		mCenterOfGravityFlag = false;
		mOuterBoundsFlag = false;
		mInnerBoundsFlag = false;
	}

	/**
	 * Returns null, and changes nothing, when there are no strokes.
	 */
	public HwStroke removeLastStroke() {
		HwStroke lastStroke = null;
		int M = 0;
		if ((M = mStrokes.size()) != 0) {
			lastStroke = mStrokes.remove(M - 1);

			mCenterOfGravityFlag = false;
			mOuterBoundsFlag = false;
			mInnerBoundsFlag = false;
		}
		return lastStroke;
	}

	public float lineHeight() {
		float lineHeight = mBaseLine - mTopLine;
		return lineHeight;
	}

	/**
	 * Width as a fraction of line height. Unknown types use the normal ratio, and a non-positive
	 * height gives 1. Example: a height of 100 with the normal type gives 3.3.
	 */
	public float lineWidthOfType(int lineWidthType) {
		float width;
		float height = lineHeight();

		if (height > 0) {
			float ratio;
			switch (lineWidthType) {
			case StrokeConstants.LINEWIDTHTYPE_THIN:
				ratio = mLineWidthRatioThin;
				break;

			case StrokeConstants.LINEWIDTHTYPE_SEMIBOLD:
				ratio = mLineWidthRatioSemiBold;
				break;

			case StrokeConstants.LINEWIDTHTYPE_BOLD:
				ratio = mLineWidthRatioBold;
				break;

			default:
				ratio = mLineWidthRatioNormal;
			}

			width = ratio * height;
		} else {
			width = 1;
		}
		return width;
	}

	/**
	 * Clears and refills the given set when one is supplied, and otherwise makes a new one. A
	 * stroke whose x centre equals baseX is included.
	 */
	public static Set<HwStroke> getRightStrokes(HwStrokes strokes, float baseX, Set<HwStroke> rightStrokes) {
		if (rightStrokes == null) {
			rightStrokes = new HashSet<HwStroke>();
		} else {
			rightStrokes.clear();
		}

		for (int ii = 0, M = strokes.strokeCount(); ii < M; ++ii) {
			HwStroke stroke = strokes.getStroke(ii);
			if (stroke.xCenterOfGravity() >= baseX) {
				rightStrokes.add(stroke);
			}
		}
		return rightStrokes;
	}

	private static StrokesComparatorByXprojection mStrokesComparatorByXprojection = new StrokesComparatorByXprojection();
	private static StrokeComparatorByStrokeOrder mStrokeComparatorByStrokeOrder = new StrokeComparatorByStrokeOrder();

	/**
	 * Ascending stroke order, with equal orders treated as equal.
	 */
	public static class StrokeComparatorByStrokeOrder implements Comparator<HwStroke> {

		@Override
		public int compare(HwStroke st1, HwStroke st2) {

			long order1 = st1.strokeOrder();
			long order2 = st2.strokeOrder();

			if (order1 > order2) {
				return 1;
			} else if (order1 == order2) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Ascending inner left edge, with ties broken by the right edge. This is the order the
	 * x-projection merges rely on.
	 */
	public static class StrokesComparatorByXprojection implements Comparator<HwStrokes> {

		@Override
		public int compare(HwStrokes stks1, HwStrokes stks2) {
			RectF bounds1 = stks1.innerBounds();
			RectF bounds2 = stks2.innerBounds();
			float left1 = bounds1.left;
			float left2 = bounds2.left;
			if (left1 > left2) {
				return 1;
			} else if (left1 < left2) {
				return -1;
			} else {
				float right1 = bounds1.right;
				float right2 = bounds2.right;
				if (right1 > right2) {
					return 1;
				} else if (right1 < right2) {
					return -1;
				} else {
					return 0;
				}
			}
		}
	}
}
