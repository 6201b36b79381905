/*
 * Shared constants for strokes: pen width types, input granularity codes, pen colors packed by
 * Color.rgb, and a zero-size rectangle. HwStroke treats any granularity other than GRANULARITY_RAW
 * as reduced, and StrokeDrawer3Mid returns RectNull from endStroke when the stroke holds no
 * points.
 */
package com.velrelor.mazec.stroke;

import com.velrelor.common.BuildOption;
import com.velrelor.graphics.Color;
import com.velrelor.graphics.RectF;

/**
 * Stroke에 관련된 외부로 노출된 상수들.
 * 
 */
public class StrokeConstants {
    public final static int LINEWIDTHTYPE_NORMAL = 0;
    public final static int LINEWIDTHTYPE_THIN = 1;
    public final static int LINEWIDTHTYPE_SEMIBOLD = 2;
    public final static int LINEWIDTHTYPE_BOLD = 3;

    public final static int DEFAULT_STROKE_LINEWIDTHTYPE = LINEWIDTHTYPE_NORMAL;

    public final static int GRANULARITY_RAW = 0;
    public final static int GRANULARITY_FDI_HIGH = 18;

    public final static int LINECOLOR_BLACK = Color.rgb(0, 0, 0);
    public final static int LINECOLOR_GRAY = Color.rgb(128, 128, 128);
    public final static int LINECOLOR_RED = Color.rgb(0xff, 0x00, 0x00);
    public final static int LINECOLOR_BLUE = Color.rgb(0x00, 0x00, 0xff);
    public final static int LINECOLOR_GREEN = Color.rgb(0x00, 0xff, 0x00);
    public final static int LINECOLOR_YELLOW = Color.rgb(0xcc, 0xaa, 0x00);
    public final static int LINECOLOR_WHITE = Color.rgb(0xff, 0xff, 0xff);
    public final static int LINECOLOR_PINK = Color.rgb(0xff, 0x25, 0xbb);
    public final static int DEFAULT_STROKE_COLOR = LINECOLOR_BLACK;
    
    /**
     * Chosen once at class load from the build's device vendor option: a light blue for the one
     * vendor it tests for, black for every other.
     */
    public final static int DEFAULT_CNV_STROKE_COLOR = (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) ? Color.rgb(140, 230, 255) : LINECOLOR_BLACK;
    /**
     * A single shared instance, so every caller that receives it gets the same object.
     */
    public final static RectF RectNull = new RectF(0, 0, 0, 0);
}
