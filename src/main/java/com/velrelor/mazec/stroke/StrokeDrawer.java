package com.velrelor.mazec.stroke;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velrelor.graphics.Matrix;
import com.velrelor.graphics.Path;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;

import java.util.List;

/**
 * Subclasses build an attached stroke's points and path point by point and report the areas that
 * need redrawing.
 */
public abstract class StrokeDrawer {

    protected HwStroke mHwStroke = null;

    /**
     * 주어진 Stroke를 이 객체가 가지고 고친다. 이 객체는 주어진 Stroke객체를 고치거나 가져야한다.
     */
    public void attachHwStroke(HwStroke s) {
        mHwStroke = s;
    }

    /**
     * Canvas 위에 Stroke들을 그리는 함수. Clip 영역(펜 두께만큼 넓힌)과 겹치는 Stroke만 각 Stroke의
     * 펜 두께와 색으로 그린다.
     */
    public static void draw(Canvas canvas, Paint paint, HwStrokes ss) {
        RectF workRect = new RectF();

        List<HwStroke> hwStrokes = ss.getStrokes();
        Rect clipRect = canvas.getClipBounds();
        // -1 matches no type, so the first stroke always looks up its width.
        int curlwt = -1;
        float lw = 1.0f;

        for (int i = 0, n = hwStrokes.size(); i < n; ++i) {
            HwStroke s = hwStrokes.get(i);

            RectF sBounds = s.bounds();

            int lwt = s.lineWidthType();
            // The width lookup and the clip widening are redone only when the type differs from
            // the previous stroke. A run of strokes with the same type reuses them.
            if (curlwt != lwt) {
                lw = ss.lineWidthOfType(lwt);
                curlwt = lwt;
                // Widens the clip by the full width on every side, which covers the half-width
                // overhang of the pen around the stroke bounds.
                workRect.set(clipRect.left - lw, clipRect.top - lw, clipRect.right + lw, clipRect.bottom + lw);
            }

            // Tests the bounds without pen width, since the widened clip already accounts for it.
            if (workRect.intersects(sBounds.left, sBounds.top, sBounds.right, sBounds.bottom))
                draw(canvas, paint, lw, s);
        }
    }

    public static void draw(Canvas canvas, Paint paint, int color, float linewidth, HwStrokes ss) {
        List<HwStroke> hwStrokes = ss.getStrokes();
        RectF workRect = new RectF();
        Rect clip_rect = canvas.getClipBounds();

        // Every stroke uses one width here, so the clip is widened once, before the loop.
        workRect.set(clip_rect.left - linewidth, clip_rect.top - linewidth, clip_rect.right + linewidth, clip_rect.bottom
                + linewidth);

        for (int i = 0, n = hwStrokes.size(); i < n; ++i) {
            HwStroke s = hwStrokes.get(i);

            RectF sBounds = s.bounds();

            if (workRect.intersects(sBounds.left, sBounds.top, sBounds.right, sBounds.bottom))
                draw(canvas, paint, color, linewidth, s);
        }
    }

    public static void draw(Canvas canvas, Paint paint, float lineWidth, HwStroke s) {
        draw(canvas, paint, s.color(), lineWidth, s);
    }

    public void draw(Canvas canvas, Paint paint, float lineWidth, Matrix matrix, HwStroke s) {
        draw(canvas, paint, s.color(), lineWidth, matrix, s);
    }

    public static void draw(Canvas canvas, Paint paint, int color, float lineWidth, HwStroke s) {
        Path path = s.getPath();
        if (path != null) {
            // 선 색과 넓이 설정
            paint.setColor(color);
            paint.setStrokeWidth(lineWidth);
            // 드로잉
            canvas.drawPath(path, paint);
        }
    }

    public static void draw(Canvas canvas, Paint paint, int color, float lineWidth, Matrix matrix, HwStroke s) {
        Path path = s.getPath();
        if (path != null) {
            paint.setColor(color);
            paint.setStrokeWidth(lineWidth);
            // Draws a transformed copy each time. The stroke's own path stays untransformed.
            Path newPath = new Path();
            path.transform(matrix, newPath);
            canvas.drawPath(newPath, paint);
        }
    }

    /**
     * 이 객체에게 p 를 새 점으로 제공한다. 이 객체는 이 메소드가 성공적으로 리턴한후에 다시 호출된 경우,
     * 전에 그려졌던 점의 주위를 포함해서 다시 그린다.
     * <p>
     * 이 메소드는 어떤영역이 다시 그려질 필요가 있는지를 지시하는 사각형을 리턴한다. 캔버스를 통제하는 클라이언트 코드는 주어진
     * 사각형 내부를 이 객체가 다시 그릴수 있도록 해준다.
     * <p>
     * attachHwStroke가 성공적으로 리턴된 이후에만 이 메소드를 부르도록 한다.
     */
    public abstract RectF addPoint(PointF p);

    /**
     * 이 객체에게 Stroke의 끝에 한 번 호출된다고 알린다. 리턴값은 마지막 점들의 추가로 다시 그려진 경계 영역이다.
     */
    public abstract RectF endStroke();

    /**
     * 이 객체가 그리는 방법을 이용해서 points 로 부터 path 를 만든다.
     */
    public abstract Path pathForPoints(List<PointF> points);
}
