/*
 * Holds the sort settings, database, statement and cursor that subclasses use to read correction
 * candidates. The constructor calls the abstract prepare, which runs before any subclass field
 * initializer or constructor body. Because of that, prepare may rely only on fields declared in
 * this class. The two enums turn sort settings into SQL text: an order keyword and a column name
 * for ORDER BY.
 */
package com.velrelor.mazec.corrector;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Base for correctors that read candidates through a prepared SQLite query. Every sorting setter
 * rebuilds that query via prepare, under the same lock as the subclasses' queries.
 */
public abstract class MMJDatabaseAccessCorrector implements MMJSpellCorrectionMethod {
	public static final String COLUMN_CANDIDATE = "candidate"; 
	public static final String COLUMN_FREQUENCY = "frequency"; 
	public static final String COLUMN_MIS = "misspelling"; 

	public static final int DELTA_SCORE = 1;
	
	public enum MMJSortingOrder {
		MMJAscending ("ASC"), /* ascending. */
		MMJDescending ("DESC"); /* descending. */

		private final String value;

		MMJSortingOrder(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Matches the SQL keyword exactly, case included, and returns null when nothing matches.
		 */
		public static MMJSortingOrder createByValue(String value) {
			MMJSortingOrder[] values = values();
			for (MMJSortingOrder data: values) {
				if (data.getValue().equals(value)) {
					return data;
				}
			}
			return null;
		}
	}

	public enum MMJSortingDataType {
		/**
		 * Each constant's value is the column name used as the sort key.
		 */
		MMJAlphabeticSortingType (COLUMN_CANDIDATE),
		MMJFrequencySortingType (COLUMN_FREQUENCY);

		private final String value;

		MMJSortingDataType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static MMJSortingDataType createByValue(String value) {
			MMJSortingDataType[] values = values();
			for (MMJSortingDataType data: values) {
				if (data.getValue().equals(value)) {
					return data;
				}
			}
			return null;
		}
	}
	
	protected boolean sortsCorrections = true;
	protected MMJSortingDataType sortingDataType = MMJSortingDataType.MMJFrequencySortingType;
	protected MMJSortingOrder sortingOrder = MMJSortingOrder.MMJDescending;

	protected SQLiteDatabase db = null;
	protected SQLiteStatement stmt = null;
	protected SQLiteCursor cursur = null;
	
	public MMJDatabaseAccessCorrector(SQLiteDatabase database) {
		db = database;
		prepare();
	}

	public boolean isSortsCorrections() {
		return sortsCorrections;
	}

	/**
	 * Each setter locks on this, the same lock MMJNotationShakingCorrector.corrections holds while
	 * reading the cursor, so a rebuild cannot run during a query.
	 */
	public synchronized void setSortsCorrections(boolean sortsCorrections) {
		this.sortsCorrections = sortsCorrections;
		// To re-build.
		prepare();
	}
	public MMJSortingDataType getSortingDataType() {
		return sortingDataType;
	}

	public synchronized void setSortingDataType(MMJSortingDataType sortingDataType) {
		this.sortingDataType = sortingDataType;
		// To re-build.
		prepare();
	}
	
	public MMJSortingOrder getSortingOrder() {
		return sortingOrder;
	}

	public synchronized void setSortingOrder(MMJSortingOrder sortingOrder) {
		this.sortingOrder = sortingOrder;
		// To re-build.
		prepare();
	}
	
	protected abstract boolean prepare();
	
	/**
	 * Closes and clears the statement and cursor; the database itself is not closed here.
	 */
	@Override
	public void finalize() {
		if(stmt != null) {
			stmt.close();
			stmt = null;
		}
		if(cursur != null) {
			cursur.close();
			cursur = null;
		}
	}
}
