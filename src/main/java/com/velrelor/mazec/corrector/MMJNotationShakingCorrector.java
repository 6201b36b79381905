/*
 * Looks up candidates for a whole input string in the notation_shaking table, matching the
 * misspelling column exactly. prepare opens a cursor over candidate and pos, ordered by the
 * current sort settings. corrections points that cursor at the input text, requeries it and scores
 * rows in cursor order.
 */
package com.velrelor.mazec.corrector;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

public class MMJNotationShakingCorrector extends MMJDatabaseAccessCorrector {
	public static final String NOTATION_SHAKING_TABLE_NAME = "notation_shaking";
	
	public static final String COLUMN_POS = "pos"; 
	
	private boolean ignoreDifferentPOS = false;
	

	public MMJNotationShakingCorrector(SQLiteDatabase db) {
		super(db);
	}

	protected boolean prepare() {
		if(db == null) {
			return false;
		}
		if(cursur != null) {
			cursur.close();
		}
		// corrections swaps in the input text as the selection argument before each requery.
		cursur = (SQLiteCursor)db.query(NOTATION_SHAKING_TABLE_NAME, new String[] { COLUMN_CANDIDATE, COLUMN_POS }, 
				COLUMN_MIS + " = ?", new String[]{""}, null, null, sortingDataType.getValue() + " " + sortingOrder.getValue());
		return true;
	}

	@Override
	public boolean canCorrectCompound() {
		return false;
	}

	@Override
	public MMJSpellCorrectionResult corrections(final String text) {
		// Initialization
		MMJSpellCorrectionResult results = new MMJSpellCorrectionResult();
		if((text == null) || (text.length() == 0)) {
			return results;
		}
		
		// Quering SQL
		synchronized(this) {
			// Locking on this keeps a sorting setter from replacing the cursor while it is read.
			cursur.setSelectionArguments(new String[]{text});
			cursur.requery();
			boolean hasRow = cursur.moveToFirst();
			int counter = 0;
			while(hasRow) {
				String result = cursur.getString(0);
				int pos = cursur.getInt(1);
				
				boolean ok = false;
				// When set, only rows whose pos is 1 are kept.
				if(ignoreDifferentPOS) {
					if(pos == 1) {
						ok = true;
					}
				} else {
					ok = true;					// 全POS可能
				}
				if(ok) {
					// Scores follow the order of accepted rows only: 100, 99, 98 and so on,
					// reaching 0 at the 101st accepted row and going negative after it.
					int score = 100-counter++;
					results.add(result, score);
				}
				hasRow = cursur.moveToNext();
			}
			cursur.deactivate();
		}
		return results;
	}

	public boolean isIgnoreDifferentPOS() {
		return ignoreDifferentPOS;
	}

	public void setIgnoreDifferentPOS(boolean ignoreDifferentPOS) {
		this.ignoreDifferentPOS = ignoreDifferentPOS;
	}
	
}
