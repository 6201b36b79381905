/*
 * Per-session recognition input: language, strokes with a horizontal shift, character filters and
 * guideline positions handed to a Recognizer.
 */
package com.velrelor.mazec.recognizer.core;

import com.velrelor.mazec.stroke.HwStroke;

public interface RecognitionContext {
    void setLanguage(String lang) ;
    String getLanguage() ;
    void addStroke(HwStroke stroke, float shiftx) ;
    void clearAllStrokes() ;
    void setFilter(Filter filter) ;
    void clearAllFilter();
    void setGuidelines(double topline, double baseline);
}
