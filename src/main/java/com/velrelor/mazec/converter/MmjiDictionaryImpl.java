/*
 * Implements the dictionary over two stores: system words loaded once from a tab-separated text
 * file into memory, and a lazily opened SQLite table that holds user words, learned words and word
 * links, told apart by a type column. A search collects matches from the dictionary numbers
 * registered by setDictionary, gives each a frequency from its registered range, sorts and
 * deduplicates them, and getNextWord hands them out one by one. Writes go through putWord, which
 * replaces an equal row so the newest entry has the highest id. close releases the database, and
 * the next access reopens it.
 */
package com.velrelor.mazec.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/********************************************
 * 辞書の実装クラス。
 * システム辞書(辞書番号 0)は1行1語のテキストで、読み(ひらがな)、候補、品詞名、頻度(0〜100)を
 * タブで区切ります。# で始まる行は注釈です。
 * ユーザー単語、学習単語、単語のつながりは書き込み用辞書(SQLite)の dic テーブルに保存します。
 * type 0 はユーザー単語、1 は学習単語、2 は prev_candidate/prev_stroke の単語の次に確定した単語です。
 ********************************************/
public class MmjiDictionaryImpl implements MmjiDictionary {

	/** 品詞の right のビット(接続の種類) */
	private static final int NOUN = 1, RENYOU = 2, MIZEN = 4, SHUSHI = 8, TA = 16, KU = 32,
			PARTICLE = 64, TE = 128, END = 256;

	/** 品詞名ごとの品詞。自立語の left は 0、付属語の left は接続できる直前の語の right のビットです。 */
	private static final HashMap<String, MmjiPOS> POS_TABLE = new HashMap<String, MmjiPOS>();
	static {
		// Right values are single connection bits; an attached word's left is a mask of the right
		// bits it may follow.
		POS_TABLE.put("名詞", new MmjiPOS(0, NOUN));
		POS_TABLE.put("数詞", new MmjiPOS(0, NOUN));
		POS_TABLE.put("記号", new MmjiPOS(0, END));
		POS_TABLE.put("副詞", new MmjiPOS(0, END));
		POS_TABLE.put("動詞連用", new MmjiPOS(0, RENYOU));
		POS_TABLE.put("動詞連用タ", new MmjiPOS(0, TA));
		POS_TABLE.put("動詞未然", new MmjiPOS(0, MIZEN));
		POS_TABLE.put("動詞終止", new MmjiPOS(0, SHUSHI));
		POS_TABLE.put("形容詞終止", new MmjiPOS(0, SHUSHI));
		POS_TABLE.put("形容詞連用", new MmjiPOS(0, KU));
		POS_TABLE.put("形容詞連用タ", new MmjiPOS(0, TA));
		POS_TABLE.put("格助詞", new MmjiPOS(NOUN, PARTICLE));
		// Left NOUN|PARTICLE|KU|TE = 1|64|32|128 = 225, so it may follow a noun, a particle, an
		// adjective's ku form or a te form.
		POS_TABLE.put("係助詞", new MmjiPOS(NOUN | PARTICLE | KU | TE, PARTICLE));
		POS_TABLE.put("終助詞", new MmjiPOS(NOUN | SHUSHI | PARTICLE | TE, END));
		POS_TABLE.put("接続助詞", new MmjiPOS(SHUSHI, PARTICLE));
		// It follows only TA forms and gives right TE, one of the bits that 係助詞 and 終助詞 accept.
		POS_TABLE.put("接続助詞テ", new MmjiPOS(TA, TE));
		POS_TABLE.put("助動詞名詞接続", new MmjiPOS(NOUN, SHUSHI));
		POS_TABLE.put("助動詞終止接続", new MmjiPOS(NOUN | SHUSHI, SHUSHI));
		POS_TABLE.put("助動詞連用接続", new MmjiPOS(RENYOU, SHUSHI));
		POS_TABLE.put("助動詞タ接続", new MmjiPOS(TA, SHUSHI));
		POS_TABLE.put("助動詞未然接続", new MmjiPOS(MIZEN | KU, SHUSHI));
	}

	private static final int TYPE_USER = 0;
	private static final int TYPE_LEARN = 1;
	private static final int TYPE_LINK = 2;

	/** システム辞書の単語(頻度は辞書に書かれた 0〜100 の値) */
	private final ArrayList<MmjiWord> mSystemWords = new ArrayList<MmjiWord>();
	/**
	 * File path of the SQLite database that db() opens on demand.
	 */
	private final String mWritablePath;
	private SQLiteDatabase mDb = null;
	/** 設定された辞書番号ごとの頻度の範囲 {base, high} */
	private final HashMap<Integer, int[]> mDictionaries = new HashMap<Integer, int[]>();
	/**
	 * Results of the latest searchWord, read in order from mResultIndex by getNextWord.
	 */
	private final ArrayList<MmjiWord> mResults = new ArrayList<MmjiWord>();
	private int mResultIndex = 0;

	public MmjiDictionaryImpl(String systemDicPath, String writableDicPath) {
		mWritablePath = writableDicPath;
		// try-with-resources closes the reader whether reading ends normally or with an exception.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(systemDicPath), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				final String[] f = line.split("\t");
				// Lines with fewer than four fields, or starting with #, are skipped; extra fields
				// are ignored.
				if (f.length >= 4 && !line.startsWith("#")) {
					// Field 0 is the reading and field 1 the candidate, so they are swapped into
					// MmjiWord's candidate-then-stroke order.
					mSystemWords.add(new MmjiWord(f[1], f[0], POS_TABLE.get(f[2]), Integer.parseInt(f[3])));
				}
			}
		} catch (IOException e) {
			// システム辞書がなければユーザー辞書と学習辞書だけで動く
			Log.d("Mazec", "error: " + e);
		}
	}

	/** 書き込み用辞書を開きます(なければ作ります)。 */
	private SQLiteDatabase db() {
		if (mDb == null) {
			// Parent directories are created first because opening the database file needs them to
			// exist.
			new File(mWritablePath).getParentFile().mkdirs();
			mDb = SQLiteDatabase.openOrCreateDatabase(mWritablePath, null);
			// The table is created only if absent, so a fresh file works and an existing one keeps
			// its rows.
			mDb.execSQL("create table if not exists dic (id integer primary key autoincrement, type integer,"
					+ " candidate text, stroke text, pos_left integer, pos_right integer,"
					+ " prev_candidate text, prev_stroke text)");
		}
		return mDb;
	}

	@Override
	public void setInUseState(boolean inUse) {
		if (inUse) {
			db();
		} else {
			close();
		}
	}

	@Override
	public void clearDictionary() {
		// Until setDictionary registers numbers again, searches return nothing, since each source
		// needs a registered range.
		mDictionaries.clear();
	}

	@Override
	public void setDictionary(int index, int base, int high) {
		mDictionaries.put(index, new int[] {base, high});
	}

	@Override
	public void clearApproxPattern() {
		// 曖昧検索のパターンは持たないので何もしない
	}

	@Override
	public void searchWord(int operation, int order, String key) {
		searchWord(operation, order, key, null);
	}

	@Override
	public void searchWord(int operation, int order, String key, MmjiWord prevWord) {
		mResults.clear();
		mResultIndex = 0;
		// Operation 2 searches only link rows, by prefix, and needs prevWord; without it the
		// result stays empty.
		if (operation == 2) {
			if (prevWord != null) {
				addWritableWords(-2, TYPE_LINK, key, true, prevWord);
			}
		} else {
			// Any operation other than 1 or 2 is treated as an exact match.
			final boolean prefix = operation == 1;
			addWritableWords(-2, TYPE_LEARN, key, prefix, null);
			addWritableWords(-1, TYPE_USER, key, prefix, null);
			final int[] range = mDictionaries.get(0);
			if (range != null) {
				for (MmjiWord w : mSystemWords) {
					if (prefix ? w.stroke.startsWith(key) : w.stroke.equals(key)) {
						// Integer scaling: with range {100, 400} and a stored frequency of 50, the
						// word gets 100 + 300 × 50 / 100 = 250.
						mResults.add(new MmjiWord(w.candidate, w.stroke, w.partOfSpeech,
								range[0] + (range[1] - range[0]) * w.frequency / 100));
					}
				}
			}
		}
		// 頻度の高い順(同じ頻度なら学習辞書、ユーザー辞書、システム辞書の順)に並べ、同じ語は最初の1つだけ残す
		Collections.sort(mResults, ConvertEngine.mMmjiWordComparatorByFrequency);
		// The key joins candidate, stroke and both POS values, so the same text with different
		// parts of speech is kept as separate entries.
		final HashSet<String> seen = new HashSet<String>();
		final Iterator<MmjiWord> it = mResults.iterator();
		while (it.hasNext()) {
			final MmjiWord w = it.next();
			if (!seen.add(w.candidate + "\t" + w.stroke + "\t" + w.partOfSpeech.left + "\t" + w.partOfSpeech.right)) {
				it.remove();
			}
		}
	}

	/** 書き込み用辞書の type の単語を、新しく登録した順に検索結果に加えます。辞書番号 index が設定されていなければ何もしません。 */
	private void addWritableWords(int index, int type, String key, boolean prefix, MmjiWord prevWord) {
		// An unregistered number adds nothing, and the database is not opened for it.
		final int[] range = mDictionaries.get(index);
		if (range == null) {
			return;
		}
		final ArrayList<String> args = new ArrayList<String>();
		final StringBuilder sql = new StringBuilder("select candidate, stroke, pos_left, pos_right from dic where type=?");
		args.add(Integer.toString(type));
		if (prefix) {
			// Compares the first length(key) characters of stroke with key, so key is bound twice
			// in prefix mode.
			sql.append(" and substr(stroke, 1, length(?))=?");
			args.add(key);
		} else {
			sql.append(" and stroke=?");
		}
		// This is the only key binding for an exact match and the second one for a prefix match.
		args.add(key);
		if (prevWord != null) {
			sql.append(" and prev_candidate=? and prev_stroke=?");
			args.add(prevWord.candidate);
			args.add(prevWord.stroke);
		}
		// Newest rows first; since Collections.sort is stable and all rows share range[1],
		// equal-frequency writable words stay newest first.
		sql.append(" order by id desc");
		final Cursor c = db().rawQuery(sql.toString(), args.toArray(new String[0]));
		while (c.moveToNext()) {
			// Each writable word takes the high end of its dictionary's range as its frequency.
			mResults.add(new MmjiWord(c.getString(0), c.getString(1), new MmjiPOS(c.getInt(2), c.getInt(3)), range[1]));
		}
		c.close();
	}

	@Override
	public MmjiWord getNextWord() {
		// Returns null past the end; each searchWord resets the index to 0.
		return mResultIndex < mResults.size() ? mResults.get(mResultIndex++) : null;
	}

	@Override
	public MmjiWord[] getUserDictionaryWords() {
		final Cursor c = db().rawQuery("select candidate, stroke, pos_left, pos_right from dic where type=? order by id",
				new String[] {Integer.toString(TYPE_USER)});
		// The array is sized from the cursor's row count before the rows are read.
		final MmjiWord[] words = new MmjiWord[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			words[i] = new MmjiWord(c.getString(0), c.getString(1), new MmjiPOS(c.getInt(2), c.getInt(3)));
		}
		c.close();
		return words;
	}

	@Override
	public MmjiPOS getPOS(int type) {
		// Any type other than 5 or 9 maps to 名詞; a new MmjiPOS is built, so the shared table entry
		// is not handed out.
		final MmjiPOS pos = POS_TABLE.get(type == 5 ? "数詞" : type == 9 ? "記号" : "名詞");
		return new MmjiPOS(pos.left, pos.right);
	}

	@Override
	public int addWordToUserDictionary(MmjiWord word) {
		// An empty candidate or stroke is rejected before the database is touched.
		if (word.candidate.length() == 0 || word.stroke.length() == 0) {
			return -1;
		}
		try {
			putWord(TYPE_USER, word, null);
		} catch (SQLException e) {
			Log.d("Mazec", "error: " + e);
			return -1;
		}
		return 0;
	}

	@Override
	public int addWordToUserDictionary(MmjiWord[] words) {
		int result = 0;
		for (MmjiWord w : words) {
			// The loop keeps going after a failure so the remaining words are still added.
			if (addWordToUserDictionary(w) == -1) {
				result = -1;
			}
		}
		return result;
	}

	@Override
	public int removeWordFromUserDictionary(MmjiWord word) {
		// Removes every user row with this candidate and stroke, whatever its POS; 0 means at
		// least one row was deleted.
		final int n = db().delete("dic", "type=? and candidate=? and stroke=?",
				new String[] {Integer.toString(TYPE_USER), word.candidate, word.stroke});
		return n > 0 ? 0 : -1;
	}

	@Override
	public void clearUserDictionary() {
		db().delete("dic", "type=?", new String[] {Integer.toString(TYPE_USER)});
	}

	@Override
	public void clearLearnDictionary() {
		// Link rows are cleared along with learned words, since both belong to learning.
		db().delete("dic", "type=? or type=?", new String[] {Integer.toString(TYPE_LEARN), Integer.toString(TYPE_LINK)});
	}

	@Override
	public int learnWord(MmjiWord word, MmjiWord prevWord) {
		if (word.candidate.length() == 0 || word.stroke.length() == 0) {
			return -1;
		}
		final SQLiteDatabase db = db();
		// Both rows are written in one transaction; on SQLException, setTransactionSuccessful is
		// skipped, so endTransaction rolls both back.
		db.beginTransaction();
		try {
			putWord(TYPE_LEARN, word, null);
			if (prevWord != null) {
				putWord(TYPE_LINK, word, prevWord);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.d("Mazec", "error: " + e);
			return -1;
		} finally {
			// Runs on both paths, before the -1 or 0 is actually returned.
			db.endTransaction();
		}
		return 0;
	}

	/** 単語を書き込み用辞書に入れます。同じ行があれば消してから入れ直し、最も新しい行にします。 */
	private void putWord(int type, MmjiWord word, MmjiWord prevWord) {
		// An empty string stands for no previous word, so the equality delete below also matches
		// user and learned rows.
		final String prevCandidate = prevWord != null ? prevWord.candidate : "";
		final String prevStroke = prevWord != null ? prevWord.stroke : "";
		final SQLiteDatabase db = db();
		// Deleting the equal row first gives the reinsert a larger autoincrement id, which "order
		// by id desc" treats as most recent.
		db.delete("dic", "type=? and candidate=? and stroke=? and prev_candidate=? and prev_stroke=?",
				new String[] {Integer.toString(type), word.candidate, word.stroke, prevCandidate, prevStroke});
		final ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("candidate", word.candidate);
		values.put("stroke", word.stroke);
		values.put("pos_left", word.partOfSpeech.left);
		values.put("pos_right", word.partOfSpeech.right);
		values.put("prev_candidate", prevCandidate);
		values.put("prev_stroke", prevStroke);
		// insertOrThrow raises SQLException on failure, which the public callers catch and turn
		// into -1.
		db.insertOrThrow("dic", null, values);
	}

	@Override
	public void close() {
		if (mDb != null) {
			// Setting mDb to null lets db() reopen later and makes a repeated close do nothing.
			mDb.close();
			mDb = null;
		}
	}
}
