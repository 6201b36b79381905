package com.velrelor.mazec.ui;

import com.velrelor.graphics.RectF;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;

/**
 * Receives change notifications from HwStrokeAndTextModel. Each callback runs synchronously on the
 * thread that changed the model, after the change has been applied.
 */
public interface HwStrokeListener {

	public void notifyStrokePrepared();

	public void notifyStrokeStarted();

	public void notifyDrawed(float x, float y);

	public void notifyStroking(RectF dirtyRect);

	public void notifyStrokeEnded(HwStroke stroke, RectF dirtyRect);
	
	public void notifyStrokeCanceled(HwStroke stroke);

	public void notifyHwrResultUpdated();
	
	public void notifyCnvResultUpdated();
	
	public void notifyGuidelineUpdated();
	
	public void notifyStrokeAdded(HwStroke stroke);
	
	/**
	 * The stroke passed here is the whole removed stroke, even when part of it was re-added.
	 */
	public void notifyStrokeDeleted(HwStroke stroke);
	
	public void notifyStrokeBlockDeleted(HwStrokes strokes);
	
	public void notifyStrokeUpdated();	//this will happen when multiple things happen as follows; 1) strokes added, or removed, 2) stroke(s) inserted and/or deleted, 3) stroke order of current stroke changed (when splitting strokes)
	
	public void notifyStrokesReplaced(HwStrokes oldStrokes, HwStrokes newStrokes);
	
	public void notifyRefStrokeUpdated(boolean isShifted);
	
	public void notifyCleared();

}
