/*
 * Adds nothing to android.graphics.PointF; both constructors just forward to it.
 */
package com.velrelor.graphics;

public class PointF extends android.graphics.PointF {

	public PointF() {
		super();
	}

	public PointF(float x, float y) {
		super(x, y);
	}

}
