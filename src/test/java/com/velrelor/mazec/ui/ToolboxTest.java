package com.velrelor.mazec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrelor.mazec.ImeHost;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.RHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The tool buttons right of the handwriting panel, driven through ImeHost: deleting strokes,
 * space, backspace and new line, the cursor keys, scrolling the writing area, hiding the IME and
 * moving to the next or previous field.
 */
@RunWith(MazecTestRunner.class)
public class ToolboxTest {
	private ImeHost host;

	private View find(String id) {
		return host.ims.getInputView().findViewById(RHelper.getResource("id." + id));
	}

	private int strokeCount() throws Exception {
		Field f = MazecView.class.getDeclaredField("mViewData");
		f.setAccessible(true);
		return ((HwStrokeAndTextModel) f.get(host.ims.getInputView())).getHwStrokes().strokeCount();
	}

	/** Sends one touch event to v at (x, y) in its own coordinates, with the screen position as raw coordinates. */
	private void touch(View v, int action, float x, float y) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, loc[0] + x, loc[1] + y, 0);
		e.offsetLocation(-loc[0], -loc[1]);
		v.dispatchTouchEvent(e);
	}

	/** Presses the button, slides (dx, dy) from its centre and lifts; returns the popup's image level before the lift. */
	private int slide(View button, float dx, float dy) {
		float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
		touch(button, MotionEvent.ACTION_DOWN, x, y);
		touch(button, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int level = popup instanceof ImageView ? ((ImageView) popup).getDrawable().getLevel() : -1;
		touch(button, MotionEvent.ACTION_UP, x + dx, y + dy);
		host.idle();
		return level;
	}

	@Test
	public void deleteStrokeTapDeletesLastStrokeSlidePicksBlockOrAll() throws Exception {
		host = new ImeHost();
		host.start(null);
		View button = find("delete_stroke");
		// 一 and 十
		host.stroke(100, 100, 150, 100);
		host.stroke(300, 100, 350, 100);
		host.stroke(325, 75, 325, 125);
		host.idle();
		// the strip opens leftwards from the button: its middle third deletes the last block
		assertEquals(2, slide(button, -100, 0));
		assertEquals(1, strokeCount());
		host.stroke(300, 100, 350, 100);
		host.idle();
		// a tap stays on the button, in the strip's right third: the last stroke
		assertEquals(1, slide(button, 0, 0));
		assertEquals(1, strokeCount());
		// the left third deletes all
		assertEquals(3, slide(button, -180, 0));
		assertEquals(0, strokeCount());
	}

	@Test
	public void spaceNewLineBackspaceActOnEditorWithNoStrokes() {
		host = new ImeHost();
		host.editor.setText("ab");
		host.editor.setSelection(2);
		host.start(null);
		host.tap(find("enter_space"), 5, 5);
		assertEquals("ab ", host.text());
		host.tap(find("new_line"), 5, 5);
		assertEquals("ab \n", host.text());
		host.tap(find("delete_backward"), 5, 5);
		host.tap(find("delete_backward"), 5, 5);
		assertEquals("ab", host.text());
	}

	@Test
	public void cursorKeysMoveEditorCursor() {
		host = new ImeHost();
		host.editor.setText("ab\ncd");
		host.editor.setSelection(5);
		host.start(null);
		View button = find("cursor_key");
		slide(button, -40, 0);
		assertEquals(4, host.editor.getSelectionStart());
		slide(button, 0, -40);
		assertEquals(1, host.editor.getSelectionStart());
		// the pad's outer →, 60 right of the key's centre, lies inside the display
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		assertTrue(at[0] + button.getWidth() / 2 + 60 < host.ims.getResources().getDisplayMetrics().widthPixels);
		slide(button, 60, 0);
		assertEquals(2, host.editor.getSelectionStart());
		slide(button, 0, 40);
		assertEquals(5, host.editor.getSelectionStart());
	}

	@Test
	public void writingNearRightEdgeScrollsAndScrollButtonsMoveArea() {
		host = new ImeHost();
		host.start(null);
		View scroller = find("handwriting_scroller");
		host.stroke(500, 100, 600, 100);
		host.idle();
		// the display draws a frame, which runs the smooth scroll
		host.ims.getInputView().draw(new Canvas(Bitmap.createBitmap(720, 284, Bitmap.Config.ARGB_8888)));
		int autoScrolled = scroller.getScrollX();
		assertTrue(autoScrolled > 0);
		host.tap(find("scroll_right_stroke_button"), 5, 5);
		assertEquals(0, scroller.getScrollX());
		host.tap(find("scroll_left_stroke_button"), 5, 5);
		assertEquals(autoScrolled, scroller.getScrollX());
	}

	@Test
	public void hideKeyHidesIme() throws Exception {
		host = new ImeHost();
		host.start(null);
		assertTrue(host.ims.isInputViewShown());
		host.tap(find("hide_key"), 5, 5);
		assertFalse(host.ims.isInputViewShown());
	}

	@Test
	public void nextAndPrevKeysMoveFocusBetweenFields() {
		host = new ImeHost();
		PreferenceManager.getDefaultSharedPreferences(host.ims).edit().putBoolean("is_prev_next_keys_enabled", true).commit();
		LinearLayout fields = new LinearLayout(host.editorActivity);
		fields.setOrientation(LinearLayout.VERTICAL);
		((ViewGroup) host.editor.getParent()).removeView(host.editor);
		EditText prev = new EditText(host.editorActivity);
		prev.setSingleLine();
		fields.addView(prev);
		host.editor.setSingleLine();
		fields.addView(host.editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		EditText next = new EditText(host.editorActivity);
		next.setSingleLine();
		fields.addView(next);
		host.editorActivity.setContentView(fields);
		host.editor.requestFocus();
		host.start(null);
		assertTrue(find("input_next").isShown());
		host.tap(find("input_next"), 5, 5);
		assertTrue(next.hasFocus());
		host.tap(find("input_prev"), 5, 5);
		assertTrue(host.editor.hasFocus());
	}
}
