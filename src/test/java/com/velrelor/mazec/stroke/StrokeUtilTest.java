/*
 * Round-trips strokes through the handwrite stroke types handed to an editor app. HwStrokes become
 * MMJHandwriteStrokes, pass through a Parcel and return as HwStrokes, and a single received stroke
 * is cloned and converted back. The checks cover guidelines, outer bounds, each stroke's colour,
 * width type, granularity, points and bounds.
 */
package com.velrelor.mazec.stroke;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.velrelor.common.stroke.MMJHandwriteStroke;
import com.velrelor.common.stroke.MMJHandwriteStrokes;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;
import com.velrelor.mazec.MazecTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(MazecTestRunner.class)
public class StrokeUtilTest {

	/**
	 * Builds a raw-granularity stroke from x, y pairs. Colour and width type are given explicitly
	 * so the round trip can compare them.
	 */
	private static HwStroke stroke(int color, int lineWidthType, float... xy) {
		HwStroke s = new HwStroke(color, lineWidthType, StrokeConstants.GRANULARITY_RAW);
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new PointF(xy[i], xy[i + 1]));
		}
		s.setPoints(points);
		return s;
	}

	/** 編集アプリへ渡した画が Parcel を通って同じ画として戻る */
	@Test
	public void strokesSurviveTheTripToAnEditorApp() {
		HwStrokes strokes = new HwStrokes();
		strokes.setGuidelinesWithTop(10f, 90f);
		strokes.addStroke(stroke(StrokeConstants.LINECOLOR_RED, StrokeConstants.LINEWIDTHTYPE_BOLD,
				10, 50, 30, 50, 60, 51, 90, 50));
		strokes.addStroke(stroke(StrokeConstants.LINECOLOR_BLUE, StrokeConstants.LINEWIDTHTYPE_THIN,
				50, 10, 50, 40, 52, 70, 50, 90));
		strokes.setOuterBounds(new RectF(5, 8, 95, 92));

		MMJHandwriteStrokes sent = StrokeUtil.getHandwriteStrokes(strokes);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(sent, 0);
		// Writing leaves the data position after the written data, so it is reset to 0 before
		// reading.
		parcel.setDataPosition(0);
		// The class loader of MMJHandwriteStrokes is passed so readParcelable can find that
		// class's creator.
		MMJHandwriteStrokes received = parcel.readParcelable(MMJHandwriteStrokes.class.getClassLoader());
		parcel.recycle();
		HwStrokes back = StrokeUtil.getHwStrokes(received);

		assertEquals(10f, back.topLine(), 0f);
		assertEquals(90f, back.baseLine(), 0f);
		// Both sides are converted to android.graphics.RectF, whose equals compares the four
		// coordinates.
		assertEquals(new android.graphics.RectF(5, 8, 95, 92), new android.graphics.RectF(back.outerBounds()));
		assertEquals(2, back.strokeCount());
		for (int i = 0; i < 2; i++) {
			HwStroke original = strokes.getStroke(i);
			MMJHandwriteStroke handed = sent.strokeAtIndex(i);
			HwStroke s = back.getStroke(i);
			assertEquals(original.color(), s.color());
			assertEquals(original.lineWidthType(), s.lineWidthType());
			// Although each stroke was built with GRANULARITY_RAW, every received stroke reports
			// FDI_HIGH.
			assertEquals(MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH.getValue(),
					received.strokeAtIndex(i).granularityType().getValue());
			// Points are compared with the handed stroke rather than the original, so the check is
			// that the trip back keeps every handed point exactly.
			assertEquals(handed.points().size(), s.points().size());
			for (int j = 0; j < s.points().size(); j++) {
				assertEquals(handed.points().get(j).x, s.points().get(j).x, 0f);
				assertEquals(handed.points().get(j).y, s.points().get(j).y, 0f);
			}
			// Bounds must survive the Parcel unchanged and match the original stroke's bounds
			// coordinate by coordinate.
			assertEquals(handed.bounds(), received.strokeAtIndex(i).bounds());
			assertEquals(new android.graphics.RectF(original.bounds()), new android.graphics.RectF(handed.bounds()));
		}
	}

	/** 編集アプリから受けた画は、複製しても点を減らさずに戻る */
	@Test
	public void copyOfAStrokeFromAnEditorAppGoesBackUnreduced() {
		MMJHandwriteStroke received = new MMJHandwriteStroke(StrokeConstants.LINECOLOR_BLACK,
				MMJHandwriteStroke.LineWidthType.NORMAL, MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH);
		for (int i = 0; i < 10; i++) {
			// Ten points along y 50, x 0 to 90 in steps of 10.
			received.points().add(new android.graphics.PointF(10 * i, 50));
		}

		// cloneWithNewStrokeOrder copies the stroke before it is converted back, and the test
		// requires all ten points to survive both steps.
		HwStroke copy = StrokeUtil.getHwStroke(received).cloneWithNewStrokeOrder();
		MMJHandwriteStroke back = StrokeUtil.getHandwriteStroke(copy);

		assertEquals(10, back.points().size());
	}
}
