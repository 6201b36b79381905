/*
 * Runs one recognition session. It holds a native context from HwRecognizer, passes every stroke,
 * guide line, language and filter change on to it, and keeps its own copy of the strokes. Changing
 * the language, guide lines, filter or word-spacing coefficient clears the strokes, the native
 * side and the result cache, so these settings belong before strokes are added. For Latin
 * languages, addStrokesWithShift records horizontal gaps wider than a threshold as virtual spaces
 * and sends later strokes to the native side shifted right by a fixed amount per space they
 * follow. The class also caches the last recognition result and tracks the candidates and blocks
 * the user selected.
 */
package com.velrelor.mazec.recognizer;

import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;
import com.velrelor.mazec.recognizer.core.RecognitionContext;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.util.LocaleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HwRecognitionContext {

	/**
	 * Becomes null after delete, and the null check there makes repeated delete calls harmless.
	 */
	private RecognitionContext mNativeContext;

	private String mLang = "";
	private int mFilter;
	private float mMiddleLine, mBaseLine, mTopLine, mBottomLine;
	private HwStrokes mStrokes; // strokes added so far

	/**
	 * Each entry is {startX, endX} of a recorded word gap. A null list makes addStrokesWithShift
	 * behave like addStrokes.
	 */
	private ArrayList<float[]> mVirtualSpaces;
	/**
	 * Gap threshold as a fraction of the top-to-base height; at 0, any positive gap counts.
	 */
	private float mWordspacingCoef;

	/**
	 * Result cache: all candidate groups, the set of those that were active, and the recognition
	 * level.
	 */
	private ArrayList<HwCandidates> mRecognitionResultCache;
	private HashSet<HwCandidates> mRecognitionResultActiveSetCache;
	private int mRecognitionLevelCache;

	public static final int MIDDLE_LINE = 0;
	public static final int BASE_LINE = 1;
	public static final int TOP_LINE = 2;
	public static final int BOTTOM_LINE = 3;

	private ArrayList<HwCandidates> mSelectedCandidates;
	/**
	 * Array keys are compared by identity in a HashMap, so setSelectedBlock finds an equal key
	 * with Arrays.equals instead of get.
	 */
	private HashMap<long[], List<HwCandidates>> mSelectedBlocks;

	public HwRecognitionContext() {
		super();

		mNativeContext = null;

		mFilter = 0;
		mMiddleLine = -1.0f;
		mBaseLine = -1.0f;
		mTopLine = -1.0f;
		mBottomLine = -1.0f;

		// Word spacing
		mVirtualSpaces = null;
		mWordspacingCoef = 0.0f;

		mRecognitionResultCache = new ArrayList<HwCandidates>();
		mRecognitionResultActiveSetCache = new HashSet<HwCandidates>();

		mNativeContext = HwRecognizer.getNativeContext();
		mStrokes = new HwStrokes();

		// Selected candidates
		mSelectedCandidates = new ArrayList<HwCandidates>();
		mSelectedBlocks = new HashMap<long[], List<HwCandidates>>();
	}

	/**
	 * Releases the native handle if delete was never called.
	 */
	protected void finalize() {
		delete();
	}

	public void delete() {
		if (mNativeContext != null) {
			HwRecognizer.releaseNativeContext(mNativeContext);
			mNativeContext = null;
		}
	}

	protected RecognitionContext getNativeContext() {
		return mNativeContext;
	}

	/**
	 * A null lang leaves the language as it is but still clears the strokes. Switching to a
	 * non-Latin language drops the virtual-space list.
	 */
	public void setLang(String lang) {
		if (lang != null && !lang.equals(mLang)) {
			HwRecognizer.setLang(mNativeContext, lang);
			mLang = lang;
		}
		// Even for an unchanged Latin language the list is replaced with an empty one, so recorded
		// gaps go along with the strokes cleared below.
		if (LocaleUtil.isLatinLanguage(lang)) {
			mVirtualSpaces = new ArrayList<float[]>();
		} else {
			mVirtualSpaces = null;
		}
		clearStrokes();
	}

	public String getLang() {
		return mLang;
	}

	public void setGuidelines(float middleLine, float baseLine, float topLine, float bottomLine) {
		// Equal values do nothing, so repeated calls with the same lines keep the strokes.
		if (middleLine != mMiddleLine || baseLine != mBaseLine || topLine != mTopLine || bottomLine != mBottomLine) {
			HwRecognizer.setGuidelines(mNativeContext, middleLine, baseLine, topLine, bottomLine);
			mMiddleLine = middleLine;
			mBaseLine = baseLine;
			mTopLine = topLine;
			mBottomLine = bottomLine;
			clearStrokes();

			mStrokes.setGuidelinesWithTop(mTopLine, mBottomLine);
		}
	}

	public float[] getGuidelines() {
		return new float[] { mMiddleLine, mBaseLine, mTopLine, mBottomLine };
	}

	public float getTopLine() {
		return mTopLine;
	}

	public float getMiddleLine() {
		return mMiddleLine;
	}

	public float getBaseLine() {
		return mBaseLine;
	}

	public float getBottomLine() {
		return mBottomLine;
	}

	public void setFilter(int flags) {
		if (flags != mFilter) {
			HwRecognizer.setFilter(mNativeContext, flags);
			mFilter = flags;
			clearStrokes();
		}
	}

	public int getFilter() {
		return mFilter;
	}

	public HwStrokes getHwStrokes() {
		return mStrokes;
	}

	public void setRecognitionCache(HwRecognitionResult hwrr) {
		mRecognitionResultCache.clear();
		mRecognitionResultActiveSetCache.clear();
		// Stores references, not copies; getRecognitionCache clones them on the way out.
		mRecognitionLevelCache = hwrr.recognitionLevel();
		mRecognitionResultCache.addAll(hwrr.getAllCandidates());
		mRecognitionResultActiveSetCache.addAll(hwrr.getCandidatesList());
	}

	public HwRecognitionResult getRecognitionCache() {
		HwRecognitionResult hwrr = null;

		// An empty active set means no cache, even when the full list still has entries.
		int n = mRecognitionResultActiveSetCache.size();
		if (n == 0) {
			hwrr = null;
		} else {
			hwrr = new HwRecognitionResult(mRecognitionLevelCache);
			ArrayList<HwCandidates> activeList = new ArrayList<HwCandidates>(n);

			for (Iterator<HwCandidates> it = mRecognitionResultCache.iterator(); it.hasNext();) {
				HwCandidates candis = it.next();
				// The copy lacks selection and target strokes; the active test uses the original,
				// since the set holds originals, and the copy is what gets marked.
				HwCandidates v = candis.cloneCandidates();
				hwrr.addCandidates(v);
				if (mRecognitionResultActiveSetCache.contains(candis)) {
					activeList.add(v);
				}
			}

			// Activity is cleared first and then set again only for copies of groups that were
			// active when the cache was stored.
			hwrr.clearActive();
			for (Iterator<HwCandidates> it = activeList.iterator(); it.hasNext();) {
				HwCandidates candis = it.next();
				hwrr.setActive(candis, true);
			}

		}

		return hwrr;
	}

	public void deleteRecognitionCache() {
		mRecognitionResultCache.clear();
		mRecognitionResultActiveSetCache.clear();
	}

	public void addStroke(HwStroke stroke) {
		// buildCandidatesList resolves candidate stroke indices against mStrokes, so the native
		// side and mStrokes must get every stroke in the same order.
		HwRecognizer.addStroke(mNativeContext, stroke);
		mStrokes.addStroke(stroke);
	}

	public void addStrokes(HwStrokes strokes) {
		HwRecognizer.addStrokes(mNativeContext, strokes);
		mStrokes.addStrokes(strokes);
	}

	/**
	 * Otherwise the new strokes first delete any gap they are drawn into, then each goes to the
	 * native side with a rightward shift, and new gaps are recorded along the way.
	 */
	public void addStrokesWithShift(HwStrokes strokes) {
		if (mVirtualSpaces == null) {
			addStrokes(strokes);
		} else {
			int ii, jj;
			int curStrokeCnt = mStrokes.strokeCount();
			int strokeCnt = strokes.strokeCount();

			// Remove virtual spaces
			boolean bRemoved = false;
			// Walks backward so that removing an entry does not skip the next. A gap is dropped
			// when any point of any new stroke lies inside its x range and between the top and
			// base lines.
			for (ii = mVirtualSpaces.size(); --ii >= 0;) {
				float[] range = mVirtualSpaces.get(ii);
				float sx = range[0];
				float ex = range[1];

				for (jj = 0; jj < strokeCnt; ++jj) {
					HwStroke s = strokes.getStroke(jj);
					boolean bIntersects = false;

					List<PointF> points = s.points();
					int pntCnt = points.size();
					for (int kk = 0; kk < pntCnt; ++kk) {
						PointF p = points.get(kk);
						if (mTopLine <= p.y && p.y <= mBaseLine && sx <= p.x && p.x <= ex) {
							bIntersects = true;
							break;
						}
					}

					if (bIntersects) {
						mVirtualSpaces.remove(ii);
						bRemoved = true;
						break;
					}
				}
			}

			// Removing a gap changes the shifts of strokes to its right, so the native side is
			// rebuilt from all earlier strokes with recomputed shifts.
			if (bRemoved) {
				HwRecognizer.clearStrokes(mNativeContext);
				for (ii = 0; ii < curStrokeCnt; ++ii) {
					HwStroke stroke = mStrokes.getStroke(ii);
					float shift = virtualSpaceShiftForStroke(stroke);
					HwRecognizer.addStrokeWithShift(mNativeContext, stroke, shift);
				}
			}

			// Add strokes
			float end = 0.0f;
			// end becomes the rightmost bound of the earlier strokes; 0 stands for no stroke yet.
			for (ii = 0; ii < curStrokeCnt; ++ii) {
				RectF r = mStrokes.getStroke(ii).bounds();
				if (end == 0.0f || end < r.right) {
					end = r.right;
				}
			}
			// Example: top 100, base 160 and coefficient 0.5 give a 30-unit threshold, so a new
			// stroke starting at x 250 after strokes ending at 200 leaves a 50-unit gap and a
			// space is recorded.
			float thres = (mBaseLine - mTopLine) * mWordspacingCoef;

			for (ii = 0; ii < strokeCnt; ++ii) {
				HwStroke stroke = strokes.getStroke(ii);

				float start = getStartXOfStrokes(strokes, ii);
				// No space is recorded before anything has been drawn, since end stays 0 until
				// then.
				if (end > 0.0f && thres < start - end) {
					float boundsStart = getBoundsStartXOfStrokes(strokes, ii);
					// The space spans from the right edge of the strokes so far to the left edge
					// of the remaining new strokes. Shifts depend only on its right end.
					mVirtualSpaces.add(new float[] { end, boundsStart });
				}

				// The shift counts the gaps recorded so far, including one just added, so a stroke
				// right of a new gap is moved at once.
				float shift = virtualSpaceShiftForStroke(stroke);
				HwRecognizer.addStrokeWithShift(mNativeContext, stroke, shift);

				RectF sb = stroke.bounds();
				if (end == 0.0f || end < sb.right) {
					end = sb.right;
				}
			}

			// Local strokes are kept unshifted; only the native copy carries the shifts.
			mStrokes.addStrokes(strokes);
		}
	}

	public void setWordspacingCoef(float coef) {
		if (mWordspacingCoef != coef) {
			mWordspacingCoef = coef;
			clearStrokes();
		}
	}

	/**
	 * Smallest x of any point between the top and base lines across the strokes from index onward.
	 * 0 stands for none found, and a stroke that leaves it at 0 puts its left bound there, from
	 * which later points keep minimizing.
	 */
	private float getStartXOfStrokes(HwStrokes strokes, int index) {
		float start = 0.0f;

		int maxii = strokes.strokeCount();
		for (int ii = index; ii < maxii; ++ii) {
			HwStroke stroke = strokes.getStroke(ii);

			List<PointF> points = stroke.points();
			int n = points.size();
			for (int jj = 0; jj < n; ++jj) {
				PointF p = points.get(jj);
				if (mTopLine <= p.y && p.y <= mBaseLine) {
					if (start == 0.0f || p.x < start) {
						start = p.x;
					}
				}
			}

			if (start == 0.0f) {
				start = stroke.bounds().left;
			}
		}

		return start;
	}

	/**
	 * Minimum left bound of the strokes from index to the end; it becomes the right end of a new
	 * gap.
	 */
	private float getBoundsStartXOfStrokes(HwStrokes strokes, int index) {
		float boundsStart = 0.0f;

		int maxii = strokes.strokeCount();
		for (int ii = index; ii < maxii; ++ii) {
			HwStroke stroke = strokes.getStroke(ii);

			RectF sb = stroke.bounds();
			if (boundsStart == 0.0f) {
				boundsStart = sb.left;
			} else if (boundsStart == 0.0f || sb.left < boundsStart) {
				boundsStart = sb.left;
			}
		}

		return boundsStart;
	}

	/**
	 * The left edge is the leftmost point in the top-to-base band, falling back to the bounds when
	 * the stroke never enters that band.
	 */
	private float virtualSpaceShiftForStroke(HwStroke stroke) {
		float left = 0.0f;
		{
			// Get left point of zone between top and base line
			List<PointF> points = stroke.points();
			int pntCnt = points.size();
			for (int ii = 0; ii < pntCnt; ++ii) {
				PointF p = points.get(ii);
				if (mTopLine <= p.y && p.y <= mBaseLine) {
					if (left == 0.0f || p.x < left) {
						left = p.x;
					}
				}
			}

			// If not found, get left of bounds
			if (left == 0.0f) {
				RectF sb = stroke.bounds();
				left = sb.left;
			}
		}

		float shift = 0.0f;
		int vsCnt = mVirtualSpaces.size();
		for (int ii = 0; ii < vsCnt; ++ii) {
			// Each gap whose right end is at or left of the stroke adds five line heights: with a
			// height of 60 and two such gaps, the shift is 600.
			if (mVirtualSpaces.get(ii)[1] <= left) {
				// Add a few chars
				shift += (mBaseLine - mTopLine) * 5.0f;
			}
		}

		return shift;
	}

	/**
	 * Also drops the cached result, whose stroke indices would no longer match.
	 */
	public void clearStrokes() {
		HwRecognizer.clearStrokes(mNativeContext);
		mStrokes.removeAllStrokes();
		deleteRecognitionCache();
	}

	/**
	 * Needs to run before setSelectedCandidates, which ignores groups without target strokes.
	 */
	public void buildCandidatesList(List<HwCandidates> candiList) {
		for (HwCandidates candi : candiList) {
			candi.buildStrokeInfo(mStrokes);
		}
	}

	/**
	 * Keeps one entry per distinct stroke set: a group covering strokes equal by isEqual replaces
	 * the earlier one at the same position.
	 */
	public void setSelectedCandidates(HwCandidates candis) {
		HwStrokes strokes = candis.getTargetStrokes();
		if (strokes != null) {
			int n = mSelectedCandidates.size();
			for (int ii = 0; ii < n; ++ii) {
				HwCandidates candiCandis = mSelectedCandidates.get(ii);
				HwStrokes ss = candiCandis.getTargetStrokes();
				if (strokes.isEqual(ss)) {
					mSelectedCandidates.set(ii, candis);
					return;
				}
			}
			mSelectedCandidates.add(candis);
		}
	}

	/**
	 * Keys a block by the stroke orders of all its groups' strokes, in order; an equal existing
	 * key is removed first so the new array replaces it. Each group must already have target
	 * strokes.
	 */
	public void setSelectedBlock(List<HwCandidates> blocks) {
		ArrayList<HwStroke> strokes = new ArrayList<HwStroke>();
		for (Iterator<HwCandidates> it = blocks.iterator(); it.hasNext();) {
			HwCandidates candi = it.next();
			strokes.addAll(candi.getTargetStrokes().getStrokes());
		}
		int cnt = strokes.size();
		long[] strokeOrders = new long[cnt];

		for (int ii = 0; ii < cnt; ++ii) {
			strokeOrders[ii] = strokes.get(ii).strokeOrder();
		}

		for (Iterator<Map.Entry<long[], List<HwCandidates>>> it = mSelectedBlocks.entrySet().iterator(); it.hasNext();) {
			Map.Entry<long[], List<HwCandidates>> e = it.next();
			long[] sos = e.getKey();

			if (Arrays.equals(strokeOrders, sos)) {
				mSelectedBlocks.remove(sos);
				break;
			}
		}

		mSelectedBlocks.put(strokeOrders, blocks);
	}

	public List<HwCandidates> getSelectedCandidates() {
		return mSelectedCandidates;
	}

	public HashMap<long[], List<HwCandidates>> getSelectedBlocks() {
		return mSelectedBlocks;
	}

	public void clearSelectedCandidates() {
		mSelectedCandidates.clear();
		mSelectedBlocks.clear();
	}
}
