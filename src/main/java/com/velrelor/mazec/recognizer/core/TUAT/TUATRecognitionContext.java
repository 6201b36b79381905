/*
 * Feeds strokes, filters, guidelines and dictionaries into one native recognition context.
 * Choosing a language asks the owning recognizer for its default dictionaries and attaches each
 * one. Most methods skip their native call when the handle is zero, which dispose sets after
 * destroying the context.
 */
package com.velrelor.mazec.recognizer.core.TUAT;

import com.velrelor.graphics.PointF;
import com.velrelor.mazec.recognizer.core.Filter;
import com.velrelor.mazec.recognizer.core.RecognitionContext;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.util.MLog;

import java.util.List;

final public class TUATRecognitionContext implements RecognitionContext {

    private int hContext = 0;
    /**
     * Used only to fetch default dictionaries in setLanguage.
     */
    private TUATRecognizer recognizer = null;
    private String lang = null;

    public TUATRecognitionContext(TUATRecognizer recognizer, int hContext) {
        this.recognizer = recognizer;
        this.hContext = hContext;
    }

    public void addStroke(HwStroke stroke, float shiftx) {
        if (hContext != 0) {
            List<PointF> points = stroke.points();
            int ii;
            int pointSize = points.size();
            int[] x = new int[pointSize];
            int[] y = new int[pointSize];
            ii = 0;
            for (PointF pt : points) {
                // Coordinates are truncated after the shift. For example, x 10.7 with shiftx 5
                // becomes 15, and y 3.9 becomes 3.
                x[ii] = (int)(pt.x + shiftx);
                y[ii] = (int)(pt.y);
                ii++;
            }
            // コンテキストへポイントを追加する
            TUATRecognizerJNIFunc.addPoints(hContext,x, y, pointSize);
        }
    }

    public void clearAllStrokes() {
        if (hContext != 0) {
            // Strokeをすべてクリアする
            TUATRecognizerJNIFunc.clearStrokes(hContext);

        }
    }

    public void setFilter(Filter filter) {
        MLog.i("Mazec",String.format("Setting context(%d) filter %s", hContext, filter.toString()));
        if (hContext != 0 && filter instanceof TUATFilter) {
            // Attach filters
            TUATRecognizerJNIFunc.detachAllFilters(hContext);
            TUATFilter tf = (TUATFilter)filter;
            for (int hFilter : tf.handles()) {
                MLog.i("Mazec",String.format("Attaching filter(handle:%d) to the context(handle:%d)", hFilter, hContext));
                TUATRecognizerJNIFunc.attachFilter(hContext, hFilter);
                MLog.i("Mazec","Filter successfully attached.");
            }
        }
    }

    public void clearAllFilter() {
        if (hContext != 0) {
            TUATRecognizerJNIFunc.detachAllFilters(hContext);
        }
    }

    public void setGuidelines(double topline, double baseline) {
        MLog.v("Mazec",String.format("Setting context(%d) guidline top:%f base:%f", hContext, topline, baseline));

        if (hContext != 0) {
            // Math.round rounds halves up, so 12.5 becomes 13 and 40.4 becomes 40.
            int iTop = (int)Math.round(topline);
            int iBase = (int)Math.round(baseline);
            int res = TUATRecognizerJNIFunc.setGuidelines(hContext, iTop, iBase);

            // A nonzero native result is only logged, and callers get no error.
            if (res != 0) {
                MLog.w("Mazec", String.format("Failed to set guidlines top:%d base:%d", iTop, iBase));
            }
            else {
                MLog.v("Mazec", String.format("Guidlines is set. top:%d base:%d", iTop, iBase));
            }
        }
    }

    @Override
    public String getLanguage() {
        return lang;
    }

    @Override
    public void setLanguage(String lang) {
        // Repeating the current language attaches nothing, so its dictionaries are not attached
        // twice. A first call with a null language still takes the else branch.
        if (this.lang != null && this.lang.equals(lang)) {
            MLog.v("Mazec", String.format("setLanguage called but already same language(%s) was set.", this.lang));
        }
        else {
            MLog.v("Mazec", String.format("Setting context(%d) language %s", hContext, lang));
            this.lang = lang;
            // These dictionaries come from a list shared by every recognizer, so dispose here
            // leaves them alone.
            List<Dictionary> dicList = recognizer.getDefaultDictionaries(lang);
            for (Dictionary dic : dicList) {
                attachDictionary(dic);
            }
        }
    }
    protected void attachDictionary(Dictionary dic) {
        MLog.v("Mazec",String.format("Attaching dictionary(%d) to context(%d)", dic.handle(), hContext));
        // Attach dictionary
        TUATRecognizerJNIFunc.attachDictionary(hContext, dic.handle());
        MLog.v("Mazec","Successfully attached.");
    }

    protected int handle() {
        return hContext;
    }

    public void dispose() {
        MLog.v("Mazec",String.format("Disposing recognition context, handle=%d", hContext));
        if (hContext != 0) {
            TUATRecognizerJNIFunc.destroyContextHandle(hContext);

            MLog.v("Mazec","Disposing completed.");
            // Zeroing makes a repeated dispose and the guarded methods do nothing.
            hContext = 0;
        }
    }

}
