/*
 * Smooths pen input as it arrives: each raw point feeds three cascaded midpoint stages, the
 * second-stage midpoint is stored in the attached HwStroke, and the third-stage midpoint ends a
 * quadratic segment appended to that stroke's own Path. attachHwStroke must run first, since it
 * binds mPath and creates mDrawRect. Each addPoint then returns the area to redraw, and endStroke
 * finishes the curve at the last raw point. pathForPoints rebuilds a path from stored points with
 * a single midpoint stage.
 */
package com.velrelor.mazec.stroke;

import com.velrelor.graphics.Path;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;

import java.util.List;

public class StrokeDrawer3Mid extends StrokeDrawer {

	private float mLastX;
	private float mLastY;
	/**
	 * Stage one is the midpoint of the last two raw points, stage two is the midpoint of the last
	 * two stage-one values, and stage three is built the same way from stage two; the first point
	 * seeds all three.
	 */
	private float mLastMidX1;
	private float mLastMidY1;
	private float mLastMidX2;
	private float mLastMidY2;
	private float mLastMidX3;
	private float mLastMidY3;

	private Path mPath;
	private RectF mDrawRect;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#attachHwStroke(com.velrelor.mazec.stroke
	 * .HwStroke)
	 */
	@Override
	public void attachHwStroke(HwStroke s) {
		super.attachHwStroke(s);
		this.mPath = mHwStroke.getPath();
		this.mDrawRect = new RectF();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velrelor.mazec.stroke.StrokeDrawer#addPoint(com.velrelor.graphics.PointF)
	 */
	@Override
	public RectF addPoint(PointF p) {
		Path path = this.mPath;
		HwStroke stroke = this.mHwStroke;

		float newX = p.x;
		float newY = p.y;

		int cPointCnt = stroke.countOfPoints();
		if (cPointCnt == 0) {
			stroke.setStartPoint(p);
			path.moveTo(newX, newY);
			mDrawRect.setEmpty();

			mLastMidX1 = newX;
			mLastMidY1 = newY;
			mLastMidX2 = newX;
			mLastMidY2 = newY;
			mLastMidX3 = newX;
			mLastMidY3 = newY;
		} else {
			float cMidX1 = (mLastX + newX) / 2.0f;
			float cMidY1 = (mLastY + newY) / 2.0f;
			float cMidX2 = (mLastMidX1 + cMidX1) / 2.0f;
			float cMidY2 = (mLastMidY1 + cMidY1) / 2.0f;
			float cMidX3 = (mLastMidX2 + cMidX2) / 2.0f;
			float cMidY3 = (mLastMidY2 + cMidY2) / 2.0f;

			// The caller's PointF is overwritten with the stage-two midpoint and stored as is.
			// Example: start (0,0), then (4,0) gives mid1 (2,0), mid2 (1,0) and mid3 (0.5,0); a
			// following (8,0) gives (6,0), (4,0) and (2.5,0), and appends quadTo((1,0),(2.5,0)).
			p.x = cMidX2;
			p.y = cMidY2;
			stroke.addPoint(p);

			if (cPointCnt == 1) {
				path.lineTo(cMidX3, cMidY3);
			} else {
				path.quadTo(mLastMidX2, mLastMidY2, cMidX3, cMidY3);
			}
			
			// A quadratic curve lies inside the triangle of its start, control and end points, so
			// their box covers it; the returned rectangle is the same object on every call.
			float minX = mLastMidX3;
			float maxX = minX;
			float minY = mLastMidY3;
			float maxY = minY;
			
			if (maxX < mLastMidX2)
				maxX = mLastMidX2;
			else if (minX > mLastMidX2)
				minX = mLastMidX2;
			
			if (maxY < mLastMidY2)
				maxY = mLastMidY2;
			else if (minY > mLastMidY2)
				minY = mLastMidY2;
			
			if (maxX < cMidX3)
				maxX = cMidX3;
			else if (minX > cMidX3)
				minX = cMidX3;
			
			if (maxY < cMidY3)
				maxY = cMidY3;
			else if (minY > cMidY3)
				minY = cMidY3;
			
			mDrawRect.set(minX, minY, maxX + 1, maxY + 1);

			mLastMidX1 = cMidX1;
			mLastMidY1 = cMidY1;
			mLastMidX2 = cMidX2;
			mLastMidY2 = cMidY2;
			mLastMidX3 = cMidX3;
			mLastMidY3 = cMidY3;
		}

		mLastX = newX;
		mLastY = newY;

		return mDrawRect;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velrelor.mazec.stroke.StrokeDrawer#endStroke()
	 */
	@Override
	public RectF endStroke() {
		Path path = this.mPath;
		HwStroke stroke = this.mHwStroke;

		int cPntCount = stroke.countOfPoints();

		float minX, maxX, minY, maxY;

		// A lone point becomes a 2-unit diagonal, with a 3-unit redraw box.
		if (cPntCount <= 1) {
			if (cPntCount == 0)
				return StrokeConstants.RectNull;

			path.lineTo(mLastX + 2, mLastY + 2);
			mDrawRect.set(mLastX, mLastY, mLastX + 3, mLastY + 3);
		} else {
			// The stroke ends exactly at the last raw point: a curve to the midpoint between it
			// and the last stage-one value, then a straight line, with both points stored.
			float endPointX1 = (mLastX + mLastMidX1) / 2.0f;
			float endPointY1 = (mLastY + mLastMidY1) / 2.0f;

			stroke.addPoint(new PointF(endPointX1, endPointY1));
			stroke.addPoint(new PointF(mLastX, mLastY));

			path.quadTo(mLastMidX2, mLastMidY2, endPointX1, endPointY1);
			path.lineTo(mLastX, mLastY);
			

			minX = mLastMidX3;
			maxX = minX;
			minY = mLastMidY3;
			maxY = minY;
			
			if (maxX < mLastMidX2)
				maxX = mLastMidX2;
			else if (minX > mLastMidX2)
				minX = mLastMidX2;

			if (maxY < mLastMidY2)
				maxY = mLastMidY2;
			else if (minY > mLastMidY2)
				minY = mLastMidY2;

			if (maxX < endPointX1)
				maxX = endPointX1;
			else if (minX > endPointX1)
				minX = endPointX1;

			if (maxY < endPointY1)
				maxY = endPointY1;
			else if (minY > endPointY1)
				minY = endPointY1;

			if (maxX < mLastX)
				maxX = mLastX;
			else if (minX > mLastX)
				minX = mLastX;

			if (maxY < mLastY)
				maxY = mLastY;
			else if (minY > mLastY)
				minY = mLastY;

			mDrawRect.set(minX, minY, maxX + 1, maxY + 1);
		}

		return mDrawRect;
	}

	/**
	 * Uses one midpoint stage: points (0,0), (4,0), (8,0) give moveTo(0,0), lineTo(2,0),
	 * quadTo((4,0),(6,0)) and lineTo(8,0); an empty list returns null.
	 */
	@Override
	public Path pathForPoints(List<PointF> thePoints) {
		Path path = new Path();

		int cCount = thePoints.size();

		if (cCount == 0)
			return null;

		PointF startPoint = thePoints.get(0);
		path.moveTo(startPoint.x, startPoint.y);

		if (cCount == 1) {
			path.lineTo(startPoint.x + 2, startPoint.y + 2);
		} else {

			PointF p = thePoints.get(1);
			float lastMidX = p.x;
			float lastMidY = p.y;

			path.lineTo((startPoint.x + lastMidX) / 2, (startPoint.y + lastMidY) / 2);

			float lastX = lastMidX;
			float lastY = lastMidY;

			for (int i = 2; i < cCount; ++i) {
				p = thePoints.get(i);
				lastMidX = p.x;
				lastMidY = p.y;

				path.quadTo(lastX, lastY, (lastX + lastMidX) / 2, (lastY + lastMidY) / 2);

				lastX = lastMidX;
				lastY = lastMidY;
			}

			path.lineTo(lastX, lastY);
		}

		return path;
	}

}
