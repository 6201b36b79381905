/*
 * Looks up a misspelled string in the "typo" table of the shared correction database and returns
 * the stored candidates, keeping only rows whose mode matches the current input mode. prepare
 * builds one reusable cursor with a placeholder argument. corrections rebinds that argument,
 * requeries, scores the matching rows and deactivates the cursor, all under a lock.
 */
package com.velrelor.mazec.corrector;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

/** @brief 誤入力テーブルから入力ミスに対する候補を取得
 * @class MMJTypoCorrector
 *
 * 誤入力テーブルから、入力された文字列を誤りとした場合の候補を
 * 現在の入力モードに合うものだけ取得して返します．
 */
public class MMJTypoCorrector extends MMJDatabaseAccessCorrector
{
    public static final String COLUMN_MODE = "mode";
    /**
     * Stays in keyboard mode until setInputMode is called. MMJSpellCorrector sets it before each
     * correction.
     */
    private MMJInputMode inputMode = MMJInputMode.MMJKeyboardMode;

    public static final String TYPO_TABLE_NAME = "typo";

    /**
     * @fn  public MMJTypoCorrector(SQLiteDatabase db)
     * @brief コンストラクタ
     * @param[in] db データベース
     */
    public MMJTypoCorrector(SQLiteDatabase db) {
        super(db);
    }
    @Override
    protected boolean prepare()
    {
        if(this.db == null)
        {
            return false;
        }
        /* いったんカーソルをクローズ */
        if(this.cursur != null)
        {
            this.cursur.close();
        }
        /* カーソルを生成 */
        this.cursur = (SQLiteCursor) this.db.query(
                TYPO_TABLE_NAME, new String[]{"candidate",COLUMN_MODE},
                "misspelling = ?", new String[]{""},
                null, null, sortingDataType.getValue() + " " + sortingOrder.getValue());

        return true;
    }

    @Override
    public boolean canCorrectCompound() {
        // Returning false keeps this corrector out of whole-phrase correction in
        // MMJSpellCorrector.execute.
        return false;
    }
    @Override
    public MMJSpellCorrectionResult corrections(String string)
    {
        MMJSpellCorrectionResult results = new MMJSpellCorrectionResult();
        boolean hasRow = false;
        if(string == null || string.length() == 0)
        {
            return results;
        }
        // The cursor is shared, so rebinding, reading and deactivating must all happen under one
        // lock.
        synchronized (this)
        {
            this.cursur.setSelectionArguments(new String[]{string});
            this.cursur.requery();
            // Scores count down from 100 and only kept rows use one up, so the first matching row
            // gets 99 and the next 98, and the cursor order becomes the ranking.
            int currentScore = 100;
            hasRow = this.cursur.moveToFirst();
            while(hasRow)
            {
                String result = cursur.getString(0);
                int typoMode = cursur.getInt(1);
                /* 現在の入力モードに合致する候補のみ採用 */
                if((typoMode << 4 & this.inputMode.getValue()) > 0)
                {
                    currentScore--;
                    results.add(result, currentScore);
                }
                hasRow = this.cursur.moveToNext();
            }
            this.cursur.deactivate();
        }
        return results;
    }
    public MMJInputMode getInputMode() {
        return inputMode;
    }

    public void setInputMode(MMJInputMode inputMode) {
        this.inputMode = inputMode;
    }
}
