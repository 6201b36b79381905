/*
 * Collects the scored candidate texts produced for one span of strokes, together with the first
 * and last stroke indices that span covers and an optional user selection. After the indices are
 * set, buildStrokeInfo copies those strokes out of the full stroke set so the span can later be
 * compared or shown again. getMostProbableCandidate prefers the selection and otherwise scans for
 * the highest score, while sortByScore puts the list in descending order. clone keeps the
 * selection and copies the target strokes, whereas cloneCandidates copies only the list and the
 * indices.
 */
package com.velrelor.mazec.recognizer;

import com.velrelor.mazec.stroke.HwStrokes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Class to store a candidate list of one recognition
 */
public class HwCandidates {
	/**
	 * The comparator holds no state, so one shared instance serves every sort.
	 */
	private static HwCandidateComparatorByScore mHwCandidateComparatorByScore = new HwCandidateComparatorByScore();

	private ArrayList<HwCandidate> mCandidates;

	/**
	 * -1 in the first index means no strokes are attached; hasCorrespondingStrokes tests only this
	 * field.
	 */
	private int mFirstStrokeIndex = -1;
	private int mLastStrokeIndex = -1;

	private HwCandidate mSelectedCandidate = null;
	private HwStrokes mTargetStrokes = null;

	public HwCandidates() {
		super();
		mCandidates = new ArrayList<HwCandidate>();
	}

	public HwCandidates clone() {
		HwCandidates v = new HwCandidates();

		// The list is new but holds the same HwCandidate objects, so a score changed through
		// either copy is seen by both.
		v.mCandidates.addAll(this.mCandidates);
		v.mFirstStrokeIndex = this.mFirstStrokeIndex;
		v.mLastStrokeIndex = this.mLastStrokeIndex;
		v.mSelectedCandidate = this.mSelectedCandidate;
		if (mTargetStrokes != null) {
			v.mTargetStrokes = mTargetStrokes.clone();
		}

		return v;
	}

	/**
	 * Copies the candidates and indices but leaves the selection and target strokes unset, so the
	 * copy starts with no choice and buildStrokeInfo can build its strokes afresh.
	 */
	public HwCandidates cloneCandidates() {
		HwCandidates v = new HwCandidates();
		v.mCandidates.addAll(this.mCandidates);
		v.mFirstStrokeIndex = mFirstStrokeIndex;
		v.mLastStrokeIndex = mLastStrokeIndex;

		return v;
	}

	public void setStrokeIndices(int firstStrokeIndex, int lastStrokeIndex) {
		mFirstStrokeIndex = firstStrokeIndex;
		mLastStrokeIndex = lastStrokeIndex;
	}

	public int firstStrokeIndex() {
		return mFirstStrokeIndex;
	}

	public int lastStrokeIndex() {
		return mLastStrokeIndex;
	}

	/**
	 * Builds the target strokes only once and only when indices are set; later calls keep the
	 * first copy. Both indices are inclusive, so indices 2 and 4 copy strokes 2, 3 and 4 from
	 * strokes.
	 */
	public void buildStrokeInfo(HwStrokes strokes) {
		if (mTargetStrokes == null && hasCorrespondingStrokes()) {
			mTargetStrokes = new HwStrokes();
			// The source guide lines are carried over before any stroke is added.
			mTargetStrokes.setGuidelinesWithTop(strokes.topLine(), strokes.baseLine());

			for (int ii = mFirstStrokeIndex; ii <= mLastStrokeIndex; ++ii) {
				mTargetStrokes.addStroke(strokes.getStroke(ii));
			}
		}
	}

	public int getCount() {
		return mCandidates.size();
	}

	public void addCandidate(HwCandidate candi) {
		mCandidates.add(candi);
	}

	public boolean hasCorrespondingStrokes() {
		return mFirstStrokeIndex != -1;
	}

	public HwStrokes getTargetStrokes() {
		return mTargetStrokes;
	}

	/**
	 * An explicit selection wins over scores. Otherwise the first candidate with the highest score
	 * is returned, because a later one must score strictly higher; an empty list gives null, and
	 * scores at or below -1e8 are never picked.
	 */
	public HwCandidate getMostProbableCandidate() {
		HwCandidate candi, ret = null;

		if (mSelectedCandidate != null) {
			ret = mSelectedCandidate;
		} else {
			float max_score = -100000000.0f;
			for (Iterator<HwCandidate> it = mCandidates.iterator(); it.hasNext();) {
				candi = it.next();
				float score = candi.score;
				if (score > max_score) {
					ret = candi;
					max_score = score;
				}
			}
		}

		return ret;
	}

	public HwCandidate getSelectedCandidate() {
		return mSelectedCandidate;
	}

	/**
	 * Selects the first candidate whose text equals str and reports whether one matched; on no
	 * match the earlier selection stays, and a null str matches nothing.
	 */
	public boolean selectCandidate(String str) {
		boolean ret = false;

		for (Iterator<HwCandidate> it = mCandidates.iterator(); it.hasNext();) {
			HwCandidate candi = it.next();
			if (candi.text.equals(str)) {
				mSelectedCandidate = candi;
				ret = true;
				break;
			}
		}

		return ret;
	}

	public String getSelectedString() {
		// Gives an empty string when nothing is selected, so callers need no null check.
		return mSelectedCandidate == null ? "" : mSelectedCandidate.text;
	}

	/**
	 * Resets to the state of a new object; the target strokes are emptied before the reference is
	 * dropped, which also empties them for anyone who got them from getTargetStrokes.
	 */
	public void removeAll() {
		mCandidates.clear();
		mFirstStrokeIndex = -1;
		mLastStrokeIndex = -1;
		mSelectedCandidate = null;

		if (mTargetStrokes != null) {
			mTargetStrokes.removeAllStrokes();
			mTargetStrokes = null;
		}
	}

	public void sortByScore() {
		if (mCandidates.size() > 1) {
			Collections.sort(mCandidates, mHwCandidateComparatorByScore);
		}
	}

	/**
	 * An out-of-range index, negative included, gives null rather than throwing.
	 */
	public HwCandidate getCandidateAt(int index) {
		HwCandidate ret = null;
		if (index >= 0 && mCandidates.size() > index) {
			ret = mCandidates.get(index);
		}
		return ret;
	}

	// Orders candidates by descending score
	public static class HwCandidateComparatorByScore implements Comparator<HwCandidate> {
		public int compare(HwCandidate candi1, HwCandidate candi2) {
			float score1 = candi1.score;
			float score2 = candi2.score;
			// Negative when the first scores higher, so higher scores sort first: scores 0.9 and
			// 0.4 give -1.
			return (score1 > score2 ? -1 : (score1 == score2 ? 0 : 1));
		}
	}

}
