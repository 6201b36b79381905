/*
 * Builds the launcher guide activity with Robolectric and clicks its buttons by resource name. The
 * tests check the activity each button starts, the result the checkbox sets, finishing, and
 * importing user words from a trial app's dictionary database. Before each test the user
 * dictionary is deleted, so the number of imported words is exact.
 */
package com.velrelor.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.MmjiWord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The launcher activity's buttons.
 */
@RunWith(MazecTestRunner.class)
public class InstallGuideActivityTest {
	/**
	 * The package the import button looks for; installing it in the package manager turns the
	 * import on.
	 */
	private static final String TRIAL_PACKAGE = "com.velrelor.sevennotestabtrial";

	@Before
	public void deleteUserDictionary() {
		// Deleting the SQLite file together with its -journal file keeps words from earlier tests
		// out of userWords().
		new File(MazecConfig.CONVERT_USER_DIC_PATH_JAJP).delete();
		new File(MazecConfig.CONVERT_USER_DIC_PATH_JAJP + "-journal").delete();
	}

	private static Activity guide() {
		return Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
	}

	private static void click(Activity activity, String id) {
		// performClick calls the listener directly, without touch events.
		activity.findViewById(RHelper.getResource("id." + id)).performClick();
	}

	@Test
	public void settingButtonOpensInputMethodSettings() {
		Activity activity = guide();
		click(activity, "to_lang_setting_button");
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void howtoButtonOpensItsPage() {
		Activity activity = guide();
		click(activity, "show_online_howto_button");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://howto.example/android_top/usemazec/", intent.getDataString());
	}

	@Test
	public void startButtonClosesGuide() {
		Activity activity = guide();
		click(activity, "start_editor_button");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hideBoxSetsResultHide() {
		Activity activity = guide();
		click(activity, "hide_checkbox");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Ticking the box finishes setup with RESULT_OK and a HIDE extra set to true.
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("HIDE", false));
	}

	@Test
	public void importButtonTakesTrialUserWords() throws Exception {
		// the trial app: an installed package with its user dictionary
		Context app = RuntimeEnvironment.getApplication();
		// The package needs a data directory, or createPackageContext could not resolve its
		// database path.
		PackageInfo info = new PackageInfo();
		info.packageName = TRIAL_PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = TRIAL_PACKAGE;
		info.applicationInfo.dataDir = "/data/data/" + TRIAL_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		// The trial's user dictionary, under the name the import reads from that package's
		// databases directory.
		File dic = app.createPackageContext(TRIAL_PACKAGE, Context.CONTEXT_IGNORE_SECURITY).getDatabasePath("writableJAJP.dic");
		dic.getParentFile().mkdirs();
		// Deleting first keeps rows from an earlier run from adding to the table.
		dic.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dic, null);
		// One table of candidate, reading and type; the two rows differ in type.
		db.execSQL("create table dic (candidate text, stroke text, type integer)");
		db.execSQL("insert into dic values ('手書', 'てがき', 0), ('学習', 'がくしゅう', 1)");
		db.close();

		click(guide(), "button_import_from_trial");

		MmjiWord[] words = ConvertEngine.getConverterForPreference("ja_JP").userWords();
		assertEquals(1, words.length);
		// Only the type 0 row is imported: 手書 comes over, while 学習 with type 1 does not.
		assertEquals("手書", words[0].candidate);
	}

	@Test
	public void importButtonIsHiddenWithoutTrialApp() {
		// With no trial package installed, the button is GONE rather than disabled.
		assertEquals(View.GONE, guide().findViewById(RHelper.getResource("id.button_import_from_trial")).getVisibility());
	}
}
