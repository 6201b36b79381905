/*
 * Drives the settings activity the way a user would and checks through the IME host that its
 * choices take effect: the settings password gate, values read at the next input start, adding
 * user words up to the 2000-word cap, clearing the learning dictionary, and the help, licence and
 * version entries. Tests open the activity with open(), tap entries with click(), type into dialog
 * fields with fill() and press buttons with press(). Each of these helpers idles the main looper
 * so posted work has run before the asserts. Messages are checked against string resources through
 * the latest alert dialog, and launches are checked by draining the started-intent queue with
 * started(). UserDictionaryActivityTest imports these static helpers too.
 */
package com.velrelor.mazec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.ui.CnvResultView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(MazecTestRunner.class)
public class MazecPreferenceActivityTest {
	/**
	 * Path of the writable dictionary file; setUp deletes it and count() reads it with SQL.
	 */
	private static final String DIC = "/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic";

	@Before
	public void setUp() {
		// Deleting the dictionary and its journal before each test means user and learned words
		// start from none, which the 2000-word count and the row counts depend on.
		new File(DIC).delete();
		new File(DIC + "-journal").delete();
	}

	/**
	 * パスワード: 設定画面で設定すると (確認違いは拒否)，設定キーはパスワード画面を経て設定画面を開き，
	 * 違うパスワードでは開かない．現在のパスワード違いの変更は拒否され，消すと設定ボタンで直接開く．
	 */
	@Test
	public void passwordGuardsSettings() {
		MazecPreferenceActivity a = open();
		Dialog d = click(a, "mazec_setting_password");
		fill(d, "new_password", "abc");
		// A mismatched retype is refused with a message and the dialog stays open, so the same
		// dialog is refilled next.
		fill(d, "retype_password", "abd");
		press(d, "dialog_button_ok");
		assertEquals(string("pref_message_different_passwords"), latestMessage());
		fill(d, "retype_password", "abc");
		press(d, "dialog_button_ok");
		assertFalse(d.isShowing());

		// The host starts only after the password is saved; pressing the key with code -103 is
		// then expected to launch the password proxy activity, not the settings.
		ImeHost host = new ImeHost();
		host.start(null);
		host.tap(view(host, "im_keyboard"), 5, 5);
		pressKey(host, -103);
		// started() empties the launch queue here, so the null check after the wrong password sees
		// only launches caused by that attempt.
		Intent it = started(PreferencePasswordProxyActivity.class);
		assertNotNull(it);
		Robolectric.buildActivity(PreferencePasswordProxyActivity.class, it).setup();
		AlertDialog pd = ShadowAlertDialog.getLatestAlertDialog();
		fill(pd, "edit_text_password", "abd");
		pd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(string("pref_message_incorrect_password"), latestMessage());
		assertNull(started(MazecPreferenceActivity.class));
		fill(pd, "edit_text_password", "abc");
		pd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(started(MazecPreferenceActivity.class));

		// With a password set, the dialog shows a current-password field; the right current
		// password with empty new fields clears it, stored as an empty string rather than removed.
		d = click(a, "mazec_setting_password");
		fill(d, "cur_password", "abd");
		press(d, "dialog_button_ok");
		assertEquals(string("pref_message_incorrect_cur_password"), latestMessage());
		fill(d, "cur_password", "abc");
		press(d, "dialog_button_ok");
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("mazec_setting_password", null));

		// With the password cleared, a fresh input start and a tap on menu must launch the
		// settings activity itself, which must also build from that intent.
		host.start(null);
		host.tap(view(host, "menu"), 5, 5);
		it = started(MazecPreferenceActivity.class);
		assertNotNull(it);
		Robolectric.buildActivity(MazecPreferenceActivity.class, it).setup();
	}

	/** システムの入力方式設定の入口 (method.xml の settingsActivity) も同じパスワード画面を通る */
	@Test
	public void systemSettingsEntryGoesThroughPasswordGate() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// Takes the settings activity from the first service answering the input method interface.
		InputMethodInfo imi = new InputMethodInfo(app,
				pm.queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
		ComponentName entry = new ComponentName(app.getPackageName(), imi.getSettingsActivity());
		// The entry must be exported because it is started from outside the app.
		assertTrue(pm.getActivityInfo(entry, 0).exported);
		// asSubclass throws ClassCastException if the named settings class is not an Activity.
		Class<? extends Activity> cls = Class.forName(entry.getClassName()).asSubclass(Activity.class);

		Robolectric.buildActivity(cls, new Intent().setComponent(entry)).setup();
		assertNotNull(started(MazecPreferenceActivity.class));

		// Once a password is stored, the same entry launches nothing and shows the password
		// dialog; the earlier started() call has drained the first launch, so the null check
		// covers only this build.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MazecConfig.PREF_KEY_MAZEC_SETTING_PASSWORD, "abc").commit();
		Robolectric.buildActivity(cls, new Intent().setComponent(entry)).setup();
		assertNull(started(MazecPreferenceActivity.class));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** 設定画面で変えた値を次の入力開始で restorePrefs が読む */
	@Test
	public void settingsAreReadAtNextInputStart() {
		MazecPreferenceActivity a = open();
		// Each listed toggle is tapped exactly once, so the booleans asserted below are each one's
		// state after a single tap.
		for (String key : new String[] { "fullscreen_enabled", "auto_scroll_enabled", "auto_commit_enabled",
				"is_auto_learning_enabled", "is_prev_next_keys_enabled", "is_easymode_enabled", "is_mushroom_enabled" }) {
			click(a, key);
		}
		// Lists are chosen by position and sliders by fraction of the track; the asserted numbers
		// are what gets stored for these choices.
		choose(click(a, "auto_scroll_area_width"), 2);
		choose(click(a, "conv_result_font_size"), 1);
		slide(click(a, "auto_scroll_delay"), 0.3f);
		slide(click(a, "auto_commit_delay"), 0.5f);

		ImeHost host = new ImeHost();
		host.start(null);
		MazecPreferences p = host.ims.getPrefs();
		assertTrue(p.fullscreenEnabled);
		assertFalse(p.autoScrollEnabled);
		assertTrue(p.autoCommitEnabled);
		assertTrue(p.isAutoLearningEnabled);
		assertTrue(p.isPrevNextKeysEnabled);
		assertTrue(p.isEasyModeEnabled);
		assertTrue(p.isMushroomEnabled);
		assertEquals(34, p.autoScrollAreaWidth);
		assertEquals(1.3f, p.convResultFontSize, 0f);
		assertEquals(300, p.autoScrollDelay);
		assertEquals(1100, p.autoCommitDelay);
	}

	/** 単語の登録: 単語・読みが空なら知らせ，登録した単語は変換候補に出る．2000語でそれ以上は登録しない */
	@Test
	public void userWordIsAddedAndConverted() {
		MazecPreferenceActivity a = open();
		Dialog d = click(a, "add_user_dictionary_word");
		press(d, "dialog_button_ok");
		assertEquals(string("msg_word_not_input"), latestMessage());
		fill(d, "edit_text_user_word", "魔世区");
		press(d, "dialog_button_ok");
		assertEquals(string("msg_reading_not_input"), latestMessage());
		fill(d, "edit_text_user_reading", "ませく");
		press(d, "dialog_button_ok");
		assertFalse(d.isShowing());

		ImeHost host = new ImeHost();
		host.start(null);
		host.tap(view(host, "im_keyboard"), 5, 5);
		for (char c : "maseku".toCharArray()) {
			pressKey(host, c);
		}
		List<String> candidates = new ArrayList<String>();
		for (MmjiWord w : ((CnvResultView) view(host, "cnv_result_view")).getCnvResult().getCandidates(1234)) {
			candidates.add(w.candidate);
		}
		assertTrue(candidates.toString(), candidates.contains("魔世区"));

		ConvertEngine e = ConvertEngine.getConverterForPreference("ja_JP");
		List<MmjiWord> words = new ArrayList<MmjiWord>();
		// One word is already registered, so i from 1 to 1999 adds 1999 more for exactly 2000
		// before the dialog tries one more.
		for (int i = 1; i < 2000; i++) {
			words.add(new MmjiWord("語" + i, "ご" + i));
		}
		e.addUserWords(words);
		d = click(a, "add_user_dictionary_word");
		fill(d, "edit_text_user_word", "多");
		fill(d, "edit_text_user_reading", "おお");
		press(d, "dialog_button_ok");
		// The refused word gets the limit message formatted with 2000, and the engine still holds
		// 2000 words.
		assertEquals(String.format(string("msg_too_many_user_words"), 2000), latestMessage());
		assertEquals(2000, e.userWords().length);
		e.close();
	}

	/** 学習辞書の消去: 確認のあと学習した単語だけが消える */
	@Test
	public void learnDictionaryIsCleared() {
		// Seeds one user word and one committed word, so before clearing there is one row with a
		// nonzero type.
		ConvertEngine e = ConvertEngine.getConverter("ja_JP");
		e.addUserWord(new MmjiWord("魔世区", "ませく"));
		e.commit(new MmjiWord("一", "いち"));
		e.close();
		assertEquals(1, count("type<>0"));

		MazecPreferenceActivity a = open();
		click(a, "clear_learn_dictionary");
		// The entry only asks for confirmation; the clear happens when its positive button is
		// clicked and the looper idles.
		assertEquals(string("msg_confirm_clear_learn_dictionary"), latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count("type<>0"));
		// Afterwards no nonzero-type row remains, while the single type 0 row stays.
		assertEquals(1, count("type=0"));
	}

	/** ヘルプは同梱のページを開き，ライセンス情報はライセンスのダイアログを開く．バージョンを表示する */
	@Test
	public void helpLicenceAndVersion() throws Exception {
		MazecPreferenceActivity a = open();
		assertEquals("1.0", a.findPreference("version").getSummary());

		click(a, "help");
		Intent it = started(HtmlViewerActivity.class);
		HtmlViewerActivity h = Robolectric.buildActivity(HtmlViewerActivity.class, it).setup().get();
		assertEquals(string("pref_title_help"), h.getTitle());
		// The help URL must start with the asset prefix, and opening the rest of the path through
		// the asset manager throws if no such asset is bundled.
		String url = shadowOf((WebView) h.findViewById(RHelper.getResource("id.webView"))).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///android_asset/"));
		h.getAssets().open(url.substring("file:///android_asset/".length())).close();

		click(a, "license_info");
		it = started(LicenseKeyInputProxyActivity.class);
		// The false default makes this fail if the extra is missing.
		assertTrue(it.getBooleanExtra("IsCalledByPreference", false));
	}

	private static MazecPreferenceActivity open() {
		return Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
	}

	/**
	 * Runs everything queued on the main looper so dialogs, messages and launches exist before
	 * asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(RHelper.getResource("string." + name));
	}

	/** 設定画面の一覧でキーの項目をタップし，開いたダイアログ (なければnull) を返す */
	static Dialog click(MazecPreferenceActivity a, String key) {
		// Compares keys in adapter order and clicks the match with a view made for its position;
		// an unknown key throws AssertionError naming it.
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Preference p = (Preference) ad.getItem(i);
			if (key.equals(p.getKey())) {
				lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
				idle();
				return p instanceof DialogPreference ? ((DialogPreference) p).getDialog() : null;
			}
		}
		throw new AssertionError(key);
	}

	/**
	 * An id name missing from the dialog makes findViewById return null and this call fail.
	 */
	static void fill(Dialog d, String id, String text) {
		((EditText) d.findViewById(RHelper.getResource("id." + id))).setText(text);
	}

	static void press(Dialog d, String id) {
		d.findViewById(RHelper.getResource("id." + id)).performClick();
		idle();
	}

	/**
	 * Reads the most recently created alert dialog, so after an action that shows none it returns
	 * an older message.
	 */
	static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** まだ見ていない起動インテントをすべて取り出し，cls を起動するもの (なければnull) を返す */
	static Intent started(Class<?> cls) {
		// Keeps reading after a match until the queue is empty, keeping the first match, so the
		// next call sees only new launches.
		Intent found = null;
		Intent it;
		while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (found == null && it.getComponent().getClassName().equals(cls.getName())) {
				found = it;
			}
		}
		return found;
	}

	/** 一覧のダイアログで pos 番目を選ぶ */
	private static void choose(Dialog d, int pos) {
		ListView lv = ((AlertDialog) d).getListView();
		// The position is also passed as the item id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	/** シークバーの左端から frac の位置をタップしてOKを押す */
	private static void slide(Dialog d, float frac) {
		SeekBar sb = (SeekBar) d.findViewById(RHelper.getResource("id.seekbar"));
		// The tap lands inside the track between the paddings: width 200, padding 10 each side,
		// frac 0.3 gives x = 10 + 180 × 0.3 = 64. A down and an up 50 ms apart at half height set
		// the progress, and the positive button saves it.
		float x = sb.getPaddingLeft() + (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight()) * frac;
		long t = SystemClock.uptimeMillis();
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, sb.getHeight() / 2f, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, sb.getHeight() / 2f, 0));
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static android.view.View view(ImeHost host, String id) {
		return host.ims.getInputView().findViewById(RHelper.getResource("id." + id));
	}

	/** 表示中のキーボードで code のキーをタップする */
	private static void pressKey(ImeHost host, int code) {
		// Matches only each key's first code and taps its centre shifted by the view's padding; a
		// char argument widens to its code, and a missing code fails the test.
		KeyboardView kv = (KeyboardView) view(host, "keyboard");
		for (Keyboard.Key key : kv.getKeyboard().getKeys()) {
			if (key.codes[0] == code) {
				host.tap(kv, key.x + key.width / 2f + kv.getPaddingLeft(), key.y + key.height / 2f + kv.getPaddingTop());
				return;
			}
		}
		fail("no key " + code);
	}

	private static int count(String where) {
		// Opens the file read-only and pastes the where text into the SQL as given; count(*)
		// yields one row, which moveToFirst selects.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DIC, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select count(*) from dic where " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}
}
