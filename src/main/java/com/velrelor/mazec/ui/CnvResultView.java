/*
 * Lays out a single row of conversion candidates, draws it, and turns taps or step-through calls
 * into selections reported to a CnvResultViewListener. setCnvResult measures each candidate
 * against the view's current width and fills mCells with pixel spans, reserving a zone for the
 * candidate-list image when not every candidate fits. onDraw paints from those spans, and the
 * touch handlers hit-test against the same spans, so the cells must be rebuilt whenever the width
 * or the result changes. Colors, padding, text size and the list bitmap are static, so every
 * instance shares them. mCurCandIndex tracks a highlighted candidate that can be stepped through
 * and committed without touching the screen.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import com.velrelor.mazec.util.ViewEventListener;

import java.util.ArrayList;
import java.util.List;

public class CnvResultView extends View implements ViewEventListener {
	private static int mTextColor = 0xFF000000;
	private static int mHiliteColor = Color.argb(255, 255, 255, 255);
	private static int mShadowColor = (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) ? Color.argb(255, 194, 199, 204) : Color
			.argb(128, 136, 136, 136);
	private static int mBorderColor1 = (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) ? Color.argb(255, 177, 185, 193) : Color
			.argb(128, 136, 136, 136);
	private static int mBorderColor2 = (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) ? Color.argb(255, 255, 255, 255) : Color
			.argb(128, 255, 255, 255);

	/**
	 * Bitmap shown at the right of the row when candidates overflow; its size fixes the width
	 * reserved for it during layout.
	 */
	private static Bitmap mImgCandList = null;
	private static int mTextPadding;
	private static int mBkColorText;
	private static int mBkColorReedit;
	private static int mBkColorCurrent;

	private static float mTextSize;
	private static int mImgWidth;
	private static int mImgHeight;

	private int mBkColor;
	private CnvResultViewListener mCnvResultViewListener = null;
	/**
	 * One entry per laid-out candidate, in left-to-right order; onDraw, the touch handlers and
	 * invalidateCell all rely on this order.
	 */
	private ArrayList<CandidateCell> mCells = new ArrayList<CandidateCell>();
	private Paint mPaint;
	private TextPaint mTextPaint;
	private DashPathEffect mDashPathEffect;
	/**
	 * Total candidate count, which can exceed mCells.size() when the row overflows;
	 * setCurrentCandidateToNext wraps over this count, not over the cells.
	 */
	private int mCandsCount = 0;
	/**
	 * Index of the highlighted candidate, or -1 for none; it can point past the last laid-out
	 * cell.
	 */
	private int mCurCandIndex = -1;
	/**
	 * Horizontal hot zone of the list image; -1 in both fields means no image is shown or
	 * tappable.
	 */
	private int mImgLeft = -1;
	private int mImgRight = -1;
	/**
	 * Set when not even the first candidate fits, so the whole width goes to that one cell and
	 * onDraw draws it left-aligned.
	 */
	private boolean mIsTooLongCandi = false;

	private ConvertResult mCnvResult = null;
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP: -1 for nothing, a cell index, or mCells.size() for
	 * the list image.
	 */
	private int mTouchedCellIndex;

	/**
	 * Layout record for one candidate: its horizontal pixel span, the word, and whether it needs
	 * the StaticLayout drawing path.
	 */
	private static class CandidateCell {
		MmjiWord word;
		int left;
		int right;
		boolean incEmoji;
	}

	public static interface CnvResultViewListener {
		void onSelect(MmjiWord word);

		void onSelectIndex(int index);

		void onConvertResultUpdate(ConvertResult result);

		void onCurrentCandidateChanged(int index);

		boolean onRequestCandidatesWindowClose();
	}

	static {
		// Loads shared resources once for the class; on builds for the vendor flagged in
		// BuildOption, the text size and bitmap are instead loaded per instance in init, unscaled.
		Resources res = MazecIms.getInstance().getResources();
		mTextPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_text_padding"));
		mBkColorText = res.getColor(RHelper.getResource("color.bkcolor_cnv_result_view_text"));
		mBkColorReedit = res.getColor(RHelper.getResource("color.bkcolor_cnv_result_view_reedit"));
		mBkColorCurrent = res.getColor(RHelper.getResource("color.bkcolor_cnv_result_view_current"));
		if (BuildOption.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
			mTextSize = res.getDimension(RHelper.getResource("dimen.cnv_result_text_size"));
			mImgCandList = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.candidate_list_n"));
			mImgWidth = mImgCandList.getWidth();
			mImgHeight = mImgCandList.getHeight();
		}
	}

	public CnvResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CnvResultView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// For the flagged vendor, decoding with inScaled off keeps the bitmap at its raw pixel
		// size, and the static fields are overwritten on each construction.
		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			Resources res = MazecIms.getInstance().getResources();
			mTextSize = res.getDimension(RHelper.getResource("dimen.cnv_result_text_size"));
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inScaled = false;
			mImgCandList = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.candidate_list_n"), op);
			mImgWidth = mImgCandList.getWidth();
			mImgHeight = mImgCandList.getHeight();
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(mTextSize);

		mPaint = paint;
		// The emoji path measures and draws with this copy, which keeps the text size set here;
		// later size changes on mPaint do not reach it.
		mTextPaint = new TextPaint(mPaint);
		mDashPathEffect = new DashPathEffect(new float[] { 5, 4 }, 1);
		mBkColor = mBkColorText;
	}

	// Code points in this range are drawn through StaticLayout as emoji.
	private boolean includeEmoji(final String word) {
		int len = word.length();
		for (int i = 0; i < len; i++) {
			char c = word.charAt(i);
			// A code point outside the basic plane is stored as a surrogate pair, so only those
			// chars need the code point range test.
			if (Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) {
				int code = word.codePointAt(i);
				if (code >= 0xf3000 && code <= 0xfeba1) {
					return true;
				}
			}
		}
		return false;
	}

	public ConvertResult getCnvResult() {
		return mCnvResult;
	}

	public void setCnvResult(ConvertResult cnvResult) {
		setCnvResult(cnvResult, ConvertResult.LISTING_FLAG_COR_PRE_CNV);
	}

	/**
	 * Rebuilds the cell layout from getWidth(), so it should run after the view has been measured.
	 * Layout state is cleared first, so a null or empty result leaves an empty row while
	 * mCnvResult keeps the previous result.
	 */
	public void setCnvResult(ConvertResult cnvResult, int listType) {
		ArrayList<CandidateCell> cells = mCells;
		Paint paint = mPaint;

		paint.setTextAlign(Paint.Align.LEFT);
		cells.clear();
		mCandsCount = 0;
		mCurCandIndex = -1;
		mImgLeft = -1;
		mImgRight = -1;
		mIsTooLongCandi = false;
		// Requests a redraw now because the cleared state must be painted even when no new cells
		// are added.
		invalidate();

		if (cnvResult != null && cnvResult.getCount(listType) > 0) {
			List<MmjiWord> candidates = cnvResult.getCandidates(listType);
			int wordCnt = candidates.size();
			mCandsCount = wordCnt;

			int viewWidth = getWidth();

			int padWidth = mTextPadding * 2;
			// Space left for cells once the list image and its padding are reserved. With width
			// 300, padding 4 and image width 40 this is 300 - 40 - 8 = 252.
			int availWidth = viewWidth - mImgWidth - padWidth;
			int padWidthExt = mTextPadding;
			float textWidth;
			int x = 0;
			int i = 0;
			for (; i < wordCnt; i++) {
				MmjiWord winfo = candidates.get(i);
				String text = winfo.candidate;
				int len = text.length();

				boolean incEmoji = includeEmoji(text);
				if (incEmoji) {
					textWidth = StaticLayout.getDesiredWidth(text, mTextPaint);
				} else {
					textWidth = paint.measureText(text, 0, len);
				}
				// Cell width is the rounded-up text width plus padding on both sides; a text 30.2
				// px wide with padding 4 gives 31 + 8 = 39.
				int delta = (int) Math.ceil(textWidth) + padWidth;

				// Single-character candidates get one more padding unit so their cells are not too
				// narrow to tap; the 39 above becomes 43.
				if (len == 1) {
					delta += padWidthExt;
				}

				if (x + delta > availWidth) {
					// The last candidate may also use the space reserved for the image, since no
					// image is needed when every candidate fits; the extra 4 keeps the separator
					// gap inside the view.
					if (i == wordCnt - 1 && x + delta + 4 <= viewWidth) {
						CandidateCell cc = new CandidateCell();
						cc.left = x;
						cc.right = x + delta;
						cc.word = winfo;
						cc.incEmoji = incEmoji;
						cells.add(cc);
					} else {
						// When the row overflows, the image zone is pinned to the right edge for
						// the flagged vendor; otherwise it starts right after the last cell that
						// fitted.
						if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
							mImgLeft = getWidth() - mImgWidth - 6;
							mImgRight = mImgLeft + padWidth + mImgWidth;
						} else {
							mImgLeft = x;
							mImgRight = x + padWidth + mImgWidth;
						}
					}
					break;
				}

				CandidateCell cc = new CandidateCell();
				cc.left = x;
				cc.right = x + delta;
				cc.word = winfo;
				cc.incEmoji = incEmoji;
				cells.add(cc);
				// Cells are separated by a 4 px gap, where onDraw paints the two border lines.
				x = cc.right + 4;
			}

			// No candidate fitted at all, so the first one takes the full width and the image zone
			// overlaps its right end.
			if (cells.size() == 0) {
				MmjiWord winfo = candidates.get(0);
				CandidateCell cell = new CandidateCell();
				cell.left = 0;
				cell.right = viewWidth;
				cell.word = winfo;
				cell.incEmoji = includeEmoji(winfo.candidate);
				cells.add(cell);

				if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
					mImgLeft = getWidth() - mImgWidth - 6;
					mImgRight = mImgLeft + padWidth + mImgWidth;
				} else {
					mImgLeft = viewWidth - padWidth - mImgWidth;
					mImgRight = viewWidth;
				}
				mIsTooLongCandi = true;
			}

			mTouchedCellIndex = -1;
			mCnvResult = cnvResult;
		}
		// The listener is notified on every call, including a null or empty result.
		if (mCnvResultViewListener != null)
			mCnvResultViewListener.onConvertResultUpdate(cnvResult);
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
		// Consuming every event, ACTION_DOWN included, is what keeps ACTION_UP coming to this
		// view.
		return true;
	}

	/**
	 * Records the target under the finger on press; the image zone is checked first because it can
	 * overlap the first cell when mIsTooLongCandi is set.
	 */
	private void onTouchStart(MotionEvent event) {
		float x = event.getX();
		ArrayList<CandidateCell> cells = mCells;
		int n = cells.size();
		mTouchedCellIndex = -1;

		if (mImgLeft <= x && x <= mImgRight) {
			mTouchedCellIndex = n;
			return;
		}

		// Cells are scanned left to right against their right edges only, so a press in the gap
		// before a cell maps to that cell.
		for (int i = 0; i < n; i++) {
			CandidateCell cc = cells.get(i);
			if (x <= cc.right) {
				mTouchedCellIndex = i;
				return;
			}
		}
	}

	/**
	 * A selection fires only if the release is still inside the span of the cell or image that was
	 * pressed; sliding off cancels it.
	 */
	private void onTouchEnd(MotionEvent event) {
		float x = event.getX();

		if (mTouchedCellIndex >= 0) {
			int cellCnt = mCells.size();
			// Index equal to the cell count stands for the list image, which is reported as
			// onSelect(null).
			if (mTouchedCellIndex == cellCnt) {
				if (mImgLeft <= x && x <= mImgRight) {
					if (mCnvResultViewListener != null) {
						playSoundEffect(SoundEffectConstants.CLICK);
						mCnvResultViewListener.onSelect(null);
					}
				}
			} else if (mTouchedCellIndex < cellCnt) {
				CandidateCell cc = mCells.get(mTouchedCellIndex);
				if (cc.left <= x && x <= cc.right) {
					if (mCnvResultViewListener != null) {
						playSoundEffect(SoundEffectConstants.CLICK);
						mCnvResultViewListener.onSelect(cc.word);
					}
				}
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The font-size preference scales the base text size on every draw; the cast truncates, so
		// 24.0 * 1.25 gives 30.
		int textSize = (int) (mTextSize * MazecIms.getInstance().getPrefs().convResultFontSize);

		if (mPaint.getTextSize() != textSize) {
			mPaint.setTextSize(textSize);
		}

		int w = getWidth();
		int h = getHeight();
		ArrayList<CandidateCell> cells = mCells;
		Paint paint = mPaint;

		canvas.drawColor(mBkColor);
		// The background rectangle casts a shadow along the bottom, which is why it stops 2 px
		// short of the height.
		paint.setShadowLayer(1.5f, 1.5f, 1.5f, mShadowColor);
		paint.setColor(mBkColor);
		canvas.drawRect(0, 0, w, h - 2, paint);

		paint.clearShadowLayer();
		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			paint.setColor(mHiliteColor);
			canvas.drawRect(0, 0, w, 1, paint);
		}

		int n = cells.size();

		if (n == 0)
			return;

		// The highlight is drawn only when the current index falls on a laid-out cell; indexes
		// past the row draw nothing.
		if (mCurCandIndex >= 0 && mCurCandIndex < cells.size()) {
			CandidateCell curCell = cells.get(mCurCandIndex);
			paint.setColor(mBkColorCurrent);
			canvas.drawRect(curCell.left, 1, curCell.right, h - 1, paint);
		}

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(mTextColor);

		Paint.FontMetrics fm = paint.getFontMetrics();
		float ascentPlusDescent = fm.ascent + fm.descent;
		// Centers the text vertically. Ascent is negative, so with h = 40, ascent -20 and descent
		// 5 the baseline is 20 - (-15 / 2) = 27.5.
		float fontDeltaY = (h / 2.0f) - ascentPlusDescent / 2;

		if (mIsTooLongCandi) {
			paint.setTextAlign(Paint.Align.LEFT);
			CandidateCell cc = cells.get(0);
			String text = cc.word.candidate;
			if (cc.incEmoji) {
				// Emoji text uses a single-line StaticLayout with unbounded width so it is never
				// wrapped, then is translated so it is centered vertically.
				StaticLayout layout = new StaticLayout(text, mTextPaint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
				canvas.save();
				canvas.translate(mTextPadding, (h - layout.getHeight()) / 2);
				layout.draw(canvas);
				canvas.restore();
			} else {
				int len = text.length();
				canvas.drawText(text, 0, len, mTextPadding, fontDeltaY, paint);
				// Correction candidates get a dashed underline 3 px below the baseline, 2 px wider
				// than the text on each side; stroke width and path effect are restored because
				// the same paint draws everything else.
				if (cc.word.wordType == MmjiWord.WORD_TYPE_CORRECTION) {
					float textw = paint.measureText(text, 0, len);

					paint.setPathEffect(mDashPathEffect);
					paint.setStrokeWidth(1);
					canvas.drawLine(mTextPadding - 2, fontDeltaY + 3, mTextPadding + textw + 2, fontDeltaY + 3, paint);
					paint.setStrokeWidth(2);
					paint.setPathEffect(null);
				}
			}
			paint.setTextAlign(Paint.Align.CENTER);
		} else {
			for (int i = 0; i < n; i++) {
				CandidateCell cc = cells.get(i);
				String text = cc.word.candidate;
				int right = cc.right;

				if (cc.incEmoji) {
					paint.setTextAlign(Paint.Align.LEFT);

					StaticLayout layout = new StaticLayout(text, mTextPaint, right - cc.left, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
					canvas.save();
					canvas.translate(cc.left, (h - layout.getHeight()) / 2);
					layout.draw(canvas);
					canvas.restore();

					paint.setTextAlign(Paint.Align.CENTER);
				} else {
					int len = text.length();
					canvas.drawText(text, 0, text.length(), (cc.left + right) / 2.0f, fontDeltaY, paint);

					if (cc.word.wordType == MmjiWord.WORD_TYPE_CORRECTION) {
						// Inset from each cell edge to the centered text, less 2 px; in a 43 px
						// cell with 27 px of text, d is 6, so the line spans 37 px.
						float d = (((cc.right - cc.left) - paint.measureText(text, 0, len)) / 2) - 2;

						paint.setPathEffect(mDashPathEffect);
						paint.setStrokeWidth(1);
						canvas.drawLine(cc.left + d, fontDeltaY + 3, cc.right - d, fontDeltaY + 3, paint);
						paint.setStrokeWidth(2);
						paint.setPathEffect(null);
					}

				}

				// Two vertical lines in different colors form the separator at 0.5 and 2.5 px past
				// the cell edge, inside the 4 px gap, inset from top and bottom by y1.
				int y1 = (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) ? 11 : 8;
				paint.setColor(mBorderColor1);
				canvas.drawLine(0.5f + right, y1, 0.5f + right, h - y1, paint);
				paint.setColor(mBorderColor2);
				canvas.drawLine(2.5f + right, y1, 2.5f + right, h - y1, paint);
				paint.setColor(mTextColor);
			}
		}

		// -1 is the unset value, so this draws the image only when the layout reserved a zone for
		// it.
		if (mImgLeft > 0) {
			if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
				paint.setColor(mBkColor);
				// For the flagged vendor, the area behind the image is painted over first, hiding
				// any candidate text that runs under it.
				canvas.drawRect(mImgLeft - 10, 2, w, h - 2, paint);

				Matrix matrix = new Matrix();
				matrix.setTranslate(mImgLeft, (h - mImgHeight) / 2);
				canvas.drawBitmap(mImgCandList, matrix, null);
			} else {
				canvas.drawBitmap(mImgCandList, mImgLeft + mTextPadding, (h - mImgHeight) / 2, null);
			}
		}
	}

	/**
	 * Event 6 carries an input mode and shows or hides the row; event 7 carries the re-edit flag
	 * and swaps the background color.
	 */
	public void onEvent(int evtId, Object param) {
		switch (evtId) {
		case 6:
			int inputMode = (Integer) param;
			if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
				((MazecView) MazecIms.getInstance().getInputView()).showHideCnvResult(false);
			} else {
				if (inputMode == MazecIms.INPUT_MODE_TEXT) {
					setVisibility(VISIBLE);
				} else if (inputMode == MazecIms.INPUT_MODE_STROKE) {
					setVisibility(GONE);
				}
			}
			break;
		case 7:
			boolean inReedit = (Boolean) param;
			mBkColor = inReedit ? mBkColorReedit : mBkColorText;
			invalidate();
			break;
		}
	}

	public void setListener(CnvResultViewListener l) {
		mCnvResultViewListener = l;
	}

	/**
	 * Only checks that an index is set, not that it falls on a laid-out cell, so it can report an
	 * index beyond the visible row.
	 */
	public boolean commitCurrentCandidate() {
		if (mCnvResultViewListener != null && mCurCandIndex >= 0) {
			mCnvResultViewListener.onSelectIndex(mCurCandIndex);
			return true;
		}

		return false;
	}

	/**
	 * Unlike commitCurrentCandidate, this also requires the index to fall on a laid-out cell.
	 */
	public boolean hasCurrentCandidate() {
		return 0 <= mCurCandIndex && mCurCandIndex < mCells.size();
	}

	/**
	 * The first call selects index 0; later calls advance modulo the candidate count. With 5
	 * candidates and 3 cells, the index runs 0, 1, 2, 3, 4, 0, and indexes 3 and 4 also send
	 * onSelect(null).
	 */
	public void setCurrentCandidateToNext() {
		if (mCandsCount > 0) {
			if (mCurCandIndex < 0) {
				mCurCandIndex = 0;
			} else {
				// The old cell is invalidated before the index moves so its highlight is erased.
				invalidateCell(mCurCandIndex);
				mCurCandIndex = ((mCurCandIndex + 1) % mCandsCount);
			}
			invalidateCell(mCurCandIndex);
			if (mCnvResultViewListener != null) {
				if (mCells.size() <= mCurCandIndex) {
					mCnvResultViewListener.onSelect(null);
				}
				mCnvResultViewListener.onCurrentCandidateChanged(mCurCandIndex);
			}
		}
	}

	/**
	 * Invalidates before clearing the index, since invalidateCell needs the old index to find the
	 * area to repaint.
	 */
	public void resetCurrentCandidate() {
		invalidateCell(mCurCandIndex);
		mCurCandIndex = -1;
	}

	/**
	 * Indexes of -1 or past the laid-out cells are ignored, so callers need no range check.
	 */
	private void invalidateCell(int cellIndex) {
		if (0 <= cellIndex && cellIndex < mCells.size()) {
			CandidateCell cc = mCells.get(cellIndex);
			invalidate(cc.left, 0, cc.right, getHeight());
		}
	}

	public boolean closeCandidatesWindow() {
		if (mCnvResultViewListener != null) {
			return mCnvResultViewListener.onRequestCandidatesWindowClose();
		}
		return false;
	}

	public boolean hasCandidates() {
		return mCandsCount > 0;
	}
}
