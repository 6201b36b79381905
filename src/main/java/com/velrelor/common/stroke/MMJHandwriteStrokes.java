/*
 * Groups strokes with top and base guide-line y values, a set-wide granularity and a bounding
 * rectangle, and parcels them across processes. Callers add strokes through the live list that
 * getStrokes returns. writeToParcel writes top, base, granularity value, bounds and then the
 * strokes as a typed list, and CREATOR.createFromParcel reads them back in that order. The
 * granularity field is not final so the creator can set it after construction.
 */
package com.velrelor.common.stroke;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 手書きの画の集まりとガイドライン (上端線・ベースライン)。IME とエディタアプリの間でやり取りする。
 */
public class MMJHandwriteStrokes implements Parcelable {
	private final float mTopLine;
	private final float mBaseLine;
	/**
	 * Starts as FDI_HIGH; setGranularityType changes only this set-wide value, not the value each
	 * stroke carries.
	 */
	private MMJHandwriteStroke.StrokePointsGranularityType mGranularityType = MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH;
	private final List<MMJHandwriteStroke> mStrokes = new ArrayList<MMJHandwriteStroke>();
	private final RectF mBounds = new RectF();

	public MMJHandwriteStrokes(float top, float base) {
		mTopLine = top;
		mBaseLine = base;
	}

	public float yTopLine() {
		return mTopLine;
	}

	public float yBaseLine() {
		return mBaseLine;
	}

	public int strokeCount() {
		return mStrokes.size();
	}

	public MMJHandwriteStroke strokeAtIndex(int index) {
		return mStrokes.get(index);
	}

	public void setGranularityType(MMJHandwriteStroke.StrokePointsGranularityType type) {
		mGranularityType = type;
	}

	/** 外接矩形 (変更はこの集まりに反映される) */
	public RectF bounds() {
		return mBounds;
	}

	/** 画のリスト (変更はこの集まりに反映される) */
	public List<MMJHandwriteStroke> getStrokes() {
		return mStrokes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(mTopLine);
		dest.writeFloat(mBaseLine);
		dest.writeInt(mGranularityType.getValue());
		mBounds.writeToParcel(dest, flags);
		// writeTypedList writes each stroke through its own writeToParcel; reading it back needs
		// MMJHandwriteStroke.CREATOR.
		dest.writeTypedList(mStrokes);
	}

	public static final Parcelable.Creator<MMJHandwriteStrokes> CREATOR = new Parcelable.Creator<MMJHandwriteStrokes>() {
		@Override
		public MMJHandwriteStrokes createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the first float becomes the top line and
			// the second the baseline.
			MMJHandwriteStrokes ss = new MMJHandwriteStrokes(in.readFloat(), in.readFloat());
			// createByValue is package-private, which works here because both classes share a
			// package.
			ss.mGranularityType = MMJHandwriteStroke.StrokePointsGranularityType.createByValue(in.readInt());
			ss.mBounds.readFromParcel(in);
			in.readTypedList(ss.mStrokes, MMJHandwriteStroke.CREATOR);
			return ss;
		}

		@Override
		public MMJHandwriteStrokes[] newArray(int size) {
			return new MMJHandwriteStrokes[size];
		}
	};
}
