/*
 * Holds the candidate groups a handwriting recognizer produced for a run of strokes, each group
 * covering a range of stroke indices, and tracks which groups are active, meaning they form the
 * chosen segmentation. addCandidates stores groups and activates each one that starts past the
 * last activated one; buildStrokeInfos then sorts them, closes gaps between consecutive groups and
 * builds the stroke blocks. Active and inactive groups are split into cached selected and
 * alternative lists that are rebuilt lazily after activation changes. getTopCandidateString joins
 * the best text of the selected groups, and getAltCandidates searches chains of alternative groups
 * that can replace part of the selection.
 */
package com.velrelor.mazec.recognizer;

import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.util.MLog;
import com.velrelor.mazec.util.StringChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class HwRecognitionResult {
	/**
	 * At word level getTopCandidateString considers a space between every pair of texts; at
	 * character level only where empty blocks or candidates were skipped.
	 */
	public static final int RECOG_LEVEL_WORD = 1;
	public static final int RECOG_LEVEL_CHARACTER = 2;

	private static HwCandidatesComparator mHwCandidatesComparator = new HwCandidatesComparator();
	/**
	 * Cached split of mCandidatess into active and inactive groups, in mCandidatess order; null
	 * means stale, and build recomputes both.
	 */
	private ArrayList<HwCandidates> mSelectedCandidatess = null;
	private ArrayList<HwCandidates> mAltCandidatess = null;
	private ArrayList<HwStrokes> mStrokeBlocks = null;
	private HwStrokes mStrokes = null;
	private final int mRecogLevel;
	/**
	 * Last stroke index of the most recent group activated by addCandidates; starting at -1 lets a
	 * group beginning at stroke 0 qualify.
	 */
	private int mLastIndex = -1;
	/**
	 * Every group added, active or not, in insertion order until buildStrokeInfos sorts it.
	 */
	private ArrayList<HwCandidates> mCandidatess = new ArrayList<HwCandidates>();
	private HashSet<HwCandidates> mActiveSet = new HashSet<HwCandidates>();

	public HwRecognitionResult(int level) {
		mRecogLevel = level;
	}

	public int recognitionLevel() {
		return mRecogLevel;
	}

	public void addCandidates(HwCandidates candis) {
		// Greedy first fit: groups [0-2], [1-3], [3-5] added in that order activate [0-2] and
		// [3-5], while the overlapping [1-3] becomes an alternative.
		if (mLastIndex < candis.firstStrokeIndex()) {
			mActiveSet.add(candis);
			mLastIndex = candis.lastStrokeIndex();
		}
		mCandidatess.add(candis);
	}

	public void setActive(HwCandidates candis, boolean active) {
		// A group not held by this result is only logged.
		int index = mCandidatess.indexOf(candis);
		if (index >= 0) {
			boolean curState = mActiveSet.contains(candis);
			if (!(curState == active)) {
				if (active) {
					mActiveSet.add(candis);
				} else {
					mActiveSet.remove(candis);
				}
				// Both caches are dropped so the next access rebuilds them; build creates new
				// lists, so lists returned earlier keep their old contents.
				mSelectedCandidatess = null;
				mAltCandidatess = null;
			}
		} else {
			MLog.d("Mazec", "[ERROR] setActive: unknown HwCandidates");
		}
	}

	public void clearActive() {
		mActiveSet.clear();
	}

	/**
	 * Swaps the given groups in for the run of selected groups covering exactly the same strokes
	 * in the same order. It returns false with no change if no selected run starts and ends on
	 * those strokes, the strokes differ, or a given group has no stored match or its match is
	 * already active. The list must be non-empty, and buildStrokeInfos must have run, since
	 * buildStrokeBlocks uses mStrokes.
	 */
	public boolean setActive(List<HwCandidates> candidatess) {
		ArrayList<HwStroke> strokes = new ArrayList<HwStroke>();

		Iterator<HwCandidates> iter = candidatess.iterator();
		while (iter.hasNext()) {
			HwCandidates candi = iter.next();
			strokes.addAll(candi.getTargetStrokes().getStrokes());
		}
		int sz = strokes.size();
		long[] sos = new long[sz];
		int i = 0;
		for (i = 0; i < sz; i++) {
			sos[i] = strokes.get(i).strokeOrder();
		}

		// setActive below replaces the cache rather than editing it, so indices i..j into this
		// list stay valid while the run is deactivated.
		List<HwCandidates> list = getCandidatesList();
		int cnt = list.size();
		long sos_st = sos[0];
		long sos_end = sos[sos.length - 1];
		for (i = 0; i < cnt; i++) {
			if (list.get(i).getTargetStrokes().getStroke(0).strokeOrder() == sos_st) {
				ArrayList<HwStroke> workList = new ArrayList<HwStroke>();
				int j = 0;
				for (j = i; j < cnt; j++) {
					HwStrokes ss = list.get(j).getTargetStrokes();
					workList.addAll(ss.getStrokes());
					// The first selected group whose last stroke matches the given last stroke
					// ends the run; a mismatch there returns false rather than trying a longer
					// run.
					if (ss.getStroke(ss.strokeCount() - 1).strokeOrder() == sos_end) {
						int n = workList.size();
						if (n != sos.length) {
							return false;
						}
						long[] workSos = new long[n];

						for (int k = 0; k < n; k++) {
							workSos[k] = workList.get(k).strokeOrder();
						}
						// E.g. given groups holding strokes {7,8} and {9}, a run whose groups hold
						// {7} and {8,9} yields 7,8,9 on both sides and passes.
						if (!Arrays.equals(sos, workSos)) {
							return false;
						}
						ArrayList<HwCandidates> workList2 = new ArrayList<HwCandidates>();
						iter = candidatess.iterator();
						while (iter.hasNext()) {
							HwCandidates candis = iter.next();
							// The stored instance with equal target strokes is the one activated,
							// not the caller's object.
							HwCandidates resultCandis = existsCandidates(candis);
							if (resultCandis == null) {
								return false;
							} else if (isActive(resultCandis)) {
								return false;
							}
							workList2.add(resultCandis);
						}
						if (workList2.size() == candidatess.size()) {
							for (int m = i; m <= j; m++) {
								setActive(list.get(m), false);
							}
							iter = workList2.iterator();
							while (iter.hasNext()) {
								HwCandidates candis = iter.next();
								setActive(candis, true);
							}
							buildStrokeBlocks();
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public boolean isActive(HwCandidates candis) {
		return mActiveSet.contains(candis);
	}

	public int getCount() {
		return getCandidatesList().size();
	}

	public HwCandidates getCandidates(int index) {
		List<HwCandidates> candidatess = getCandidatesList();
		if (index >= 0 && index < candidatess.size()) {
			return candidatess.get(index);
		}
		return null;
	}

	/**
	 * Linear search over all groups, active or not; returns the first with equal target strokes,
	 * or null.
	 */
	public HwCandidates existsCandidates(HwCandidates candidates) {
		HwStrokes strokes = candidates.getTargetStrokes();

		HwCandidates match = null;
		Iterator<HwCandidates> iter = mCandidatess.iterator();
		while (iter.hasNext()) {
			match = iter.next();
			if (strokes.isEqual(match.getTargetStrokes())) {
				return match;
			}
		}
		return null;
	}

	public List<HwCandidates> getAllCandidates() {
		// The live internal list, whose order changes when buildStrokeInfos sorts it.
		return mCandidatess;
	}

	public List<HwCandidates> getCandidatesList() {
		if (mSelectedCandidatess == null) {
			build();
		}
		return mSelectedCandidatess;
	}

	/**
	 * Collects the start and end indices of the selected groups, the segment boundaries an
	 * alternative chain must begin and end on.
	 */
	private void getCurIndexSet(HashSet<Integer> fromSet, HashSet<Integer> toSet) {
		if (mSelectedCandidatess == null) {
			build();
		}
		for (HwCandidates candidates : mSelectedCandidatess) {
			fromSet.add(candidates.firstStrokeIndex());
			toSet.add(candidates.lastStrokeIndex());
		}
	}

	public List<HwCandidates> getAltCandidatesList() {
		if (mAltCandidatess == null) {
			build();
		}
		return mAltCandidatess;
	}

	private void build() {
		mSelectedCandidatess = new ArrayList<HwCandidates>();
		mAltCandidatess = new ArrayList<HwCandidates>();

		int n = mCandidatess.size();
		for (int i = 0; i < n; i++) {
			HwCandidates candi = mCandidatess.get(i);
			if (mActiveSet.contains(candi)) {
				mSelectedCandidatess.add(candi);
			} else {
				mAltCandidatess.add(candi);
			}
		}
	}

	public List<HwStrokes> getStrokeBlocks() {
		return mStrokeBlocks;
	}

	public void buildStrokeInfos(HwStrokes strokes) {
		// Sorting by first then last index lets the pass below treat each group as following the
		// previous one in stroke order.
		Collections.sort(mCandidatess, mHwCandidatesComparator);

		HwCandidates lastCandis = null;
		int lastIndex = -1;

		int n = mCandidatess.size();
		for (int i = 0; i < n; i++) {
			HwCandidates candis = mCandidatess.get(i);
			int sindex = candis.firstStrokeIndex();
			int eindex = candis.lastStrokeIndex();
			// E.g. with strokes 0..9 and groups [2-4], [7-9]: the first has no predecessor, so it
			// becomes [0-4]; the second finds strokes 5 and 6 uncovered, so [0-4] grows to [0-6].
			// Overlapping or adjacent groups give lastIndex+1 >= sindex and are left as they are.
			if ((lastIndex + 1) < sindex) {
				if (lastCandis != null) {
					lastCandis.setStrokeIndices(lastCandis.firstStrokeIndex(), (sindex - 1));
					// Its target strokes were built already, so the gap strokes are added to them.
					for (int k = lastIndex + 1; k < sindex; k++) {
						lastCandis.getTargetStrokes().addStroke(strokes.getStroke(k));
					}
				} else {
					candis.setStrokeIndices((lastIndex + 1), eindex);
				}
			}
			// Only the last sorted group is stretched to the final stroke, before its own stroke
			// info is built.
			if (i == n - 1) {
				int strokeCnt = strokes.strokeCount();
				if (eindex < strokeCnt - 1) {
					candis.setStrokeIndices(candis.firstStrokeIndex(), strokeCnt - 1);
				}
			}
			candis.buildStrokeInfo(strokes);
			lastCandis = candis;
			lastIndex = eindex;
		}
		// buildStrokeBlocks needs mStrokes, so it must not run before this.
		mStrokes = strokes.clone();

		buildStrokeBlocks();
	}

	public void buildStrokeBlocks() {
		// The list is reused rather than replaced, so a list returned by getStrokeBlocks sees the
		// new blocks.
		if (mStrokeBlocks != null) {
			mStrokeBlocks.clear();
		} else {
			mStrokeBlocks = new ArrayList<HwStrokes>();
		}

		List<HwCandidates> candisList = getCandidatesList();
		int candisCnt = candisList.size();
		for (int i = 0; i < candisCnt; i++) {
			// One block per selected group, in selection order; getTopCandidateString relies on
			// blocks and selected groups lining up.
			mStrokeBlocks.add(candisList.get(i).getTargetStrokes());
		}
		mStrokes.setWordStrokesBounds(mStrokeBlocks);
	}

	public String getTopCandidateString() {
		StringBuilder sb = new StringBuilder();

		String text;

		List<HwCandidates> candidatess = getCandidatesList();

		// mStrokeBlocks must already exist, i.e. buildStrokeInfos has run.
		int blockCnt = mStrokeBlocks.size();
		for (int i = 0, candIdx = 0; i < blockCnt; i++) {
			boolean checkSpace = false;
			int len = 0;
			// Empty blocks are skipped and mark a break that may need a space.
			while (i < blockCnt 
					&& mStrokeBlocks.get(i).strokeCount() <= 0) {
				i++;
				checkSpace = true;
			}
			// So are candidates with no strokes, whose blocks are skipped above or were dropped
			// from the ends by setWordStrokesBounds.
			while (candidatess.get(candIdx).getTargetStrokes().strokeCount() <= 0) {
				candIdx++;
				checkSpace = true;
			}
			text = candidatess.get(candIdx).getMostProbableCandidate().text;
			// A candidate that is itself a single space is appended with no extra space.
			if (!text.equals(" ")) {
				len = sb.length();

				if (mRecogLevel == RECOG_LEVEL_WORD 
						&& len > 0) {
					checkSpace = true;
				}

				// E.g. at word level with "hello" in sb and "world" next, a space goes between
				// them only if StringChecker passes the tail of "hello" and the head of "world".
				if (checkSpace 
						&& len > 0 
						&& StringChecker.tailWordString(sb.toString()) 
						&& StringChecker.headWordString(text)) {
					sb.append(" ");
				}
			}
			sb.append(text);
			candIdx++;
		}
		return sb.toString();
	}

	/**
	 * Lists chains of alternative groups that start at stroke sindex or end at stroke eindex and
	 * reach, with no gap, a boundary of the current selection, so each chain can replace whole
	 * selected groups. E.g. with selected [0-2][3-5] and alternatives [0-1], [2-5], [0-5],
	 * getAltCandidates(0, 5) gets [0-1][2-5] and [0-5] from the forward pass; the backward pass
	 * finds the same chains starting at 0 and skips them.
	 */
	public ArrayList<ArrayList<HwCandidates>> getAltCandidates(int sindex, int eindex) {
		HashSet<Integer> fromSet = new HashSet<Integer>();
		HashSet<Integer> toSet = new HashSet<Integer>();

		getCurIndexSet(fromSet, toSet);

		ArrayList<ArrayList<HwCandidates>> result = new ArrayList<ArrayList<HwCandidates>>();
		ArrayList<HwCandidates> stack = new ArrayList<HwCandidates>();
		List<HwCandidates> initCandidatess = getAltFromCandidates(sindex);
		if (initCandidatess != null) {
			for (HwCandidates initCandidates : initCandidatess) {
				// An alternative ending on a selected group's end is a full replacement by itself;
				// otherwise checkTo extends it forward.
				if (toSet.contains(initCandidates.lastStrokeIndex())) {
					ArrayList<HwCandidates> list = new ArrayList<HwCandidates>();
					list.add(initCandidates);
					result.add(list);
				} else {
					stack.clear();
					stack.add(initCandidates);
					checkTo(result, stack, initCandidates, toSet);
				}
			}
		}
		initCandidatess = getAltToCandidates(eindex);
		if (initCandidatess != null) {
			for (HwCandidates initCandidates : initCandidatess) {
				stack.clear();
				stack.add(initCandidates);
				if (fromSet.contains(initCandidates.firstStrokeIndex())) {
					// Chains starting at sindex were already found by the forward pass.
					if (initCandidates.firstStrokeIndex() != sindex) {
						ArrayList<HwCandidates> list = new ArrayList<HwCandidates>();
						list.add(initCandidates);
						result.add(list);
					}
				} else {
					checkFrom(result, stack, initCandidates, fromSet, sindex);
				}
			}
		}
		return result;
	}

	/**
	 * Depth-first search forward: each step takes alternatives starting right after the current
	 * group's last stroke. stack holds the chain so far; it is copied into result when a chain
	 * ends on a selected end and popped after each recursion so siblings share the same prefix. A
	 * branch with no continuation adds nothing.
	 */
	private void checkTo(ArrayList<ArrayList<HwCandidates>> result, ArrayList<HwCandidates> stack, HwCandidates candidates, HashSet<Integer> toSet) {
		List<HwCandidates> nextCandidatess = getAltFromCandidates(candidates.lastStrokeIndex() + 1);
		if (nextCandidatess != null) {
			Iterator<HwCandidates> iter = nextCandidatess.iterator();
			while (iter.hasNext()) {
				HwCandidates nextCandidates = iter.next();
				if (toSet.contains(nextCandidates.lastStrokeIndex())) {
					ArrayList<HwCandidates> list = new ArrayList<HwCandidates>(stack);
					list.add(nextCandidates);
					result.add(list);
				} else {
					stack.add(nextCandidates);
					checkTo(result, stack, nextCandidates, toSet);
					stack.remove(stack.size() - 1);
				}
			}
		}
	}

	/**
	 * Mirrors checkTo backward from the stroke before candidates' first; stack is built last to
	 * first, so a found chain is reversed into stroke order.
	 */
	private void checkFrom(ArrayList<ArrayList<HwCandidates>> result, ArrayList<HwCandidates> stack, HwCandidates candidates, HashSet<Integer> fromSet, int sindex) {
		List<HwCandidates> lastCandidatess = getAltToCandidates(candidates.firstStrokeIndex() - 1);
		if (lastCandidatess != null) {
			Iterator<HwCandidates> iter = lastCandidatess.iterator();
			while (iter.hasNext()) {
				HwCandidates lastCandidates = iter.next();
				if (fromSet.contains(lastCandidates.firstStrokeIndex())) {
					if (lastCandidates.firstStrokeIndex() != sindex) {
						ArrayList<HwCandidates> list = new ArrayList<HwCandidates>(stack);
						list.add(lastCandidates);
						Collections.reverse(list);
						result.add(list);
					}
				} else {
					stack.add(lastCandidates);
					checkFrom(result, stack, lastCandidates, fromSet, sindex);
					stack.remove(stack.size() - 1);
				}
			}
		}
	}

	/**
	 * Returns null rather than an empty list when no alternative starts at sindex; callers test
	 * for null.
	 */
	private ArrayList<HwCandidates> getAltFromCandidates(int sindex) {
		ArrayList<HwCandidates> list = null;
		List<HwCandidates> altCandis = getAltCandidatesList();
		Iterator<HwCandidates> iter = altCandis.iterator();
		while (iter.hasNext()) {
			HwCandidates candis = iter.next();
			if (candis.firstStrokeIndex() == sindex) {
				if (list == null) {
					list = new ArrayList<HwCandidates>();
				}
				list.add(candis);
			}
		}
		return list;
	}

	/**
	 * Returns null rather than an empty list when no alternative ends at eindex.
	 */
	private ArrayList<HwCandidates> getAltToCandidates(int eindex) {
		ArrayList<HwCandidates> list = null;
		List<HwCandidates> altCandis = getAltCandidatesList();
		Iterator<HwCandidates> iter = altCandis.iterator();
		while (iter.hasNext()) {
			HwCandidates candis = iter.next();
			if (candis.lastStrokeIndex() == eindex) {
				if (list == null) {
					list = new ArrayList<HwCandidates>();
				}
				list.add(candis);
			}
		}
		return list;
	}

	public static class HwCandidatesComparator implements Comparator<HwCandidates> {
		@Override
		public int compare(HwCandidates candis1, HwCandidates candis2) {
			int index1 = candis1.firstStrokeIndex();
			int index2 = candis2.firstStrokeIndex();
			// Ties on first index are broken by last index ascending, e.g. [2-4] before [2-6]
			// before [3-3].
			return index1 > index2 ? 1 : index1 < index2 ? -1 : candis1.lastStrokeIndex() - candis2.lastStrokeIndex();
		}
	}
}
