/*
 * Custom Android view that collects handwritten strokes on one horizontally scrollable line, draws
 * them with guidelines and recognition-candidate selectors, and turns long-press drags into space
 * insertion, space deletion or block shifts. Touch events go from onTouchEvent into onTouchStart,
 * onTouchMove and onTouchEnd, which feed points into the shared HwStrokeAndTextModel. The model
 * calls back through HwStrokeListenerImpl, which invalidates regions, resizes the view and
 * schedules delayed work. Runnables posted on the IMS handler carry that deferred work: long-press
 * detection, candidate-rect refresh, width growth, auto-scroll and auto-commit, and clearCallbacks
 * removes them all. initView must run before the view draws or takes touches, because it supplies
 * the model, the controller and the layout geometry.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.PopupWindow;

import com.velrelor.common.BuildOption;
import com.velrelor.graphics.Color;
import com.velrelor.graphics.Matrix;
import com.velrelor.graphics.Path;
import com.velrelor.graphics.PointF;
import com.velrelor.graphics.RectF;
import com.velrelor.mazec.MazecConfig;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.MazecPreferences;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.recognizer.HwCandidates;
import com.velrelor.mazec.recognizer.HwRecognitionResult;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.stroke.StrokeConstants;
import com.velrelor.mazec.stroke.StrokeDrawer;
import com.velrelor.mazec.stroke.StrokeDrawerFactory;
import com.velrelor.mazec.util.LocaleUtil;
import com.velrelor.mazec.util.MessageParam;
import com.velrelor.mazec.util.ViewEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * メイン手書きビューです。
 */
public class HandWritingView extends View implements MazecIms.OnBackListener, ViewEventListener {

    // 動作設定
    /** ViewのonDrawによるスキッピングを行うか否か */
    private static final boolean USE_SKIP_ONDRAW = false;
    /** 区切り線色 */
    private static final int mBreakLineColor = Color.rgb(192, 192, 192);
    /** ドラッグとみなす最小移動量 */
    private static final float DRAG_MOVE_THRESHOLD = 4f;
    /** ドラッグ開始までの待ち時間(ms) */
    private long mDragStartDuration;
    /** ドラッグ開始時の保留移動許容サイズ */
    private float mDragStartMoveLimit;
    /** 線分分割処理を行う距離 */
    private static final float DRAG_STROKE_SPLIT_DISTANCE = 30f;
    /** 最大幅とビュー高さの乗数 */
    private static final int MAX_VIEW_WIDTH_COEF = 10;

    // グローバル状態
    /** ドラッグ無し(通常) */
    private static final int DRAG_STATE_NONE = 0;
    /** 長押し保留中 */
    private static final int DRAG_STATE_WAIT = 1;
    /** ドラッグ中 */
    private static final int DRAG_STATE_DRAG = 2;

    // 座標・寸法
    private int mInitHeight;
    /**
     * Together with mInitHeight this holds the visible viewport size given to initView. It is the
     * lower clamp in updateViewWidth, the width clear() restores, and the size of the visible
     * window used for auto-scroll and selector invalidation.
     */
    private int mInitWidth;
    /** 現在のビュー幅 */
    private int mCurrentWidth;
    /** 現在のビュー高さ */
    private int mCurrentHeight;
    /** 現在のトップライン位置 */
    private float mCurrentTop;
    /** 現在のベースライン位置 */
    private float mCurrentBase;
    /** スクロールボタン寸法 */
    private int mScrollButtonHeight;
    /**
     * Computed in initView from the scroll-button bitmap plus padding. For example, a 40 px bitmap
     * with 8 px padding gives a width of (40 + 8) * 3 / 2 = 72 and a height of 48.
     */
    private int mScrollButtonWidth;
    /** ドラッグ比較位置 */
    private float mDragDiff;

    // Views
    /** 次候補選択領域リスト */
    private List<HwrCandidateSelector> mCandidateSelectors = new ArrayList<HwrCandidateSelector>();
    /** 実表示要求幅 */
    private int mDemandRestWidth;

    /** ストロークとテキストのモデル */
    private HwStrokeAndTextModel mViewData;
    /**
     * Receives guideline messages, recognition requests, candidate selections and auto-committed
     * stroke blocks. It is set in initView.
     */
    private HwViewController mViewController;
    /**
     * Derived from mLang in initView. When true, the view uses the Latin guideline coefficients,
     * splits strokes during drags, draws the word-spacing box, and draws guidelines even in text
     * mode.
     */
    private boolean mIsLatinLang;
    /**
     * Scroll offset to restore after the first layout. initView rescales it, and onSizeChanged
     * applies it once and then resets it to 0.
     */
    private int mInitScrollX;

    // 字間指定用
    /** 言語名 */
    private String mLang = MazecConfig.DEFAULT_LANG;

    /**
     * True for non-Latin languages. In that case mSplitStrokeMap stays null and startDrag does not
     * cut strokes under the finger.
     */
    private boolean mStrokeSplitDisabled = false;
    /**
     * Maps each stroke cut at the drag point to its {left part, right part}. It is rebuilt in
     * startDrag for free drags, read by drawDragStrokes, and passed to insertSpace and deleteSpace
     * with the drag distance.
     */
    private HashMap<HwStroke, HwStroke[]> mSplitStrokeMap = null;
    /** 字間域領域 */
    private RectF mWordspacingRect = null;

    /** 認識変換モード */
    private boolean mIsHwrAndCnvMode = true;


    // Paints
    private Paint mPaint;
    /**
     * Fill paint shared by the guidelines, the auto-scroll strip, the word-spacing box and the
     * drag band. Callers set the colour, style, shader and path effect they need, and restore
     * width, style, shader and path effect afterwards.
     */
    private Paint mPaintForBk;
    /**
     * Created only for the vendor and device-type combination tested in init. onDraw tests the
     * same combination before using it, so the two checks must stay in step or drawing would get a
     * null paint.
     */
    private Paint mPaintForRuledLine;
    /**
     * Used both to compute selector positions and to draw the selectors.
     */
    private Paint mPaintForSelector;
    /**
     * Dash pattern of 2 px on and 8 px off, applied only to the top guideline.
     */
    private DashPathEffect mDashPathEffect;
    /**
     * Current background colour. It is also used to hollow out the word-spacing box so that its
     * inside matches the background.
     */
    private int mBkColor;

    /** ベースライン係数(仮名拡張モードも含む) */
    public static final float GUIDELINE_CJK_BASE_LINE_COEF_HIGH = 0.7837838f;
    /**
     * These coefficients are fractions of the view height. At a height of 296, the CJK top and
     * base lines fall at 64 and 232, the Latin base line at 199, and the raised base line set by
     * upBaseline at 208.
     */
    public static final float GUIDELINE_CJK_TOP_LINE_COEF_HIGH = 0.21621622f;
    public static final float GUIDELINE_LATIN_BASE_LINE_COEF_HIGH = 0.6722973f;
    public static final float GUIDELINE_LATIN_TOP_LINE_COEF_HIGH = 0.21621622f;
    public static final float GUIDELINE_LATIN_BASE_LINE_COEF_HIGH_IN_CJK = 0.7027027f;

    /** 文字認識用ガイドライン係数 */
    public static float GUIDELINE_CJK_RECOGNITION_BASE_LINE_COEF_HIGH = 2f / 3f;
    /**
     * Recognition fractions are measured from the top line, in units of line height (base minus
     * top). They are public, non-final statics read by sendSetGuideline.
     */
    public static float GUIDELINE_CJK_RECOGNITION_MIDDLE_LINE_COEF_HIGH = 1f / 3f;
    public static float GUIDELINE_CJK_RECOGNITION_BOTTOM_LINE_COEF_HIGH = 1f;

    /**
     * For Latin text the recognition base equals the drawn base line, and the bottom lies half a
     * line below it. For example, top 64 and base 199 give a middle of 131.5 and a bottom of
     * 266.5.
     */
    public static float GUIDELINE_LATIN_RECOGNITION_BASE_LINE_COEF_HIGH = 1f;
    public static float GUIDELINE_LATIN_RECOGNITION_MIDDLE_LINE_COEF_HIGH = 0.5f;
    public static float GUIDELINE_LATIN_RECOGNITION_BOTTOM_LINE_COEF_HIGH = 1.5f;

    /** ガイドラインの色 */
    private static int mGuidelineColor;
    /** wordspacing域の背景色 */
    private static int mWordspacingColor;
    /** スクロール領域の背景色 */
    private static int mScrollbarColor;
    /** 移動中ストロークの着色 */
    private static int mShiftStrokeColor;
    /** 移動中ストロークで、削除対象のものの着色 */
    private static int mDeleteStrokeColor;

    /** 線幅 */
    private float mLineWidth;
    /** 字間域の線幅 */
    private static final float WORD_SPACING_LINE_WIDTH = 4;
    /**
     * WORD_SPACING_LINE_WIDTH scaled by display density in init. It is both the border width of
     * the word-spacing box and half of the box's height.
     */
    private float mWordspacingLineWidth = 0;

    // タッチ位置
    private float mLastTouchPointX, mLastTouchPointY;
    /**
     * Touch-down coordinates. startDrag moves them to the finger position at the moment the long
     * press fires. For a candidate drag it also replaces Y with the Y of the block's leftmost
     * point, where the break band is then drawn.
     */
    private float mTouchBeganPointX, mTouchBeganPointY;
    /**
     * Index of the candidate selector hit at touch-down, or -1 for a plain press. While it is >=
     * 0, moves add no ink, and a drag shifts candidate blocks instead of inserting or deleting
     * space.
     */
    private int mPressedCandidatesIndex = -1;
    /**
     * Contains flag reported for that hit. onTouchEnd clicks only if the release reports the same
     * flag.
     */
    private int mPressedCandidatesType = 0;

    // Popup
    private HwrCandidatesPopupWindow mPopupCandis = null;

    /**
     * Handler delays in milliseconds: width growth after a stroke, the first showing of selectors
     * after a recognition result, and the recognition request after a guideline change.
     */
    private static final int DELAY_WIDTH_ENHANCE = 400;
    private static final int DELAY_HWR_RESULT_REFLECT = 500;
    private static final int DELAY_RECOGNIZE_STRING = 200;

    /**
     * Upper limit for the view width, ten times the current height. It is recomputed in initView
     * and setHeight; for example, a height of 296 gives 2960.
     */
    private int mMaxViewWidth;

    /** ドラッグ/挿入状態 */
    private int mDragState;
    /**
     * Clamp range for the finger X during a drag, set in startDrag. Both onTouchMove and
     * onTouchEnd clamp to it before using X.
     */
    private float mDragMaxX;
    private float mDragMinX;
    /**
     * Translation applied to moving strokes while drawing. It holds the clamped X minus
     * mTouchBeganPointX during a drag and is reset when the drag ends.
     */
    private Matrix mDragMatrix = new Matrix();
    /**
     * Strokes that move with the drag. For a candidate drag these are the pressed block's strokes
     * and those of all later blocks. For a free drag they are the set getRightStrokes fills for
     * the touch X, minus any stroke that was split.
     */
    private HashSet<HwStroke> mDragShiftTargets = new HashSet<HwStroke>();

    private boolean mTouchScrollButton = false;
    /**
     * Last horizontal scroll offset passed to updateScrollX. The visible window runs from mScrollX
     * to mScrollX + mInitWidth and places the auto-scroll strip and selector invalidation.
     */
    private int mScrollX = 0;
    /**
     * Background colours for stroke mode, text mode and re-edit, loaded in the static block.
     */
    private static int mBkColorStroke, mBkColorText, mBkColorReedit;

    /**
     * The auto-scroll and auto-commit settings are copied from preferences in starting(). The
     * mNeed flags mark a pending scroll or commit; cancel events, drags, candidate presses,
     * baseline changes and view events 4 and 6 clear them so that an already posted runnable does
     * nothing.
     */
    private boolean mAutoScrollEnabled = true;
    private int mAutoScrollAreaWidth = 0;
    private int mAutoScrollDelay = 0;
    private boolean mNeedAutoScroll = false;
    private boolean mAutoCommitEnabled = false;
    private int mAutoCommitDelay = 0;
    private boolean mNeedAutoCommit = false;
    /**
     * Word-spacing width as a fraction of line height. It is 0 for non-Latin languages and is also
     * passed to getStrokeBlocksForKakinagashi when auto-committing.
     */
    private float mWordspacingCoef = 0;
    /**
     * Baseline fraction for non-Latin layouts, switched between two values by upBaseline.
     */
    private float mCurBaselineCoef = GUIDELINE_CJK_BASE_LINE_COEF_HIGH;
    /**
     * Distance in pixels (30 scaled by density) within which a stroke near the drag point is cut
     * in two.
     */
    private float mDragStrokeSplitDistance = 0;

    // 共用テンポラリ Rect
    private RectF mWorkRect = new RectF();

    /**
     * Posted mDragStartDuration (600 ms) after a press. startDrag checks the wait state itself, so
     * a run that arrives after the press has ended or moved away does nothing.
     */
    private Runnable mLongPressDetecter = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };
    /**
     * Rebuilds the candidate selector rectangles from the latest recognition result. It is posted
     * by notifyHwrResultUpdated.
     */
    private Runnable mHwResultReflecter = new Runnable() {
        @Override
        public void run() {
            updateCandidatesButtonRects();
        }
    };
    /**
     * Refits the view width to the ink plus spare room. It is posted after a stroke ends when no
     * immediate scroll takes place.
     */
    private Runnable mViewWidthEnhancer = new Runnable() {
        @Override
        public void run() {
            updateViewWidth();
        }
    };

    /**
     * Scrolls the parent by 80% of the visible width, but only while a scroll is still pending. If
     * an auto-commit is also pending, it then posts the committer after mAutoCommitDelay, so the
     * commit follows the scroll. A 480 px viewport scrolls by 384 px.
     */
    private Runnable mAutoScroller = new Runnable() {
        @Override
        public void run() {
            if (mNeedAutoScroll) {
                // The parent must be an ExtHorizontalScrollView; clear() and onSizeChanged make
                // the same cast.
                ExtHorizontalScrollView scroller = (ExtHorizontalScrollView) getParent();
                scroller.setHorizontalScrollBarEnabled(false);
                scroller.smoothScrollBy((int) (mInitWidth * 0.8), 0);
                mNeedAutoScroll = false;
            }
            if (mNeedAutoCommit) {
                MazecIms.getInstance().getHandler().postDelayed(mAutoCommitter, mAutoCommitDelay);
            }
        }
    };

    /**
     * Hands the model's stroke blocks, grouped with the word-spacing coefficient, to the
     * controller. If the pending flag was cleared first, it sends nothing.
     */
    private Runnable mAutoCommitter = new Runnable() {
        @Override
        public void run() {
            if (mNeedAutoCommit) {
                List<HwStrokes> blocks = mViewData.getStrokeBlocksForKakinagashi(mWordspacingCoef);
                mViewController.enterStrokes(blocks);
                mNeedAutoCommit = false;
            }
        }
    };

    /**
     * onClickSelector opens the candidate popup when text is null, and otherwise selects that text
     * directly.
     */
    private HwrCandidateSelector.OnClickListener mOnClickSelectorListener =
            new HwrCandidateSelector.OnClickListener() {
                @Override
                public void onClick(HwCandidates cand, String text) {
                    onClickSelector(cand, text);
                }
            };

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View#View(android.content.Context)
     */
    public HandWritingView(Context context) {
        super(context);
        // Only paints and density-scaled sizes are set here. The model, controller and geometry
        // come later from initView.
        init();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public HandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    static {
        // Runs once at class load and reads colours through the IMS singleton, so
        // MazecIms.getInstance() must already return a live instance at that time.
        Resources r = MazecIms.getInstance().getResources();
        mGuidelineColor = r.getColor(RHelper.getResource("color.color_guideline"));
        mWordspacingColor = r.getColor(RHelper.getResource("color.color_wordspacing"));
        mScrollbarColor = r.getColor(RHelper.getResource("color.bkcolor_hwv_scrollarea"));
        mShiftStrokeColor = r.getColor(RHelper.getResource("color.color_shift_stroke"));
        mDeleteStrokeColor = r.getColor(RHelper.getResource("color.color_delete_stroke"));
        mBkColorStroke = r.getColor(RHelper.getResource("color.bkcolor_hw_view_stroke"));
        mBkColorText = r.getColor(RHelper.getResource("color.bkcolor_hw_view_text"));
        mBkColorReedit = r.getColor(RHelper.getResource("color.bkcolor_hw_view_reedit"));
    }

    private void init() {
        // Paint系初期化
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaintForBk = new Paint();
        mPaintForBk.setAntiAlias(true);
        mPaintForBk.setStyle(Paint.Style.FILL);
        mPaintForBk.setStrokeWidth(1);
        mPaintForBk.setStrokeJoin(Paint.Join.ROUND);
        mPaintForBk.setStrokeCap(Paint.Cap.ROUND);

        if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG
                && BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            mPaintForRuledLine = new Paint();
            mPaintForRuledLine.setAntiAlias(false);
            mPaintForRuledLine.setStyle(Paint.Style.FILL);
            mPaintForRuledLine.setStrokeWidth(1);
            mPaintForRuledLine.setColor(Color.rgb(234, 227, 171));
        }

        mPaintForSelector = new Paint();
        mPaintForSelector.setAntiAlias(true);
        mPaintForSelector.setStyle(Paint.Style.FILL);
        mPaintForSelector.setStrokeWidth(1);
        mPaintForSelector.setStrokeJoin(Paint.Join.ROUND);
        mPaintForSelector.setStrokeCap(Paint.Cap.ROUND);

        mDashPathEffect = new DashPathEffect(new float[] {2, 8}, 1);

        // Pixel sizes scale with display density. At density 2 the split distance is 60 px, the
        // word-spacing border 8 px, and the drag-wait movement allowance 16 px.
        float density = MazecIms.getInstance().density;
        mDragStrokeSplitDistance = DRAG_STROKE_SPLIT_DISTANCE * density;
        mWordspacingLineWidth = WORD_SPACING_LINE_WIDTH * density;
        mDragStartMoveLimit = 8 * density;
        // The long-press wait is a fixed 600 ms and is not scaled.
        mDragStartDuration = 600;
    }

    protected void initView(int initWidth, int initHeight, HwViewController controller,
            HwStrokeAndTextModel viewData, int scrollX) {

        mViewController = controller;

        mViewData = viewData;
        mIsLatinLang = LocaleUtil.isLatinLanguage(mLang);

        // Stroke splitting and the word-spacing box are set up only for Latin languages. Other
        // code relies on mSplitStrokeMap and mWordspacingRect being null otherwise.
        mStrokeSplitDisabled = !mIsLatinLang;
        if (!mStrokeSplitDisabled) {
            mSplitStrokeMap = new HashMap<HwStroke, HwStroke[]>();
        }

        if (mIsLatinLang) {
            mWordspacingRect = new RectF();
        }

        Resources res = MazecIms.getInstance().getResources();
        int scrollAreaPadding =
                res.getDimensionPixelSize(RHelper.getResource("dimen.scroll_stroke_image_padding"));
        Bitmap bmp = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.scroll_left_stroke_n"));
        // The bitmap is decoded only to size the scroll button.
        mScrollButtonWidth = (bmp.getWidth() + scrollAreaPadding) * 3 / 2;
        mScrollButtonHeight = bmp.getHeight() + scrollAreaPadding;

        // position系初期化
        mInitWidth = initWidth;
        mInitHeight = initHeight;
        // The view keeps 80% of the viewport width free to the right of the ink; for example, a
        // 480 px viewport demands 384 px of spare width.
        mDemandRestWidth = (int) (mInitWidth * 0.8f);
        mCurrentWidth = mInitWidth;
        mCurrentHeight = mInitHeight;
        mMaxViewWidth = mCurrentHeight * MAX_VIEW_WIDTH_COEF;

        // The top and base lines must be computed before the rescale below, which uses their
        // distance as the new line height.
        adjustLayout();

        // A saved scroll offset is rescaled by the ratio of the new line height to the model's
        // previous one. For example, 300 px at old height 120 and new height 168 becomes 420. A
        // non-positive old height leaves the offset unchanged.
        if (scrollX > 0) {
            float oldLineHeight = mViewData.getHwStrokes().lineHeight();
            if (oldLineHeight > 0) {
                scrollX = (int) (scrollX * (mCurrentBase - mCurrentTop) / oldLineHeight);
            }
        }

        // モデルにガイドラインを設定
        mViewData.setGuidelines(mCurrentTop, mCurrentBase, mCurrentWidth, mCurrentHeight,
                mMaxViewWidth);

        sendSetGuideline(false);

        // If the rightmost ink lies more than a viewport width past the offset, the offset moves
        // so that the ink sits at 70% of the viewport. With ink right at 1000, a 480 px viewport
        // and offset 420, this gives 1000 - 336 = 664.
        HwStrokes ss = mViewData.getHwStrokes();
        if (ss.strokeCount() > 0) {
            RectF r = ss.innerBounds();
            float rightWidth = r.right - scrollX;
            if (rightWidth > mInitWidth) {
                scrollX = (int) (r.right - mInitWidth * 0.7f);
            }
        }

        // Stored rather than applied here; onSizeChanged performs the scroll once the view has a
        // positive size.
        mInitScrollX = scrollX;

        mViewData.addListener(new HwStrokeListenerImpl());

        ((MazecView) MazecIms.getInstance().getInputView()).addEventListener(this);
        MazecIms.getInstance().addOnBackListener(this);
    }

    private void starting() {
        // 既存吹き出し、ポップアップを消去する
        clearPopup();

        // 既存要求処理を消去する
        clearCallbacks();

        // ストローク入力キャンセル
        mViewData.cancelStroke();

        // Preferences are copied into fields here, and the drawing and touch code reads only these
        // copies.
        MazecIms ims = MazecIms.getInstance();
        MazecPreferences prefs = ims.getPrefs();
        mAutoScrollEnabled = prefs.autoScrollEnabled;
        mAutoScrollDelay = prefs.autoScrollDelay;
        mAutoCommitEnabled = prefs.autoCommitEnabled;
        mAutoCommitDelay = prefs.autoCommitDelay;
        // The auto-scroll strip width is a percentage of the smaller screen dimension; for
        // example, 720 px at 15 gives 108 px.
        mAutoScrollAreaWidth =
                (MazecIms.getInstance().screenMinSize * prefs.autoScrollAreaWidth) / 100;
        mWordspacingCoef = mIsLatinLang ? prefs.wordspacingCoef : 0;
        // The normal line width type is used for all strokes in recognition mode.
        mLineWidth = mViewData.getHwStrokes().lineWidthOfType(StrokeConstants.LINEWIDTHTYPE_NORMAL);
        // Text mode comes from the re-edit preference while re-editing and from the normal
        // preference otherwise. The background colour follows, with re-edit taking priority over
        // mode.
        mIsHwrAndCnvMode = ims.isInReedit() ? prefs.inputModeInReedit == MazecIms.INPUT_MODE_TEXT : prefs.inputMode == MazecIms.INPUT_MODE_TEXT;
        mBkColor = ims.isInReedit() ? mBkColorReedit : mIsHwrAndCnvMode ? mBkColorText : mBkColorStroke;
        setBackgroundColor(mBkColor);
    }

    /**
     * Dismisses the popup and drops pending runnables, without touching the stroke model the way
     * starting() does.
     */
    private void replacing() {
        clearPopup();
        clearCallbacks();
    }

    private void closing() {
        clearPopup();
        clearCallbacks();
    }

    private void clearPopup() {
        if (mPopupCandis != null) {
            MazecIms ctx = MazecIms.getInstance();
            if (ctx != null) {
                View mazecView = ctx.getInputView();
                // PopupWindow.dismiss runs the dismiss listener, which still sees mPopupCandis
                // set. A confirmed choice is therefore applied before the field is cleared.
                if (mazecView != null) {
                    ((MazecView) mazecView).showBarrierView(false);
                }
            }
            mPopupCandis.dismiss();
            mPopupCandis = null;
        }
    }

    /**
     * Removes every runnable this view posts on the IMS handler, but leaves the mNeed flags
     * unchanged.
     */
    private void clearCallbacks() {
        Handler handler = MazecIms.getInstance().getHandler();
        handler.removeCallbacks(mLongPressDetecter);
        handler.removeCallbacks(mHwResultReflecter);
        handler.removeCallbacks(mViewWidthEnhancer);
        handler.removeCallbacks(mAutoScroller);
        handler.removeCallbacks(mAutoCommitter);
    }

    /**
     * The Latin branch ignores mCurBaselineCoef, so upBaseline affects only non-Latin layouts.
     */
    private void adjustLayout() {
        if (mIsLatinLang) {
            mCurrentTop = mCurrentHeight * GUIDELINE_LATIN_TOP_LINE_COEF_HIGH;
            mCurrentBase = mCurrentHeight * GUIDELINE_LATIN_BASE_LINE_COEF_HIGH;
        } else { // Japanese, Chinese, etc.
            mCurrentTop = mCurrentHeight * GUIDELINE_CJK_TOP_LINE_COEF_HIGH;
            mCurrentBase = mCurrentHeight * mCurBaselineCoef;
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored and the size is mCurrentWidth by mCurrentHeight, so a width
        // change takes effect only through requestLayout.
        setMeasuredDimension(mCurrentWidth, mCurrentHeight);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The saved initial scroll is applied once, on the first size change with a positive size,
        // and then cleared so later resizes do not jump back.
        if (w > 0 && h > 0 && mInitScrollX > 0) {
            ((ExtHorizontalScrollView) getParent()).setHorizontalScrollBarEnabled(false);
            ((ExtHorizontalScrollView) getParent()).scrollTo(mInitScrollX, 0);
            mInitScrollX = 0;
        }
    }

    private void sendSetGuideline(boolean doRecognize) {
        // Line height is the distance from the top line to the base line, and the recognition
        // lines below are offsets from the top line in that unit.
        float lineHeight = mCurrentBase - mCurrentTop;

        float top, middle, base, bottom;
        if (mIsLatinLang) {

            top = mCurrentTop;
            middle = mCurrentTop + GUIDELINE_LATIN_RECOGNITION_MIDDLE_LINE_COEF_HIGH * lineHeight;
            base = mCurrentTop + GUIDELINE_LATIN_RECOGNITION_BASE_LINE_COEF_HIGH * lineHeight;
            bottom = mCurrentTop + GUIDELINE_LATIN_RECOGNITION_BOTTOM_LINE_COEF_HIGH * lineHeight;

        } else { // Japanese, Chinese, etc.

            top = mCurrentTop;
            middle = mCurrentTop + GUIDELINE_CJK_RECOGNITION_MIDDLE_LINE_COEF_HIGH * lineHeight;
            base = mCurrentTop + GUIDELINE_CJK_RECOGNITION_BASE_LINE_COEF_HIGH * lineHeight;
            bottom = mCurrentTop + GUIDELINE_CJK_RECOGNITION_BOTTOM_LINE_COEF_HIGH * lineHeight;
        }

        // 固定のガイドライン値を送る
        float[] guidelines = {-127.5f, 57f, -312f, 57f};

        mViewController.sendMessage(MessageParam.MSG_HW_SET_GUIDELINES, guidelines);

        // ベースライン設定変更なら文字認識要求。
        if (doRecognize && mIsHwrAndCnvMode) {
            HwStrokes strokes = mViewData.getHwStrokes();
            if (strokes.strokeCount() > 0) {
                mViewData.updateLastStrokeRelatedActionTime();
                mViewController.requestHwRecognition(DELAY_RECOGNIZE_STRING);
            }
        }
    }

    /**
     * Only stores the offset; the next invalidation or auto-scroll check uses the new window.
     */
    public void updateScrollX(int x) {
        mScrollX = x;
    }

    /**
     * Rebuilds all geometry for a new height: guidelines, maximum width, model guidelines, a
     * recognition request, line width and view width. Selectors and any pending refresh are
     * dropped because their rectangles were laid out for the old height.
     */
    public void setHeight(int h) {
        mInitHeight = h;
        mCurrentHeight = mInitHeight;
        mMaxViewWidth = mCurrentHeight * MAX_VIEW_WIDTH_COEF;
        // レイアウトパラメータの更新
        adjustLayout();

        // モデルに対するガイドライン設定
        mViewData.setGuidelines(mCurrentTop, mCurrentBase, mCurrentWidth, mCurrentHeight,
                mMaxViewWidth);

        // ガイドライン再設定
        sendSetGuideline(true);

        mLineWidth = mViewData.getHwStrokes().lineWidthOfType(StrokeConstants.LINEWIDTHTYPE_NORMAL);
        updateViewWidth();

        mCandidateSelectors.clear();
        MazecIms.getInstance().getHandler().removeCallbacks(mHwResultReflecter);
    }

    /**
     * Switches the non-Latin baseline between 0.784 and 0.703 of the height (232 versus 208 at
     * height 296) and re-runs recognition. Pending auto-scroll and auto-commit are cancelled
     * first.
     */
    protected void upBaseline(boolean isUpBaseline) {

        mNeedAutoScroll = false;
        mNeedAutoCommit = false;
        if (isUpBaseline) {
            mCurBaselineCoef = GUIDELINE_LATIN_BASE_LINE_COEF_HIGH_IN_CJK;
        } else {
            mCurBaselineCoef = GUIDELINE_CJK_BASE_LINE_COEF_HIGH;
        }

        // ベースライン係数設定更新に係る再描画
        adjustLayout();

        // 幾何モデルにガイドライン設定
        mViewData.setGuidelines(mCurrentTop, mCurrentBase, mCurrentWidth, mCurrentHeight,
                mMaxViewWidth);

        // ガイドライン再設定
        sendSetGuideline(true);

        invalidate();

    }

    protected float baseline() {
        return mCurrentBase;
    }

    /**
     * Recomputes the selector rectangles from the model's result using the current filter
     * preference, or clears them when there is no result. It then invalidates only the visible
     * window.
     */
    private void updateCandidatesButtonRects() {
        HwRecognitionResult result = mViewData.getHwrResult();
        if (result != null) {
            List<HwCandidates> candList = result.getCandidatesList();
            int selectedFilter = MazecIms.getInstance().getPrefs().filter;
            HwrCandidateSelector.calcSelectorPositions(candList, selectedFilter, mCurrentHeight,
                    mOnClickSelectorListener, mCandidateSelectors, mPaintForSelector);
        }
        else {
            mCandidateSelectors.clear();
        }

        HwrCandidateSelector.invalidate(this, mScrollX, mScrollX + mInitWidth, mCurrentHeight);
    }

    /**
     * Returns the view to its empty state: initial width, scroll 0, no drag and no pressed
     * candidate. It runs when the model reports that it was cleared.
     */
    private void clear() {
        mCandidateSelectors.clear();
        mDragState = DRAG_STATE_NONE;
        mPressedCandidatesIndex = -1;
        mCurrentWidth = mInitWidth;
        mScrollX = 0;
        ((ExtHorizontalScrollView) getParent()).setHorizontalScrollBarEnabled(false);
        ((ExtHorizontalScrollView) getParent()).scrollTo(0, 0);
        requestLayout();
    }

    /**
     * Renders the strokes scaled to fit 90% of a w by h bitmap and centred. It returns null for a
     * non-positive size and a blank bitmap when there are no strokes. For 200 by 100 with ink 400
     * by 100, the ratios are 0.45 and 0.9, so 0.45 is used and the ink is offset by 10 and 27.5.
     */
    public Bitmap createBitmap(int w, int h) {

        Bitmap bmp = null;

        if (w > 0 && h > 0) {

            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            HwStrokes strokes = mViewData.getHwStrokes().clone();

            if (strokes.strokeCount() > 0) {

                RectF bounds = strokes.innerBounds();
                float ratio;
                double w1 = w * 0.9;
                double h1 = h * 0.9;
                double xRatio = w1 / bounds.width();
                double yRatio = h1 / bounds.height();
                if (xRatio < yRatio) {
                    ratio = (float) xRatio;
                } else {
                    ratio = (float) yRatio;
                }

                float dx1 = (float) ((w - bounds.width() * ratio) / 2.0);
                float dy1 = (float) ((h - bounds.height() * ratio) / 2.0);

                // The order matters: move the ink's top-left corner to the origin, scale, then
                // shift by the centring offset.
                Matrix m = new Matrix();
                m.setTranslate(-bounds.left, -bounds.top);
                m.postScale(ratio, ratio);
                m.postTranslate(dx1, dy1);

                strokes.transform(m);

                Canvas canvas = new Canvas(bmp);
                if (mIsHwrAndCnvMode) {
                    StrokeDrawer.draw(canvas, mPaint, StrokeConstants.DEFAULT_CNV_STROKE_COLOR,
                            strokes.lineWidthOfType(StrokeConstants.LINEWIDTHTYPE_NORMAL), strokes);
                } else {
                    StrokeDrawer.draw(canvas, mPaint, strokes);
                }
            }

        }

        return bmp;
    }

    @Override
    public void onDraw(Canvas canvas) {

        Rect clipRect = canvas.getClipBounds();
        HwStrokes strokes = mViewData.getHwStrokes();

        // Guidelines are drawn in stroke mode or for Latin, and only when the clip crosses the top
        // or base line. Small stroke invalidations therefore skip them.
        if ((!mIsHwrAndCnvMode || mIsLatinLang)
                && (clipRect.top <= mCurrentTop && mCurrentTop <= clipRect.bottom || clipRect.top <= mCurrentBase
                        && mCurrentBase <= clipRect.bottom)) {

            drawGuidelines(canvas);
        }

        // Ruled lines every 20 px starting at Y 15 are drawn only for the build combination that
        // creates mPaintForRuledLine, and only in text mode.
        if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG
                && BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            if (mIsHwrAndCnvMode) {
                for (int lineY = 15; lineY < mCurrentHeight; lineY += 20) {
                    canvas.drawLine(0, lineY, mCurrentWidth, lineY, mPaintForRuledLine);
                }
            }

        }

        // 自動スクロール域を可視化
        if (mAutoScrollEnabled && mScrollX + mInitWidth < mMaxViewWidth) {
            // The shaded strip covers the rightmost mAutoScrollAreaWidth of the visible window and
            // is shown only while the window end is short of mMaxViewWidth. A stroke ending inside
            // it starts an auto-scroll.
            int autoScrollAreaLeft = mScrollX + mInitWidth - mAutoScrollAreaWidth;
            if (autoScrollAreaLeft <= clipRect.right) {
                mPaintForBk.setColor(mScrollbarColor);
                canvas.drawRect(autoScrollAreaLeft, 0, mCurrentWidth, mCurrentHeight, mPaintForBk);
            }
        }

        // Reference strokes are drawn first, beneath the model's strokes.
        HwStrokes refStrokes = mViewData.getRefStrokes();

        if (refStrokes != null) {
            StrokeDrawer.draw(canvas, mPaint, refStrokes);
        }

        // During a drag, the preview renderer replaces normal stroke and selector drawing.
        if (mDragState == DRAG_STATE_DRAG) {
            drawDragStrokes(canvas);
        } else {

            // In text mode every stroke is drawn in DEFAULT_CNV_STROKE_COLOR at mLineWidth.
            if (mIsHwrAndCnvMode) {
                StrokeDrawer.draw(canvas, mPaint, StrokeConstants.DEFAULT_CNV_STROKE_COLOR,
                        mLineWidth, strokes);
            } else {
                StrokeDrawer.draw(canvas, mPaint, strokes);
            }

            HwStroke stroke = mViewData.getCurrentStroke();
            // The stroke being written is not drawn while a press is still waiting to become a
            // drag.
            if (stroke != null && mDragState == DRAG_STATE_NONE) {
                if (mIsHwrAndCnvMode) {
                    StrokeDrawer.draw(canvas, mPaint, StrokeConstants.DEFAULT_CNV_STROKE_COLOR,
                            mLineWidth, stroke);
                } else {
                    StrokeDrawer.draw(canvas, mPaint, strokes.lineWidthOfType(stroke.lineWidthType()), stroke);
                }
            }

            // The word-spacing box is a U-shaped outline below the base line, starting at the
            // ink's right edge, as wide as line height times mWordspacingCoef. For example, line
            // height 120 and coefficient 0.5 give 60 px, and an 8 px border makes it 16 px tall.
            if (mIsLatinLang && !mViewData.isDrawing() && strokes.strokeCount() > 0) {
                float wsWidth = strokes.lineHeight() * mWordspacingCoef;
                // ワードスペーシング
                if (mIsHwrAndCnvMode) {
                    strokes.boundsWithLineWidthType(StrokeConstants.LINEWIDTHTYPE_NORMAL, mWorkRect);
                } else {
                    mWorkRect = strokes.innerBounds();
                }
                // ストロークの線幅は使わずに概算
                mWordspacingRect.set(mWorkRect.right, mCurrentBase, mWorkRect.right + wsWidth,
                        mCurrentBase + mWordspacingLineWidth * 2);

                // The box is filled with the word-spacing colour, then its inside is refilled with
                // the background, leaving left, right and bottom borders of mWordspacingLineWidth.
                mPaintForBk.setColor(mWordspacingColor);
                canvas.drawRect(mWordspacingRect, mPaintForBk);
                mPaintForBk.setColor(mBkColor);
                canvas.drawRect(mWordspacingRect.left + mWordspacingLineWidth, // left
                        mWordspacingRect.top, // top
                        mWordspacingRect.right - mWordspacingLineWidth, // right
                        mWordspacingRect.bottom - mWordspacingLineWidth, // bottom
                        mPaintForBk);
            }

            // Selectors show in text mode when no stroke is being written and either there is no
            // drag or a candidate press is waiting for its long press.
            if (mIsHwrAndCnvMode && !mViewData.isDrawing()
                    && (mDragState == DRAG_STATE_NONE || mPressedCandidatesIndex >= 0
                            && mDragState == DRAG_STATE_WAIT)) {
                HwrCandidateSelector.draw(canvas, mPaintForSelector, mCandidateSelectors);
            }

        }
    }

    /**
     * Draws the drag preview: a zigzag band at the drag origin (finger X minus mDragDiff), moving
     * strokes translated by mDragMatrix in the shift colour, and stationary ink at or right of the
     * finger in the delete colour.
     */
    private void drawDragStrokes(Canvas canvas) {
        Rect clipRect = canvas.getClipBounds();
        HwStrokes strokes = mViewData.getHwStrokes();
        float dh, dw, orgX;
        // Band teeth are one seventh of the view height tall and a quarter of that wide; a height
        // of 280 gives 40 and 10.
        dh = mCurrentHeight / 7f;
        dw = dh / 4f;
        orgX = mLastTouchPointX - mDragDiff;
        Path path = getBreakLinePath(orgX, mTouchBeganPointY, dw, dh);

        mPaintForBk.setColor(0xFFFFFFFF);
        mPaintForBk.setStyle(Paint.Style.FILL);
        // The band fill is a horizontal gradient across its width. The shader is cleared straight
        // after, because mPaintForBk is shared with onDraw's other fills.
        mPaintForBk.setShader(new LinearGradient(orgX - dw * 0.5f, 0, orgX + dw * 1.5f, 0, -2236963,
                0xFFFFFFFF, Shader.TileMode.CLAMP));
        canvas.drawPath(path, mPaintForBk);
        mPaintForBk.setShader(null);
        mPaintForBk.setStrokeWidth(2);
        mPaintForBk.setColor(mBreakLineColor);
        mPaintForBk.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, mPaintForBk);
        mPaintForBk.setStrokeWidth(1);
        mPaintForBk.setStyle(Paint.Style.FILL);

        // The clip rectangle grown by the line width is the culling box, and ink outside it is
        // skipped. In stroke mode the box is rebuilt whenever the width type changes, starting
        // with the first stroke because curlwt starts at -1.
        if (mIsHwrAndCnvMode) {
            mWorkRect.set(clipRect.left - mLineWidth, clipRect.top - mLineWidth, clipRect.right
                    + mLineWidth, clipRect.bottom + mLineWidth);
        }
        float lw = 1;
        HwStroke stroke, st, leftSt;
        PointF p1, p2, leftPoint, rightPoint;
        RectF r;

        int n = strokes.strokeCount();
        int lwt, curlwt = -1;
        for (int i = 0; i < n; i++) {
            stroke = strokes.getStroke(i);
            if (mIsHwrAndCnvMode) {
                lw = mLineWidth;
            } else {
                lwt = stroke.lineWidthType();
                if (curlwt != lwt) {
                    lw = strokes.lineWidthOfType(lwt);
                    curlwt = lwt;
                    mWorkRect.set(clipRect.left - lw, clipRect.top - lw, clipRect.right + lw,
                            clipRect.bottom + lw);
                }

            }

            if (mDragShiftTargets.contains(stroke)) {
                StrokeDrawer.draw(canvas, mPaint, mShiftStrokeColor, lw, mDragMatrix, stroke);

            }
            else if (mSplitStrokeMap != null && mSplitStrokeMap.containsKey(stroke)) {

                // For a split stroke, the left part is culled and coloured like an unsplit stroke,
                // the right part moves with the drag, and a straight line joins the two.
                HwStroke[] splitStrokes = mSplitStrokeMap.get(stroke);

                /*
                 * 分割されたストロークをクリップ領域チェックのもと描画する
                 */
                leftSt = splitStrokes[0];
                r = leftSt.bounds();

                if (mWorkRect.intersects(r.left, r.top, r.right, r.bottom)) {

                    if (leftSt.xCenterOfGravity() < mLastTouchPointX) {
                        if (mIsHwrAndCnvMode) {
                            StrokeDrawer.draw(canvas, mPaint,
                                    StrokeConstants.DEFAULT_CNV_STROKE_COLOR, lw, leftSt);
                        } else {
                            StrokeDrawer.draw(canvas, mPaint, lw, leftSt);
                        }
                    } else {
                        StrokeDrawer.draw(canvas, mPaint, mDeleteStrokeColor, lw, leftSt);
                    }
                }
                st = splitStrokes[1];
                StrokeDrawer.draw(canvas, mPaint, mShiftStrokeColor, lw, mDragMatrix, st);

                /*
                 * 左ストロークが元ストロークの始点側にあるかを始点比較で判定し、
                 * 分割点同士を結ぶ線の両端を求める
                 */
                p1 = stroke.points().get(0);
                // If the left part starts where the original starts, it ends at the cut and the
                // right part begins there. Otherwise the left part begins at the cut and the right
                // part ends at it. The right end goes through the drag matrix so the joining line
                // follows the moving part.
                p2 = leftSt.points().get(0);

                if (p1.x == p2.x && p1.y == p2.y) { // 左ストロークの始点が元ストロークの開始側にある
                    leftPoint = leftSt.points().get(leftSt.countOfPoints() - 1);
                    rightPoint = st.points().get(0);
                } else {
                    leftPoint = p2;
                    rightPoint = st.points().get(st.countOfPoints() - 1);
                }

                // The connector is black in text mode and takes the stroke's colour in stroke
                // mode.
                mPaintForBk.setColor(mIsHwrAndCnvMode ? 0xFF000000 : stroke.color());

                float[] buf = new float[2];
                buf[0] = rightPoint.x;
                buf[1] = rightPoint.y;
                mDragMatrix.mapPoints(buf);
                canvas.drawLine(leftPoint.x, leftPoint.y, buf[0], buf[1], mPaintForBk);

            } else {

                r = stroke.bounds();

                if (mWorkRect.intersects(r.left, r.top, r.right, r.bottom)) {
                    // Stationary ink whose centre of gravity is at or right of the finger is shown
                    // in the delete colour. During a candidate drag all stationary ink keeps its
                    // normal look.
                    if (mPressedCandidatesIndex >= 0 || stroke.xCenterOfGravity() < mLastTouchPointX) {
                        if (mIsHwrAndCnvMode) {
                            StrokeDrawer.draw(canvas, mPaint,
                                    StrokeConstants.DEFAULT_CNV_STROKE_COLOR, lw, stroke);
                        } else {
                            StrokeDrawer.draw(canvas, mPaint, lw, stroke);
                        }
                    } else {
                        StrokeDrawer.draw(canvas, mPaint, mDeleteStrokeColor, lw, stroke);
                    }
                }
            }
        }
    }

    /**
     * Builds a closed zigzag band: down from the start to below the bottom edge, one tooth across,
     * up past the top, one tooth back, then down to the start. With start Y 100, height 280 and
     * tooth height 40, the first leg ends at Y 300 and the upward leg at -20.
     */
    private Path getBreakLinePath(float startX, float startY, float dw, float dh) {
        float x = startX, y = startY;
        float vh = mCurrentHeight;
        Path path = new Path();
        path.moveTo(x, y);
        while (y <= vh) {
            dw = -dw;
            x += dw;
            y += dh;
            path.lineTo(x, y);
        }
        x += Math.abs(dw);
        path.lineTo(x, y);
        while (y >= 0) {
            dw = -dw;
            x += dw;
            y -= dh;
            path.lineTo(x, y);
        }
        x -= Math.abs(dw);
        path.lineTo(x, y);
        while (y < startY - dh) {
            dw = -dw;
            x += dw;
            y += dh;
            path.lineTo(x, y);
        }
        path.lineTo(startX, startY);
        path.close();
        return path;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The IMS is notified first and every event returns true. Cancel only drops pending
        // auto-scroll and auto-commit, leaving stroke and drag state unchanged.
        MazecIms.getInstance().commitInputViewTouched();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchStart(event);
                break;

            case MotionEvent.ACTION_UP:
                onTouchEnd(event);
                break;

            case MotionEvent.ACTION_CANCEL:
                mNeedAutoScroll = false;
                mNeedAutoCommit = false;
                break;

            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
        }
        return true;
    }

    private void onTouchStart(MotionEvent event) {
        // Each press starts with no drag and no pressed candidate.
        mDragState = DRAG_STATE_NONE;
        mPressedCandidatesIndex = -1;
        float x = event.getX(), y = event.getY();
        mLastTouchPointX = x;
        mTouchBeganPointX = x;
        mLastTouchPointY = y;
        mTouchBeganPointY = y;
        MazecIms ims = MazecIms.getInstance();
        // A new touch postpones a pending auto-scroll or auto-commit. The runnable is removed but
        // its flag stays set, so the next stroke end can post it again.
        if (mAutoScrollEnabled && mNeedAutoScroll) {
            ims.getHandler().removeCallbacks(mAutoScroller);
        }
        if (mAutoCommitEnabled && mNeedAutoCommit) {
            ims.getHandler().removeCallbacks(mAutoCommitter);
        }
        if (y <= mScrollButtonHeight) {
        }
        mTouchScrollButton = false;

        // 不要な横スクロールを抑止する
        getParent().requestDisallowInterceptTouchEvent(true);

        // With strokes present the press may become a drag, so stroking is deferred: the start
        // point is recorded, but startStroking waits for a move past the allowance or for release.
        // With no strokes there is nothing to drag, so stroking starts at once.
        if (mViewData.hasStrokes()) {
            int n = mCandidateSelectors.size();
            int containsFlag;
            for (int i = 0; i < n; i++) {
                containsFlag = mCandidateSelectors.get(i).contains(x, y);
                if (containsFlag != HwrCandidateSelector.CONTAINS_NONE) {
                    // Only CONTAINS_LOWER schedules the long-press drag. Any other type returns at
                    // once, with no stroke and no timer. Later moves are then ignored because the
                    // index is >= 0.
                    mPressedCandidatesIndex = i;
                    mPressedCandidatesType = containsFlag;
                    // 種別2以外の領域は長押しドラッグの対象にしない
                    if (containsFlag != HwrCandidateSelector.CONTAINS_LOWER) {
                        return;
                    }
                    break;
                }
            }
            // A candidate press records no ink point.
            if (mPressedCandidatesIndex < 0) {
                mViewData.addStartPoint(x, y);
            }

            // The long-press timer is posted for plain presses and for lower-area candidate
            // presses.
            Handler mainHandler = ims.getHandler();
            mainHandler.postDelayed(mLongPressDetecter, mDragStartDuration);
            mDragState = DRAG_STATE_WAIT;
        } else {
            mViewData.addStartPoint(x, y);
            mViewData.startStroking();
        }
    }

    private void onTouchMove(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        // Repeated identical coordinates are ignored.
        if (x != mLastTouchPointX || y != mLastTouchPointY) {

            if (!mTouchScrollButton) {

                // In a drag, X is clamped and the preview translates by the distance from the drag
                // origin; Y only updates the last point.
                if (mDragState == DRAG_STATE_DRAG) {

                    if (x < mDragMinX) {
                        x = mDragMinX;
                    } else if (x > mDragMaxX) {
                        x = mDragMaxX;
                    }

                    mDragMatrix.reset();
                    mDragMatrix.setTranslate(x - mTouchBeganPointX, 0);
                    invalidate();
                    mLastTouchPointX = x;
                    mLastTouchPointY = y;
                } else {

                    // Moving more than mDragStartMoveLimit on either axis during the wait cancels
                    // the long press. A plain press then starts stroking and continues with this
                    // point, while a candidate press stops reacting to moves.
                    if (mDragState == DRAG_STATE_WAIT) {

                        if (Math.abs(mTouchBeganPointX - x) > mDragStartMoveLimit
                                || Math.abs(mTouchBeganPointY - y) > mDragStartMoveLimit) {
                            mDragState = DRAG_STATE_NONE;
                            MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);

                            if (mPressedCandidatesIndex >= 0) {
                                return;
                            }
                            mViewData.startStroking();
                        }
                    } else if (mPressedCandidatesIndex >= 0) {
                        return;
                    }
                    mViewData.addNextPoint(x, y);
                    mLastTouchPointX = x;
                    mLastTouchPointY = y;
                }
            }

        }
    }


    private void onTouchEnd(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        if (mTouchScrollButton && y <= mScrollButtonHeight) {
        }

        // After clamping, a drag shorter than DRAG_MOVE_THRESHOLD (4 px) changes nothing.
        // Otherwise a candidate drag shifts blocks from the pressed index, and a free drag inserts
        // space when moving right or deletes it when moving left. For example, start 200 and end
        // 260 inserts 60 px at 200, while end 150 deletes 50 px at 200.
        if (mDragState == DRAG_STATE_DRAG) {

            if (x < mDragMinX) {
                x = mDragMinX;
            } else if (x > mDragMaxX) {
                x = mDragMaxX;
            }

            if (Math.abs(x - mTouchBeganPointX) >= DRAG_MOVE_THRESHOLD) {
                if (mPressedCandidatesIndex >= 0) {
                    mViewData.shiftStrokes(x - mTouchBeganPointX, mPressedCandidatesIndex);
                } else if (mTouchBeganPointX < x) {
                    mViewData.insertSpace(mTouchBeganPointX, x - mTouchBeganPointX, mSplitStrokeMap);
                } else if (mTouchBeganPointX > x) {
                    mViewData.deleteSpace(mTouchBeganPointX, mTouchBeganPointX - x, mSplitStrokeMap);
                }
            }
            mDragMatrix.reset();
            mDragShiftTargets.clear();

            mNeedAutoScroll = false;
            mNeedAutoCommit = false;
            mDragState = DRAG_STATE_NONE;
            invalidate();

        } else {

            // A candidate release clicks only if it reports the same area type as the press, and
            // the click uses the press coordinates.
            if (mPressedCandidatesIndex >= 0) {
                // 候補領域が押された場合はストローク入力として扱わない
                if (mCandidateSelectors.get(mPressedCandidatesIndex).contains(x, y) == mPressedCandidatesType) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    mCandidateSelectors.get(mPressedCandidatesIndex).click(mTouchBeganPointX, mTouchBeganPointY);
                }
                // Only CONTAINS_LOWER presses scheduled a long-press timer.
                if (mPressedCandidatesType == HwrCandidateSelector.CONTAINS_LOWER) {
                    MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);
                }

                mNeedAutoScroll = false;
                mNeedAutoCommit = false;

                mDragState = DRAG_STATE_NONE;

            } else {

                // Released during the wait, the tap becomes a stroke from the recorded start point
                // to here.
                if (mDragState == DRAG_STATE_WAIT) {
                    mDragState = DRAG_STATE_NONE;
                    MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);
                    mViewData.startStroking();
                }

                mViewData.addEndPoint(x, y);
            }
        }
    }

    /**
     * 文字選択、挿入モード実行をタイマーで呼び出して実行するためのメソッドです。
     * 
     * アプリケーションから直接呼び出すものではありません。
     */
    protected void startDrag() {
        // Runs on the handler. If the press has ended or moved past the allowance, the state is no
        // longer WAIT and nothing happens.
        if (mDragState == DRAG_STATE_WAIT) {
            mDragState = DRAG_STATE_DRAG;
            // The start point recorded at touch-down is discarded, and the drag origin moves to
            // the finger position at the moment the timer fired.
            mViewData.cancelStroke();
            HwStrokes strokes = mViewData.getHwStrokes();
            mTouchBeganPointX = mLastTouchPointX;
            mTouchBeganPointY = mLastTouchPointY;

            mDragMatrix.reset();

            if (mPressedCandidatesIndex >= 0) {

                HwCandidates hwc;
                HwRecognitionResult rs = mViewData.getHwrResult();
                HwStrokes srcStrokes = rs.getCandidates(mPressedCandidatesIndex).getTargetStrokes();

                if (mIsHwrAndCnvMode) {
                    srcStrokes.boundsWithLineWidthType(StrokeConstants.LINEWIDTHTYPE_NORMAL, mWorkRect);
                } else {
                    mWorkRect = srcStrokes.innerBounds();
                }

                PointF p = srcStrokes.getLeftMostPoint();
                mTouchBeganPointY = p.y;
                // srcLeft must be read before mWorkRect is reused for the other bounds below.
                float srcLeft = mWorkRect.left;
                // mDragDiff is the finger's offset from the block's left edge; drawDragStrokes
                // subtracts it so the band is drawn at that edge.
                mDragDiff = mTouchBeganPointX - srcLeft;

                mDragShiftTargets.clear();

                // All blocks from the pressed index to the end move together.
                int n = rs.getCount();
                for (int i = mPressedCandidatesIndex; i < n; i++) {
                    mDragShiftTargets.addAll(rs.getCandidates(i).getTargetStrokes().getStrokes());
                }
                if (mIsHwrAndCnvMode) {
                    strokes.boundsWithLineWidthType(StrokeConstants.LINEWIDTHTYPE_NORMAL, mWorkRect);
                } else {
                    mWorkRect = strokes.innerBounds();
                }
                // Maximum X keeps all ink inside mMaxViewWidth, because the translation X minus
                // began can reach at most mMaxViewWidth minus the ink's right edge.
                mDragMaxX = mTouchBeganPointX + mMaxViewWidth - mWorkRect.right;

                // For the first block, minimum X equals mDragDiff, so the translation is at least
                // -srcLeft and the block cannot pass X 0. A later block stops at the previous
                // block's right edge: began 300, srcLeft 250 and previous right 200 give a minimum
                // of 250, a 50 px shift left. If the blocks overlap, the minimum is clamped to
                // began and no leftward move is allowed.
                if (mPressedCandidatesIndex == 0) {
                    mDragMinX = mDragDiff;
                } else {
                    hwc = rs.getCandidates(mPressedCandidatesIndex - 1);
                    HwStrokes preStrokes = hwc.getTargetStrokes();
                    if (mIsHwrAndCnvMode) {
                        preStrokes.boundsWithLineWidthType(StrokeConstants.LINEWIDTHTYPE_NORMAL, mWorkRect);
                    } else {
                        mWorkRect = preStrokes.innerBounds();
                    }
                    mDragMinX = mTouchBeganPointX - (srcLeft - mWorkRect.right);
                    if (mTouchBeganPointX < mDragMinX) {
                        mDragMinX = mTouchBeganPointX;
                    }
                }
            } else {

                // For a free drag, the strokes getRightStrokes picks for the touch X move. Below,
                // strokes near the touch point may be cut instead.
                HwStrokes.getRightStrokes(strokes, mTouchBeganPointX, mDragShiftTargets);

                if (!mStrokeSplitDisabled) {

                    mSplitStrokeMap.clear();

                    /*
                     * 打点に近いストロークを最近傍点で2分割し、打点の左右に分かれるものだけを
                     * 分割対象として登録する
                     */

                    int strokeCnt = strokes.strokeCount();
                    HwStroke st, st1, st2, stl, str;
                    HwStroke[] sts;
                    float cogx1, cogx2;
                    float distance;
                    PointF workPt = new PointF();

                    // Each stroke whose nearest point is within mDragStrokeSplitDistance is cut at
                    // the first vertex equal to that point, and that vertex ends up in both
                    // halves. If no vertex matches, points2 stays empty and the stroke stays
                    // whole. Negative distances are skipped.
                    for (int ii = 0; ii < strokeCnt; ii++) {

                        st = strokes.getStroke(ii);
                        distance =
                                st.nearestPointOfStroke(mTouchBeganPointX, mTouchBeganPointY,
                                        workPt);

                        if (distance >= 0 && distance < mDragStrokeSplitDistance) {
                            ArrayList<PointF> points1 = new ArrayList<PointF>(), points2 =
                                    new ArrayList<PointF>();
                            List<PointF> points = st.points();
                            int pntCnt = points.size();
                            PointF pt;
                            ArrayList<PointF> targetPoints = points1;
                            for (int jj = 0; jj < pntCnt; jj++) {
                                pt = points.get(jj);
                                targetPoints.add(pt);
                                if (workPt.x == pt.x && workPt.y == pt.y) {
                                    targetPoints = points2;
                                    targetPoints.add(pt);
                                }
                            }
                            // A half with fewer than two points drops the cut.
                            if (points1.size() <= 1 || points2.size() <= 1) {
                                continue;
                            }

                            /* 分割ストローク */
                            st1 = new HwStroke(st.color(), st.lineWidthType(), st.granularityType());
                            st2 = new HwStroke(st.color(), st.lineWidthType(), st.granularityType());

                            st1.setPoints(points1,
                                    StrokeDrawerFactory.getDrawer().pathForPoints(points1));
                            st2.setPoints(points2,
                                    StrokeDrawerFactory.getDrawer().pathForPoints(points2));

                            cogx1 = st1.xCenterOfGravity();
                            cogx2 = st2.xCenterOfGravity();

                            // The cut is kept only when the halves' centres of gravity fall on
                            // opposite sides of the touch X, and the left half is stored first.
                            if (cogx1 < mTouchBeganPointX) {
                                if (cogx2 < mTouchBeganPointX) {
                                    continue;
                                }
                                stl = st1;
                                str = st2;
                            } else {
                                if (cogx2 < mTouchBeganPointX) {
                                    stl = st2;
                                    str = st1;
                                } else {
                                    continue;
                                }
                            }

                            sts = new HwStroke[] {stl, str};

                            // The original leaves the shift set, because drawDragStrokes draws its
                            // right half moving and its left half in place.
                            mSplitStrokeMap.put(st, sts);
                            mDragShiftTargets.remove(st);
                        }
                    }
                }

                if (mIsHwrAndCnvMode) {
                    strokes.boundsWithLineWidthType(StrokeConstants.LINEWIDTHTYPE_NORMAL, mWorkRect);
                } else {
                    mWorkRect = strokes.innerBounds();
                }
                mDragMaxX = mTouchBeganPointX + mMaxViewWidth - mWorkRect.right;

                // A free drag can move the finger back to X 0, and its band is drawn right at the
                // finger.
                mDragMinX = 0;
                mDragDiff = 0;
            }
            invalidate();
        }
    }

    /**
     * 文字認識結果の候補ブロックがクリックされたときに候補ポップアップを表示します。
     * 
     * @param index 候補ブロックのインデックス
     */
    public void onCandidatesClicked(int index) {
        // Opens the popup centred on the block's ink in screen coordinates: the view's global left
        // plus the ink centre X minus the scroll offset, and the global top plus the ink centre Y.
        // A barrier view is shown while the popup is open, and dismissing applies the choice when
        // isOk reports true.
        HwRecognitionResult rs = mViewData.getHwrResult();
        if (rs != null) {
            // The index is kept for onSelectHwrCandidate, which reads it after dismissal.
            mPressedCandidatesIndex = index;
            int selectedFilter = MazecIms.getInstance().getPrefs().filter;
            Rect r = new Rect();
            getGlobalVisibleRect(r);
            RectF bounds = rs.getCandidates(index).getTargetStrokes().innerBounds();
            final MazecIms ctx = MazecIms.getInstance();
            mPopupCandis = new HwrCandidatesPopupWindow(ctx);
            mPopupCandis.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ((MazecView) ctx.getInputView()).showBarrierView(false);
                    if (mPopupCandis != null && mPopupCandis.isOk()) {
                        onSelectHwrCandidate();
                    }
                    mPopupCandis = null;
                }
            });
            ((MazecView) ctx.getInputView()).showBarrierView(true);
            mPopupCandis.popup(ctx.getInputView(), r.left + (bounds.left + bounds.right) / 2
                    - mScrollX, r.top + (bounds.top + bounds.bottom) / 2, mViewData
                    .getHwrResult(), index, selectedFilter, MazecConfig.DEFAULT_LANG);
        }
    }

    /**
     * Applies the popup choice to block mPressedCandidatesIndex. A string different from the
     * current top is selected and, if accepted, sent as a cloned letter selection, stored back
     * into the model and followed by a prediction for the new top string. Without a string, a null
     * alternative list deletes the block's strokes, while a list accepted by setActive is sent as
     * cloned blocks.
     */
    private void onSelectHwrCandidate() {

        if (mPopupCandis != null) {

            MazecIms.getInstance().commitInputViewTouched();

            HwRecognitionResult hwrResult = mViewData.getHwrResult();
            if (hwrResult != null) {

                int index = mPressedCandidatesIndex;
                if (index >= 0) {

                    String text = mPopupCandis.getSelectedString();
                    HwCandidates clickedCandis = hwrResult.getCandidates(index);

                    if (clickedCandis != null) {
                        if (text != null) {

                            // 最上位候補と異なる場合のみ
                            if (!clickedCandis.getMostProbableCandidate().text.equals(text)) {
                                // 候補確定
                                boolean isSelected = clickedCandis.selectCandidate(text);
                                //現在の候補のみを送信する
                                if (isSelected) {
                                    mViewController.sendMessage(
                                            MessageParam.MSG_HW_SET_CAND_LETTER_SELECTION,
                                            // 選択した結果のみを表す候補を作成
                                            clickedCandis.clone());
                                    mViewData.setHwrResult(hwrResult);
                                    String str = hwrResult.getTopCandidateString();
                                    // An empty top string sends no prediction request.
                                    if (str.length() > 0) {
                                        mViewController.sendMessage(
                                                MessageParam.MSG_CNV_PREDICT,
                                                str);
                                    }
                                }
                            }
                        } else {// 候補文字列が選ばれなかった場合
                            List<HwCandidates> altCandis = mPopupCandis.getAltCandidates();
                            if (altCandis == null) {

                                mViewData.deleteStrokeBlockByHwrCandidates(mPressedCandidatesIndex);

                            }
                            else if (hwrResult.setActive(altCandis)) {
                                int n = altCandis.size();
                                ArrayList<HwCandidates> paramList =
                                        new ArrayList<HwCandidates>(n);
                                for (int i = 0; i < n; i++) {
                                    paramList.add(altCandis.get(i).clone());
                                }
                                mViewController
                                        .sendMessage(
                                                MessageParam.MSG_HW_SET_CAND_BLOCK_SELECTION,
                                                // 選択した結果のみを表す候補を作成
                                                paramList);
                                mViewData.setHwrResult(hwrResult);
                                String str = hwrResult.getTopCandidateString();
                                if (str.length() > 0) {
                                    mViewController.sendMessage(
                                            MessageParam.MSG_CNV_PREDICT, str);
                                }
                            }
                        }
                    }

                    // The pressed index is reset once the choice is handled.
                    mPressedCandidatesIndex = -1;
                }

            }
        }
    }

    /**
     * A null text means the popup is wanted, and the block index is found by identity; nothing
     * happens if cand is not in the list. Otherwise a string different from the top is selected,
     * and on success the selection is sent, the selector colours are recomputed for the filter,
     * the visible window is redrawn, and a prediction is requested.
     */
    private void onClickSelector(HwCandidates cand, String text) {
        HwRecognitionResult rs = mViewData.getHwrResult();
        if (rs != null) {

            List<HwCandidates> candList = rs.getCandidatesList();

            if (text == null) {
                int n = candList.size();
                for (int i = 0; i < n; i++) {
                    if (candList.get(i) == cand) {
                        onCandidatesClicked(i);
                        break;
                    }
                }
            } else if (!cand.getMostProbableCandidate().text.equals(text)) {

                // 候補確定
                boolean isSelected = cand.selectCandidate(text);

                if (isSelected) {
                    // ユーザーが明示的に選んだ候補のみを送信する
                    mViewController.sendMessage(MessageParam.MSG_HW_SET_CAND_LETTER_SELECTION,
                            cand.clone()); // 選択した結果のみを表す候補を作成

                    rs = mViewData.getHwrResult();
                    int selectedFilter = MazecIms.getInstance().getPrefs().filter;
                    HwrCandidateSelector.updateCandColors(candList, selectedFilter,
                            mCandidateSelectors);
                    HwrCandidateSelector.invalidate(this, mScrollX, mScrollX + mInitWidth,
                            mCurrentHeight);

                    String str = rs.getTopCandidateString();
                    if (str.length() > 0) {
                        mViewController.sendMessage(MessageParam.MSG_CNV_PREDICT,
                                str);
                    }
                }
            }
        }
    }


    /**
     * The base line is solid and the top line dashed. The path effect is removed afterwards
     * because mPaintForBk is shared.
     */
    private void drawGuidelines(Canvas canvas) {
        mPaintForBk.setColor(mGuidelineColor);
        canvas.drawLine(0, mCurrentBase, mCurrentWidth, mCurrentBase, mPaintForBk);
        mPaintForBk.setPathEffect(mDashPathEffect);
        canvas.drawLine(0, mCurrentTop, mCurrentWidth, mCurrentTop, mPaintForBk);
        mPaintForBk.setPathEffect(null);
    }

    /**
     * Resizes so that mDemandRestWidth of free space follows the rightmost ink, clamped between
     * mInitWidth and mMaxViewWidth; beyond the maximum the width still covers the ink. A viewport
     * of 480 (demand 384) with ink ending at 600.3 gives right edge 601, rest -121, and a new
     * width of 985. Layout is requested only when the width actually changes.
     */
    private void updateViewWidth() {

        HwStrokes strokes = mViewData.getHwStrokes();
        if (mIsHwrAndCnvMode) {
            strokes.boundsWithLineWidthType(StrokeConstants.LINEWIDTHTYPE_NORMAL, mWorkRect);
        } else {
            mWorkRect = strokes.innerBounds();
        }
        int rightEdge = (int) (mWorkRect.right) + 1;
        int newWidth;

        int rest = mCurrentWidth - rightEdge;

        if (rest != mDemandRestWidth) {

            newWidth = rightEdge + mDemandRestWidth;
            if (newWidth > mMaxViewWidth) {
                newWidth = Math.max(mMaxViewWidth, rightEdge);
            } else if (newWidth < mInitWidth) {
                newWidth = mInitWidth;
            }

            if (mCurrentWidth != newWidth) {
                mCurrentWidth = newWidth;
                requestLayout();
            }
        }
    }

    /**
     * Model callbacks that keep the view in step with stroke changes: they clear or refresh
     * selectors, invalidate the affected area, and resize the view or schedule delayed work.
     */
    private class HwStrokeListenerImpl extends HwStrokeAdapter {

        RectF mPendingRect = new RectF();
        long mLastStrokeTime = 0;

        public HwStrokeListenerImpl() {}

        @Override
        public void notifyCleared() {
            clear();
            invalidate();
        }

        @Override
        public void notifyStrokeUpdated() {
            // Any stroke update invalidates the current selector layout.
            mCandidateSelectors.clear();
            invalidate();
            updateViewWidth();
        }

        @Override
        public void notifyStrokePrepared() {
            // Redraws the visible window only when selectors are showing.
            if (mCandidateSelectors.size() > 0) {
                HwrCandidateSelector.invalidate(HandWritingView.this, mScrollX, mScrollX
                        + mInitWidth, mCurrentHeight);
            }
        }

        @Override
        public void notifyStrokeStarted() {

            // 変換要求をキャンセル
            mViewController.cancelConvert();
            // 認識要求をキャンセル
            mViewController.cancelHwRecognitionRequest();

            // A pending candidate refresh and width growth are dropped while a new stroke is being
            // written.
            Handler mainHandler = MazecIms.getInstance().getHandler();
            mainHandler.removeCallbacks(mHwResultReflecter);
            mainHandler.removeCallbacks(mViewWidthEnhancer);

            // 候補リスト削除
            if (mCandidateSelectors.size() > 0) {
                mCandidateSelectors.clear();
            }

            // Invalidates the new stroke's bounds grown by its line width, plus one pixel on the
            // right and bottom for truncation. It also invalidates the word-spacing box, which
            // onDraw omits while drawing.
            HwStroke curStroke = mViewData.getCurrentStroke();
            if (curStroke != null) {
                RectF dr = curStroke.bounds();
                if (dr != null) {
                    float lw;
                    if (mIsHwrAndCnvMode) {
                        lw = mLineWidth;
                    } else {
                        lw = mViewData.getHwStrokes().lineWidthOfType(curStroke.lineWidthType());
                    }
                    invalidate((int) (dr.left - lw), (int) (dr.top - lw), (int) (dr.right + lw) + 1,
                            (int) (dr.bottom + lw) + 1);
                }
            }
            if (mWordspacingRect != null) {
                invalidate((int) mWordspacingRect.left, (int) mWordspacingRect.top,
                        (int) (mWordspacingRect.right) + 1, (int) (mWordspacingRect.bottom) + 1);
            }
        }

        @Override
        public void notifyStroking(RectF dr) {
            // Empty rectangles are ignored. In stroke mode with no current stroke, the line width
            // used is 0.
            if (!dr.isEmpty()) {
                float lw = 0;
                if (mIsHwrAndCnvMode) {
                    lw = mLineWidth;
                } else {
                    if (mViewData.getCurrentStroke() != null)
                        lw = mViewData.getHwStrokes().lineWidthOfType(
                                mViewData.getCurrentStroke().lineWidthType());
                }
                invalidate((int) (dr.left - lw), (int) (dr.top - lw), (int) (dr.right + lw) + 1,
                        (int) (dr.bottom + lw) + 1);
            }
        }

        @Override
        public void notifyStrokeEnded(HwStroke stroke, RectF dr) {

            HwStrokes strokes = mViewData.getHwStrokes();
            MazecIms ims = MazecIms.getInstance();
            Handler mainHandler = ims.getHandler();
            mainHandler.removeCallbacks(mHwResultReflecter);

            float lw;
            if (mIsHwrAndCnvMode) {
                lw = mLineWidth;
            } else {
                lw = strokes.lineWidthOfType(stroke.lineWidthType());
            }

            invalidate((int) (dr.left - lw), (int) (dr.top - lw), (int) (dr.right + lw) + 1,
                    (int) (dr.bottom + lw) + 1);

            // Auto-commit applies only in stroke mode with auto-commit enabled.
            boolean needAutoCommit = false;
            if (!mIsHwrAndCnvMode) {
                if (mAutoCommitEnabled) {

                    needAutoCommit = true;

                }
            }

            // If the commit fires no later than a scroll would, no scroll is scheduled. Otherwise,
            // while the window end is short of mMaxViewWidth, a pending scroll is posted again,
            // and ink reaching into the right-edge strip widens the view now and schedules a
            // scroll. Scroll 0, viewport 480 and strip 108 put the strip at 372, so ink ending at
            // 400 triggers it.
            if (mAutoScrollEnabled) {

                if (needAutoCommit && mAutoCommitDelay <= mAutoScrollDelay) {

                    mainHandler.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
                    mNeedAutoScroll = false;
                }
                else if (mScrollX + mInitWidth < mMaxViewWidth) {

                    if (mNeedAutoScroll) {
                        updateViewWidth();
                        mainHandler.postDelayed(mAutoScroller, mAutoScrollDelay);
                    } else {

                        stroke.boundsWithLineWidth(lw, mWorkRect);

                        int autoScrollAreaLeft = mScrollX + mInitWidth - mAutoScrollAreaWidth;
                        if (autoScrollAreaLeft < mWorkRect.right) {

                            updateViewWidth();
                            mainHandler.removeCallbacks(mAutoScroller);
                            mainHandler.postDelayed(mAutoScroller, mAutoScrollDelay);
                            mNeedAutoScroll = true;
                        } else {
                            mainHandler.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
                        }
                    }
                }
            } else {
                mainHandler.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
            }

            // With a scroll pending, mAutoScroller posts the commit after scrolling; otherwise the
            // commit is posted here.
            if (needAutoCommit) {

                if (!mNeedAutoScroll) {
                    mainHandler.postDelayed(mAutoCommitter, mAutoCommitDelay);
                }
                mNeedAutoCommit = true;
            }

            // Redraws from the stroke's right edge to the view's right edge under the base line,
            // where the word-spacing box reappears.
            if (mWordspacingRect != null) {
                invalidate((int) dr.right, (int) (mCurrentBase), mCurrentWidth, (int) (mCurrentBase
                        + mWordspacingLineWidth * 2) + 1);
            }
        }

        @Override
        public void notifyStrokeDeleted(HwStroke deletedStroke) {
            // Deleting a stroke or a block drops the selectors and may shrink the view.
            mCandidateSelectors.clear();
            updateViewWidth();
            invalidate();
        }

        @Override
        public void notifyStrokeBlockDeleted(HwStrokes ss) {
            mCandidateSelectors.clear();
            updateViewWidth();
            invalidate();
        }

        @Override
        public void notifyRefStrokeUpdated(boolean isShifted) {
            // Only a shift of the reference strokes changes the width and the selector layout.
            if (isShifted) {
                updateViewWidth();
                mCandidateSelectors.clear();
            }
            invalidate();
        }

        @Override
        public void notifyHwrResultUpdated() {

            // A new result refreshes visible selectors at once, but waits 500 ms before first
            // showing them; each further result restarts that wait.
            Handler mainHandler = MazecIms.getInstance().getHandler();
            mainHandler.removeCallbacks(mHwResultReflecter);
            if (mCandidateSelectors.size() > 0) {
                mainHandler.post(mHwResultReflecter);
            } else {
                mainHandler.postDelayed(mHwResultReflecter, DELAY_HWR_RESULT_REFLECT);
            }
        }
    }

    // ====================================
    // OnBackListener
    // ------------------------------------
    /*
     * (非 Javadoc)
     * 
     * @see com.velrelor.mazec.MazecIms.OnBackListener#onBackPressed()
     */
    @Override
    public boolean onBackPressed() {
        // Consumes Back only while the candidate popup is showing. Dismissing it runs the dismiss
        // listener, which may apply a confirmed choice.
        if (mPopupCandis != null && mPopupCandis.isShowing()) {

            MazecIms ctx = MazecIms.getInstance();
            ((MazecView) ctx.getInputView()).showBarrierView(false);
            mPopupCandis.dismiss();
            return true;
        } else {
            return false;
        }
    }

    // ====================================
    // ViewEventListener
    // ------------------------------------
    /*
     * (非 Javadoc)
     * 
     * @see com.velrelor.mazec.util.ViewEventListener#onEvent(int,
     * java.lang.Object)
     */
    @Override
    public void onEvent(int evtId, Object param) {
        // Events 1 to 3 run starting, replacing and closing, and events 4 and 6 cancel pending
        // auto-scroll and auto-commit.
        switch (evtId) {
            case 1:
                starting();
                break;

            case 2:
                replacing();
                break;

            case 3:
                closing();
                break;

            case 4:
                mNeedAutoScroll = false;
                mNeedAutoCommit = false;
                break;

            case 6: // 入力モード変更
                mNeedAutoScroll = false;
                mNeedAutoCommit = false;
                // param is an Integer for event 6 and a Boolean for event 7.
                mIsHwrAndCnvMode = ((Integer) param).intValue() == MazecIms.INPUT_MODE_TEXT;
                mCandidateSelectors.clear();
                // While re-editing, the re-edit background is kept.
                if (!MazecIms.getInstance().isInReedit()) {
                    mBkColor = mIsHwrAndCnvMode ? mBkColorText : mBkColorStroke;
                    setBackgroundColor(mBkColor);
                }

                invalidate();
                break;

            case 7: // 再編集状態変更

                boolean reediting = ((Boolean) param).booleanValue();
                mBkColor =
                        reediting ? mBkColorReedit : mIsHwrAndCnvMode ? mBkColorText
                                : mBkColorStroke;
                setBackgroundColor(mBkColor);
                invalidate();
                break;
        }
    }
}
