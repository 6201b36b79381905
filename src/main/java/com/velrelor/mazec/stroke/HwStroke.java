package com.velrelor.mazec.stroke;

import com.velrelor.graphics.Matrix;
import com.velrelor.graphics.Path;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * 하나의 Stroke를 나타내는 Class.
 * 
 */
public class HwStroke {

	/**
	 * Upper limit on points per stroke. Once the list holds this many, addPoint drops further
	 * points without touching the bounds.
	 */
	public final static int STROKE_POINT_MAX = 10000;

	/**
	 * 현재 Stroke의 순서 값을 알아낸다. {@link HwStroke#getCurrentStrokeOrder} 의 참고
	 */
	private static long mCurStrokeOrder = System.currentTimeMillis(); // 현재 stroke 순서 값

	/**
	 * Stays -1 until endStroke or setPoints assigns an order. isEqual compares only this value.
	 */
	private long mStrokeOrder = -1; // 이 stroke의 순서 값
	private RectF mBounds; // 이 stroke의 경계 사각형
	/**
	 * -1 marks the centre as not yet computed.
	 */
	private float mXCenterOfGravity = -1f; // 이 stroke의 x 무개 중심
	private boolean mIsReduced; // 생성 시 주어진 granularity가 RAW가 아닌지 여부
	private int mLineWidthType; // 펜 두께
	private int mColor; // 펜 색
	private int mGranularityType; // 필기가 입력 될 당시의 해상도
	private ArrayList<PointF> mPoints; // 이 stroke의 점들
	private Path mPath; // 화면에 표시하기 위한 Path

	/**
	 * 주어진 펜 두께와 펜 색을 가진 유효하지 않은 Stroke를 만든다. 생성된 Stroke는 {@link #addPoint} 메소드로
	 * 채워지고, {@link #endStroke} 로 그 채움이 끝난다.
	 * 
	 * @param color
	 *            펜 색 {@link StrokeConstants#LINECOLOR_BLACK},
	 *            {@link StrokeConstants#LINECOLOR_RED}, ...
	 * @param lineWidthType
	 *            펜 두께 {@link StrokeConstants#DEFAULT_STROKE_LINEWIDTHTYPE},
	 *            {@link StrokeConstants#LINEWIDTHTYPE_THIN}, ...
	 * @param granularityType
	 *            필기가 입력 될 당시의 해상도
	 */
	public HwStroke(int color, int lineWidthType, int granularityType) {
		mLineWidthType = lineWidthType;
		mColor = color;
		mGranularityType = granularityType;
		// Records whether the requested granularity differs from GRANULARITY_RAW.
		mIsReduced = (granularityType != StrokeConstants.GRANULARITY_RAW) ? true : false;
		mPoints = new ArrayList<PointF>();
		mPath = new Path();
		mBounds = new RectF();
	}

	/**
	 * 기본 펜 두께와 기본 펜 색을 가진 유효하지 않은 Stroke를 만든다. 이 생성자로 만든 Stroke는 {@link #setPoints} 를
	 * 사용해서 그 안의 점들을 결정지어야 한다.
	 */
	public HwStroke() {
		this(StrokeConstants.DEFAULT_STROKE_COLOR,
				StrokeConstants.DEFAULT_STROKE_LINEWIDTHTYPE,
				StrokeConstants.GRANULARITY_RAW);
	}

	public void setColor(int color) {
		this.mColor = color;
	}

	public boolean reduced() {
		return mIsReduced;
	}

	public Path getPath() {
		return mPath;
	}

	@Override
	public HwStroke clone() {
		HwStroke s = new HwStroke(mColor, mLineWidthType, mGranularityType);

		s.mPath.set(mPath);
		s.mBounds.set(mBounds);
		// The clone gets its own list holding the same points, so setPoints on either stroke
		// leaves the other as it is.
		s.mPoints = new ArrayList<PointF>(mPoints);
		s.mStrokeOrder = mStrokeOrder;

		return s;
	}

	/**
	 * @return id가 새로 만들어진 복제본
	 */
	public HwStroke cloneWithNewStrokeOrder() {
		HwStroke cloneStroke = clone();

		// A fresh order value makes isEqual tell the copy apart from its source.
		cloneStroke.mStrokeOrder = getCurrentStrokeOrder();

		return cloneStroke;
	}

	/**
	 * @return 주어진 transform만큼 변형된 복제본
	 */
	public HwStroke transform(Matrix transform) {
		HwStroke s = new HwStroke(mColor, mLineWidthType, mGranularityType);

		{
			int size = mPoints.size();
			ArrayList<PointF> newPoints = new ArrayList<PointF>(size);

			// Interleaved x,y pairs, the layout mapPoints works on. For example, 3 points give 6
			// floats.
			float[] pts = new float[size * 2];
			{
				int k = 0;
				for (int i = 0; i < size; ++i) {
					PointF pt = mPoints.get(i);
					pts[k++] = pt.x;
					pts[k++] = pt.y;
				}
			}

			transform.mapPoints(pts);
			{
				int k = 0;
				while (k < pts.length) {
					float x = pts[k++];
					float y = pts[k++];

					newPoints.add(new PointF(x, y));
				}
			}

			s.mPoints = newPoints;
		}

		// Bounds come from the transformed path, so they carry no +1 padding like recalcBounds.
		mPath.transform(transform, s.mPath);
		s.mPath.computeBounds(s.mBounds, false);
		// Keeps the same order, so isEqual still matches the untransformed stroke.
		s.mStrokeOrder = mStrokeOrder;

		return s;
	}

	/**
	 * return  두 Stroke가 같은 ID 값을 가졌는지
	 */
	public boolean isEqual(HwStroke s) {
		return mStrokeOrder == s.strokeOrder();
	}

	/**
	 * @return  기입된 순서를 대표 하는 값
	 * 
	 * 호출될 때마다 다음 값을 돌려준다.
	 */
	private static long getCurrentStrokeOrder() {
		// Post-increment gives each caller a distinct value. The counter is seeded from the clock
		// when the class loads.
		return mCurStrokeOrder++;
	}

	/**
	 * @return  기입된 순서를 대표 하는 값
	 */
	public long strokeOrder() {
		return mStrokeOrder;
	}

	public void setStrokeOrder(long order) {
		this.mStrokeOrder = order;
	}
	
	/**
	 * @return  펜 두께, {@link StrokeConstants#LINEWIDTHTYPE_NORMAL}, ...
	 */
	public int lineWidthType() {
		return mLineWidthType;
	}

	/**
	 * @return  펜 색
	 */
	public int color() {
		return mColor;
	}

	/**
	 * @return  get Granularity Type 예:GRANULARITY_FDI_HIGH(FDI-High로 입력),...
	 */
	public int granularityType() {
		return mGranularityType;
	}

	/**
	 * 이 stroke 의 x, y 좌표 점들을 주어진 배열에 복사한다.
	 */
	public void getCoords(short[] xcords, short[] ycords) {
		int n = mPoints.size();
		for (int i = 0; i < n; i++) {
			PointF p = mPoints.get(i);
			// The cast truncates toward zero. Both arrays must hold at least countOfPoints()
			// elements.
			xcords[i] = (short) p.x;
			ycords[i] = (short) p.y;
		}
	}

	/**
	 * 주어진 점을 첫번째 점으로 가진 새 stroke 의 Start 점을 만들고, {@link #addPoint} 와
	 * {@link #endStroke} 를 사용하여 이어지는 점들을 채울수 있게 해준다.
	 */
	protected void setStartPoint(PointF pt) {
		// Gives zero-size bounds at the first point, which addPoint then grows.
		mBounds.set(pt.x, pt.y, pt.x, pt.y);
		mPoints.add(pt);
	}

	/**
	 * 점을 추가하고 stroke 의 경계 사각형 {@link #bounds} 를 최신화 한다.
	 */
	protected void addPoint(PointF pt) {
		if (mPoints.size() == STROKE_POINT_MAX)
			return;

		// The else-if holds because left <= right after setStartPoint, so no x can be both below
		// left and above right.
		if (pt.x < mBounds.left) {
			mBounds.left = pt.x;
		} else if (pt.x > mBounds.right) {
			mBounds.right = pt.x;
		}

		if (pt.y < mBounds.top) {
			mBounds.top = pt.y;
		} else if (pt.y > mBounds.bottom) {
			mBounds.bottom = pt.y;
		}

		mPoints.add(pt);
	}

	/**
	 * addPoint 의 호출이 끝나고 호출된다.
	 */
	public void endStroke() {
		mStrokeOrder = getCurrentStrokeOrder();
		// Replaces the point-based bounds with the bounds of the finished path.
		mPath.computeBounds(mBounds, false);
	}

	public RectF bounds() {
		return mBounds;
	}

	/**
	 * 선의 굵기를 고려한 경계 사각형을 얻는다.
	 * 
	 * @param lw
	 *            펜굵기
	 * @param r
	 *            펜굵기를 고려한 경계사각형이 여기에 들어간다.
	 */
	public void boundsWithLineWidth(float lw, RectF r) {
		// Half the width on each side. For example, lw 4 widens every edge by 2.
		float hlw = lw / 2;
		r.left = mBounds.left - hlw;
		r.top = mBounds.top - hlw;
		r.right = mBounds.right + hlw;
		r.bottom = mBounds.bottom + hlw;
	}

	public List<PointF> points() {
		return mPoints;
	}

	public int countOfPoints() {
		return mPoints.size();
	}

	/**
	 * 주어진 점들을 이 stroke 의 점들 대신 사용한다. 이 함수가 호출된 이후에 현재 stroke 의 변경을 의미하는
	 * {@link #strokeOrder} 의 값이 바뀐다.
	 */
	public void setPoints(List<PointF> points) {
		setPoints(points, null);
	}

	/**
	 * 주어진 점들과 path를 설정한다. path가 제공되지 않을 경우, 제공된 점들로 경계를
	 * 계산한다. 이 함수가 호출된 이후에 현재 stroke 의 변경을 의미하는 {@link #strokeOrder} 의 값이
	 * 바뀐다.
	 */
	public void setPoints(List<PointF> ptArray, Path path) {
		mPoints.clear();

		mPoints.addAll(ptArray);
		// Gets a new order even though the stroke object is the same.
		mStrokeOrder = getCurrentStrokeOrder();
		mXCenterOfGravity = -1f;

		if (path != null) {
			mPath.set(path);
			mPath.computeBounds(mBounds, false);
		} else {
			recalcBounds();
		}
	}

	public void setBounds(RectF bounds) {
		mBounds.set(bounds);
	}

	/**
	 * 현재의 점들로 부터 Bound를 계산한다. 이 함수가 호출된 이후에 현재 stroke 의 변경을 의미하는
	 * {@link #strokeOrder} 의 값은 바뀌지 않는다.
	 */
	public void recalcBounds() {
		int cnt = mPoints.size();
		if (cnt == 0) {
			// Assigns a new object, so a RectF obtained earlier from bounds() no longer follows
			// this stroke.
			mBounds = new RectF();
			return;
		}

		PointF pt = mPoints.get(0);
		float minx, miny, maxx, maxy;
		minx = maxx = pt.x;
		miny = maxy = pt.y;

		for (int ii = 1; ii < cnt; ++ii) {
			PointF point = mPoints.get(ii);

			if (point.x < minx)
				minx = point.x;
			if (point.y < miny)
				miny = point.y;

			if (point.x > maxx)
				maxx = point.x;
			if (point.y > maxy)
				maxy = point.y;
		}

		// Right and bottom get +1. For example, x values 3..7 give left 3 and right 8.
		mBounds = new RectF(minx, miny, maxx + 1, maxy + 1);
	}

	/**
	 * 주어진 점에 가장 가까운 stroke 위의 점을 알아낸다.
	 * 
	 * @return  찾아진 가장 가까운 거리, 점이 없으면 -1
	 */
	public float nearestPointOfStroke(float x, float y, PointF resultPoint) {
		List<PointF> points = mPoints;
		// Compares squared distances and takes the square root only once, for the result.
		float mindistSq = Float.MAX_VALUE;
		int pntCnt = points.size();
		PointF minPt = null;

		for (int ip = 0; ip < pntCnt; ip++) {
			PointF pi = points.get(ip);
			float d = (pi.x - x) * (pi.x - x) + (pi.y - y) * (pi.y - y);
			if (d < mindistSq) {
				mindistSq = d;
				minPt = pi;
			}
		}

		float retValue = -1.0f;
		if (minPt != null) {
			resultPoint.x = minPt.x;
			resultPoint.y = minPt.y;
			retValue = (float) Math.sqrt(mindistSq);
		}
		return retValue;
	}

	/**
	 * @return  이 필기의 x 좌표들의 무개 중심 x 좌표값
	 * 
	 * 이 함수는 처음 호출될 때 계산되며, 두 번째 부터는 계산된 값을 반환한다. {@link #setPoints} 후에는 다시
	 * 계산한다.
	 */
	public float xCenterOfGravity() {
		// After the first computation the cached value is returned.
		if (mXCenterOfGravity != -1)
			return mXCenterOfGravity;

		float xweightedSum = 0, weightSum = 0;
		int n = mPoints.size();
		PointF p, preP;

		// Needs at least one point, because get(0) runs before any size check.
		preP = mPoints.get(0);
		if (n == 1) {
			mXCenterOfGravity = preP.x;
			return mXCenterOfGravity;
		}

		for (int i = 1; i < n; i++) {
			p = mPoints.get(i);
			// Weights each segment by its length and places it at its midpoint x. For example,
			// (0,0),(4,0),(4,2) gives (4*2 + 2*4) / 6 = 2.67.
			float w = (float) Math.sqrt((p.x - preP.x) * (p.x - preP.x) + (p.y - preP.y) * (p.y - preP.y));
			xweightedSum += (p.x + preP.x) * w / 2;
			weightSum += w;
			preP = p;
		}
		// If all points coincide, weightSum is 0 and the centre is their x.
		mXCenterOfGravity = (weightSum > 0) ? xweightedSum / weightSum : preP.x;
		return mXCenterOfGravity;
	}
}
