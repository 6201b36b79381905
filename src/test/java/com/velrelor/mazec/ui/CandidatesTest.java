package com.velrelor.mazec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.View;
import android.widget.PopupWindow;

import com.velrelor.mazec.ImeHost;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.RHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Candidates of the handwriting view, driven through ImeHost: the strip of each character's
 * candidates over its strokes, the show-all button under them with its popup, and the conversion
 * candidates popup opened from the list image at the end of the result strip.
 */
@RunWith(MazecTestRunner.class)
public class CandidatesTest {

	private static final String DIC = "/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic";

	private ImeHost host;
	private Resources res;
	private View hw;

	@Before
	public void setUp() {
		// the conversion order depends on learned words
		new File(DIC).delete();
		new File(DIC + "-journal").delete();
		host = new ImeHost();
		host.start(null);
		res = host.ims.getResources();
		hw = host.ims.getInputView().findViewById(RHelper.getResource("id.handwriting_view"));
	}

	/** Writes 一 (strokes 40..140, centre 90) and 二 with a wide gap, as the start's ichi_ni. */
	private void writeIchiNi() {
		host.stroke(40, 100, 70, 100, 100, 100, 140, 100);
		host.stroke(240, 75, 280, 74, 320, 75);
		host.stroke(225, 130, 275, 131, 330, 130);
		host.idle();
	}

	private int px(String name) {
		return res.getDimensionPixelSize(RHelper.getResource(name));
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void pickFromCandidateStrip() {
		writeIchiNi();
		// 一's strip (一 七 and the rest image) is centred over its strokes, so their centre lies
		// in the second cell; the strip's row starts a third of a cell below the top
		int sz = px("dimen.hwr_list_rect_size");
		host.tap(hw, 90, sz / 3f + sz / 2f);
		host.tapFirstConversionCandidate();
		assertEquals("七二", host.text());
	}

	/** A deleted stroke takes the recognition result with it, its top candidate too. */
	@Test
	public void deletedStrokeDropsTopCandidate() {
		writeIchiNi();
		HwStrokeAndTextModel model = ReflectionHelpers.getField(host.ims.getInputView(), "mViewData");
		assertEquals("一二", model.getTopHwrCandidate());
		model.deleteLastStroke(false);
		assertNull(model.getHwrResult());
		assertNull(model.getTopHwrCandidate());
	}

	/** The Latin delete trims a stroke wider than the guidelines: the head it keeps is drawn. */
	@Test
	public void trimmedStrokeKeepsItsHeadDrawn() {
		float[] xy = new float[48];
		for (int i = 0; i < 24; i++) {
			xy[2 * i] = 40 + 20 * i;
			xy[2 * i + 1] = 100;
		}
		host.stroke(xy);
		HwStrokeAndTextModel model = ReflectionHelpers.getField(host.ims.getInputView(), "mViewData");
		model.deleteLastStroke(true);
		assertEquals(1, model.getHwStrokes().strokeCount());
		assertFalse(model.getHwStrokes().getStroke(0).getPath().isEmpty());
	}

	@Test
	public void pickFromAllCandidatesPopup() {
		writeIchiNi();
		// the show-all button is centred under 一's strokes, its bottom a sixth of its height
		// above the view's bottom
		int imgH = res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates"), null).getIntrinsicHeight();
		host.tap(hw, 90, hw.getHeight() - imgH * 2 / 3f);
		PopupWindow popup = latestPopup();
		assertTrue(popup instanceof HwrCandidatesPopupWindow && popup.isShowing());
		// the fifth of 一's candidates (一 七 エ へ 末 ...), not offered in the strip
		View cands = popup.getContentView().findViewById(RHelper.getResource("id.hwr_candidates_view"));
		int sz = px("dimen.hwr_candidates_popup_rect_size");
		int pad = px("dimen.hwr_candidates_popup_rect_padding");
		host.tap(cands, 4 * (sz + pad) + pad + sz / 2f, pad + sz / 2f);
		assertFalse(popup.isShowing());
		host.tapFirstConversionCandidate();
		assertEquals("末二", host.text());
	}

	@Test
	public void pickFromConversionCandidatesPopup() {
		// か: its 22 conversion candidates overflow the strip, which ends with the list image
		host.stroke(50, 80, 130, 75, 120, 140, 100, 130);
		host.stroke(90, 40, 70, 150);
		host.stroke(150, 70, 165, 110);
		host.idle();
		View cnv = host.ims.getInputView().findViewById(RHelper.getResource("id.cnv_result_view"));
		// the image is the strip's last item: taps right of it hit nothing
		for (int x = cnv.getWidth() - 1; !(latestPopup() instanceof CnvCandidatesPopupWindow) && x > 0; x -= 8) {
			host.tap(cnv, x, cnv.getHeight() / 2f);
		}
		PopupWindow popup = latestPopup();
		assertTrue(popup instanceof CnvCandidatesPopupWindow && popup.isShowing());
		assertEquals("", host.text());
		// the first cell of the last row, a candidate the strip had no room for
		View cands = popup.getContentView().findViewById(RHelper.getResource("id.cnv_candidates_view"));
		host.tap(cands, 1, cands.getHeight() - px("dimen.cnv_result_list_height") / 2f);
		assertFalse(popup.isShowing());
		assertEquals("紙", host.text());
	}
}
