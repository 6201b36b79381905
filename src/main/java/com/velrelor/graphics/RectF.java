package com.velrelor.graphics;

public class RectF extends android.graphics.RectF {

	public RectF() {
		super();
	}

	public RectF(float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
	}

	/**
	 * Copies the coordinates of r, so later changes to either rectangle do not affect the other.
	 */
	public RectF(android.graphics.RectF r) {
		super(r);
	}

}
