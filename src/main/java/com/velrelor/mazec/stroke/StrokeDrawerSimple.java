/*
 * Draws a stroke straight from each raw point without buffering: every point after the first adds
 * a quadratic whose control is the previous raw point and whose end is the midpoint between it and
 * the new point. The fields carry the previous raw point and the path's current end between calls,
 * so attachHwStroke must be called first.
 */
package com.velrelor.mazec.stroke;

import com.velrelor.graphics.Path;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;

import java.util.List;

/**
 * 手書き文字の描画処理を行うシンプルなクラス
 *
 */
public class StrokeDrawerSimple extends StrokeDrawer {

	/**
	 * Redraw area, created on attach, then reused and overwritten on each call.
	 */
	private RectF mDrawRect;
	private float mLastX, mLastY;
	private float mLastPathX, mLastPathY;

	public StrokeDrawerSimple() {
	}

	/* (非 Javadoc)
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#attachHwStroke(com.velrelor.mazec.stroke.HwStroke)
	 */
	@Override
	public void attachHwStroke(HwStroke hwStroke) {
		super.attachHwStroke(hwStroke);
		mDrawRect = new RectF();
	}

	/* (非 Javadoc)
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#addPoint(com.velrelor.graphics.PointF)
	 */
	@Override
	public RectF addPoint(PointF pt) {
		final Path path = mHwStroke.getPath();

		float x = pt.x, y = pt.y;

		if (mHwStroke.countOfPoints() == 0) {
			mHwStroke.setStartPoint(pt);
			path.moveTo(x, y);
			mDrawRect.setEmpty();

			mLastPathX = x;
			mLastPathY = y;
		}
		else {
			mHwStroke.addPoint(pt);
			float min_x, max_x;
			float min_y, max_y;
			final float midX, midY;

			midX = (mLastX + x) / 2.0f;
			midY = (mLastY + y) / 2.0f;

			path.quadTo(mLastX, mLastY, midX, midY);

			// The box spans the curve's start (the last path point), its control point and its
			// end, plus one pixel on the far edges.
			max_x = min_x = mLastPathX;
			max_y = min_y = mLastPathY;
			if (max_x < mLastX) { max_x = mLastX; }
			else if (min_x > mLastX) { min_x = mLastX; }
			if (max_y < mLastY) { max_y = mLastY; }
			else if (min_y > mLastY) { min_y = mLastY; }

			if (max_x < midX) { max_x = midX; }
			else if (min_x > midX) { min_x = midX; }
			if (max_y < midY) { max_y = midY; }
			else if (min_y > midY) { min_y = midY; }

			mDrawRect.set(min_x, min_y, max_x + 1.0f, max_y + 1.0f);

			mLastPathX = midX;
			mLastPathY = midY;
		}

		mLastX = x;
		mLastY = y;

		return mDrawRect;
	}

	/* (非 Javadoc)
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#endStroke()
	 */
	@Override
	public RectF endStroke() {
		float min_x, max_x, min_y, max_y;

		final Path path = mHwStroke.getPath();
		final int n = mHwStroke.countOfPoints();
		// A lone point becomes a short diagonal so that a tap stays visible, with a 3 by 3 redraw
		// box.
		if (n <= 1) {
			if (n == 0) {
				return StrokeConstants.RectNull;
			}

			path.lineTo(mLastX + 2, mLastY + 2);
			mDrawRect.set(mLastX, mLastY, mLastX + 3, mLastY + 3);
		}
		else {
			// Closes the gap between the last midpoint and the last raw point, which no quadratic
			// reached.
			path.lineTo(mLastX, mLastY);

			if (mLastPathX < mLastX) { max_x = mLastX; min_x = mLastPathX; }
			else { max_x = mLastPathX; min_x = mLastX; }
			if (mLastPathY < mLastY) { max_y = mLastY; min_y = mLastPathY; }
			else { max_y = mLastPathY; min_y = mLastY; }

			mDrawRect.set(min_x, min_y, max_x + 1.0f, max_y + 1.0f);
		}

		return mDrawRect;
	}

	/* (非 Javadoc)
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#pathForPoints(java.util.List<com.velrelor.graphics.PointF>)
	 */
	@Override
	public Path pathForPoints(List<PointF> points) {
		// Rebuilds the same curve from a whole list; the first quadratic has pt0 as both start and
		// control, so it is straight up to the first midpoint.
		final Path path = new Path();
		final int count = points.size();
		PointF pt, pt0;

		if (count == 0) {
			return null;
		}

		pt0 = points.get(0);
		path.moveTo(pt0.x, pt0.y);

		if (count == 1) {
			path.lineTo(pt0.x + 2, pt0.y + 2);
		}
		else {
			float lastX = pt0.x, lastY = pt0.y;
			float x, y;
			for (int ii = 1; ii < count; ++ii) {
				pt = points.get(ii);
				x = pt.x;
				y = pt.y;
				path.quadTo(lastX, lastY, (x + lastX) / 2.0f, (y + lastY) / 2.0f);
				lastX = x;
				lastY = y;
			}
			path.lineTo(lastX, lastY);
		}

		return path;
	}

}
