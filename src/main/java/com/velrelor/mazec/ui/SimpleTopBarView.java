/*
 * Draws a plain colored bar with a soft shadow. Two background colors are read once per class
 * load, and each instance starts with the stroke one. onEvent hides the bar outside stroke input
 * mode and swaps its color when the re-edit state changes.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrelor.graphics.Color;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.util.ViewEventListener;

public class SimpleTopBarView extends View implements ViewEventListener {
    private static int mBkColorStroke;
    private static int mBkColorReedit;
    private static int mShadowColor = Color.argb(128, 170, 170, 170);

    private int mBkColor;
    private Paint mPaint;
    
    static {
        // Runs when the class first loads, so MazecIms.getInstance() must already return an
        // instance by then.
        Resources res = MazecIms.getInstance().getResources();
        mBkColorStroke    = res.getColor( RHelper.getResource("color.bkcolor_cnv_result_view_stroke"));
        mBkColorReedit    = res.getColor( RHelper.getResource("color.bkcolor_cnv_result_view_reedit"));
    }
    
    public SimpleTopBarView(Context context) {
        super(context);
        init();
    }
    
    public SimpleTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        mPaint = paint;

        mBkColor = mBkColorStroke;
        mPaint.setColor(mBkColor);
        // The shadow is offset 1.5 px down and right with alpha 128.
        mPaint.setShadowLayer(1.5f, 1.5f, 1.5f, mShadowColor);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        canvas.drawColor(mBkColor); 
        // The rect stops 2 px short of the bottom, e.g. a height of 40 fills 0 to 38, leaving room
        // for the shadow.
        canvas.drawRect(0.0f, 0.0f, w, h-2, mPaint);
    }
    
    @Override
    public void onEvent(int evtId, Object param) {
        switch ( evtId) {
        // param must be a non-null Integer or unboxing throws; any mode other than stroke input
        // hides the bar with GONE.
        case 6:
            // 描画モード変更: モード1のときのみ表示する
            Integer strokeMode = (Integer)param;
            if (strokeMode.intValue() == MazecIms.INPUT_MODE_STROKE)
                setVisibility(View.VISIBLE);
            else
                setVisibility(View.GONE);
            break;
                
        case 7:
            // 再編集状態変更: 背景色を切り替える
            boolean inReedit = ((Boolean)param).booleanValue();
            // param must be a non-null Boolean; other event ids are ignored.
            mBkColor = inReedit ? mBkColorReedit : mBkColorStroke;
            mPaint.setColor(mBkColor);
            
            invalidate();
            break;
        }
    }
}
