/*
 * Adds nothing to MazecView; both constructors only forward their arguments to it.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

public class SNMazecView extends MazecView {
    public SNMazecView( Context context) {
		super(context);
	}
	public SNMazecView( Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
