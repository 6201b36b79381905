/*
 * Checks the user-dictionary screen reached from the settings list. A word added through the
 * engine shows as a row, can be renamed through the row's dialog, and is deleted after
 * confirmation. It reuses MazecPreferenceActivityTest's static helpers for clicking, filling,
 * pressing and reading messages, and adds row() and tapRow() for the word list.
 */
package com.velrelor.mazec;

import static com.velrelor.mazec.MazecPreferenceActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.MmjiWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(MazecTestRunner.class)
public class UserDictionaryActivityTest {

	/** 単語の編集: 設定画面の「単語の編集」で登録した単語の一覧が開き，直せて (空の単語は知らせる)，削除できる */
	@Test
	public void userWordIsListedEditedAndDeleted() {
		// Deleting the dictionary file first leaves the added word as the only row.
		new File("/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic").delete();
		ConvertEngine e = ConvertEngine.getConverterForPreference("ja_JP");
		e.addUserWord(new MmjiWord("魔世区", "ませく"));
		e.close();

		MazecPreferenceActivity a = Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
		click(a, "edit_user_dictionary_word");
		// The settings entry only launches the list activity, which is then built from the
		// captured intent.
		Intent it = started(UserDictionaryActivity.class);
		UserDictionaryActivity u = Robolectric.buildActivity(UserDictionaryActivity.class, it).setup().get();
		ListView list = (ListView) u.findViewById(RHelper.getResource("id.user_dictionary_word_list"));
		assertEquals("魔世区 ませく", row(list, 0));

		AlertDialog d = tapRow(list, 0);
		fill(d, "edit_text_user_word", "");
		// An empty word is refused with a message and the dialog stays, so it is refilled.
		press(d, "dialog_button_update");
		assertEquals(RuntimeEnvironment.getApplication().getString(RHelper.getResource("string.msg_word_not_input")), latestMessage());
		fill(d, "edit_text_user_word", "真世区");
		press(d, "dialog_button_update");
		// The update replaces the word in place: still one row, same reading.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("真世区 ませく", row(list, 0));

		d = tapRow(list, 0);
		press(d, "dialog_button_delete");
		// Delete asks for confirmation; its positive button removes the row once the looper idles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	private static String row(ListView list, int pos) {
		// Builds a fresh view for the row and joins word and reading with one space.
		View v = list.getAdapter().getView(pos, null, list);
		return ((TextView) v.findViewById(RHelper.getResource("id.user_dictionary_word"))).getText() + " "
				+ ((TextView) v.findViewById(RHelper.getResource("id.user_dictionary_reading"))).getText();
	}

	private static AlertDialog tapRow(ListView list, int pos) {
		// Returns the latest alert dialog, which is the row's dialog only if the tap opened one.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
