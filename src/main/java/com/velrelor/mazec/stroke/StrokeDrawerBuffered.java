/*
 * Draws a handwritten stroke as it is written: addPoint batches raw points three at a time,
 * flushPointsBufferWithFinish smooths each batch with StrokeSmoothUtil into the attached HwStroke,
 * and incrementallyDrawPath extends the stroke's Path and returns the area to redraw. Path resume
 * state lives in fields, so attachHwStroke must come before any point, and endStroke flushes
 * whatever is still buffered.
 */
package com.velrelor.mazec.stroke;

import com.velrelor.graphics.Path;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;

import java.util.List;

/**
 * バッファリングを行う手書き文字の描画処理クラス
 *
 */
public class StrokeDrawerBuffered extends StrokeDrawer {
	private static final int POINT_BUFFER_SIZE = 3;

	private int mNumberOfBufferedPoints;
	/**
	 * Resume position of the incremental path: mLastIndex is the next point to draw from, with 0
	 * meaning the path has not been started yet.
	 */
	private int mPrevLastIndex;
	private int mLastIndex;
	private double mLastAngleDelta;

	// Smoothing analysis & refine
	private PointF[] mPointsBuffer = new PointF[POINT_BUFFER_SIZE];
	/**
	 * Three raw points smooth into at most five (first point, midpoint, optional corner, midpoint,
	 * last point), so twice the buffer size suffices.
	 */
	private PointF[] mWorkSmoothed = new PointF[POINT_BUFFER_SIZE * 2];

	/**
	 * Reused for every returned redraw area, so the next call overwrites what a caller received.
	 */
	private RectF mWorkRect = new RectF();

	private final static double middlePointAngleMin = Math.PI / 2.0;

	public StrokeDrawerBuffered() {
		this.mNumberOfBufferedPoints = 0;
	}

	/* (非 Javadoc)
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#attachHwStroke(com.velrelor.mazec.stroke.HwStroke)
	 */
	@Override
	public void attachHwStroke(HwStroke hwStroke) {
		super.attachHwStroke(hwStroke);
		mNumberOfBufferedPoints = 0;
		mPrevLastIndex = -1;
		mLastIndex = 0;
		mLastAngleDelta = 0.0;
	}

	/* (非 Javadoc)
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#addPoint(com.velrelor.graphics.PointF)
	 */
	@Override
	public RectF addPoint(PointF pt) {
		mPointsBuffer[mNumberOfBufferedPoints++] = pt;
		if (mNumberOfBufferedPoints == POINT_BUFFER_SIZE) {
			return incrementallyDrawPath(false);
		}
		else {
			return StrokeConstants.RectNull;
		}
	}

	/* (非 Javadoc)
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#endStroke()
	 */
	@Override
	public RectF endStroke() {
		return incrementallyDrawPath(true);
	}

	private RectF incrementallyDrawPath(boolean isFinish) {
		List<PointF> points;
		int pc;

		points = mHwStroke.points();
		pc = points.size();
		// The count is taken before flushing so that only the newly added points are drawn and
		// boxed.
		flushPointsBufferWithFinish(isFinish);
		final int newCount = points.size();
		if (pc >= newCount) {
			return StrokeConstants.RectNull;
		}

		final Path path = mHwStroke.getPath();

		if (isFinish && newCount <= 2) {
			path.set(pathForPoints(points));
		}
		else {
			pathForPoints(points, true, isFinish);
		}

		// The previous call stopped at the midpoint of points pc-2 and pc-1, so the redraw box
		// starts two points back, clamped at 0.
		int start = pc - 2;
		if (start < 0) {
			start = 0;
		}
		PointF start_p = points.get(start);
		float min_x = start_p.x;
		float max_x = min_x;
		float min_y = start_p.y;
		float max_y = min_y;

		for (int ii = start + 1; ii < newCount; ++ii) {
			PointF p = points.get(ii);
			if (max_x < p.x) {
				max_x = p.x;
			}
			else if (min_x > p.x) {
				min_x = p.x;
			}

			if (max_y < p.y) {
				max_y = p.y;
			}
			else if (min_y > p.y) {
				min_y = p.y;
			}
		}

		mWorkRect.set(min_x, min_y, max_x + 1.0f, max_y + 1.0f);

		return mWorkRect;
	}

	/**
	 * Appends all but the last two smoothed points, which the next batch regenerates because the
	 * last two raw points stay buffered. E.g. raw p0,p1,p2 with no corner give p0,m01,m12,p2; only
	 * m01 is added, and the next batch p1,p2,p3 yields p1,m12,... again. Finishing adds everything
	 * and empties the buffer.
	 */
	private void flushPointsBufferWithFinish(boolean isFinish) {
		if (mNumberOfBufferedPoints == 0) {
			return;
		}

		final HwStroke stroke = mHwStroke;
		final List<PointF> points;
		final PointF[] smoothed;
		final int pc, sc;

		points = stroke.points();
		smoothed = mWorkSmoothed;
		pc = points.size();

		sc = StrokeSmoothUtil.MMJmiddlePointSmooth(mPointsBuffer, 0, mNumberOfBufferedPoints - 1,
					smoothed);

		if (sc <= 0) {
			mNumberOfBufferedPoints = 0;
			return;
		}

		// Check start point
		if (pc == 0) {
			stroke.setStartPoint(smoothed[0]);
		}

		// Add the points but buffer some at the end
		int ii;
		// Index 0 is skipped because it is either the start point or the previous batch's middle
		// raw point, which that batch already handled.
		for (ii = 1; ii < sc - 2; ++ii) {
			stroke.addPoint(smoothed[ii]);
		}

		if (isFinish) {
			// Stroke ended, so flush all buffers
			while (ii < sc) {
				stroke.addPoint(smoothed[ii++]);
			}
			mNumberOfBufferedPoints = 0;
		}
		else {
			mPointsBuffer[0] = mPointsBuffer[mNumberOfBufferedPoints - 2];
			mPointsBuffer[1] = mPointsBuffer[mNumberOfBufferedPoints - 1];
			mNumberOfBufferedPoints = 2;
		}
	}

	/* (非 Javadoc)
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#pathForPoints(java.util.List)
	 */
	@Override
	public Path pathForPoints(List<PointF> points) {
		final Path path;
		int count = points.size();
		PointF pt;

		if (count == 0) {
			return null;
		}

		if (count <= 2) {
			// Draw line
			path = new Path();

			pt = points.get(0);
			path.moveTo(pt.x, pt.y);
			if (count == 1) {
				path.lineTo(pt.x + 2, pt.y + 2);
			}
			else {
				pt = points.get(1);
				path.lineTo(pt.x, pt.y);
			}
		}
		else {
			path = pathForPoints(points, false, true);
		}

		return path;
	}

	/**
	 * Each interior point becomes the control of a quadratic between neighbouring midpoints, or a
	 * straight-line corner when the turn is at least middlePointAngleMin. Incremental calls append
	 * to the stroke's Path from mLastIndex and, unless finished, save where they stopped instead
	 * of ending on the last point.
	 */
	private Path pathForPoints(List<PointF>points, boolean isIncrementally, boolean isFinished)
	{
		final Path path;
		final int count = points.size();
		double angleTh;
		PointF pt, nextPt;
		int curIndex;
		int nextIndex;
		int prevIndex;
		double angleDeltaPrev = 0;

		if (count <= 2) {
			return null;
		}

		if (isIncrementally == false) {
			path = new Path();
			pt = points.get(0);
			path.moveTo(pt.x, pt.y);
			curIndex = 0;
			prevIndex = -1;
		}
		else {
			path = mHwStroke.getPath();
			if (mLastIndex == 0) {
				pt = points.get(0);
				path.moveTo(pt.x, pt.y);
				curIndex = 0;
				prevIndex = -1;
			}
			else {
				curIndex = mLastIndex;
				prevIndex = mPrevLastIndex;
				angleDeltaPrev = mLastAngleDelta;
			}
		}

		angleTh = middlePointAngleMin;

		for (;curIndex < count - 1; curIndex = nextIndex) {
			float mpt1x, mpt1y;
			float mpt2x, mpt2y;
			PointF prevPt;
			pt = points.get(curIndex);
			nextIndex = curIndex + 1;
			nextPt = points.get(nextIndex);

			mpt2x = (pt.x + nextPt.x) / 2.0f;
			mpt2y = (pt.y + nextPt.y) / 2.0f;
			// There is no previous point yet, so this is a straight line to the first midpoint.
			if (curIndex == 0) {
				path.lineTo(mpt2x, mpt2y);
				prevIndex = curIndex;
				continue;
			}

			prevPt = points.get(prevIndex);

			mpt1x = (prevPt.x + pt.x) / 2.0f;
			mpt1y = (prevPt.y + pt.y) / 2.0f;

			final double t1, t2;
			double da;
			final double dx1, dy1, dx2, dy2;
			dx1 = pt.x - prevPt.x;
			dy1 = pt.y - prevPt.y;
			dx2 = nextPt.x - pt.x;
			dy2 = nextPt.y - pt.y;
			t1 = Math.atan2(dy1,dx1);
			t2 = Math.atan2(dy2,dx2);
			da = t1 - t2;

			// Wraps the turn into [-PI, PI]: t1 = 3.0 and t2 = -3.0 give 6.0, which becomes about
			// -0.28.
			if (da > Math.PI) {
				da = da - 2.0 * Math.PI;
			}
			if (da < -Math.PI) {
				da = da + 2.0 * Math.PI;
			}

			angleDeltaPrev = da;
			double ada = Math.abs(da);
			// On the sharpest turns the path reaches the point, then moves without drawing back to
			// the incoming midpoint, where the next segment starts.
			if (ada >= 3.12413936106985) { // Strange spikes
				path.lineTo(pt.x, pt.y);
				path.moveTo(mpt1x, mpt1y);
			}
			else if (ada >= angleTh) {
				path.lineTo(pt.x, pt.y);
				path.lineTo(mpt2x, mpt2y);
			}
			else {
				path.quadTo(pt.x, pt.y, mpt2x, mpt2y);
			}

			prevIndex = curIndex;
		}

		if (!(isIncrementally && !isFinished)) {
			PointF endPt;
			endPt = points.get(count - 1);
			path.lineTo(endPt.x, endPt.y);
		}
		else {
			mLastIndex = curIndex;
			mPrevLastIndex = prevIndex;
			mLastAngleDelta = angleDeltaPrev;
		}

		return path;
	}

}
