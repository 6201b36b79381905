/*
 * Lays out, draws and hit-tests a popup of handwriting recognition candidates for one recognized
 * segment. initView must run before the view is measured or drawn. It fills mCells with
 * positioned, colored cells and sets mWidth and mHeight, which onMeasure and
 * getDispWidth/getDispHeight return. Latin languages get variable-width cells flowed left to
 * right. Other languages get a fixed grid whose trailing row holds alternative segmentations of
 * the same strokes, each mapped back to its candidate lists. A tap that starts and ends in one
 * cell stores that cell's text or its alternative lists and calls the OnClickListener, which reads
 * them through getSelectedString or getAltCandidates.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.velrelor.graphics.Color;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.recognizer.HwCandidate;
import com.velrelor.mazec.recognizer.HwCandidates;
import com.velrelor.mazec.recognizer.HwCharacterCatogorizer;
import com.velrelor.mazec.recognizer.HwRecognitionResult;
import com.velrelor.mazec.recognizer.HwRecognizerConstants;
import com.velrelor.mazec.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HwrCandidatesView extends View {

	public static int colorKanji;
	public static int colorHiragana;
	public static int colorKatakana;
	public static int colorAlphabet;
	public static int colorNumber;
	public static int colorSymbol;
	public static int colorUndefined;
	public static int colorSelectedCandidate;
	public static int colorUnselectedCandidate;
	/**
	 * Drawn as a shadow under each cell rectangle in onDraw.
	 */
	private static int mShadowColor = Color.rgb(0x88, 0x88, 0x88);

	/**
	 * Loaded once in the static block. init rescales mTextSize and mRectSize on every
	 * construction, and because they are static, the most recently built view's values are shared
	 * by all instances.
	 */
	private static int mColCnt;
	private static int mRowCnt;
	private static float mTextSize;
	private static int mRectSize;
	private static int mRectPadding;

	/**
	 * Baseline offset from a cell's top that vertically centres the text; computed in init from
	 * the font metrics.
	 */
	private float mFontDeltaY;
	private Paint mPaint;

	public interface OnClickListener {
		public void onClick(HwrCandidatesView view);
	}

	/**
	 * One drawn cell in view pixels. It has no equals or hashCode, so as a HashMap key it matches
	 * only by identity, which is what onTouchEnd relies on.
	 */
	private static class CandidateCell {
		int left;
		int top;
		int right;
		int bottom;
		int txtColor;
		int bkColor;
		String text;
	}

	static {
		// Runs on the first use of the class and reads from the running MazecIms instance, so that
		// instance must already exist.
		Resources r = MazecIms.getInstance().getResources();
		HwrCandidatesView.colorKanji = r.getColor(RHelper.getResource("color.bkcolor_kanji"));
		HwrCandidatesView.colorHiragana = r.getColor(RHelper.getResource("color.bkcolor_hiragana"));
		HwrCandidatesView.colorKatakana = r.getColor(RHelper.getResource("color.bkcolor_katakana"));
		HwrCandidatesView.colorAlphabet = r.getColor(RHelper.getResource("color.bkcolor_alphabet"));
		HwrCandidatesView.colorNumber = r.getColor(RHelper.getResource("color.bkcolor_number"));
		HwrCandidatesView.colorSymbol = r.getColor(RHelper.getResource("color.bkcolor_symbol"));
		HwrCandidatesView.colorUndefined = r.getColor(RHelper.getResource("color.bkcolor_undefined"));

		HwrCandidatesView.colorSelectedCandidate = r.getColor(RHelper
				.getResource("color.txtcolor_selected_hw_candidate"));
		HwrCandidatesView.colorUnselectedCandidate = r.getColor(RHelper
				.getResource("color.txtcolor_unselected_hw_candidate"));
		HwrCandidatesView.mColCnt = r.getInteger(RHelper.getResource("integer.hwr_candidates_popup_col_count"));
		HwrCandidatesView.mRowCnt = r.getInteger(RHelper.getResource("integer.hwr_candidates_popup_row_count"));
		HwrCandidatesView.mTextSize = r.getDimension(RHelper.getResource("dimen.hwr_candidates_popup_text_size"));
		HwrCandidatesView.mRectSize = r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_rect_size"));
		HwrCandidatesView.mRectPadding = r.getDimensionPixelSize(RHelper
				.getResource("dimen.hwr_candidates_popup_rect_padding"));
	}

	private OnClickListener mOnClickListener;
	/**
	 * Maps each alternative-segmentation cell to the segment lists it stands for; created only
	 * when alternatives exist, otherwise null.
	 */
	private HashMap<CandidateCell, ArrayList<HwCandidates>> mAltCandidatessMap;
	private ArrayList<CandidateCell> mCells;
	/**
	 * Index into mCells of the cell under the last ACTION_DOWN, or -1 when the press hit no cell.
	 */
	private int mTouchedCellIndex;
	private int mWidth;
	private int mHeight;
	private String mSelectedStr;
	private ArrayList<HwCandidates> mAltCandidates;

	public HwrCandidatesView(Context context) {
		super(context);
		mOnClickListener = null;
		mAltCandidatessMap = null;
		mCells = new ArrayList<CandidateCell>();
		mWidth = 0;
		mHeight = 0;
		mSelectedStr = null;
		mAltCandidates = null;
		init();
	}

	public HwrCandidatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOnClickListener = null;
		mAltCandidatessMap = null;
		mCells = new ArrayList<CandidateCell>();
		mWidth = 0;
		mHeight = 0;
		mSelectedStr = null;
		mAltCandidates = null;
		init();
	}

	private void init() {
		Resources r = MazecIms.getInstance().getResources();
		mTextSize = r.getDimension(RHelper.getResource("dimen.hwr_candidates_popup_text_size"));
		mRectSize = r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_rect_size"));
		// Scales by the result-font-size preference. For mRectSize the compound assignment
		// truncates back to int, so a 40 px rect with factor 1.5 becomes 60 and with 1.33 becomes
		// 53.
		mTextSize *= MazecIms.getInstance().getPrefs().convResultFontSize;
		mRectSize *= MazecIms.getInstance().getPrefs().convResultFontSize;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(mTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		mPaint = paint;
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so this puts the text's visual centre at the rect centre; e.g. rect
		// 40, ascent -30, descent 8 gives 20 - (-11) = 31.
		mFontDeltaY = mRectSize / 2.0f - (fm.ascent + fm.descent) / 2.0f;
	}

	public void initView(HwRecognitionResult hwrResult, int selIndex, int filter, int viewWidth, String lang) {
		if (LocaleUtil.isLatinLanguage(lang)) {
			initViewForLatin(hwrResult, selIndex, filter, viewWidth, lang);
		} else {
			initViewForJAJP(hwrResult, selIndex, filter, lang);
		}
	}

	/**
	 * Rows are filled greedily until a candidate would pass viewWidth; that candidate is not
	 * consumed and starts the next row, and filling stops after mRowCnt rows even if candidates
	 * remain.
	 */
	private void initViewForLatin(HwRecognitionResult hwrResult, int selIndex, int filter, int viewWidth, String lang) {
		final List<HwCandidates> candList = hwrResult.getCandidatesList();
		final HwCandidates candis = candList.get(selIndex);
		final String mptext = candis.getMostProbableCandidate().text;

		// The preceding segment's category steers the colors of ambiguous texts; -1 for the first
		// segment matches no category.
		final int prevCate;
		if (selIndex > 0) {
			prevCate = getCategory(candList, selIndex - 1, filter, lang);
		} else {
			prevCate = -1;
		}

		final int sz = mRectSize;
		final int padding = mRectPadding;

		boolean noMoreCand = false;
		int index = 0;
		int rowMaxWidth;
		final int candiCnt = candis.getCount();
		int maxWidth = 0;
		final int rowCnt = mRowCnt;
		int y = padding;
		for (int ii = 0; ii < rowCnt; ii++) {
			if (noMoreCand) {
				break;
			}

			int x = padding;
			while (true) {
				if (index >= candiCnt) {
					noMoreCand = true;
					break;
				}

				final HwCandidate candi = candis.getCandidateAt(index);
				final String text = candi.text;
				final int len = text.length();
				// Measured width rounded up plus 10 px of margin, never narrower than a square
				// cell; e.g. text 73.2 px wide with sz 60 gives 84.
				final int delta = (int) Math.ceil(mPaint.measureText(text, 0, len)) + 10;
				final int width = (delta > sz) ? delta : sz;
				if ((x + width + padding) > viewWidth) {
					// A candidate wider than the view still gets a row of its own
					if (x == padding) {
						final CandidateCell cc = new CandidateCell();
						cc.text = text;
						cc.bkColor = getBkColor(text, filter, prevCate, lang);
						cc.txtColor = (mptext.equals(text) ? colorSelectedCandidate : colorUnselectedCandidate);
						cc.left = x;
						cc.top = y;
						cc.right = x + width;
						cc.bottom = y + sz;
						mCells.add(cc);
						index++;
						// Pushes x to the view edge so this row's recorded width covers the
						// oversized cell.
						x = viewWidth;
					}
					break;
				}

				final CandidateCell cc = new CandidateCell();
				cc.text = text;
				cc.bkColor = getBkColor(text, filter, prevCate, lang);
				cc.txtColor = (mptext.equals(text) ? colorSelectedCandidate : colorUnselectedCandidate);
				cc.left = x;
				cc.top = y;
				cc.right = x + width;
				cc.bottom = y + sz;
				mCells.add(cc);
				index++;
				x = cc.right + padding;
			}

			y += (sz + padding);
			rowMaxWidth = x;
			if (maxWidth < rowMaxWidth) {
				maxWidth = rowMaxWidth;
			}
		}

		// The popup is at least 80% of the view wide, plus 2; e.g. viewWidth 1000 and rows
		// reaching 650 give 802.
		if (maxWidth > (int) (viewWidth * 0.8)) {
			mWidth = maxWidth + 2;
		} else {
			mWidth = (int) (viewWidth * 0.8) + 2;
		}
		// Height always reserves mRowCnt rows, even when fewer are filled.
		mHeight = (sz + padding) * mRowCnt + padding;
	}

	private void initViewForJAJP(HwRecognitionResult hwrResult, int selIndex, int filter, String lang) {
		final List<HwCandidates> candList = hwrResult.getCandidatesList();
		final HwCandidates candis = candList.get(selIndex);
		final String mptext = candis.getMostProbableCandidate().text;

		// Each entry is one alternative way to split the selected segment's strokes into several
		// segments.
		final ArrayList<ArrayList<HwCandidates>> altCandidatesss = hwrResult.getAltCandidates(
				candis.firstStrokeIndex(), candis.lastStrokeIndex());
		final int altCandCnt = altCandidatesss.size();
		final boolean hasAltCand = (altCandCnt > 0);
		if (hasAltCand) {
			mAltCandidatessMap = new HashMap<CandidateCell, ArrayList<HwCandidates>>();
		}

		final int prevCate;
		if (selIndex > 0) {
			prevCate = getCategory(candList, selIndex - 1, filter, lang);
		} else {
			prevCate = -1;
		}

		final int sz = mRectSize;
		final int padding = mRectPadding;
		final int unit_sz = sz + padding;

		int index;
		final int candiCnt = candis.getCount();
		boolean noMoreCand = false;
		index = 0;
		final int rowCnt = mRowCnt;
		final int colCnt = mColCnt;

		// The last row is reserved for alternative segmentations
		final int normalRowCnt = (hasAltCand ? (rowCnt - 1) : rowCnt);
		int ii = 0;
		// Candidates go into fixed square cells, colCnt per row, in order.
		for (; ii < normalRowCnt; ii++) {
			if (noMoreCand) {
				break;
			}

			for (int jj = 0; jj < colCnt; jj++) {
				final HwCandidate candi;
				if (index < candiCnt) {
					candi = candis.getCandidateAt(index++);
				} else {
					noMoreCand = true;
					if (jj == 0) {
						// When a row would start with no candidate left, ii is stepped back so the
						// loop's increment leaves it equal to the filled row count; the
						// alternatives then begin on the next free row.
						ii--;
						break;
					}
					continue;
				}

				final CandidateCell cc = new CandidateCell();
				cc.text = candi.text;
				cc.bkColor = getBkColor(candi.text, filter, prevCate, lang);
				cc.txtColor = (mptext.equals(candi.text) ? colorSelectedCandidate : colorUnselectedCandidate);
				cc.left = jj * unit_sz + padding;
				cc.top = ii * unit_sz + padding;
				cc.right = cc.left + sz;
				cc.bottom = cc.top + sz;
				mCells.add(cc);
			}
		}

		// index is reused to walk the alternative segmentations.
		index = 0;
		int x;
		final int rightBounds = unit_sz * colCnt;

		final StringBuilder sb = new StringBuilder();
		for (; ii < rowCnt; ii++) {
			x = padding;
			int jj = 0;
			for (; jj < colCnt; jj++) {
				if (index < altCandCnt) {
					final ArrayList<HwCandidates> altCandidatess = altCandidatesss.get(index);
					sb.setLength(0);
					for (Iterator<HwCandidates> it = altCandidatess.iterator(); it.hasNext();) {
						final HwCandidates altCandidates = it.next();
						// The alternative's label joins the most probable text of each of its
						// segments.
						final String str = altCandidates.getMostProbableCandidate().text;
						sb.append(str);
					}

					final String text = sb.toString();
					final int textLen = text.length();
					// A single character keeps a square cell without measuring.
					final int delta = (textLen == 1) ? sz
							: (int) Math.ceil(mPaint.measureText(text, 0, textLen)) + 10;
					final int width = (delta > sz) ? delta : sz;

					// One wider than a whole row still gets the row's start
					if ((x + width <= rightBounds) || x == padding) {
						final CandidateCell cc = new CandidateCell();
						cc.text = text;
						// As an ARGB int, -1 is opaque white, so alternative cells are not colored
						// by category.
						cc.bkColor = -1;
						cc.txtColor = colorUnselectedCandidate;
						cc.left = x;
						cc.top = ii * unit_sz + padding;
						cc.right = cc.left + width;
						cc.bottom = cc.top + sz;
						mCells.add(cc);
						x = cc.right + padding;
						// Links the drawn cell back to its segment lists for onTouchEnd.
						mAltCandidatessMap.put(cc, altCandidatess);
						index++;
					} else {
						// index is not advanced, so the same alternative is tried again on later
						// columns at the same x. Once the columns run out, it moves to the next
						// row's start.
						continue;
					}
				} else {
					break;
				}
			}
		}

		// Width is the full grid width regardless of how many cells were filled.
		mWidth = mColCnt * unit_sz + padding + 2;
		mHeight = mRowCnt * unit_sz + padding;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	public int getDispWidth() {
		return mWidth;
	}

	public int getDispHeight() {
		return mHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MazecIms.getInstance().commitInputViewTouched();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchStart(event);
			break;
		case MotionEvent.ACTION_UP:
			onTouchEnd(event);
			break;
		}

		return true;
	}

	private void onTouchStart(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		mTouchedCellIndex = -1;

		final ArrayList<CandidateCell> cells = mCells;
		final int n = cells.size();
		for (int i = 0; i < n; i++) {
			final CandidateCell cc = cells.get(i);
			// Half-open bounds, so a point on a shared edge belongs to one cell only.
			if (cc.left <= x && x < cc.right && cc.top <= y && y < cc.bottom) {
				mTouchedCellIndex = i;
				break;
			}
		}
	}

	private void onTouchEnd(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		if (mTouchedCellIndex >= 0) {
			final CandidateCell cc = mCells.get(mTouchedCellIndex);
			// The release must still be inside the cell pressed; sliding off cancels the tap.
			if (cc.left <= x && x < cc.right && cc.top <= y && y < cc.bottom) {
				// Alternative cells report their segment lists with a null string; ordinary cells
				// report their text with null alternatives.
				if (mAltCandidatessMap != null && mAltCandidatessMap.containsKey(cc)) {
					mSelectedStr = null;
					mAltCandidates = mAltCandidatessMap.get(cc);
				} else {
					mSelectedStr = cc.text;
					mAltCandidates = null;
				}

				if (mOnClickListener != null) {
					// The click sound plays only when a listener is set.
					playSoundEffect(SoundEffectConstants.CLICK);
					mOnClickListener.onClick(this);
				}
			}
		}
	}

	/**
	 * Returns one category per segment, filled by a single recursive pass from the last segment
	 * back to the first.
	 */
	static public int[] getCategory(List<HwCandidates> candList, int filter, String lang) {
		final int nCands = candList.size();
		final int[] results = new int[nCands];
		if (nCands > 0) {
			getCategory(results, candList, nCands - 1, filter, lang);
		}
		return results;
	}

	/**
	 * Recursion depth equals index + 1, and every lower index of results gets written on the way.
	 */
	static private int getCategory(int[] results, List<HwCandidates> candList, int index, int filter, String lang) {
		final String mptext = candList.get(index).getMostProbableCandidate().text;
		final List<Integer> categories = HwCharacterCatogorizer.categoryForText(mptext, lang, filter);
		final int n = categories.size();

		final int cate;
		// For an ambiguous text that has a predecessor, the predecessor's category wins when this
		// text allows it. For example, a text that could be hiragana or katakana after a katakana
		// segment is katakana; otherwise the first listed category is used.
		if (n != 1 && index != 0) {
			final int prevCate = getCategory(results, candList, index - 1, filter, lang);
			for (int i = 0; i < n; i++) {
				if (categories.get(i).equals(prevCate)) {
					cate = prevCate;
					results[index] = cate;
					return cate;
				}
			}
			results[index] = categories.get(0);
			cate = results[index];
		} else {
			cate = categories.get(0);
			results[index] = cate;
			if (index > 0) {
				getCategory(results, candList, index - 1, filter, lang);
			}
		}
		return cate;
	}

	/**
	 * Same choice as the array version, but only returns index's category, re-walking predecessors
	 * on each call; returns -1 for a negative index.
	 */
	static public int getCategory(List<HwCandidates> candList, int index, int filter, String lang) {
		if (index < 0) {
			return -1;
		}

		final String mptext = candList.get(index).getMostProbableCandidate().text;
		final List<Integer> categories = HwCharacterCatogorizer.categoryForText(mptext, lang, filter);
		final int n = categories.size();

		final int cate;
		if (n != 1 && index != 0) {
			final int prevCate = getCategory(candList, index - 1, filter, lang);
			for (int i = 0; i < n; i++) {
				if (categories.get(i).equals(prevCate)) {
					cate = prevCate;
					return cate;
				}
			}
			cate = categories.get(0);
		} else {
			cate = categories.get(0);
		}
		return cate;
	}

	/**
	 * Picks the category as getCategory does, using prevCate as the predecessor, then maps it to a
	 * background color.
	 */
	static public int getBkColor(String text, int filter, int prevCate, String lang) {
		final List<Integer> categories = HwCharacterCatogorizer.categoryForText(text, lang, filter);
		final int n = categories.size();

		if (n != 1) {
			for (int i = 0; i < n; i++) {
				if (categories.get(i).equals(prevCate)) {
					return category2bkcolor(prevCate);
				}
			}
			return category2bkcolor(categories.get(0));
		} else {
			return category2bkcolor(categories.get(0));
		}
	}

	/**
	 * Uppercase shares the kanji color and lowercase the hiragana color; any unlisted category
	 * gets colorUndefined.
	 */
	static private int category2bkcolor(int category) {
		final int color;
		switch (category) {
		case HwRecognizerConstants.RC_HIRAGANA:
			color = colorHiragana;
			break;
		case HwRecognizerConstants.RC_KATAKANA:
			color = colorKatakana;
			break;
		case HwRecognizerConstants.RC_ALPHABET:
			color = colorAlphabet;
			break;
		case HwRecognizerConstants.RC_NUMBER:
			color = colorNumber;
			break;
		case HwRecognizerConstants.RC_SYMBOL:
			color = colorSymbol;
			break;
		case HwRecognizerConstants.RC_KANJI:
			color = colorKanji;
			break;
		case HwRecognizerConstants.RC_UPPERCASE:
			color = colorKanji;
			break;
		case HwRecognizerConstants.RC_LOWERCASE:
			color = colorHiragana;
			break;
		default:
			color = colorUndefined;
		}
		return color;
	}

	@Override
	public void onDraw(Canvas canvas) {

		final ArrayList<CandidateCell> cells = mCells;
		final Paint paint = mPaint;
		final int n = cells.size();
		final int shadowColor = mShadowColor;
		for (int i = 0; i < n; i++) {
			final CandidateCell cc = cells.get(i);
			// The shadow is applied to the rectangle only and cleared before the text is drawn.
			paint.setColor(cc.bkColor);
			paint.setShadowLayer(2f, 2f, 2f, shadowColor);
			canvas.drawRect(cc.left, cc.top, cc.right, cc.bottom, paint);
			paint.clearShadowLayer();
			paint.setColor(cc.txtColor);
			// With CENTER alignment, x is the cell's horizontal midpoint.
			canvas.drawText(cc.text, 0, cc.text.length(), (cc.left + cc.right) / 2.f, cc.top + mFontDeltaY, paint);
		}
	}

	public String getSelectedString() {
		return mSelectedStr;
	}

	public List<HwCandidates> getAltCandidates() {
		return mAltCandidates;
	}

	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

}
