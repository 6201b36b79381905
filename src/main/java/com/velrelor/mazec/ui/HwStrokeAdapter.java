/*
 * Implements HwStrokeListener with methods whose bodies do nothing, so a subclass can override
 * only the stroke, recognition and drawing notifications it needs and inherit no-ops for the rest.
 */
package com.velrelor.mazec.ui;

import com.velrelor.graphics.RectF;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;

/**
 * HwStrokeListener インターフェイスのアダプタ
 */
public class HwStrokeAdapter implements HwStrokeListener {

    public void notifyGuidelineUpdated() {}

    public void notifyStrokeUpdated() {}

    public void notifyStrokePrepared() {}

    public void notifyStrokeStarted() {}

    public void notifyStroking(RectF dr) {}

    /**
     * The default ignores both the finished stroke and its rectangle; overriding this is how a
     * listener reacts when a stroke ends.
     */
    public void notifyStrokeEnded(HwStroke addedStroke, RectF dr) {}

    public void notifyStrokeCanceled(HwStroke canceledStroke) {}

    public void notifyDrawed(float x, float y) {}

    public void notifyStrokeAdded(HwStroke addedStroke) {}

    public void notifyStrokeDeleted(HwStroke deletedStroke) {}

    public void notifyStrokeBlockDeleted(HwStrokes deletedStrokes) {}

    /**
     * Gets both the old and the new stroke sets in a single call, so an override can compare them.
     */
    public void notifyStrokesReplaced(HwStrokes oldStrokes, HwStrokes newStrokes) {}

    public void notifyHwrResultUpdated() {}

    public void notifyCnvResultUpdated() {}

    public void notifyCleared() {}

    public void notifyRefStrokeUpdated(boolean isShifted) {}
}
