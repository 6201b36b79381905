/*
 * Builds recognition results by hand, one candidate list per stroke range, and checks what
 * buildStrokeInfos makes of them. One test checks which strokes each list comes to target. The
 * other checks how the top candidate text is joined when a list covers no stroke.
 */
package com.velrelor.mazec.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.velrelor.graphics.PointF;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** Results as the recognizer hands them on: candidates over stroke ranges, then buildStrokeInfos. */
@RunWith(MazecTestRunner.class)
public class HwRecognitionResultTest {

	/**
	 * Makes count horizontal two-point strokes at y 50, stroke i spanning x 20i to 20i+10, so the
	 * strokes lie left to right in index order.
	 */
	private static HwStrokes strokes(int count) {
		HwStrokes strokes = new HwStrokes();
		for (int i = 0; i < count; i++) {
			List<PointF> points = new ArrayList<PointF>();
			points.add(new PointF(20 * i, 50));
			points.add(new PointF(20 * i + 10, 50));
			HwStroke stroke = new HwStroke();
			stroke.setPoints(points);
			strokes.addStroke(stroke);
		}
		return strokes;
	}

	/**
	 * One candidate list over strokes first..last holding a single candidate with score 1. A call
	 * with first past last, as (1, 0), gives a list that covers no stroke.
	 */
	private static HwCandidates candidates(int first, int last, String text) {
		HwCandidates candidates = new HwCandidates();
		candidates.setStrokeIndices(first, last);
		candidates.addCandidate(new HwCandidate(text, 1f));
		return candidates;
	}

	/** Candidates 1-3 and 5-7 of 10 strokes come to cover the strokes 0-4 and 5-9. */
	@Test
	public void strokesBetweenCandidatesJoinTheCandidateBefore() {
		HwStrokes strokes = strokes(10);
		HwRecognitionResult result = new HwRecognitionResult(HwRecognitionResult.RECOG_LEVEL_CHARACTER);
		result.addCandidates(candidates(1, 3, "a"));
		result.addCandidates(candidates(5, 7, "b"));
		// buildStrokeInfos runs after every list has been added and is given the strokes that the
		// indices refer to.
		result.buildStrokeInfos(strokes);

		assertEquals(2, result.getCount());
		for (int c = 0; c < 2; c++) {
			HwStrokes target = result.getCandidates(c).getTargetStrokes();
			// Stroke 0 lies before any range and goes to the first list, stroke 4 joins the list
			// before it, and strokes 8 and 9 join the last list, so each list holds five.
			// assertSame requires the very stroke objects, not copies.
			assertEquals(5, target.strokeCount());
			for (int i = 0; i < 5; i++) {
				assertSame(strokes.getStroke(5 * c + i), target.getStroke(i));
			}
		}
	}

	/** A selected candidate with no strokes (a space between words) is followed by the next text. */
	@Test
	public void candidateWithNoStrokesKeepsTheFollowingTexts() {
		HwRecognitionResult result = new HwRecognitionResult(HwRecognitionResult.RECOG_LEVEL_CHARACTER);
		result.addCandidates(candidates(0, 0, "Hi"));
		// First index 1 past last index 0 means this list covers no stroke. Its " " still lands
		// between "Hi" and "you" in the top string.
		result.addCandidates(candidates(1, 0, " "));
		result.addCandidates(candidates(1, 1, "you"));
		result.buildStrokeInfos(strokes(2));

		assertEquals("Hi you", result.getTopCandidateString());
	}
}
