package com.velrelor.mazec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.velrelor.mazec.ImeHost;
import com.velrelor.mazec.MazecConfig;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.converter.MmjiWord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Drives the software keyboard as a user does: the im_keyboard button switches to keyboard mode,
 * keys are tapped on the KeyboardView at their centres, hardware keys go to the IME's onKeyDown and
 * onKeyUp.
 */
@RunWith(MazecTestRunner.class)
public class KeyboardManagerTest {
	private ImeHost host;

	@Before
	public void setUp() {
		new File("/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic").delete();
		new File("/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic-journal").delete();
		host = new ImeHost();
	}

	/** Starts input on a plain text field and taps the keyboard mode button. */
	private void startKeyboard() {
		host.start(null);
		host.tap(find("id.im_keyboard"), 5, 5);
	}

	private View find(String name) {
		return host.ims.getInputView().findViewById(RHelper.getResource(name));
	}

	private KeyboardView keyboardView() {
		return (KeyboardView) find("id.keyboard");
	}

	/** The key with this code on the keyboard shown, or null. */
	private Keyboard.Key key(int code) {
		for (Keyboard.Key key : keyboardView().getKeyboard().getKeys()) {
			if (key.codes[0] == code) {
				return key;
			}
		}
		return null;
	}

	/** Taps the key with this code at its centre. */
	private void press(int code) {
		KeyboardView kv = keyboardView();
		Keyboard.Key key = key(code);
		host.tap(kv, kv.getPaddingLeft() + key.x + key.width / 2f, kv.getPaddingTop() + key.y + key.height / 2f);
	}

	private void type(String keys) {
		for (char c : keys.toCharArray()) {
			press(c);
		}
	}

	/** Taps the strip's cell that shows this word at its centre. */
	private void tapConversionCandidate(String word) {
		View cnv = find("id.cnv_result_view");
		try {
			Field cells = CnvResultView.class.getDeclaredField("mCells");
			cells.setAccessible(true);
			for (Object cell : (List<?>) cells.get(cnv)) {
				Class<?> c = cell.getClass();
				Field wordField = c.getDeclaredField("word");
				Field left = c.getDeclaredField("left");
				Field right = c.getDeclaredField("right");
				wordField.setAccessible(true);
				left.setAccessible(true);
				right.setAccessible(true);
				if (word.equals(((MmjiWord) wordField.get(cell)).candidate)) {
					host.tap(cnv, (left.getInt(cell) + right.getInt(cell)) / 2f, cnv.getHeight() / 2f);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError(word + " is not in the strip");
	}

	/** Presses and releases a hardware key. */
	private void hardKey(int code) {
		long t = SystemClock.uptimeMillis();
		host.ims.onKeyDown(code, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
		host.ims.onKeyUp(code, new KeyEvent(t, t + 20, KeyEvent.ACTION_UP, code, 0));
		host.idle();
	}

	/** The editor's composing text, or null when nothing is composing. */
	private String composing() {
		Spannable text = host.editor.getText();
		int start = BaseInputConnection.getComposingSpanStart(text);
		return start < 0 ? null : text.subSequence(start, BaseInputConnection.getComposingSpanEnd(text)).toString();
	}

	@Test
	public void romajiComposesKanaAndTheChosenCandidateIsCommitted() {
		startKeyboard();
		assertEquals(View.VISIBLE, keyboardView().getVisibility());
		assertEquals(View.GONE, find("id.handwriting_area").getVisibility());

		type("kanji");
		assertEquals("かんじ", composing());
		// space steps through the candidate strip: the reading itself, then 漢字
		press(-104);
		press(-104);
		press(-101);
		assertEquals("漢字", host.text());
		assertNull(composing());
	}

	@Test
	public void withConversionOffKeysAreCommittedAsTyped() {
		startKeyboard();
		press(-102);
		assertEquals(host.ims.getString(RHelper.getResource("string.key_cnv_enable")), key(-102).label);
		assertEquals(View.GONE, find("id.cnv_result_view").getVisibility());

		type("kanji");
		assertEquals("kanji", host.text());
		assertNull(composing());
	}

	@Test
	public void shiftAndSymbolsKeyboardsTypeTheirCharacters() {
		startKeyboard();
		press(-1);
		press('K');
		press(-2);
		press('1');
		press('@');
		assertEquals("K1@", host.text());
	}

	@Test
	public void deleteTakesComposingCharactersThenEditorText() {
		startKeyboard();

		type("kanji");
		press(-5);
		assertEquals("かん", composing());
		press(-101);
		assertEquals("かん", host.text());
		assertNull(composing());
		press(-5);
		assertEquals("か", host.text());
	}

	@Test
	public void hardwareKeysActThroughTheKeyMaps() {
		startKeyboard();
		for (int code : new int[] { KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_I }) {
			hardKey(code);
		}
		assertEquals("かんじ", composing());
		// left narrows the clause to かん, shown highlighted; right widens it again
		hardKey(KeyEvent.KEYCODE_DPAD_LEFT);
		BackgroundColorSpan[] spans = host.editor.getText().getSpans(0, 2, BackgroundColorSpan.class);
		assertEquals(2, host.editor.getText().getSpanEnd(spans[0]));
		hardKey(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, host.editor.getText().getSpans(0, 3, BackgroundColorSpan.class).length);
		hardKey(KeyEvent.KEYCODE_ENTER);
		assertEquals("かんじ", host.text());
		assertNull(composing());

		hardKey(KeyEvent.KEYCODE_SPACE);
		assertEquals("かんじ　", host.text());
		hardKey(KeyEvent.KEYCODE_K);
		hardKey(KeyEvent.KEYCODE_A);
		hardKey(KeyEvent.KEYCODE_ESCAPE);
		assertEquals("かんじ　", host.text());
		assertNull(composing());
	}

	/** On this build (vendor NONE) a date field is an alphanumeric field: QWERTY with conversion off. */
	@Test
	public void dateFieldOpensTheKeyboardWithConversionOff() {
		host.editor.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		host.start("inputType=YearDateTime_edittext");
		assertEquals(View.VISIBLE, keyboardView().getVisibility());
		assertEquals(View.GONE, find("id.handwriting_area").getVisibility());
		assertNotNull(key('q'));

		press(-2);
		press('1');
		assertEquals("1", host.text());
		assertNull(composing());
	}

	@Test
	public void settingsKeyOpensTheSettings() {
		startKeyboard();
		press(-103);
		assertEquals(MazecConfig.PREF_CLASS_NAME,
				shadowOf(host.ims).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void modeKeysLeaveKeyboardModeCommittingTheComposingText() {
		startKeyboard();
		type("ka");
		press(-109);
		assertEquals("か", host.text());
		assertNull(composing());
		assertEquals(View.GONE, keyboardView().getVisibility());
		assertEquals(View.VISIBLE, find("id.handwriting_area").getVisibility());
		assertEquals(View.VISIBLE, find("id.cnv_result_view").getVisibility());

		host.tap(find("id.im_keyboard"), 5, 5);
		press(-108);
		assertEquals(View.VISIBLE, find("id.handwriting_area").getVisibility());
		assertEquals(View.GONE, find("id.cnv_result_view").getVisibility());
	}

	/** Text left composing when 閉じる hides the IME stays once in the editor: the next start does not commit it again. */
	@Test
	public void composingTextLeftAtCloseIsNotCommittedAgain() {
		startKeyboard();
		type("kyou");
		press(-107);
		host.idle();
		startKeyboard();
		type("ha");
		host.tapFirstConversionCandidate();
		assertEquals("きょうは", host.text());
	}

	/** The host hands the editor's selection changes to the IME: a cursor put inside the composing text ends the clause there. */
	@Test
	public void cursorInsideTheComposingTextMovesTheClauseEnd() {
		startKeyboard();
		type("kyouha");
		host.editor.setSelection(3);
		host.idle();
		BackgroundColorSpan[] spans = host.editor.getText().getSpans(0, 1, BackgroundColorSpan.class);
		assertEquals(3, host.editor.getText().getSpanEnd(spans[0]));
		// the strip now converts きょう alone: its first cell commits that clause and は stays
		host.tapFirstConversionCandidate();
		assertEquals("きょうは", host.text());
		assertEquals("は", composing());
	}

	/** Committing the first clause from the strip keeps the rest composing, and typing goes on after it. */
	@Test
	public void theRestStaysComposingAfterItsFirstClauseIsCommitted() {
		startKeyboard();
		type("kyouhaame");
		press(-106);
		press(-106);
		tapConversionCandidate("今日は");
		assertEquals("今日はあめ", host.text());
		assertEquals("あめ", composing());
		type("desu");
		assertEquals("今日はあめです", host.text());
		assertEquals("あめです", composing());
	}

	/**
	 * With learning on, the word learned after 明日 is offered again once 明日 is committed from the
	 * strip, also by an editor whose report of the commit comes after the IME's background work.
	 */
	@Test
	public void theLearnedNextWordStaysInTheStripAfterACommit() {
		PreferenceManager.getDefaultSharedPreferences(host.ims).edit().putBoolean("is_auto_learning_enabled", true).commit();
		host.start(null, ic -> new InputConnectionWrapper(ic, false) {
			@Override
			public boolean endBatchEdit() {
				host.waitForBackground();
				return super.endBatchEdit();
			}
		});
		host.tap(find("id.im_keyboard"), 5, 5);
		type("ashita");
		tapConversionCandidate("明日");
		type("tenki");
		tapConversionCandidate("天気");
		press(-101);
		type("ashita");
		tapConversionCandidate("明日");
		tapConversionCandidate("天気");
		assertEquals("明日天気\n明日天気", host.text());
	}
}
