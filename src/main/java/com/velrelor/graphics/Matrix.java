/*
 * Matrix subclass whose only additions are a default constructor and a copy constructor.
 */
package com.velrelor.graphics;

public class Matrix extends android.graphics.Matrix{

	public Matrix() {
		super();
	}

	public Matrix(Matrix src) {
		super(src);
	}

}
