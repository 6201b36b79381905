/*
 * Packs conversion candidates from a ConvertResult into rows of cells that fill a given width,
 * draws them, and reports a tapped candidate to a listener. initView must run first: it rebuilds
 * the cell list and sets the size that onMeasure reports, and drawing and touch handling read only
 * that list. Cells are placed left to right with 4px gaps; a word too wide for an empty row is
 * wrapped into several text lines inside one full-width cell. When a row fills, its cells either
 * take the column edges of the row above or are widened to reach the right edge.
 * setCurrentCandidateIndex highlights one cell by repainting only the old and new cell areas.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.velrelor.common.BuildOption;
import com.velrelor.graphics.Color;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.converter.MmjiWord;

import java.util.ArrayList;
import java.util.List;

public class CnvCandidatesView extends View {

	public static interface OnSelectListener {
		void onSelect(MmjiWord word);
	}

	/**
	 * Bounds are in view pixels; textParts is non-null only for a wrapped cell, and lineHeight and
	 * paddingLeft are used only in that case.
	 */
	private static class CandidateCell {
		int left, top, right, bottom;
		MmjiWord word;
		ArrayList<String> textParts;
		int lineHeight;
		int paddingLeft;
		boolean incEmoji;

		CandidateCell() {
			textParts = null;
		}

		public int width() {
			return right - left;
		}

	}

	private OnSelectListener mOnSelectListener = null;

	private static int mTextColor = 0xff000000;
	private static int mBorderColor1 = Color.argb(128, 0x88, 0x88, 0x88);
	private static int mBorderColor2 = Color.argb(128, 0xff, 0xff, 0xff);
	private static int mBkColorCurrent;
	private Paint mPaint1, mPaint2, mPaint3;
	private DashPathEffect mDashPathEffect;
	private TextPaint mTextPaint;
	/**
	 * Static, so it is shared by all instances and overwritten by every init call.
	 */
	private static float mTextSize;
	private static int mTextPadding;
	private static int mRowHeight;
	/**
	 * Ascent is negative, so this is half the signed glyph height; subtracting it from a box's
	 * mid-height gives a baseline that centres text vertically.
	 */
	private float mFontDeltaY;

	private ArrayList<CandidateCell> mCells = new ArrayList<CandidateCell>();
	/**
	 * -1 means no cell is highlighted.
	 */
	private int mCurCandIndex = -1;
	/**
	 * Cell hit on ACTION_DOWN, or -1; onTouchEnd reads it.
	 */
	private int mTouchedCellIndex;
	private Rect mWorkRect = new Rect();

	private int mWidth = 0;
	private int mHeight = 0;

	static {
		// Resolved once when the class loads, from the IME instance's resources.
		Resources res = MazecIms.getInstance().getResources();
		mTextSize = res.getDimension(RHelper.getResource("dimen.cnv_result_text_size"));
		mTextPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_text_padding"));
		mBkColorCurrent = res.getColor(RHelper.getResource("color.bkcolor_cnv_candidates_view_current"));
		mRowHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
	}

	public CnvCandidatesView(Context context) {
		super(context);
		init();
	}

	public CnvCandidatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			Resources res = MazecIms.getInstance().getResources();
			mRowHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
			mTextSize = res.getDimension(RHelper.getResource("dimen.cnv_result_text_size"));
		}

		// Apply font scale to text size.
		Resources res = MazecIms.getInstance().getResources();
		mTextSize = res.getDimension(RHelper.getResource("dimen.cnv_result_text_size"));
		// The int cast truncates, e.g. 30px at scale 1.25 gives 37.5, stored as 37.
		mTextSize = (int) (mTextSize * MazecIms.getInstance().getPrefs().convResultFontSize);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(mTextSize);
		p.setColor(mTextColor);
		mPaint1 = p;

		p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(mBorderColor1);
		mPaint2 = p;

		p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(mBorderColor2);
		mPaint3 = p;

		mTextPaint = new TextPaint(mPaint1);

		// 5px dash, 4px gap, phase 1; used to underline correction-type words.
		mDashPathEffect = new DashPathEffect(new float[] { 5, 4 }, 1);

		Paint.FontMetrics fm = mPaint1.getFontMetrics();
		mFontDeltaY = (fm.ascent + fm.descent) / 2.0f;
	}

	/**
	 * Returns true if any supplementary code point lies in 0xF3000..0xFEBA1; such text is measured
	 * and drawn through StaticLayout instead of Paint.
	 */
	private boolean includeEmoji(String s) {
		int n = s.length();
		char ch;
		int cp;

		for (int i = 0; i < n; i++) {
			ch = s.charAt(i);
			if (Character.isHighSurrogate(ch) || Character.isLowSurrogate(ch)) {
				cp = s.codePointAt(i);
				if (0xF3000 <= cp && cp <= 0xFEBA1)
					return true;
			}
		}

		return false;
	}

	/**
	 * Null results or an empty list leave no cells but return before mWidth and mHeight are set,
	 * so the size from the previous call stays in effect.
	 */
	public void initView(ConvertResult cnvResult, int listType, int viewWidth) {
		ArrayList<CandidateCell> cells = mCells;
		cells.clear();

		mCurCandIndex = -1;

		Paint paint = mPaint1;
		paint.setTextAlign(Paint.Align.LEFT);

		if (cnvResult == null) {
			return;
		}

		List<MmjiWord> candidates = cnvResult.getCandidates(listType);

		int wordCnt = candidates.size();
		if (wordCnt == 0) {
			return;
		}

		int x = 0;
		int y = 0;
		int preColCnt = 0;
		int colCnt = 0;
		int rowHeight = mRowHeight;
		int padWidth = mTextPadding * 2;
		// Single-character words get one more padding on top of the two-sided padding.
		int padWidthExt = mTextPadding;

		for (int i = 0; i < wordCnt; i++) {
			MmjiWord winfo = candidates.get(i);
			String text = winfo.candidate;
			int len = text.length();
			float textWidth;

			boolean incEmoji = includeEmoji(text);
			if (incEmoji) {
				textWidth = StaticLayout.getDesiredWidth(text, mTextPaint);
			} else {
				textWidth = paint.measureText(text, 0, len);
			}

			// E.g. padding 6 and text width 40.2: ceil gives 41, plus 12 gives 53; a one-character
			// word becomes 59.
			int delta = (int) Math.ceil(textWidth) + padWidth;
			if (len == 1) {
				delta += padWidthExt;
			}

			if (x + delta > viewWidth) {
				// Only the first word of a row takes this branch; later words that don't fit start
				// a new row instead.
				if (colCnt == 0) {
					// First word is too long and must be divided.
					// In this case, we permit overflow of result display
					// range.

					paint.getTextBounds(text, 0, len, mWorkRect);
					// Line height comes from the whole text's bounding box plus 2px.
					int lineHeight = mWorkRect.height() + 2;
					ArrayList<String> parts = new ArrayList<String>(2);
					int w = viewWidth - padWidth;

					StaticLayout layout = new StaticLayout(text, mTextPaint, w,
							Layout.Alignment.ALIGN_NORMAL,  1.0f, 0.0f, false);
					int lineCnt = layout.getLineCount();
					float maxWidth = 0.0f;

					for (int j = 0; j < lineCnt; j++) {
						parts.add(text.substring(layout.getLineStart(j), layout.getLineEnd(j)));

						float lineWidth = layout.getLineWidth(j);
						if (maxWidth < lineWidth) {
							maxWidth = lineWidth;
						}
					}

					CandidateCell cc = new CandidateCell();
					cc.left = 0;
					cc.top = y;
					cc.right = viewWidth;
					cc.bottom = y + (rowHeight - lineHeight) + lineHeight * parts.size();
					cc.word = winfo;
					cc.textParts = parts;
					cc.lineHeight = lineHeight;
					// Centres the widest line horizontally, e.g. w 300 and maxWidth 260 add 20px
					// to the padding.
					cc.paddingLeft = mTextPadding + (int) (w - maxWidth) / 2;
					cc.incEmoji = incEmoji;
					cells.add(cc);

					colCnt = 1;
					// The wrapped cell fills its row alone, so the row closes at once and the next
					// row compares against one column.
					y = cc.bottom + 4;

				} else {
					boolean isCopied = false;

					// Previous-row alignment is tried only when both rows have the same column
					// count.
					if (colCnt == preColCnt) {
						// Copy left-right widths from the previous row.
						isCopied = copyPreRowWidths(preColCnt, colCnt, cells);
					}

					if (!isCopied) {
						// x already holds the trailing 4px gap, so adding it back gives the space
						// right of the last cell, e.g. viewWidth 320, last right 290, x 294,
						// restWidth 30.
						int restWidth = viewWidth - x + 4;
						// Divide remained area width evenly.
						divideRestWidth(viewWidth, restWidth, colCnt, cells);
					}

					// The word that did not fit is retried as the first cell of the new row.
					i--;
					y += rowHeight + 4;
				}
				x = 0;
				preColCnt = colCnt;
				colCnt = 0;

			} else {
				CandidateCell cc = new CandidateCell();
				cc.left = x;
				cc.top = y;
				cc.right = x + delta;
				cc.bottom = y + rowHeight;
				cc.word = winfo;
				cc.incEmoji = incEmoji;
				cells.add(cc);

				colCnt++;
				x = cc.right + 4;
			}
		}

		boolean isCopied = false;

		// A final row with no more columns than the one above takes the edges of the cells
		// directly above it.
		if (colCnt > 0 && preColCnt >= colCnt) {
			// Copy left-right widths from the previous row.
			isCopied = copyPreRowWidths(preColCnt, colCnt, cells);
		}

		if (!isCopied) {
			int restWidth = viewWidth - x + 4;
			// The final row is stretched only when little space is left; otherwise it stays
			// ragged.
			if (restWidth < padWidth + 10) {
				// Divide remained area width evenly.
				divideRestWidth(viewWidth, restWidth, colCnt, cells);
			}
		}

		mWidth = viewWidth;
		// 4px closing gap, plus one row height when the final row holds cells; after a wrapped
		// cell y already sits below it.
		mHeight = y + 4;
		if (colCnt > 0) {
			mHeight += rowHeight;
		}
	}

	/**
	 * Spreads restWidth over the row's last colCnt cells with cumulative shifts; e.g. 30 over 3
	 * cells gives each 10 more, the first keeping its left edge. Truncated fractions are absorbed
	 * because the last cell snaps to viewWidth.
	 */
	private void divideRestWidth(int viewWidth, int restWidth, int colCnt, ArrayList<CandidateCell> cells) {
		float div = (float) restWidth / colCnt;
		float divSum = 0.0f;
		CandidateCell cc;

		int cellCnt = cells.size();
		for (int jj = cellCnt - colCnt; jj < cellCnt - 1; jj++) {
			cc = cells.get(jj);
			cc.left += (int) divSum;
			divSum += div;
			cc.right += (int) divSum;
		}
		cc = cells.get(cellCnt - 1);
		cc.left += (int) divSum;
		cc.right = viewWidth;
	}

	/**
	 * All or nothing: fails if any cell is wider than the one above, though a single-character
	 * word may exceed it by up to its extra mTextPadding; edges are copied only when every cell
	 * passes.
	 */
	private boolean copyPreRowWidths(int preColCnt, int colCnt, ArrayList<CandidateCell> cells) {

		CandidateCell cc, preCc;
		boolean result = true;
		int cellCnt = cells.size();
		int i;

		for (i = cellCnt - colCnt; i < cellCnt; i++) {
			cc = cells.get(i);
			preCc = cells.get(i - preColCnt);
			if (cc.width() > preCc.width()) {
				if (cc.word.candidate.length() != 1 || (cc.width() - mTextPadding) > preCc.width()) {
					result = false;
					break;
				}
			}
		}

		if (result) {
			for (i = cellCnt - colCnt; i < cellCnt; i++) {
				cc = cells.get(i);
				preCc = cells.get(i - preColCnt);
				cc.left = preCc.left;
				cc.right = preCc.right;
			}
		}

		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs and reports the size computed by initView.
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

		// The IME is notified on every event, before dispatch.
		MazecIms.getInstance().commitInputViewTouched();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchStart(event);
			break;
		case MotionEvent.ACTION_UP:
			onTouchEnd(event);
			break;
		}
		// Consuming every event keeps the gesture coming so ACTION_UP arrives.
		return true;
	}

	private void onTouchStart(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		CandidateCell cc;
		ArrayList<CandidateCell> cells = mCells;
		int i, n = cells.size();

		mTouchedCellIndex = -1;
		for (i = 0; i < n; i++) {
			cc = cells.get(i);
			// Cells are in row order, so this picks the first cell whose bottom and right edges
			// reach the point; touches in gaps resolve to a following cell.
			if (y <= cc.bottom && x <= cc.right) {
				mTouchedCellIndex = i;
				break;
			}
		}
	}

	private void onTouchEnd(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// The index is range-checked because initView may rebuild the cells between down and up.
		if (mTouchedCellIndex >= 0 && mTouchedCellIndex < mCells.size()) {
			CandidateCell cc = mCells.get(mTouchedCellIndex);
			// Selection fires only if the finger is released inside the cell pressed; without a
			// listener no click sound plays either.
			if (cc.top <= y && y <= cc.bottom && cc.left <= x && x <= cc.right) {
				if (mOnSelectListener != null) {
					playSoundEffect(SoundEffectConstants.CLICK);
					mOnSelectListener.onSelect(cc.word);
				}
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		Rect clipRect = canvas.getClipBounds();

		int w = getWidth();
		// Single-line cells centre text within one row height; wrapped cells use their own line
		// height.
		int h = mRowHeight;
		CandidateCell cc;
		ArrayList<CandidateCell> cells = mCells;
		String text;
		int len;

		Paint paint1 = mPaint1;
		Paint paint2 = mPaint2;
		Paint paint3 = mPaint3;

		paint1.setTextAlign(Paint.Align.CENTER);
		float fontDeltaY = ((float) h / 2.0f) - mFontDeltaY;

		int i, n = cells.size();
		if (n == 0) {
			return;
		}

		for (i = 0; i < n; i++) {
			cc = cells.get(i);

			// Cells outside the clip are skipped, so invalidateCell repaints cheaply.
			if (cc.bottom < clipRect.top || clipRect.bottom < cc.top) {
				continue;
			}

			if (i == mCurCandIndex) {
				// The text paint is borrowed for the fill and its colour restored so the text is
				// drawn in the text colour.
				int clrOrg = paint1.getColor();
				paint1.setColor(mBkColorCurrent);
				canvas.drawRect(cc.left, cc.top, cc.right, cc.bottom - 1, paint1);
				paint1.setColor(clrOrg);
			}

			if (null == cc.textParts) {
				text = cc.word.candidate;
				if (cc.incEmoji) {

					paint1.setTextAlign(Paint.Align.LEFT);

					StaticLayout layout = new StaticLayout(text, mTextPaint, cc.width(),
							Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

					canvas.save();
					// Centres the laid-out text vertically within one row height.
					canvas.translate(cc.left, cc.top + (h - layout.getHeight()) / 2);
					layout.draw(canvas);
					canvas.restore();

					paint1.setTextAlign(Paint.Align.CENTER);

				} else {
					len = text.length();
					canvas.drawText(text, 0, len, (cc.left + cc.right) / 2.0f, cc.top + fontDeltaY, paint1);

					if (cc.word.wordType == MmjiWord.WORD_TYPE_CORRECTION) {

						// Half the free width minus 2, so the dashed line runs 2px past each end
						// of the text, 3px below the baseline.
						float d = ((cc.right - cc.left) - paint1.measureText(text, 0, len)) / 2.0f - 2;
						paint1.setPathEffect(mDashPathEffect);
						canvas.drawLine(cc.left + d, 3 + (cc.top + fontDeltaY), cc.right - d,
								3 + (cc.top + fontDeltaY), paint1);
						paint1.setPathEffect(null);
					}
				}

			} else {
				paint1.setTextAlign(Paint.Align.LEFT);

				int lCnt = cc.textParts.size();
				// Centres the block of lines vertically inside the taller cell.
				int y = cc.top + (cc.bottom - cc.top - cc.lineHeight * lCnt) / 2;
				if (cc.incEmoji) {

					StaticLayout layout;

					int jj;
					for (jj = 0; jj < lCnt; jj++) {
						text = cc.textParts.get(jj);

						layout = new StaticLayout(text, mTextPaint, cc.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

						canvas.save();
						// Emoji lines start at mTextPadding rather than the centred paddingLeft.
						canvas.translate(mTextPadding, y + (cc.lineHeight - layout.getHeight()) / 2);
						layout.draw(canvas);
						canvas.restore();

						y += cc.lineHeight;
					}

				} else {

					float lineDeltaY = (float) cc.lineHeight / 2.0f - mFontDeltaY;
					int jj;
					for (jj = 0; jj < lCnt; jj++) {
						text = cc.textParts.get(jj);
						len = text.length();
						canvas.drawText(text, 0, len, cc.paddingLeft, y + lineDeltaY, paint1);

						if (cc.word.wordType == MmjiWord.WORD_TYPE_CORRECTION) {
							float textw = paint1.measureText(text, 0, len);
							paint1.setPathEffect(mDashPathEffect);
							canvas.drawLine(cc.paddingLeft - 2, 3 + (y + lineDeltaY), cc.paddingLeft + textw + 2, 3 + (y + lineDeltaY),
									paint1);
							paint1.setPathEffect(null);
						}

						y += cc.lineHeight;
					}
				}

				paint1.setTextAlign(Paint.Align.CENTER);
			}

			// Draw separation lines.
			if (cc.right < w) {
				// Paired dark and light lines, 2px apart, separate a cell from its right
				// neighbour; cells ending at the view width get none.
				canvas.drawLine(cc.right + 0.5f, cc.top + 8, cc.right + 0.5f, cc.bottom - 8, paint2);
				canvas.drawLine(cc.right + 2.5f, cc.top + 8, cc.right + 2.5f, cc.bottom - 8, paint3);
			}

			if (cc.left == 0) {
				// The first cell of each row, wrapped ones included, draws the full-width rule
				// under that row.
				canvas.drawLine(0, cc.bottom + 0.5f, w, cc.bottom + 0.5f, paint2);
				canvas.drawLine(0, cc.bottom + 2.5f, w, cc.bottom + 2.5f, paint3);
			}
		}
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mOnSelectListener = listener;
	}

	public void setCurrentCandidateIndex(int index) {
		// The old cell is repainted to clear its highlight; an index of -1 or out of range
		// repaints nothing.
		invalidateCell(mCurCandIndex);
		mCurCandIndex = index;
		invalidateCell(mCurCandIndex);
	}

	private void invalidateCell(int index) {
		Rect rc = getCandidateRect(index);
		if (rc != null) {
			invalidate(rc);
		}
	}

	/**
	 * @param index
	 * @return index番目にあるcandidateViewの座標を取得する
	 */
	public Rect getCandidateRect(int index) {
		// Returns a new Rect each call, or null when the index is out of range.
		if (0 <= index && index < mCells.size()) {
			final CandidateCell cell = mCells.get(index);
			return new Rect(cell.left, cell.top, cell.right, cell.bottom);
		}
		return null;
	}

}
