/*
 * Drives the handwriting IME through ImeHost and checks what the menu bar's buttons and palettes
 * do to the input view and its stroke model. Each test starts its own host and taps views found by
 * resource id name. The tests then read the view's private model by reflection to see the strokes
 * and the top candidate. Some settings are written to default shared preferences before start,
 * because the view reads them when it starts. The panel test starts a second host to check that
 * the toggles outlive the first one.
 */
package com.velrelor.mazec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.velrelor.mazec.ImeHost;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.stroke.StrokeConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The menu bar of the handwriting input view: input mode buttons, line colour, width and filter
 * palettes, the panel height and baseline toggles, and the easy-mode buttons.
 */
@RunWith(MazecTestRunner.class)
public class MenuBarTest {
	/** Options of an app that supports stroke mode. */
	private static final String FULL_SUPPORT = "com.velrelor.mazec=0.8";

	/**
	 * Replaced at the start of each test, so find and model always read the most recently started
	 * host.
	 */
	private ImeHost host;

	/**
	 * Turns a name such as "im_text" into the id resource "id.im_text" and searches only the
	 * current input view.
	 */
	private View find(String id) {
		return host.ims.getInputView().findViewById(RHelper.getResource("id." + id));
	}

	/** Taps a view the user can see. */
	private void tap(String id) {
		// Uses the id as the failure message, so a tap on a hidden or missing button fails with
		// the button's name.
		assertTrue(id, find(id).isShown());
		host.tap(find(id), 5, 5);
	}

	/** Opens a palette by its child 0 and taps one of its items. */
	private void choose(String palette, String item) {
		// Child 0 opens the palette; tap then asserts that the item has become visible before
		// pressing it.
		host.tap(((ViewGroup) find(palette)).getChildAt(0), 5, 5);
		tap(item);
	}

	/**
	 * Reads the private mViewData field by reflection, so renaming it or changing its type breaks
	 * every test here.
	 */
	private HwStrokeAndTextModel model() throws Exception {
		Field f = MazecView.class.getDeclaredField("mViewData");
		f.setAccessible(true);
		return (HwStrokeAndTextModel) f.get(host.ims.getInputView());
	}

	@Test
	public void modeButtonsSwitchStrokeTextAndKeyboardMode() throws Exception {
		host = new ImeHost();
		host.start(FULL_SUPPORT);
		tap("im_stroke");
		host.stroke(100, 100, 200, 100);
		host.idle();
		// stroke mode: the stroke waits to be handed to the app, unrecognized
		assertEquals(View.VISIBLE, find("enter_stroke").getVisibility());
		assertNull(model().getTopHwrCandidate());

		tap("im_text");
		// Switching to text mode recognises the pending horizontal stroke, which makes "一" the top
		// candidate.
		assertEquals("一", model().getTopHwrCandidate());

		tap("im_keyboard");
		assertEquals(View.GONE, find("handwriting_area").getVisibility());
		assertEquals(View.VISIBLE, find("keyboard").getVisibility());
	}

	@Test
	public void chosenLineColourAndWidthGoToTheNextStroke() throws Exception {
		host = new ImeHost();
		host.start(FULL_SUPPORT);
		tap("im_stroke");
		choose("select_color_view", "color_palette_red");
		choose("select_width_view", "width_palette_bold");
		host.stroke(100, 100, 200, 100);
		host.idle();
		HwStroke stroke = model().getHwStrokes().getStroke(0);
		assertEquals(StrokeConstants.LINECOLOR_RED, stroke.color());
		// The bold width item is expected to give line width type 3.
		assertEquals(3, stroke.lineWidthType());
	}

	@Test
	public void hiraganaFilterMakesTheCandidatesHiragana() throws Exception {
		host = new ImeHost();
		host.start(null);
		choose("select_filter_view", "filter_palette_hiragana");
		host.stroke(100, 100, 200, 100);
		host.idle();
		String top = model().getTopHwrCandidate();
		// The pattern accepts only hiragana code points, and a non-matching candidate becomes the
		// failure message.
		assertTrue(top, top.matches("[\u3041-\u3096]+"));
	}

	@Test
	public void panelHeightAndBaselineTogglesAreKeptAcrossARestart() throws Exception {
		host = new ImeHost();
		host.start(FULL_SUPPORT);
		tap("im_stroke");
		tap("panel_height_changer");
		tap("updown_baseline");
		assertHigherPanelAndUpBaseline();

		// A fresh host rebuilds the view, so both toggles must come back from stored state and not
		// from the first view.
		host = new ImeHost();
		host.start(FULL_SUPPORT);
		assertHigherPanelAndUpBaseline();
	}

	private void assertHigherPanelAndUpBaseline() {
		int higher = host.ims.getResources().getDimensionPixelSize(RHelper.getResource("dimen.hw_panel_higher_height"));
		assertEquals(higher, find("handwriting_panel").getLayoutParams().height);
		assertTrue(((ToggleImageView) find("panel_height_changer")).isChecked());
		// The baseline follows the higher panel height times the CJK coefficient, within 0.01
		// pixels.
		assertEquals(higher * HandWritingView.GUIDELINE_LATIN_BASE_LINE_COEF_HIGH_IN_CJK,
				((HandWritingView) find("handwriting_view")).baseline(), 0.01f);
		assertTrue(((ToggleImageView) find("updown_baseline")).isChecked());
	}

	@Test
	public void easyModeButtonsSwitchToKeyboardAndHide() throws Exception {
		// Written with a synchronous commit before start, since the view reads easy mode only when
		// it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_easymode_enabled", true).commit();
		host = new ImeHost();
		host.start(null);
		assertEquals(View.GONE, find("im_list").getVisibility());
		assertEquals(View.VISIBLE, find("easy_im_list").getVisibility());
		assertEquals(View.VISIBLE, find("easy_hide_key").getVisibility());

		tap("easy_im_keyboard");
		assertEquals(View.VISIBLE, find("keyboard").getVisibility());

		tap("easy_hide_key");
		assertFalse(host.ims.isInputViewShown());
	}
}
