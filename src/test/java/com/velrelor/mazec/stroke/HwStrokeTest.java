/*
 * Checks that a cloned HwStroke keeps its own point list and that xCenterOfGravity is computed
 * from the points currently set. The centre is checked after setPoints replaces them and for a
 * stroke whose points all coincide.
 */
package com.velrelor.mazec.stroke;

import static org.junit.Assert.assertEquals;

import com.velrelor.graphics.PointF;
import com.velrelor.mazec.MazecTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(MazecTestRunner.class)
public class HwStrokeTest {

	/**
	 * Reads the arguments as x, y pairs, so it expects an even count.
	 */
	private static List<PointF> points(float... xy) {
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new PointF(xy[i], xy[i + 1]));
		}
		return points;
	}

	/** 複製と元の画は点を別々に持つ */
	@Test
	public void cloneKeepsItsOwnPoints() {
		HwStroke original = new HwStroke();
		original.setPoints(points(0, 0, 10, 0, 20, 0));
		// Replacing the copy's points must leave the original's three points, with x 20 at index
		// 2, in place.
		HwStroke copy = original.clone();
		copy.setPoints(points(50, 50, 60, 60));

		assertEquals(3, original.countOfPoints());
		assertEquals(20f, original.points().get(2).x, 0f);
		assertEquals(2, copy.countOfPoints());
	}

	/** 点を入れ替えた画の重心は新しい点から求める */
	@Test
	public void centreOfGravityFollowsNewPoints() {
		HwStroke stroke = new HwStroke();
		stroke.setPoints(points(0, 0, 10, 0));
		// Points at x 0 and 10 give 5. After the replacement, x 100 and 120 give 110, so no
		// earlier centre may be kept.
		assertEquals(5f, stroke.xCenterOfGravity(), 0f);
		stroke.setPoints(points(100, 0, 120, 0));
		assertEquals(110f, stroke.xCenterOfGravity(), 0f);
	}

	/** 同じ点ばかりのタップの重心はその x */
	@Test
	public void centreOfGravityOfATapIsItsX() {
		HwStroke stroke = new HwStroke();
		stroke.setPoints(points(30, 40, 30, 40, 30, 40));
		assertEquals(30f, stroke.xCenterOfGravity(), 0f);
	}
}
