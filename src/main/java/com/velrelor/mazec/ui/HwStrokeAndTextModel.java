/*
 * Keeps the handwritten strokes of one writing area, the stroke being drawn, optional reference
 * strokes and the latest recognition and conversion results, and tells every registered listener
 * about each change. A stroke is built by addStartPoint, startStroking, addNextPoint and
 * addEndPoint. The stroke drawer returns the dirty rectangles that are passed to listeners, and
 * the finished stroke joins mStrokes. Deletions, setStrokes and clear drop the cached results;
 * shifts and space edits keep them. Most changes also bump a counter that callers can compare to
 * detect edits. While reference strokes are set, they occupy a strip at the left and the user
 * strokes are shifted right by that strip's width.
 */
package com.velrelor.mazec.ui;

import com.velrelor.graphics.Color;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.recognizer.HwRecognitionResult;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.stroke.StrokeConstants;
import com.velrelor.mazec.stroke.StrokeDrawer;
import com.velrelor.mazec.stroke.StrokeDrawerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HwStrokeAndTextModel {

	/**
	 * User strokes, with coordinates relative to the baseline: the outer bounds run from 0 to the
	 * area width in x and from -baseline to height minus baseline in y.
	 */
	private HwStrokes mStrokes;
	/**
	 * Non-null only between addStartPoint and addEndPoint or cancelStroke; guideline changes,
	 * shifts and space edits are skipped while it is set.
	 */
	private HwStroke mCurStroke;
	/**
	 * Set by startStroking; stroking and end notifications go out only while it is true.
	 */
	private boolean mIsStroking;
	private HwRecognitionResult mHwrResult;
	private ConvertResult mCnvResult;
	private HwStrokes mRefStrokes;
	private int mAreaWidth;
	private int mAreaHeight;
	private int mMaxAreaWidth;
	private String mTopHwrCandidate;
	private ArrayList<HwStrokeListener> mListeners;
	/**
	 * Seeded with the clock at construction, then only incremented by one per change, so it works
	 * as a change counter rather than a timestamp.
	 */
	private long mLastStrokeRelatedActionTime;

	private float mTopLine;
	private float mBaseLine;
	private int mStrokeColor;
	private int mStrokeLineWidthType;
	private int mGranularityType;
	private StrokeDrawer mStrokeDrawer;
	
	/**
	 * With an area height of 200, the reference strip is 40 wide.
	 */
	private static final float REF_STROKE_AREA_WIDTH_COEF = 0.2f;

	public HwStrokeAndTextModel() {
		mStrokes = null;
		mCurStroke = null;
		mIsStroking = false;
		mHwrResult = null;
		mCnvResult = null;
		mRefStrokes = null;
		mTopHwrCandidate = null;
		mListeners = new ArrayList<HwStrokeListener>();
		mLastStrokeRelatedActionTime = System.currentTimeMillis();

		mTopLine = 0;
		mBaseLine = 100;
		mStrokeColor = StrokeConstants.DEFAULT_STROKE_COLOR;
		mStrokeLineWidthType = StrokeConstants.DEFAULT_STROKE_LINEWIDTHTYPE;
		mGranularityType = StrokeConstants.GRANULARITY_RAW;
		mStrokeDrawer = StrokeDrawerFactory.getDrawer();
		mStrokes = new HwStrokes();
		mStrokes.setGuidelinesWithTop(mTopLine, mBaseLine);
	}

	public void addListener(HwStrokeListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(HwStrokeListener listener) {
		mListeners.remove(listener);
	}

	public void clearListeners() {
		mListeners.clear();
	}
	
	public void updateLastStrokeRelatedActionTime() {
		mLastStrokeRelatedActionTime++;
	}

	public long getLastStrokeRelatedActionTime() {
		return mLastStrokeRelatedActionTime;
	}
	
	public HwStrokes getHwStrokes() {
		return mStrokes;
	}

	public boolean hasStrokes() {
		return (mStrokes.strokeCount() > 0);
	}

	public HwStroke getCurrentStroke() {
		return mCurStroke;
	}
	
	public HwStrokes getRefStrokes() {
		return mRefStrokes;
	}

	/**
	 * With isHwrAndCnv the blocks come from the recognition result, or an empty list if there is
	 * none. Otherwise mStrokes is split into words when the coefficient is positive and into
	 * characters when not, after its outer bounds are refreshed.
	 */
	public List<HwStrokes> getStrokeBlocks(boolean isHwrAndCnv, float wordspacingCoef) {
		List<HwStrokes> stksList = null;
		
		if (isHwrAndCnv) {
			stksList = (mHwrResult != null ? mHwrResult.getStrokeBlocks() : new ArrayList<HwStrokes>());
		} else {
			mStrokes.setOuterBounds(new RectF(0, -mBaseLine, mAreaWidth, mAreaHeight - mBaseLine));
			stksList = (wordspacingCoef > 0 ? mStrokes.divideToWordStrokesByWordSpacingRatioWithoutCoordinateTransform(wordspacingCoef) :
				mStrokes.divideToCharacterStrokesWithoutCoordinateTransform());
		}
		
		return stksList;
	}
	
	/**
	 * Works on a clone so mStrokes keeps its position; shifting left by the reference strip's
	 * right edge puts the user strokes back at their unshifted x before splitting.
	 */
	public List<HwStrokes> getStrokeBlocksForKakinagashi(float wordspacingCoef) {
		HwStrokes outerStrokes = mStrokes.clone();
		if (mRefStrokes != null) {
			outerStrokes.shift(-mRefStrokes.outerBounds().right);
		}
		outerStrokes.setOuterBounds(new RectF(0, -mBaseLine, mAreaWidth, mAreaHeight - mBaseLine));
		return (wordspacingCoef > 0 ? outerStrokes.divideToWordStrokesByWordSpacingRatio(wordspacingCoef) :
			outerStrokes.divideToCharacterStrokes());
	}
	
	/**
	 * Clears the cached top candidate so the next getTopHwrCandidate reads from the new result.
	 */
	public void setHwrResult(HwRecognitionResult hwrResult) {
		mHwrResult = hwrResult;
		mTopHwrCandidate = null;
		
		for (HwStrokeListener l : mListeners) {
			l.notifyHwrResultUpdated();
		}
	}
	
	public HwRecognitionResult getHwrResult() {
		return mHwrResult;
	}

	public void setCnvResult(ConvertResult cnvResult) {
		mCnvResult = cnvResult;

		for (HwStrokeListener l : mListeners) {
			l.notifyCnvResultUpdated();
		}
	}
	
	public ConvertResult getCnvResult() {
		return mCnvResult;
	}
	
	/**
	 * The value is cached until the result is set, cleared or dropped. Returns null when there is no
	 * result or it holds no candidates.
	 */
	public String getTopHwrCandidate() {
		if (mTopHwrCandidate == null) {
			if (mHwrResult == null || mHwrResult.getCount() == 0) {
				return null;
			} else {
				mTopHwrCandidate = mHwrResult.getTopCandidateString();
			}
		}
		return mTopHwrCandidate;
	}

	/**
	 * A guideline change is ignored while a stroke is in progress, but the area sizes and outer
	 * bounds are always updated, using whichever baseline is current.
	 */
	public void setGuidelines(float topLine, float baseLine, int areaWidth, int areaHeight, int maxAreaWidth) {
		if (mTopLine != topLine || mBaseLine != baseLine) {
			if (mCurStroke == null) {
				mTopLine = topLine;
				mBaseLine = baseLine;
				mStrokes.updateGuidelinesWithTop(mTopLine, mBaseLine);
				if (mRefStrokes != null) {
					mRefStrokes.updateGuidelinesWithTop(mTopLine, mBaseLine);
				}
				updateLastStrokeRelatedActionTime();
			}
		}
		mAreaWidth = areaWidth;
		mAreaHeight = areaHeight;
		mMaxAreaWidth = maxAreaWidth;
		mStrokes.setOuterBounds(new RectF(0, -mBaseLine, mAreaWidth, mAreaHeight - mBaseLine));
	}

	public void setStrokeAttrs(int strokeColor, int lineWidthType) {
		mStrokeColor = strokeColor;
		mStrokeLineWidthType = lineWidthType;
	}

	public void setStrokeColor(int strokeColor) {
		mStrokeColor = strokeColor;
	}

	public void setStrokeLineWidthType(int lineWidthType) {
		mStrokeLineWidthType = lineWidthType;
	}

	/**
	 * Each start replaces mCurStroke with a new stroke using the current colour, width type and
	 * granularity. mIsStroking is not set here, so moves before startStroking are drawn without
	 * notifications.
	 */
	public void addStartPoint(float x, float y) {
		mCurStroke = new HwStroke(mStrokeColor, mStrokeLineWidthType, mGranularityType);
		mStrokeDrawer.attachHwStroke(mCurStroke);
		PointF pt = new PointF(x, y);
		mStrokeDrawer.addPoint(pt);
		
		for (HwStrokeListener l : mListeners) {
			l.notifyStrokePrepared();
		}
	}
	
	public void startStroking() {
		updateLastStrokeRelatedActionTime();
		mIsStroking = true;
		
		for (HwStrokeListener l : mListeners) {
			l.notifyStrokeStarted();
		}
	}
	
	/**
	 * Points arriving without a started stroke are ignored.
	 */
	public void addNextPoint(float x, float y) {
		if (mCurStroke != null) {
			PointF pt = new PointF(x, y);
			RectF dr = mStrokeDrawer.addPoint(pt);
			
			if (mIsStroking) {
				for (HwStrokeListener l : mListeners) {
					l.notifyStroking(dr);
				}
			}
		}
	}

	/**
	 * The stroke is added to mStrokes even if startStroking was never called; only the
	 * notification and counter bump depend on mIsStroking, which is reset in every case.
	 */
	public void addEndPoint(float x, float y) {
		if (mCurStroke != null) {
			RectF dr = mStrokeDrawer.endStroke();

			mCurStroke.endStroke();
			mStrokes.addStroke(mCurStroke);
			HwStroke addedStroke = mCurStroke;
			mCurStroke = null;
			
			if (mIsStroking) {
				updateLastStrokeRelatedActionTime();
				for (HwStrokeListener l : mListeners) {
					l.notifyStrokeEnded(addedStroke, dr);
				}
			}
		}
		mIsStroking = false;
	}
	
	/**
	 * Drops the stroke without adding it to mStrokes and without notifying listeners.
	 */
	public void cancelStroke() {
		if (mCurStroke != null) {
			mCurStroke = null;
			mIsStroking = false;
		}
	}

	/**
	 * Moves the strokes of every candidate from strokeIndex to the last. For example, with 5
	 * candidates and index 2, the strokes of candidates 2, 3 and 4 shift by shiftWidth. An index
	 * out of range or a missing result does nothing.
	 */
	public void shiftStrokes(float shiftWidth, int strokeIndex) {
		if (shiftWidth != 0 && mCurStroke == null) {
			int hwrCount = mHwrResult != null ? mHwrResult.getCount() : 0;

			if (mHwrResult != null && strokeIndex >= 0 && strokeIndex < hwrCount) {
				ArrayList<HwStroke> list = new ArrayList<HwStroke>(hwrCount);

				for (int i = strokeIndex; i < hwrCount; i++) {
					list.addAll(mHwrResult.getCandidates(i).getTargetStrokes().getStrokes());
				}

				mStrokes.shiftStrokes(shiftWidth, list);
				updateLastStrokeRelatedActionTime();

				for (HwStrokeListener l : mListeners) {
					l.notifyStrokeUpdated();
				}
			}
		}
	}
	
	/**
	 * The split map is applied first, so the space is inserted among the replacement pieces rather
	 * than the original strokes.
	 */
	public void insertSpace(float baseX, float insertWidth, Map<HwStroke, HwStroke[]> splitStrokeMap) {
		if (insertWidth != 0 && mCurStroke == null) {
			splitStroke(splitStrokeMap);
			mStrokes.insertSpace(baseX, insertWidth);
			updateLastStrokeRelatedActionTime();

			for (HwStrokeListener l : mListeners) {
				l.notifyStrokeUpdated();
			}
		}
	}
	
	public void deleteSpace(float baseX, float deleteWidth, Map<HwStroke, HwStroke[]> splitStrokeMap) {
		if (deleteWidth != 0 && mCurStroke == null) {
			splitStroke(splitStrokeMap);
			mStrokes.deleteSpace(baseX, deleteWidth);
			updateLastStrokeRelatedActionTime();

			for (HwStrokeListener l : mListeners) {
				l.notifyStrokeUpdated();
			}
		}
	}
	
	/**
	 * Replaces each key stroke with its pieces and records the lowest stroke order among the keys.
	 * Every stroke at or after that order is then swapped for a clone with a new order. For
	 * example, keys with orders 7 and 4 give a minimum of 4, so all strokes ordered 4 or later get
	 * fresh orders.
	 */
	private void splitStroke(Map<HwStroke, HwStroke[]> splitStrokeMap) {
		if (splitStrokeMap != null && splitStrokeMap.size() != 0) {
			long changedMinStrokeOrder = Long.MAX_VALUE;
			
			for (Map.Entry<HwStroke, HwStroke[]> e : splitStrokeMap.entrySet()) {
				mStrokes.replaceStroke(e.getKey(), e.getValue());
				
				long order = e.getKey().strokeOrder();
				if (order < changedMinStrokeOrder) {
					changedMinStrokeOrder = order;
				}
			}
			
			int n = mStrokes.strokeCount();
			for (int ii = 0; ii < n; ii++) {
				HwStroke s = mStrokes.getStroke(ii);
				if (s.strokeOrder() >= changedMinStrokeOrder) {
					HwStroke newStroke = s.cloneWithNewStrokeOrder();
					mStrokes.replaceStroke(s, newStroke);
				}
			}
		}
	}
	
	public boolean isDrawing() {
		return mIsStroking;
	}
	
	/**
	 * When deletePartOfPoints is set and the stroke is wider than the guideline height, the
	 * stroke's start is kept. The walk goes back from the last point until the x range reaches
	 * half the height. For a height of 100 and 21 points at x = 0, 10, …, 200, the range hits 50
	 * at index 15, so points 0 to 14 survive as a new stroke. Listeners still receive the whole
	 * removed stroke.
	 */
	public boolean deleteLastStroke(boolean deletePartOfPoints) {
		HwStroke deletedStroke = mStrokes.removeLastStroke();

		if (deletedStroke == null) {
			return false;
		}

		if (deletePartOfPoints) {
			float height = mBaseLine - mTopLine;
			if (deletedStroke.bounds().width() > height) {
				//evaluates by width
				float thres = height / 2;
				List<PointF> points = deletedStroke.points();
				int pntCnt = points.size();
				float minX = points.get(pntCnt - 1).x;
				float maxX = minX;
				int i = pntCnt - 1;
				while (--i >= 0) {
					PointF p = points.get(i);
					if (p.x < minX) {
						minX = p.x;
					} else if (maxX < p.x) {
						maxX = p.x;
					}
					if (maxX - minX >= thres) {
						break;
					}
				}
				// The tail is kept only if more than 3 points remain before the cut. If the walk
				// never reaches the threshold, i ends at -1 and nothing is kept.
				if (i > 3) {
					HwStroke newStroke = new HwStroke(deletedStroke.color(), deletedStroke.lineWidthType(), deletedStroke.granularityType());
					newStroke.setPoints(points.subList(0, i), mStrokeDrawer.pathForPoints(points.subList(0, i)));
					mStrokes.addStroke(newStroke);
				}
			}
		}

		mHwrResult = null;
		mTopHwrCandidate = null;
		mCnvResult = null;
		updateLastStrokeRelatedActionTime();

		for (HwStrokeListener l : mListeners) {
			l.notifyStrokeDeleted(deletedStroke);
		}

		return true;
	}

	/**
	 * Removes only the last non-empty block, scanning backwards. In recognition mode the blocks
	 * must account for every stroke, otherwise the result is out of date and nothing is deleted.
	 */
	public boolean deleteLastStrokeBlock(boolean isHwrAndCnv, float wordspacingCoef) {
		List<HwStrokes> blocks = getStrokeBlocks(isHwrAndCnv, wordspacingCoef);

		int blockCnt = blocks.size();
		if (blockCnt == 0) return false;

		if (isHwrAndCnv) {
			int totalStrokeCnt = 0;
			for (HwStrokes block : blocks) {
				totalStrokeCnt += block.strokeCount();
			}
			if (totalStrokeCnt != mStrokes.strokeCount()) return false;
		}
		
		HwStrokes stkes = null;
		
		while (--blockCnt >= 0) {
			stkes = blocks.get(blockCnt);
			
			int strokeCnt = stkes.strokeCount();
			if (strokeCnt != 0) {
				for (int i = 0; i < strokeCnt; i++) {
					mStrokes.removeStroke(stkes.getStroke(i));
				}
				mHwrResult = null;
				mTopHwrCandidate = null;
				mCnvResult = null;
				updateLastStrokeRelatedActionTime();
				
				for (HwStrokeListener l : mListeners) {
					l.notifyStrokeBlockDeleted(stkes);
				}
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Listeners receive the given strokes object, not copies of what was removed.
	 */
	public void deleteStrokes(HwStrokes strokes) {
		int stkCnt = strokes.strokeCount();
		for (int i = 0; i < stkCnt; i++) {
			mStrokes.removeStroke(strokes.getStroke(i));
		}
		mHwrResult = null;
		mTopHwrCandidate = null;
		mCnvResult = null;
		updateLastStrokeRelatedActionTime();
		
		for (HwStrokeListener l : mListeners) {
			l.notifyStrokeBlockDeleted(strokes);
		}
	}
	
	public boolean deleteStrokeBlockByHwrCandidates(int index) {
		if (mHwrResult == null || index < 0 || index >= mHwrResult.getCount()) {
			return false;
		}
		
		HwStrokes strokes = mHwrResult.getCandidates(index).getTargetStrokes();
		deleteStrokes(strokes);
		return true;
	}

	/**
	 * Returns the count reported by mergeStrokesArray, which merges the list within the maximum
	 * area width. The merged strokes are moved right past the reference strip when one is shown.
	 */
	public int setStrokes(List<HwStrokes> ssList) {
		mStrokes.removeAllStrokes();
		
		int mergedCnt = 0;
		
		if (ssList != null) {
			mergedCnt = mStrokes.mergeStrokesArray(ssList, mMaxAreaWidth);
			if (mRefStrokes != null) {
				float dx = mRefStrokes.outerBounds().right; 
				mStrokes.shift(dx);
			}
		}
		mHwrResult = null;
		mTopHwrCandidate = null;
		mCnvResult = null;
		updateLastStrokeRelatedActionTime();

		for (HwStrokeListener l : mListeners) {
			l.notifyStrokeUpdated();
		}
		
		return mergedCnt;
	}

	/**
	 * With null, the user strokes shift back and the reference is dropped; a null call with no
	 * reference does nothing. Otherwise the user strokes shift right only when no reference was
	 * set before. The clone is fitted to the guidelines and moved so its right edge sits at the
	 * strip width. isShifted tells listeners whether the user strokes moved.
	 */
	public void setRefStrokes(HwStrokes ss) {
		boolean isShifted = false;
		
		if (ss == null) {
			if (mRefStrokes == null) return;
			// User strokes shift back by the reference area's width, which the reference's right
			// edge marks; guideline changes have scaled both alike.
			float refAreaWidth = mRefStrokes.outerBounds().right;
			mStrokes.shift(-refAreaWidth); 
			mRefStrokes = null;
			isShifted = true;
		} else {
			float refAreaWidth = mAreaHeight * REF_STROKE_AREA_WIDTH_COEF;

			if (mRefStrokes == null) {
				mStrokes.shift(refAreaWidth);
				isShifted = true;
			}
			mRefStrokes = ss.clone(mTopLine, mBaseLine);
			
			mRefStrokes.shift(refAreaWidth - mRefStrokes.outerBounds().right);
			
			//半透明にする。
			int n = mRefStrokes.strokeCount();
			for (int i = 0; i < n; i++) {
				HwStroke s = mRefStrokes.getStroke(i);
				int c = s.color();
				// Integer division quarters the alpha; for example, 255 becomes 63.
				s.setColor(Color.argb(Color.alpha(c) / 4, Color.red(c), Color.green(c), Color.blue(c)));
			}
		}
		
		if (isShifted) {
			updateLastStrokeRelatedActionTime();
		}
		for (HwStrokeListener l : mListeners) {
			l.notifyRefStrokeUpdated(isShifted);
		}
	}

	/**
	 * Reference strokes, guidelines and listeners are left as they are.
	 */
	public void clear() {
		mStrokes.removeAllStrokes();
		mHwrResult = null;
		mCnvResult = null;

		mTopHwrCandidate = null;
		updateLastStrokeRelatedActionTime();
		
		for (HwStrokeListener l : mListeners) {
			l.notifyCleared();
		}
	}

}
