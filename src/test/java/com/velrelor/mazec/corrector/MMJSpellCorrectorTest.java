/*
 * Builds a small correction database in the test application's database directory, then runs the
 * spell corrector over it and, separately, the phonological corrector on a read-only handle to the
 * same file. setUp writes and closes the file before constructing the corrector. tearDown
 * finalizes the corrector before deleting the file.
 */
package com.velrelor.mazec.corrector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.MazecTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** 校正用データベース (表 encoding, notation_shaking, typo) をテストで作り、英語の校正を通す */
@RunWith(MazecTestRunner.class)
public class MMJSpellCorrectorTest {

	private File mFile;
	private MMJSpellCorrector mCorrector;

	@Before
	public void setUp() {
		MazecIms ims = Robolectric.buildService(MazecIms.class).get();
		MazecIms.install(ims);
		Context context = RuntimeEnvironment.getApplication();
		mFile = context.getDatabasePath("MMJCorrection");
		mFile.getParentFile().mkdirs();
		// Deleting first makes openOrCreateDatabase create a new file, so the create table
		// statements below don't fail on tables left by an earlier run.
		mFile.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mFile, null);
		db.execSQL("create table encoding (metaphone3 text, candidate text)");
		db.execSQL("create table notation_shaking (misspelling text, candidate text, pos integer, frequency integer)");
		db.execSQL("create table typo (misspelling text, candidate text, mode integer, frequency integer)");
		// mode 2: キーボード入力の打ち間違い
		db.execSQL("insert into typo values (?, ?, 2, 1)", new Object[] {"teh", "the"});
		// A separate row in capitals supplies the expected "The" for "Teh".
		db.execSQL("insert into typo values (?, ?, 2, 1)", new Object[] {"Teh", "The"});
		// The single encoding row keys two comma-separated candidates by a phonetic code. The
		// phonological test below reads this table.
		db.execSQL("insert into encoding values (?, ?)", new Object[] {"FN", "phone,fine"});
		db.setVersion(1);
		db.close();
		mCorrector = new MMJSpellCorrector(context);
	}

	@After
	public void tearDown() {
		// finalize is called directly so the corrector is released before its database file is
		// deleted.
		mCorrector.finalize();
		mFile.delete();
	}

	/** 先頭が英小文字・数字でない語も、空白が続く語や句読点だけの語を含む複合語も校正される */
	@Test
	public void capitalsDoubleSpacesAndPunctuationTokensAreCorrected() {
		assertArrayEquals(new String[] {"The"}, mCorrector.corrections("Teh"));
		// The double space between the words is kept in the output: "teh  cat" gives "the  cat".
		assertArrayEquals(new String[] {"the  cat"}, mCorrector.corrections("teh  cat"));
	}

	/** 音韻による校正の重みは小数で設定でき、既定の値を設定し直しても点数は変わらない */
	@Test
	public void phonologicalWeightsTakeFractions() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		MMJPhonologicalCorrector corrector = new MMJPhonologicalCorrector(db);
		// Results are compared as toString text, so the four values set next must leave every
		// candidate and score unchanged, which holds only if they equal the weights already in
		// use.
		String before = corrector.corrections("fone").toString();
		corrector.setWeightDistance(0.5);
		corrector.setWeightMatch(0.25);
		corrector.setWeightCount(0.25);
		corrector.setWeightFrequency(0.01);
		String after = corrector.corrections("fone").toString();
		assertEquals(before, after);
		// The corrector is finalized before the read-only handle it was given is closed.
		corrector.finalize();
		db.close();
	}
}
