/*
 * Supplies the correction database by copying a prebuilt SQLite file from the app's assets, under
 * the default language folder, over the app's database file. onCreate only sets createDatabase.
 * The next getReadableDatabase call sees that flag, closes the new empty database, copies the
 * asset in and reopens it. onUpgrade copies the asset directly. Copy errors are logged and the
 * current handle is returned.
 */
package com.velrelor.mazec.corrector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velrelor.mazec.MazecConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MMJCorrectionDBOpenHelper extends SQLiteOpenHelper {
	private final Context context;
	private boolean createDatabase=false;

	private final String databasePath;
	private static final String DB_NAME_ASSET = MazecConfig.DEFAULT_LANG + "/correction/MMJCorrection.jet";
	
	/** DBファイル名 */
	private static final String DB_NAME="MMJCorrection";
	
	/** データベースのバージョン */
	private static final int DB_VERSION_1=1;
	private static final int CURRENT_VERSION=DB_VERSION_1;

	public MMJCorrectionDBOpenHelper(Context context) {
		super(context, DB_NAME, null, CURRENT_VERSION);
		// save context
		this.context = context;
		this.databasePath = context.getDatabasePath(DB_NAME).getAbsolutePath();
	}
	
	/** 初回作成時に呼び出される */
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onOpen(db);
		// Only getReadableDatabase checks this flag.
		createDatabase=true;
	}

	/** バージョンアップ時に呼び出される */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			copyDataBaseFromAsset();
		} catch (IOException e) {
			Log.e("Mazec", "Error copying database : " + e.getMessage());
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db=super.getReadableDatabase();
		try {
			if(createDatabase){
				db=createDatabase(db);
			}
		} catch (IOException e) {
			Log.e("Mazec", "Error creating database : " + e.getMessage());
		}
		return db;
	}
	private SQLiteDatabase createDatabase(SQLiteDatabase db) throws IOException {
		// The database is closed before its file is overwritten, then reopened so the returned
		// handle reads the copied data. If the copy throws, the flag stays set and the next call
		// tries again.
		db.close();
		copyDataBaseFromAsset();
		createDatabase=false;
		return super.getReadableDatabase();
	}
	private void copyDataBaseFromAsset() throws IOException {
		InputStream mInput = context.getAssets().open(DB_NAME_ASSET);
		OutputStream mOutput = new FileOutputStream(databasePath);
		byte[] mBuffer = new byte[1024];
		int mSize;
		// read returns -1 at end of stream, which ends the loop.
		while ((mSize = mInput.read(mBuffer)) > 0) {
			mOutput.write(mBuffer, 0, mSize);
		}
		mOutput.flush();
		mOutput.close();
		mInput.close();
	}
}
