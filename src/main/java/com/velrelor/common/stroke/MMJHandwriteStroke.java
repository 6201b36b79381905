/*
 * Holds one handwritten stroke (a colour, a line width kind, a point granularity, a list of points
 * and a bounding rectangle) and flattens it to and from an Android Parcel. The constructor sets
 * only the three scalar values; callers fill the points and bounds afterwards through the live
 * objects that points() and bounds() return. writeToParcel and CREATOR.createFromParcel must keep
 * the same field order: colour, width value, granularity value, point count, x/y pairs, then the
 * rectangle.
 */
package com.velrelor.common.stroke;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 手書きの一画。IME とエディタアプリの間でやり取りする。
 */
public class MMJHandwriteStroke implements Parcelable {

	/** 線の太さ (StrokeConstants.LINEWIDTHTYPE_* と同じ値) */
	public enum LineWidthType {
		NORMAL(0),
		THIN(1),
		SEMIBOLD(2),
		BOLD(3);

		private final int mValue;

		LineWidthType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Scans the constants for a matching int; an unmatched value, such as 7 read from a
		 * parcel, falls back to NORMAL instead of failing.
		 */
		public static LineWidthType createByValue(int value) {
			for (LineWidthType t : values()) {
				if (t.mValue == value) {
					return t;
				}
			}
			return NORMAL;
		}
	}

	/** 点列の解像度 (StrokeConstants.GRANULARITY_* と同じ値) */
	public enum StrokePointsGranularityType {
		FDI_HIGH(18);

		private final int mValue;

		StrokePointsGranularityType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Package-private; with FDI_HIGH as the only constant, an unmatched value such as 0 also
		 * yields FDI_HIGH.
		 */
		static StrokePointsGranularityType createByValue(int value) {
			for (StrokePointsGranularityType t : values()) {
				if (t.mValue == value) {
					return t;
				}
			}
			return FDI_HIGH;
		}
	}

	private final int mColor;
	private final LineWidthType mLineWidthType;
	private final StrokePointsGranularityType mGranularityType;
	/**
	 * The reference is final but the list stays mutable, and points() hands out this same list.
	 */
	private final List<PointF> mPoints = new ArrayList<PointF>();
	private final RectF mBounds = new RectF();

	public MMJHandwriteStroke(int color, LineWidthType lineWidthType, StrokePointsGranularityType granularityType) {
		mColor = color;
		mLineWidthType = lineWidthType;
		mGranularityType = granularityType;
	}

	public int color() {
		return mColor;
	}

	public LineWidthType lineWidthType() {
		return mLineWidthType;
	}

	public StrokePointsGranularityType granularityType() {
		return mGranularityType;
	}

	/** 点列 (変更はこの画に反映される) */
	public List<PointF> points() {
		return mPoints;
	}

	/** 外接矩形 (変更はこの画に反映される) */
	public RectF bounds() {
		return mBounds;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mColor);
		// The int values are written rather than ordinals, so the reading side maps them back
		// through createByValue.
		dest.writeInt(mLineWidthType.getValue());
		dest.writeInt(mGranularityType.getValue());
		// The count precedes the coordinates so createFromParcel knows how many floats to read; 3
		// points write 3 and then 6 floats.
		dest.writeInt(mPoints.size());
		for (PointF p : mPoints) {
			dest.writeFloat(p.x);
			dest.writeFloat(p.y);
		}
		// The rectangle goes last, so the read on the creator side must also come after the
		// points.
		mBounds.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<MMJHandwriteStroke> CREATOR = new Parcelable.Creator<MMJHandwriteStroke>() {
		@Override
		public MMJHandwriteStroke createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three readInt calls consume colour,
			// width and granularity in the order writeToParcel wrote them.
			MMJHandwriteStroke s = new MMJHandwriteStroke(in.readInt(),
					LineWidthType.createByValue(in.readInt()),
					StrokePointsGranularityType.createByValue(in.readInt()));
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				// x is read into a local first so the two floats are consumed in x, y order before
				// the point is built.
				float x = in.readFloat();
				s.mPoints.add(new PointF(x, in.readFloat()));
			}
			s.mBounds.readFromParcel(in);
			return s;
		}

		@Override
		public MMJHandwriteStroke[] newArray(int size) {
			return new MMJHandwriteStroke[size];
		}
	};
}
