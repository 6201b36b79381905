/*
 * Expands a string into every combination of its kanji's kana readings, looked up in a SQLite
 * table, and builds a regular expression that keeps each kanji that has readings and stands for
 * the other characters with wildcards. convert opens the database lazily, and closeConverter (also
 * run from finalize) releases it. After a close, the next convert reopens it.
 */
package com.velrelor.mazec.converter.JAJP;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.velrelor.mazec.converter.CharChecker;

import java.util.ArrayList;

public class KanjiKanaConverter {
	public void openConverter() {
		if (mKanjiReadingDB == null)
			mKanjiReadingDB = SQLiteDatabase.openOrCreateDatabase(DB_PATH,
					null);
	}

	/**
	 * 読み辞書データベースを閉じます
	 */
	@Override
	protected void finalize()
	{
		closeConverter();
	}
	
	public void closeConverter() {
		if (mKanjiReadingDB != null) {
			mKanjiReadingDB.close();
			mKanjiReadingDB = null;
		}
	}
	
	public KanjiConvertResult convert(String str)
	{
		openConverter();
		StringBuilder pattern = new StringBuilder();
		ArrayList<String> resultArray = convert(str, pattern);
		KanjiConvertResult result = new KanjiConvertResult(resultArray, pattern.toString());
		return result;
	}
	
	/**
	 * Builds the cross product of per-character candidates; for example readings にち and ひ for 日
	 * and ほん for 本 give にちほん and ひほん with pattern 日本.*. A run of characters without readings adds
	 * one .+, so お茶 gives .+茶.*. Three kanji with four readings each give 64 strings.
	 */
	private ArrayList<String> convert(String str, StringBuilder pattern)
	{
		ArrayList<String> result = new ArrayList<String>(), candis = new ArrayList<String>();
		try
		{
			int len = str.length();
			String pat = ".+";
			for (int i=0; i<len; ++i)
			{
				char c = str.charAt(i);
				boolean matchPattern = getCandidates(c, candis);
				int candisSize = candis.size();
				if (matchPattern == false)
				{
					pattern.append(pat);
					pat = "";
				} else {
					pattern.append(c);
					pat = ".+";
					
				}
				int s = result.size();

				if (s==0) 
				{
					// ループの初回 
					result.addAll(candis);
				}
				else
				{
					ArrayList<String> combined = new ArrayList<String>(s*candisSize);
					for (String prefix : result)
						for (String reading : candis)
							combined.add(prefix + reading);
					result = combined;
				}
			}
			// On SQLiteException the strings built so far are returned, and the pattern lacks this
			// trailing .*.
			pattern.append(".*");
 		} catch (SQLiteException e)
 		{
			Log.d("Mazec", "error: " + e);
 		}
		return result;
	}
	
	/**
	 * Returns false and the character itself when it is not a kanji or has no rows; otherwise it
	 * returns its readings, most frequent first and then by rowid.
	 */
	private boolean getCandidates(char ch, ArrayList<String> result)
	{
		boolean matchPattern = false;
		result.clear();
		String str = Character.toString(ch);
		if (CharChecker.isKanji(ch))
		{
			mWorkAry[0] = str;
			Cursor c = mKanjiReadingDB.rawQuery(SQL_SELECT_KANJI_READING, mWorkAry);
			while (c.moveToNext())
			{
				String dbResult = c.getString(0);
				result.add(dbResult);
			}
			c.close();
		}
		int s = result.size();
		if (s == 0)
		{
			// 候補なし
			result.add(str);
		} else {
			// 候補あり
			matchPattern = true;
		}
		
		return matchPattern;
	}
	
	/**
	 * Reused as the bind-argument array for every reading query.
	 */
	private String[] mWorkAry = new String[1];
	
	private static final String SQL_SELECT_KANJI_READING =
		"select distinct reading from kanji_reading where kanji=? order by frequency desc, rowid";

	private static final String DB_PATH =
		"/data/data/com.velrelor.mazectabproduct/databases/kanji_reading.db";

	private SQLiteDatabase mKanjiReadingDB = null;
}
