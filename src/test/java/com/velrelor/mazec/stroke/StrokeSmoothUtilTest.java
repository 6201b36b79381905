/*
 * Checks that a smoothing routine gives the same output for a range taken from inside an array as
 * for the same points copied to the array's start. It runs the angle-keeping routine in both its
 * PointF form and its separate x and y array form, then the routine without angle in its PointF
 * form.
 */
package com.velrelor.mazec.stroke;

import static org.junit.Assert.assertEquals;

import com.velrelor.graphics.PointF;
import com.velrelor.mazec.MazecTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MazecTestRunner.class)
public class StrokeSmoothUtilTest {

	/**
	 * The points 1 to 4 of an array smooth as the same four points at its start: (0,0), (1,0),
	 * (2,0), the corner (3,0) and (3,1).
	 */
	@Test
	public void rangeInsideAnArraySmoothsAsAtItsStart() {
		// Index 0 holds (9,9), a point outside the range used, so any read of it would change the
		// results compared below.
		float[] xs = { 9, 0, 1, 2, 3, 3 };
		float[] ys = { 9, 0, 0, 0, 0, 1 };
		PointF[] points = new PointF[xs.length];
		for (int i = 0; i < xs.length; i++) {
			points[i] = new PointF(xs[i], ys[i]);
		}
		// tail is points shifted by one, so tail[i] is the same object as points[i + 1], and each
		// call on points below uses offsets one higher than its call on tail.
		PointF[] tail = new PointF[xs.length - 1];
		System.arraycopy(points, 1, tail, 0, tail.length);
		// Both output arrays have 16 slots, more than the 7 points the angle-keeping routine
		// writes for this input.
		PointF[] expected = new PointF[16];
		PointF[] smoothed = new PointF[16];

		int n = StrokeSmoothUtil.MMJmiddlePointSmooth(tail, 0, 4, expected);
		assertEquals(7, n); // the corner (3,0) is kept
		assertEquals(n, StrokeSmoothUtil.MMJmiddlePointSmooth(points, 1, 5, smoothed));
		for (int i = 0; i < n; i++) {
			assertEquals(expected[i].x, smoothed[i].x, 0f);
			assertEquals(expected[i].y, smoothed[i].y, 0f);
		}

		float[] tailX = new float[tail.length];
		float[] tailY = new float[tail.length];
		System.arraycopy(xs, 1, tailX, 0, tail.length);
		System.arraycopy(ys, 1, tailY, 0, tail.length);
		float[] expectedX = new float[16], expectedY = new float[16];
		float[] smoothedX = new float[16], smoothedY = new float[16];
		// The form with separate x and y arrays must return the same count n as the PointF form
		// for this input, and the same coordinates at both offsets.
		assertEquals(n, StrokeSmoothUtil.MMJmiddlePointSmooth(tailX, tailY, 0, 4, expectedX, expectedY));
		assertEquals(n, StrokeSmoothUtil.MMJmiddlePointSmooth(xs, ys, 1, 5, smoothedX, smoothedY));
		for (int i = 0; i < n; i++) {
			assertEquals(expectedX[i], smoothedX[i], 0f);
			assertEquals(expectedY[i], smoothedY[i], 0f);
		}

		n = StrokeSmoothUtil.MMJmiddlePointSmoothWithoutAngle(tail, 0, 4, expected);
		assertEquals(6, n); // count + 1
		assertEquals(n, StrokeSmoothUtil.MMJmiddlePointSmoothWithoutAngle(points, 1, 5, smoothed));
		for (int i = 0; i < n; i++) {
			assertEquals(expected[i].x, smoothed[i].x, 0f);
			assertEquals(expected[i].y, smoothed[i].y, 0f);
		}
	}
}
