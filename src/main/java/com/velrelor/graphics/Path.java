/*
 * Path subclass whose only additions are a default constructor and a copy constructor.
 */
package com.velrelor.graphics;

public class Path extends android.graphics.Path {
	public Path() {
		super();
	}

	public Path(Path src) {
		super(src);
	}

}
