/*
 * Lays out, draws and hit-tests the candidate row and the show-all button that sit over each
 * recognized stroke group. The static calcSelectorPositions builds one selector per HwCandidates,
 * in list order. It sizes each row from measured text and the stroke bounds, then moves
 * overlapping rows onto two staggered lines. The static draw, updateCandColors and invalidate then
 * work on that list. Row and button rectangles belong to each instance, while bitmaps, sizes and
 * the row and language flags are static and shared by all instances. calcSelectorPositions must
 * run before drawing so the current font-size ratio takes effect.
 */
package com.velrelor.mazec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.velrelor.common.BuildOption;
import com.velrelor.graphics.Color;
import com.velrelor.graphics.RectF;
import com.velrelor.mazec.MazecConfig;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.recognizer.HwCandidates;

import java.util.List;

public class HwrCandidateSelector
{
	/** いずれも含まない. */
	public static final int CONTAINS_NONE	= 0;
	
	/** 横フリック候補群を含む. */
	public static final int CONTAINS_UPPER	= 1;
	
	/** 全候補表示ボタンを含む. */
	public static final int CONTAINS_LOWER	= 2;
	
	/** 横フリック候補を有効にする／しない. */
	private static boolean mEnableUpperPart		= false;
	
	/** 言語設定. */
	private static String mLang = MazecConfig.DEFAULT_LANG;
	
	/** 全候補表示ボタンのクリック判定領域のデフォルトサイズ倍率. */
	private static int	CLICK_SENSITIVITY	= 5;
	
	/**
	 * Candidate group this selector shows, and its position in the list given to
	 * calcSelectorPositions.
	 */
	private HwCandidates mHwCandidates	= null;
	private int mCandIndex				= -1;
	/**
	 * Shown texts and box colors. They are allocated with at least mCount slots and may be longer,
	 * so loops use mCount rather than length.
	 */
	private String[] mTexts				= null;
	private int[] mColors				= null;
	private int mCount					= 0;
	/**
	 * Width of one candidate box without its trailing gap; the box pitch is mUnitSize +
	 * mRectPadding.
	 */
	private int mUnitSize				= 0;
	/**
	 * Candidate row rectangle in view coordinates; right and bottom are exclusive in hit tests.
	 */
	private float mLeft					= 0;
	private float mTop					= 0;
	private float mRight				= 0;
	private float mBottom				= 0;
	/**
	 * Show-all button rectangle, sized to the button bitmap.
	 */
	private float mButtonLeft			= 0;
	private float mButtonTop			= 0;
	private float mButtonRight			= 0;
	private float mButtonBottom			= 0;
	
	/** 残りの候補があることを示す画像. */
	private static Bitmap mImgRestHwrCandidates = null;
	
	/** 全候補データ表示ボタンの画像のうち、ボタン自体の画像. */
	private static Bitmap mImgAllHwrCandidates	= null;
	/**
	 * Size of the image drawn after the last box when some candidates are not shown.
	 */
	private static int mRestImgWidth = 0;
	private static int mRestImgHeight = 0;
	/** 全候補データ表示ボタンの画像のうち、ボタン自体の画像の幅. */
	private static int mAllImgWidth = 0;
	/** 全候補データ表示ボタンの画像のうち、ボタン自体の画像の高さ. */
	private static int mAllImgHeight = 0;
	private static int mShadowColor = Color.rgb(0x88, 0x88, 0x88);
	/**
	 * Set in the static block, then replaced by scaled values in calcSelectorPositions, which also
	 * changes mRectSize.
	 */
	private static float mTextSize;
	private static int mRectSize;
	private static int mRectPadding;
	/**
	 * One third of the button bitmap width. For the row it widens the hit area only vertically;
	 * for the button it widens all four sides.
	 */
	private static float mClickSensitivity;
	
	/** クリック時に呼び出されるリスナー. */
	private OnClickListener	mOnClickListener = null;
	
	/**
	 * クリック時に呼び出されるリスナー.
	 */
	public interface OnClickListener
	{
		/**
		 * クリック時に呼び出される.
		 * @param candidates クリックされた変換候補群
		 * @param element クリックされた候補文字列、全候補表示ボタンがクリックされた場合はnull
		 */
		abstract void onClick(HwCandidates candidates, String element);
	};
	
	/**
	 * Runs on class load and reads resources through MazecIms.getInstance(), so the service
	 * instance must exist before this class is first used.
	 */
	static
	{
		BitmapFactory.Options op = null;
		// op stays null on other builds, so the decode uses the default density scaling; this
		// build option turns scaling off for the button bitmap only.
		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG)
		{
			op = new BitmapFactory.Options( );
			op.inScaled = false;
		}
		
		Resources r = MazecIms.getInstance( ).getResources( );
		mImgRestHwrCandidates = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.next_candidates_n") );
		mRestImgWidth  = mImgRestHwrCandidates.getWidth( );
		mRestImgHeight = mImgRestHwrCandidates.getHeight( );
		mImgAllHwrCandidates = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.show_all_hwr_candidates"), op );
		mAllImgWidth  = mImgAllHwrCandidates.getWidth( );
		mAllImgHeight = mImgAllHwrCandidates.getHeight( );
		mTextSize		= r.getDimension(RHelper.getResource("dimen.hwr_list_text_size"));
		mRectSize		= r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_size"));
		mRectPadding	= r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_padding"));
		// Worked example: a 60 px wide button bitmap gives a 20 px margin around hit areas.
		mClickSensitivity = (float)mAllImgWidth / 3;
	}
	
	/**
	 * 横フリック候補群の有効・無効を設定する.
	 * @param enabled 有効にする場合はtrue、無効にする場合はfalse
	 */
	public static void enableUpperPart(boolean enabled) {
		mEnableUpperPart = enabled;
	}
	
	/**
	 * 言語設定を反映する.
	 * @param lang 言語設定
	 */
	public static void setLang(String lang) {
		mLang = lang;
	}
	
	/**
	 * 横フリック候補が有効なら真.
	 * @return 横フリック候補が有効なら真
	 */
	public static boolean enableUpperPart() {
		return mEnableUpperPart;
	}
	
	/**
	 * Rectangles stay at zero until initUpperPart and initLowerPart are called.
	 */
	public HwrCandidateSelector(HwCandidates cand, int candIndex)
	{
		mHwCandidates = cand;
		mCandIndex = candIndex;
	}
	
	/**
	 * xyが、自身の横フリック候補または全候補表示ボタンを含む場合、そのフラグを返す.
	 * @param x X-座標
	 * @param y Y-座標
	 * @return 自身の横フリック候補または全候補表示ボタンを含む場合、そのフラグ
	 */
	public int contains(float x, float y)
	{
		// The row is tested first, so a point inside both areas reports CONTAINS_UPPER. When the
		// row is disabled, only the button can match.
		return 
		( mEnableUpperPart
		&& mLeft <= x && mTop	- mClickSensitivity <= y
		   && x < mRight && y < mBottom	 + mClickSensitivity
		) ? CONTAINS_UPPER
		:	( mButtonLeft	 - mClickSensitivity <= x && mButtonTop    - mClickSensitivity <= y
			  && x < mButtonRight + mClickSensitivity && y < mButtonBottom + mClickSensitivity
			) ? CONTAINS_LOWER : CONTAINS_NONE;
	}
	
	/**
	 * 自身の横フリック候補群に対応する、HwRecognitionResult内でのインデックスを返す.
	 * @return 自身の横フリック候補群に対応する、HwRecognitionResult内でのインデックス.
	 */
	public int getCandidatesIndex() {
		return mCandIndex;
	}
	
	/**
	 * 自身の横フリック候補群を初期化する.
	 * @param n 表示可能な数
	 * @param unitSize 個々の横フリックボタンのサイズ
	 * @param left 左端
	 * @param top 上端
	 * @param right 右端
	 * @param bottom 下端
	 * @param prevCat カテゴリ
	 * @param selectedFilter フィルタ
	 */
	public void initUpperPart(int n, int unitSize, float left, float top, float right, float bottom, int prevCat, int selectedFilter) {
		// The arrays are reallocated only when n grows. For example, n going from 5 to 3 keeps
		// arrays of length 5 with mCount 3.
		if (mCount != n) {
			if (mCount<n) {
				mTexts = new String[n];
				mColors = new int[n];
			}
			mCount = n;
		}
		mUnitSize = unitSize;
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;

		final String mptext = mHwCandidates.getMostProbableCandidate().text;
		boolean hasMostProbable = false;
		// Takes the first mCount candidates in order, so the group must hold at least n entries.
		for (int i = 0, nCands = mCount; i < nCands; ++i) {
			final String text = mHwCandidates.getCandidateAt(i).text;
			mTexts[i] = text;
			if (mptext.equals(text)) hasMostProbable = true;
		}
		// 第一候補が表示対象に含まれない場合は末尾に置く
		if (hasMostProbable==false && n>0) mTexts[n-1] = mptext;

		updateCandColors(prevCat, selectedFilter);
	}
	
	/**
	 * 自身の全候補表示ボタンを初期化する.
	 * @param h ビューの高さ
	 * @param left 左端
	 * @param top 上端
	 * @param right 右端
	 * @param bottom 下端
	 */
	public void initLowerPart(float h, float left, float top, float right, float bottom) {
		// Centers the button horizontally over the stroke bounds. Example: left 100, right 300,
		// width 40 gives left 180.
		mButtonLeft   = (right - left - mAllImgWidth) / 2f + left;
		// Puts the button 7/6 of its height above the view bottom, which leaves a gap of 1/6
		// height below it. Example: h 800, height 60 gives top 730 and bottom 790.
		mButtonTop	  = h - mAllImgHeight * 7 / 6;
		mButtonRight  = mButtonLeft + mAllImgWidth;
		mButtonBottom = mButtonTop	+ mAllImgHeight;
	}
	
	
	/**
	 * 自身の変換候補に対応する色を設定する.
	 * @param prevCat カテゴリ
	 * @param selectedFilter フィルタ
	 */
	public void updateCandColors(int prevCat, int selectedFilter) {
		// With the row disabled, colors are never computed and mColors may remain null.
		if (mEnableUpperPart) {
			final int n = mCount;
			for (int i=0; i<n; ++i) {
				final String text = mTexts[i];
				mColors[i] = HwrCandidatesView.getBkColor(text, selectedFilter, prevCat, mLang);
			}
		}
	}
	
	/**
	 * canvas上に、自身の表す候補群を描画する.
	 * @param canvas Canvas
	 * @param paint Paint
	 */
	public void draw(Canvas canvas, Paint paint)
	{
		if ( mHwCandidates != null )
		{
			final Rect clipRect = canvas.getClipBounds( );
			
			// The +1 makes up for truncating float edges, so a clip touching the last pixel still
			// counts as overlapping.
			if (mEnableUpperPart && clipRect.intersects( (int) mLeft, (int) mTop, (int) mRight + 1, (int) mBottom + 1))
			{
				final int
					n        = mCount,
					rectHeight = mRectSize,
					rectWidth = mUnitSize,
					padding		 = mRectPadding;
				
				final String mptext = mHwCandidates.getMostProbableCandidate( ).text;
				
				final Paint.FontMetrics fm = paint.getFontMetrics( );
				// Baseline that centers the text vertically in the box; ascent is negative, so
				// subtracting the average moves the baseline down.
				final float orgY =  mTop + rectHeight / 2f - ( fm.ascent + fm.descent ) / 2f;
				float x = mLeft;
				for (int i = 0; i < n; ++i)
				{
					paint.setColor(mColors[i]);
					// The shadow applies to the box only and is cleared before the text is drawn.
					paint.setShadowLayer( 2, 2, 2, mShadowColor );
					canvas.drawRect(x, mTop, x + rectWidth, rectHeight + mTop, paint);
					paint.clearShadowLayer( );
					
					final String text = mTexts[i];
					// The most probable candidate gets the selected text color wherever it appears
					// in the row.
					paint.setColor( mptext.equals( text ) ? HwrCandidatesView.colorSelectedCandidate : HwrCandidatesView.colorUnselectedCandidate );

					final float orgX = x + rectWidth / 2f;
					canvas.drawText(text, 0, text.length( ), orgX, orgY, paint);
					x += rectWidth + padding;
				}
				
				// When some candidates are hidden, x already points past the last box, and the
				// rest image is bottom-aligned with the boxes there.
				if ( mCount < mHwCandidates.getCount( ) )
					canvas.drawBitmap(mImgRestHwrCandidates, (int) x, (int) mTop + rectHeight - mRestImgHeight, null );
			}
			
			if ( clipRect.intersects( (int) mButtonLeft, (int) mButtonTop, (int) mButtonRight + 1, (int) mButtonBottom + 1 ) )
			{
				// A translate matrix keeps the fractional position; the other path truncates to
				// whole pixels.
				if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
					Matrix matrix = new Matrix( );
					matrix.setTranslate(mButtonLeft, mButtonTop);
					canvas.drawBitmap(mImgAllHwrCandidates, matrix, null );
				}
				else
				{
					canvas.drawBitmap(mImgAllHwrCandidates, (int) mButtonLeft, (int) mButtonTop, null );
				}
			}
		}
	}
	
	/**
	 * クリック時に呼び出すリスナーを設定する.
	 * @param listener リスナー
	 */
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}
	
	/**
	 * 画面上のxyをクリックした、という情報を自身に知らせる.
	 * @param x X-座標
	 * @param y Y-座標
	 */
	public void click(float x, float y)
	{
		if (contains(x, y) != CONTAINS_NONE)
		{
			// Repeats the row test from contains, so the row again takes precedence over the
			// button.
			if
			( mEnableUpperPart
			  && mLeft <= x && mTop	 - mClickSensitivity <= y
			  && x < mRight && y < mBottom + mClickSensitivity
			)
			{
				if (mOnClickListener != null)
				{
					// Box index is the offset divided by the box pitch. Example: mLeft 100, unit
					// 50, padding 6, x 220 gives 120/56 = 2, the third box.
					final int index = (int)((x-mLeft)/(float)(mUnitSize+mRectPadding));
					// An index past the array end, for a tap on the rest image, for example, is
					// passed as null, which the listener treats as a show-all request.
					final String element = index < mTexts.length ? mTexts[index] : null;
					mOnClickListener.onClick(mHwCandidates, element);
				}
			}
			else if
				( mButtonLeft   - mClickSensitivity <= x &&	mButtonTop	 - mClickSensitivity <= y
				  && x < mButtonRight  + mClickSensitivity && y < mButtonBottom + mClickSensitivity
				)
			{
				if ( mOnClickListener != null )
					mOnClickListener.onClick( mHwCandidates, null );
			}
		}
	}
	
	/**
	 * 各ストローク群の上部に、ストロークに重ならないように変換候補を提示するための、
	 * 各変換候補群の表示位置を計算した、HwrCandidateSelectorの、
	 * 表示開始時の状態(クリック位置設定など)を生成しselectorsに追加する.
	 * @param candList 変換候補群
	 * @param filter フィルタ
	 * @param canvasHeight ビューの高さ
	 * @param listener クリック時に呼び出されるリスナー
	 * @param selectors 生成したHwrCandidateSelectorを格納する
	 * @param paint Paint
	 */
	public static void calcSelectorPositions
		(// 入力引数
		 List<HwCandidates> candList,
		 int filter,
		 float canvasHeight,
		 OnClickListener listener,
		 // 出力引数
		 List<HwrCandidateSelector> selectors,
		 Paint paint)
	{
		// The preference ratio scales the text size and box height but not mRectPadding; any ratio
		// other than 1.0 selects a different rest image.
		final double ratio = MazecIms.getInstance().getPrefs().convResultFontSize;
		Resources r = MazecIms.getInstance().getResources();
		mTextSize = (int) (r.getDimension(RHelper.getResource("dimen.hwr_list_text_size")) * ratio);
		paint.setTextSize(mTextSize);
		mRectSize = (int) (r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_size")) * ratio);
		mImgRestHwrCandidates = BitmapFactory.decodeResource(
				r,RHelper.getResource(1.0 == ratio ? "drawable.next_candidates_n" : "drawable.candidate_list_n" ) );
		mRestImgWidth  = mImgRestHwrCandidates.getWidth( );
		mRestImgHeight = mImgRestHwrCandidates.getHeight( );

		// With the row disabled, only the button positions are computed and no text is measured.
		if (!mEnableUpperPart) {
			calcSelectorPositionsLowerOnly(candList, filter,
										   canvasHeight, listener,
										   selectors);
			return;
		}
		
		selectors.clear();

		final int
			sz = mRectSize,
			padding   = mRectPadding;
		
		// top0 (one third of a box height) is the default row top. left0 (0) and top2 (box height
		// + 2) are the tops of the two staggered lines used when rows overlap.
		float
			top0  = (float)sz/3f,
			left0 = 0,
			top2  = left0 + (float)sz + 2f;

		// categories[i-1] is passed as the previous category of group i; group 0 gets -1.
		int[] categories = HwrCandidatesView.getCategory(candList, filter, mLang);
		final int nCandss = candList.size();
		for (int i = 0; i < nCandss; ++i) {
			HwCandidates candidates = candList.get(i);
			final int candCnt = candidates.getCount();
			// Unit is at least sz; multi-character texts widen it to the widest text plus padding
			// on both sides. Example: sz 40, padding 4, text 70 gives 78, then 82 after the gap is
			// added.
			int unit = sz;
			for (int ii = 0; ii < candCnt; ++ii) {
				final String text = candidates.getCandidateAt(ii).text;
				final int len = text.length();
				if (len > 1) {
					final int w = (int)Math.ceil(paint.measureText( text, 0, len )) + padding * 2;
					if (w > unit) unit = w;
				}
			}
			unit += padding;

			RectF rect = candidates.getTargetStrokes().innerBounds();
			RectF rRect = null;
			if (i < nCandss - 1) rRect = candList.get(i+1).getTargetStrokes().innerBounds();
			// The usable right edge is the group's own right edge, pulled in to the next group's
			// left edge when the two overlap.
			float rBounds = rect.right;
			if (i < nCandss - 1 && rRect.left < rBounds) rBounds = rRect.left;

			// Fits up to 8 boxes. If not all of them fit, the count is recomputed with room kept
			// for the rest image. Example: 300 px, unit 82, 10 candidates gives 3 either way.
			int dispCnt = Math.min((int)(rBounds-rect.left) / unit, 8);
			if (dispCnt < candCnt) dispCnt =
				Math.min((int)(rBounds-rect.left - mRestImgWidth - padding) / unit, 8);
			else dispCnt = candCnt;

			// When fewer than two boxes fit, it retries with the group's own width. It then allows
			// two boxes for the last group, or when two fit before the usable edge; otherwise it
			// allows one. The result is never more than the candidate count.
			if (dispCnt < 2 && dispCnt < candCnt) {
				dispCnt = Math.min((int)(rect.width()) / unit, 8);
				if (dispCnt < candCnt) dispCnt =
					Math.min((int)(rect.width() - mRestImgWidth - padding) / unit, 8);
				if (dispCnt < 2)
					dispCnt =
						((i == nCandss - 1 || (int)(rBounds-rect.left - mRestImgWidth - padding) / unit >= 2)) ? 2 : 1;
				if (candCnt < dispCnt) dispCnt = candCnt;
			}
			// Row width is the box pitches plus, when some candidates are hidden, the rest image
			// and a gap.
			float needWidth = dispCnt * unit;
			if (dispCnt < candCnt) needWidth += mRestImgWidth+padding;

			HwrCandidateSelector selector = new HwrCandidateSelector(candidates, i);
			// Passing unit - padding as the box width makes the pitch in draw and click equal to
			// unit.
			selector.initUpperPart(dispCnt, unit-padding,
								   rect.left, top0,
								   rect.left+needWidth, top0+sz,
								   (i == 0) ? -1 : categories[i-1],
								   filter);
			selector.initLowerPart(canvasHeight, rect.left, rect.top, rect.right, rect.bottom);

			// Centers a row narrower than its strokes. Example: row 164, strokes 300 gives a shift
			// of 68.
			float w1=selector.mRight - selector.mLeft, w2=rect.width();
			if (w1 < w2) {
				final float delta = (w2-w1)/2;
				selector.mLeft  += delta;
				selector.mRight += delta;
			}

			selector.setOnClickListener(listener);
			selectors.add(selector);
		}
		
		// 横フリック候補の座標決め
		float
			left1 = 0,
			left2 = 0;
		// left1 and left2 track where the top line (left0) and the second line (top2) are already
		// filled. A row starting past both stays at top0 unless it overlaps the next row; in that
		// case it moves to the top line.
		for (int i = 0; i < nCandss; ++i) {
			HwrCandidateSelector selector = selectors.get(i);
			if (left1 <= selector.mLeft && left2 <= selector.mLeft) {
				if (i < nCandss - 1) {
					HwrCandidateSelector selector_r = selectors.get(i + 1);
					if (selector.mRight <= selector_r.mLeft) {
						if (left1 < selector.mRight) left1 = selector.mRight;
						if (left2 < selector.mRight) left2 = selector.mRight;
					}
					else {
						selector.mTop = left0;
						selector.mBottom = left0 + sz;
						if (left1 < selector.mRight) left1 = selector.mRight;
					}
				}
				continue;
			}

			// An overlapped row goes to whichever staggered line ends further left, moving right
			// past that line's end if needed, and then extends that line's end.
			if (left1 < left2) {
				selector.mTop = left0;
				selector.mBottom = left0 + sz;
				if (selector.mLeft < left1) {
					selector.mRight += left1 - selector.mLeft;
					selector.mLeft = left1;
				}
				if (left1 < selector.mRight) left1 = selector.mRight;
			}
			else {
				selector.mTop = top2;
				selector.mBottom = top2 + sz;
				if (selector.mLeft < left2) {
					selector.mRight += left2 - selector.mLeft;
					selector.mLeft = left2;
				}
				if (left2 < selector.mRight) left2 = selector.mRight;
			}
		}
	}
	
	/**
	 * 横フリック候補群が無効な場合（全候補表示ボタンのみの場合）に、各ストローク群の上部に
	 * 全候補ボタンを提示するための、各変換候補群の表示位置を計算した、HwrCandidateSelectorの、
	 * 表示開始時の状態(クリック位置設定など)を生成しselectorsに追加する.
	 * @param candList 変換候補群
	 * @param filter フィルタ
	 * @param canvasHeight ビューの高さ
	 * @param listener クリック時に呼び出されるリスナー
	 * @param selectors 生成したHwrCandidateSelectorを格納する
	 */
	private static void calcSelectorPositionsLowerOnly
		(// 入力引数
		 List<HwCandidates> candList,
		 int filter,
		 float canvasHeight,
		 OnClickListener listener,
		 // 出力引数
		 List<HwrCandidateSelector> selectors)
	{
		// Each group gets only a button centered under its strokes; the row fields stay at zero.
		selectors.clear();
		
		final int
			nCandss = candList.size();
		
		for (int i = 0; i < nCandss; ++i) {
			HwCandidates candidates = candList.get(i);
			
			// 対象スローク群のboundingboxを求める
			RectF rect = candidates.getTargetStrokes().innerBounds();
		
			HwrCandidateSelector selector = new HwrCandidateSelector(candidates, i);
			selector.initLowerPart(canvasHeight, rect.left, rect.top, rect.right, rect.bottom);
			selector.setOnClickListener(listener);
			selectors.add(selector);
		}
	}
	
	/**
	 * 各横フリックボタンの色を更新する.
	 * @param candList 変換候補群
	 * @param filter フィルタ
	 * @param selectors 更新対象のHwrCandidateSelectorを格納している配列
	 */
	public static void updateCandColors
		(List<HwCandidates> candList,
		 int filter,
		 List<HwrCandidateSelector> selectors)
	{
		if (mEnableUpperPart) {
			// Colors are refreshed by position, so selectors must be in the same order as
			// candList.
			int[] categories = HwrCandidatesView.getCategory(candList, filter, mLang);
			final int n = selectors.size();
			for (int i=0; i<n; ++i) {
				selectors.get(i).updateCandColors((i == 0) ? -1 : categories[i-1], filter);
			}
		}
	}
	
	/**
	 * 横フリック候補群または全候補表示ボタンを描画する. 
	 * @param canvas Canvas
	 * @param paint Paint
	 * @param selectors 描画対象のHwrCandidateSelectorを格納している配列
	 */
	public static void draw(Canvas canvas, Paint paint, List<HwrCandidateSelector> selectors) {
		// Center alignment matches orgX in the instance draw, which is the box center.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(mTextSize);
		final int n = selectors.size();
		for (int i=0; i<n; ++i) selectors.get(i).draw(canvas, paint);
	}
	
	/**
	 * 各横フリックボタンが描かれる領域を無効化する.
	 * @param left 左端
	 * @param right 右端
	 * @param view ビュー
	 * @param canvasHeight ビューの高さ
	 */
	public static void invalidate (View view, int left, int right, float canvasHeight) {
		if (mEnableUpperPart) {
    		// Covers 0 to 2*sz+2, the bottom of the second staggered line; the default row, ending
    		// at 4*sz/3, lies inside this band.
    		view.invalidate(left, 0, right, mRectSize+2 + mRectSize);
    	}
		// Starts one pixel above the button top that initLowerPart computes, and runs to the view
		// bottom.
		int top =(int)canvasHeight - mAllImgHeight * 7 / 6 - 1;
		view.invalidate(left, top, right, (int)canvasHeight);
	}
}
