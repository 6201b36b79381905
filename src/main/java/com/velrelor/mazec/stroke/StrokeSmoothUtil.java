/*
 * Smooths a run of points by replacing each interior point with the midpoint between it and its
 * predecessor, keeping the point itself only where the path turns by at least PI/2. All three
 * methods share this output layout (first point, midpoints, final midpoint, last point) over the
 * inclusive range from..to and return how many entries they wrote, so the caller must supply large
 * enough output arrays.
 */
package com.velrelor.mazec.stroke;

import com.velrelor.graphics.PointF;

public class StrokeSmoothUtil {

	private final static double middlePointAngleMin = Math.PI / 2.0;

	/**
	 * For n >= 3 points the output holds 1 + (n-2) midpoints + kept corners + 2, so at most 2n-1
	 * entries; n = 3 gives 4, or 5 with a corner. Two points give first, midpoint, last. First,
	 * last and corner entries are the caller's PointF objects, while midpoints are new.
	 */
	public static int MMJmiddlePointSmooth(PointF[] points, int from, int to, PointF[] smoothed)
	{
		final int count = to - from + 1;
		int outIndex = 0;
		PointF pt;

		if (count <= 2) {
			pt = points[from];
			smoothed[outIndex++] = pt;
			if (count == 1) {
				return outIndex;
			}
			else if (count == 2) {
				pt = points[from + 1];
				PointF mp = new PointF((pt.x + points[from].x) / 2.0f,
						(pt.y + points[from].y) / 2.0f);
				smoothed[outIndex++] = mp;
				smoothed[outIndex++] = pt;
				return outIndex;
			}
		}

		PointF prevPt;
		PointF curPt;
		PointF nextPt;
		double angleTh;

		angleTh = middlePointAngleMin;

		prevPt = points[from];
		curPt = points[from + 1];

		smoothed[outIndex++] = prevPt;

		for (int ii = from + 1; ii < to; ++ii) {
			PointF middlePt;

			nextPt = points[ii + 1];
			middlePt = new PointF((prevPt.x + curPt.x) / 2.0f, (prevPt.y + curPt.y) / 2.0f);

			{
				final double t1, t2;
				double da;
				final double dx1, dy1, dx2, dy2;
				dx1 = curPt.x - prevPt.x;
				dy1 = curPt.y - prevPt.y;
				dx2 = nextPt.x - curPt.x;
				dy2 = nextPt.y - curPt.y;
				t1 = Math.atan2(dy1,dx1);
				t2 = Math.atan2(dy2,dx2);
				// da is the turn at curPt between the incoming and outgoing directions, wrapped
				// into [-PI, PI]; e.g. (0,0),(10,0),(10,10) gives -PI/2, which keeps curPt.
				da = t1 - t2;

				if (da > Math.PI) {
					da = da - 2.0 * Math.PI;
				}
				if (da < -Math.PI) {
					da = da + 2.0 * Math.PI;
				}

				final double ada = Math.abs(da);
				// The midpoint is written before the corner so that the output follows the path
				// order.
				smoothed[outIndex++] = middlePt;

				if (ada >= angleTh) {
					smoothed[outIndex++] = curPt;
				}
			}

			prevPt = curPt;
			curPt = nextPt;
		}

		// The last midpoint and the raw end point close the run, so the output ends exactly where
		// the input does.
		final PointF middlePt = new PointF((prevPt.x + curPt.x) / 2.0f,
				(prevPt.y + curPt.y) / 2.0f);
		smoothed[outIndex++] = middlePt;
		smoothed[outIndex++] = curPt;

		return outIndex;
	}

	/**
	 * Same layout without corner detection, so it always writes n + 1 entries for n >= 2 points:
	 * e.g. 4 points give first, two midpoints, final midpoint, last.
	 */
	public static int MMJmiddlePointSmoothWithoutAngle(PointF[] points,
			int from, int to, PointF[] smoothed)
	{
		final int count = to - from + 1;
		int outIndex = 0;
		PointF pt;

		if (count <= 2) {
			pt = points[from];
			smoothed[outIndex++] = pt;
			if (count == 1) {
				return outIndex;
			}
			else if (count == 2) {
				pt = points[from + 1];
				PointF mp = new PointF((pt.x + points[from].x) / 2.0f,
						(pt.y + points[from].y) / 2.0f);
				smoothed[outIndex++] = mp;
				smoothed[outIndex++] = pt;
				return outIndex;
			}
		}

		PointF prevPt;
		PointF curPt;
		PointF nextPt;

		prevPt = points[from];
		curPt = points[from + 1];

		smoothed[outIndex++] = prevPt;

		for (int ii = from + 1; ii < to; ++ii) {
			PointF middlePt;

			nextPt = points[ii + 1];
			middlePt = new PointF((prevPt.x + curPt.x) / 2.0f, (prevPt.y + curPt.y) / 2.0f);

			smoothed[outIndex++] = middlePt;

			prevPt = curPt;
			curPt = nextPt;
		}

		final PointF middlePt = new PointF((prevPt.x + curPt.x) / 2.0f,
				(prevPt.y + curPt.y) / 2.0f);

		smoothed[outIndex++] = middlePt;
		smoothed[outIndex++] = curPt;

		return outIndex;
	}

	/**
	 * Same algorithm as the PointF version, run on parallel coordinate arrays; each output index
	 * is written in X and Y, with outIndex advanced only after the Y write.
	 */
	public static int MMJmiddlePointSmooth(float[] pointsX, float[] pointsY, int from,
			int to, float[] smoothedX, float[] smoothedY)
	{
		final int count = to - from + 1;
		int outIndex = 0;
		float ptx, pty;

		if (count <= 2) {
			ptx = pointsX[from];
			pty = pointsY[from];
			smoothedX[outIndex] = ptx;
			smoothedY[outIndex++] = pty;
			if (count == 1) {
				return outIndex;
			}
			else if (count == 2) {
				float ptx1, pty1;

				ptx1 = pointsX[from + 1];
				pty1 = pointsY[from + 1];
				smoothedX[outIndex] = (ptx1 + ptx) / 2.0f;
				smoothedY[outIndex++] = (pty1 + pty) / 2.0f;
				smoothedX[outIndex] = ptx1;
				smoothedY[outIndex++] = pty1;
				return outIndex;
			}
		}

		float prevPtx, prevPty;
		float curPtx, curPty;
		float nextPtx, nextPty;
		double angleTh;

		angleTh = middlePointAngleMin;

		prevPtx = pointsX[from];
		prevPty = pointsY[from];
		curPtx = pointsX[from + 1];
		curPty = pointsY[from + 1];

		smoothedX[outIndex] = prevPtx;
		smoothedY[outIndex++] = prevPty;

		for (int ii = from + 1; ii < to; ++ii) {
			float middlePtx, middlePty;

			nextPtx = pointsX[ii + 1];
			nextPty = pointsY[ii + 1];
			middlePtx = (prevPtx + curPtx) / 2.0f;
			middlePty = (prevPty + curPty) / 2.0f;

			{
				final double t1, t2;
				double da;
				final double dx1, dy1, dx2, dy2;
				dx1 = curPtx - prevPtx;
				dy1 = curPty - prevPty;
				dx2 = nextPtx - curPtx;
				dy2 = nextPty - curPty;
				t1 = Math.atan2(dy1,dx1);
				t2 = Math.atan2(dy2,dx2);
				da = t1 - t2;

				if (da > Math.PI) {
					da = da - 2.0 * Math.PI;
				}
				if (da < -Math.PI){
					da = da + 2.0 * Math.PI;
				}

				final double ada = Math.abs(da);

				smoothedX[outIndex] = middlePtx;
				smoothedY[outIndex++] = middlePty;

				if (ada >= angleTh) {
					smoothedX[outIndex] = curPtx;
					smoothedY[outIndex++] = curPty;
				}
			}

			prevPtx = curPtx;
			prevPty = curPty;
			curPtx = nextPtx;
			curPty = nextPty;
		}

		smoothedX[outIndex] = (prevPtx + curPtx) / 2.0f;
		smoothedY[outIndex++] = (prevPty + curPty) / 2.0f;
		smoothedX[outIndex] = curPtx;
		smoothedY[outIndex++] = curPty;

		return outIndex;
	}

}
