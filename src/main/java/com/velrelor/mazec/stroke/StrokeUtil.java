/*
 * Converts handwriting between the MMJHandwriteStrokes model, whose points are
 * android.graphics.PointF, and the HwStrokes model, whose points are com.velrelor.graphics.PointF.
 * Each collection method walks the strokes in order and passes each one to its single-stroke
 * counterpart. It also copies the guide lines and outer bounds across. Going to HwStroke builds a
 * drawable path through the current stroke drawer. Going back marks every result FDI_HIGH and
 * reduces the points with StrokeFDI unless the stroke reports them already reduced.
 */
package com.velrelor.mazec.stroke;

import android.graphics.PointF;

import com.velrelor.common.stroke.MMJHandwriteStroke;
import com.velrelor.common.stroke.MMJHandwriteStrokes;
import com.velrelor.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StrokeUtil {
    public static HwStrokes getHwStrokes(MMJHandwriteStrokes hss) {
        HwStrokes ss = new HwStrokes();
        ss.setGuidelinesWithTop(hss.yTopLine(), hss.yBaseLine());

        int n = hss.strokeCount();
        for (int i = 0; i < n; i++) {
            HwStroke s = getHwStroke(hss.strokeAtIndex(i));
            ss.addStroke(s);
        }

        // The outer bounds are copied from the source after all strokes are added, not recomputed
        // from the converted points.
        ss.setOuterBounds(new RectF(hss.bounds()));

        return ss;
    }

    public static HwStroke getHwStroke(MMJHandwriteStroke hs) {
        HwStroke s = new HwStroke(hs.color(), hs.lineWidthType().getValue(), hs.granularityType().getValue());
        List<PointF> srcPoints = hs.points();
        int n = srcPoints.size();
        ArrayList<com.velrelor.graphics.PointF> dstPoints = new ArrayList<com.velrelor.graphics.PointF>(n);
        for (int i = 0; i < n; i++) {
            PointF p = srcPoints.get(i);
            dstPoints.add(new com.velrelor.graphics.PointF(p.x, p.y));
        }
        // Points and path are stored together, so the path is built from exactly the converted
        // point list.
        s.setPoints(dstPoints, StrokeDrawerFactory.getDrawer().pathForPoints(dstPoints));

        return s;
    }

    public static MMJHandwriteStrokes getHandwriteStrokes(HwStrokes strokes) {
        MMJHandwriteStrokes ss = new MMJHandwriteStrokes(strokes.topLine(), strokes.baseLine());
        // The output is labelled FDI_HIGH whatever the source granularity was, matching what
        // getHandwriteStroke produces for each stroke.
        ss.setGranularityType(MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH);
        List<HwStroke> srcStrokes = strokes.getStrokes();
        List<MMJHandwriteStroke> dstStrokes = ss.getStrokes();
        int n = srcStrokes.size();
        for (int i = 0; i < n; i++) {
            HwStroke s = srcStrokes.get(i);
            dstStrokes.add(getHandwriteStroke(s));
        }

        android.graphics.RectF r = ss.bounds();
        r.set(strokes.outerBounds());

        return ss;
    }

    public static MMJHandwriteStroke getHandwriteStroke(HwStroke stroke) {
        MMJHandwriteStroke s = new MMJHandwriteStroke(stroke.color(), MMJHandwriteStroke.LineWidthType.createByValue(stroke.lineWidthType()), MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH);
        List<com.velrelor.graphics.PointF> srcPoints = stroke.points();
        List<PointF> dstPoints = s.points();

        // Already reduced points are copied as they are; otherwise they pass through
        // StrokeFDI.fdiReduce first, so the output ends up reduced either way.
        if (stroke.reduced()) {
            dstPoints.addAll(srcPoints);
        } else {
            com.velrelor.graphics.PointF[] reducedPoints = StrokeFDI.fdiReduce(srcPoints);
            dstPoints.addAll(Arrays.asList(reducedPoints));
        }

        android.graphics.RectF r = s.bounds();
        r.set(stroke.bounds());

        return s;
    }
}
