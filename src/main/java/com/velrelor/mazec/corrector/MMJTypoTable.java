/*
 * Builds two fixed 36-by-36 score tables, one for landscape and one for portrait. Each rates how
 * closely one key relates to another on a QWERTY letter layout with a number row above it. The
 * static initializer allocates every row and then fills each table once. The diagonal gets 200,
 * and listed neighbour pairs get 100, 50 or 30, while every other cell stays 0. setValue turns a
 * pair of characters into row and column indices, and getKeyTable returns the array for the
 * requested orientation.
 */
package com.velrelor.mazec.corrector;

public class MMJTypoTable {
	/**
	 * Size of both table dimensions: the 26 letters followed by the 10 digits, so every row and
	 * every column covers the same 36 keys in the same order.
	 */
	public final static int LETTER_COUNT = 36;
	public final static int ALPHABET_LETTER_COUNT = 26;
	public final static int NUMERIC_LETTER_COUNT = 10;
	/**
	 * Score stored on the diagonal, where both characters are the same key. It is the largest
	 * score either table holds, twice H_ADJACENT.
	 */
	public final static int CORRECT_KEY_VALUE = 200;
	/**
	 * Score for two keys side by side in the same row, such as 'a' and 's' or '4' and '5'. Both
	 * tables use it for the same pairs.
	 */
	public final static int H_ADJACENT = 100;
	/**
	 * Vertical score used only by the portrait table. There it usually marks the one key in the
	 * next row that a key keeps, such as 'e' with '3' or 'd' with 'x'.
	 */
	public final static int V_ADJACENT = 50;
	/**
	 * Vertical score for keys in the row above or below. Landscape uses it for every vertical pair
	 * it lists; portrait uses it for a subset, such as 'd' with 'e'.
	 */
	public final static int V_NEAR_ADJACENT = 30;
	public final static int V_FAR_ADJACENT = 10;
	
	/**
	 * Indexed as [first character][second character] with the mapping in setValue. Rows are
	 * allocated in the static block, not here, so each row is null until that block runs.
	 */
	private static int [][] landscapeKeyTable = new int[LETTER_COUNT][];
	/**
	 * Same shape and index mapping as the landscape table, filled independently by
	 * createPortraitKeyTable.
	 */
	private static int [][] portraitKeyTable = new int[LETTER_COUNT][];

	static {
		// Rows must exist before either create method runs, because setValue writes
		// table[row][col] directly and would hit a null row otherwise.
		for (int i=0; i<LETTER_COUNT; i++) {
			landscapeKeyTable[i] = new int[LETTER_COUNT];
			portraitKeyTable[i] = new int[LETTER_COUNT];
		}
		
		// Each create method touches only its own table, so the two calls do not depend on each
		// other's order.
		createLandscapeKeyTable();
		createPortraitKeyTable();
	}
	
	/**
	 * Fills the landscape table in three stages: the letter-block diagonal, the digit-block
	 * diagonal, then the neighbour pairs. Cells pairing a letter with a digit are never touched by
	 * the loops and keep Java's default 0 unless a neighbour call sets them.
	 */
	private static void createLandscapeKeyTable() {
		for (int i=0; i<ALPHABET_LETTER_COUNT; i++)
			for (int j=0; j<ALPHABET_LETTER_COUNT; j++) {
				// On the diagonal the loop goes through setValue, and 'a'+i maps back to index i.
				// For example, i=4 gives 'e' and writes table[4][4]=200. Off-diagonal letter cells
				// are written directly as 0.
				if (i == j)
					setValue(landscapeKeyTable, CORRECT_KEY_VALUE, (char)('a'+i), (char)('a'+j));
				else
					landscapeKeyTable[i][j]= 0;
		}
		
		// Digit cells sit 26 places further on. For example, i=3 gives '3', which setValue maps to
		// index 29, so table[29][29]=200. The zero branch adds the same offset by hand.
		for (int i=0; i<NUMERIC_LETTER_COUNT; i++)
			for (int j=0; j<NUMERIC_LETTER_COUNT; j++) {
				if (i == j)
					setValue(landscapeKeyTable, CORRECT_KEY_VALUE, (char)('0'+i), (char)('0'+j));
				else
					landscapeKeyTable[i+ALPHABET_LETTER_COUNT][j+ALPHABET_LETTER_COUNT]= 0;
		}
		
		
		// Neighbour calls must follow the zero-filling loops, which write every off-diagonal
		// letter-letter cell and would erase these scores if run later. Each call sets one
		// direction only: 'a','s' writes table[0][18]=100, and the reverse cell table[18][0] needs
		// its own call further down.
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'a', 'q');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'a', 'w');
		setValue(landscapeKeyTable, H_ADJACENT, 'a', 's');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'a', 'z');
		
		setValue(landscapeKeyTable, H_ADJACENT, 'b', 'v');
		setValue(landscapeKeyTable, H_ADJACENT, 'b', 'n');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'b', 'g');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'b', 'h');

		setValue(landscapeKeyTable, H_ADJACENT, 'c', 'x');
		setValue(landscapeKeyTable, H_ADJACENT, 'c', 'v');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'c', 'd');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'c', 'f');

		setValue(landscapeKeyTable, H_ADJACENT, 'd', 's');
		setValue(landscapeKeyTable, H_ADJACENT, 'd', 'f');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'd', 'x');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'd', 'c');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'd', 'e');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'd', 'r');

		setValue(landscapeKeyTable, H_ADJACENT, 'e', 'w');
		setValue(landscapeKeyTable, H_ADJACENT, 'e', 'r');
		// Letter-digit pairs land in cells the loops never wrote. For example, 'e','3' sets
		// table[4][29] to 30.
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'e', '3');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'e', '4');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'e', 's');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'e', 'd');

		setValue(landscapeKeyTable, H_ADJACENT, 'f', 'd');
		setValue(landscapeKeyTable, H_ADJACENT, 'f', 'g');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'f', 'r');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'f', 't');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'f', 'c');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'f', 'v');

		setValue(landscapeKeyTable, H_ADJACENT, 'g', 'f');
		setValue(landscapeKeyTable, H_ADJACENT, 'g', 'h');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'g', 't');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'g', 'y');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'g', 'v');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'g', 'b');

		setValue(landscapeKeyTable, H_ADJACENT, 'h', 'g');
		setValue(landscapeKeyTable, H_ADJACENT, 'h', 'j');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'h', 'y');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'h', 'u');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'h', 'b');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'h', 'n');

		setValue(landscapeKeyTable, H_ADJACENT, 'i', 'u');
		setValue(landscapeKeyTable, H_ADJACENT, 'i', 'o');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'i', '8');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'i', '9');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'i', 'j');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'i', 'k');

		setValue(landscapeKeyTable, H_ADJACENT, 'j', 'h');
		setValue(landscapeKeyTable, H_ADJACENT, 'j', 'k');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'j', 'u');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'j', 'i');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'j', 'n');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'j', 'm');

		setValue(landscapeKeyTable, H_ADJACENT, 'k', 'j');
		setValue(landscapeKeyTable, H_ADJACENT, 'k', 'l');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'k', 'i');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'k', 'o');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'k', 'm');

		// 'l' is at the right end of its row, so it has a single horizontal neighbour, 'k', and
		// only vertical pairs besides.
		setValue(landscapeKeyTable, H_ADJACENT, 'l', 'k');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'l', 'o');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'l', 'p');

		setValue(landscapeKeyTable, H_ADJACENT, 'm', 'n');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'm', 'j');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'm', 'k');

		setValue(landscapeKeyTable, H_ADJACENT, 'n', 'b');
		setValue(landscapeKeyTable, H_ADJACENT, 'n', 'm');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'n', 'j');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'n', 'h');

		setValue(landscapeKeyTable, H_ADJACENT, 'o', 'i');
		setValue(landscapeKeyTable, H_ADJACENT, 'o', 'p');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'o', '9');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'o', '0');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'o', 'k');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'o', 'l');

		setValue(landscapeKeyTable, H_ADJACENT, 'p', 'o');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'p', 'l');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'p', '0');

		// 'q' starts its row, so its only horizontal neighbour is 'w'. Both '1' and '2' above it
		// are scored as vertical neighbours.
		setValue(landscapeKeyTable, H_ADJACENT, 'q', 'w');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'q', '1');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'q', '2');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'q', 'a');

		setValue(landscapeKeyTable, H_ADJACENT, 'r', 'e');
		setValue(landscapeKeyTable, H_ADJACENT, 'r', 't');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'r', '4');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'r', '5');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'r', 'd');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'r', 'f');

		setValue(landscapeKeyTable, H_ADJACENT, 's', 'a');
		setValue(landscapeKeyTable, H_ADJACENT, 's', 'd');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 's', 'w');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 's', 'e');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 's', 'z');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 's', 'x');

		setValue(landscapeKeyTable, H_ADJACENT, 't', 'r');
		setValue(landscapeKeyTable, H_ADJACENT, 't', 'y');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 't', '5');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 't', '6');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 't', 'f');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 't', 'g');

		setValue(landscapeKeyTable, H_ADJACENT, 'u', 'y');
		setValue(landscapeKeyTable, H_ADJACENT, 'u', 'i');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'u', '7');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'u', '8');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'u', 'h');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'u', 'j');

		setValue(landscapeKeyTable, H_ADJACENT, 'v', 'c');
		setValue(landscapeKeyTable, H_ADJACENT, 'v', 'b');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'v', 'f');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'v', 'g');

		setValue(landscapeKeyTable, H_ADJACENT, 'w', 'q');
		setValue(landscapeKeyTable, H_ADJACENT, 'w', 'e');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'w', '2');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'w', '3');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'w', 'a');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'w', 's');

		// 'x' gets 100 for 'z' and 'c' on either side and 30 for 's' and 'd' above it. The cells
		// for 'x' and any digit stay 0.
		setValue(landscapeKeyTable, H_ADJACENT, 'x', 'z');
		setValue(landscapeKeyTable, H_ADJACENT, 'x', 'c');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'x', 's');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'x', 'd');

		setValue(landscapeKeyTable, H_ADJACENT, 'y', 't');
		setValue(landscapeKeyTable, H_ADJACENT, 'y', 'u');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'y', '6');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'y', '7');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'y', 'g');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'y', 'h');

		setValue(landscapeKeyTable, H_ADJACENT, 'z', 'x');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'z', 's');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, 'z', 'a');

		// Each digit scores the adjacent digits at 100 and the letters just below at 30. The end
		// keys '1' and '0' have only one digit beside them.
		setValue(landscapeKeyTable, H_ADJACENT, '1', '2');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '1', 'q');

		setValue(landscapeKeyTable, H_ADJACENT, '2', '1');
		setValue(landscapeKeyTable, H_ADJACENT, '2', '3');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '2', 'q');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '2', 'w');

		setValue(landscapeKeyTable, H_ADJACENT, '3', '2');
		setValue(landscapeKeyTable, H_ADJACENT, '3', '4');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '3', 'e');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '3', 'w');

		setValue(landscapeKeyTable, H_ADJACENT, '4', '3');
		setValue(landscapeKeyTable, H_ADJACENT, '4', '5');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '4', 'e');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '4', 'r');

		setValue(landscapeKeyTable, H_ADJACENT, '5', '4');
		setValue(landscapeKeyTable, H_ADJACENT, '5', '6');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '5', 'r');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '5', 't');

		setValue(landscapeKeyTable, H_ADJACENT, '6', '5');
		setValue(landscapeKeyTable, H_ADJACENT, '6', '7');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '6', 't');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '6', 'y');

		setValue(landscapeKeyTable, H_ADJACENT, '7', '6');
		setValue(landscapeKeyTable, H_ADJACENT, '7', '8');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '7', 'y');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '7', 'u');

		setValue(landscapeKeyTable, H_ADJACENT, '8', '7');
		setValue(landscapeKeyTable, H_ADJACENT, '8', '9');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '8', 'u');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '8', 'i');

		setValue(landscapeKeyTable, H_ADJACENT, '9', '8');
		setValue(landscapeKeyTable, H_ADJACENT, '9', '0');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '9', 'i');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '9', 'o');

		setValue(landscapeKeyTable, H_ADJACENT, '0', '9');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '0', 'o');
		setValue(landscapeKeyTable, V_NEAR_ADJACENT, '0', 'p');
	}

	/**
	 * Same zeroing as the landscape table and the same horizontal pairs, but the vertical pairs
	 * differ: some are dropped and others rise to V_ADJACENT. In landscape, 'e' scores '3' and '4'
	 * at 30 each. Here 'e' scores only '3', at 50, and the cell for 'e','4' stays 0.
	 */
	private static void createPortraitKeyTable() {
		for (int i=0; i<ALPHABET_LETTER_COUNT; i++)
			for (int j=0; j<ALPHABET_LETTER_COUNT; j++) {
				if (i == j)
					setValue(portraitKeyTable, CORRECT_KEY_VALUE, (char)('a'+i), (char)('a'+j));
				else
					portraitKeyTable[i][j]= 0;
		}
		
		for (int i=0; i<NUMERIC_LETTER_COUNT; i++)
			for (int j=0; j<NUMERIC_LETTER_COUNT; j++) {
				if (i == j)
					setValue(portraitKeyTable, CORRECT_KEY_VALUE, (char)('0'+i), (char)('0'+j));
				else
					portraitKeyTable[i+ALPHABET_LETTER_COUNT][j+ALPHABET_LETTER_COUNT]= 0;
		}

		// Unlike the landscape table, 'a' gets no entry for 'z', so portrait[0][25] stays 0 where
		// landscape holds 30.
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'a', 'q');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'a', 'w');
		setValue(portraitKeyTable, H_ADJACENT, 'a', 's');

		setValue(portraitKeyTable, H_ADJACENT, 'b', 'v');
		setValue(portraitKeyTable, H_ADJACENT, 'b', 'n');
		// 'b' keeps only 'h' as a vertical neighbour, scored 50 instead of 30. The cell for
		// 'b','g' is left at 0.
		setValue(portraitKeyTable, V_ADJACENT, 'b', 'h');

		setValue(portraitKeyTable, H_ADJACENT, 'c', 'x');
		setValue(portraitKeyTable, H_ADJACENT, 'c', 'v');
		setValue(portraitKeyTable, V_ADJACENT, 'c', 'f');

		setValue(portraitKeyTable, H_ADJACENT, 'd', 's');
		setValue(portraitKeyTable, H_ADJACENT, 'd', 'f');
		// 'd' scores 'x' below at 50 and drops 'c', while 'e' and 'r' above keep 30. So this key's
		// score depends on direction: upper pairs stay at the near score and one lower pair is
		// raised.
		setValue(portraitKeyTable, V_ADJACENT, 'd', 'x');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'd', 'e');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'd', 'r');

		setValue(portraitKeyTable, H_ADJACENT, 'e', 'w');
		setValue(portraitKeyTable, H_ADJACENT, 'e', 'r');
		setValue(portraitKeyTable, V_ADJACENT, 'e', '3');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'e', 's');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'e', 'd');

		setValue(portraitKeyTable, H_ADJACENT, 'f', 'd');
		setValue(portraitKeyTable, H_ADJACENT, 'f', 'g');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'f', 'r');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'f', 't');
		setValue(portraitKeyTable, V_ADJACENT, 'f', 'c');

		setValue(portraitKeyTable, H_ADJACENT, 'g', 'f');
		setValue(portraitKeyTable, H_ADJACENT, 'g', 'h');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'g', 't');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'g', 'y');
		setValue(portraitKeyTable, V_ADJACENT, 'g', 'v');

		setValue(portraitKeyTable, H_ADJACENT, 'h', 'g');
		setValue(portraitKeyTable, H_ADJACENT, 'h', 'j');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'h', 'y');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'h', 'u');
		setValue(portraitKeyTable, V_ADJACENT, 'h', 'b');

		setValue(portraitKeyTable, H_ADJACENT, 'i', 'u');
		setValue(portraitKeyTable, H_ADJACENT, 'i', 'o');
		setValue(portraitKeyTable, V_ADJACENT, 'i', '8');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'i', 'j');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'i', 'k');

		setValue(portraitKeyTable, H_ADJACENT, 'j', 'h');
		setValue(portraitKeyTable, H_ADJACENT, 'j', 'k');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'j', 'u');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'j', 'i');
		setValue(portraitKeyTable, V_ADJACENT, 'j', 'n');

		setValue(portraitKeyTable, H_ADJACENT, 'k', 'j');
		setValue(portraitKeyTable, H_ADJACENT, 'k', 'l');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'k', 'i');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'k', 'o');
		setValue(portraitKeyTable, V_ADJACENT, 'k', 'm');

		setValue(portraitKeyTable, H_ADJACENT, 'l', 'k');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'l', 'o');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'l', 'p');

		setValue(portraitKeyTable, H_ADJACENT, 'm', 'n');
		setValue(portraitKeyTable, V_ADJACENT, 'm', 'k');

		setValue(portraitKeyTable, H_ADJACENT, 'n', 'b');
		setValue(portraitKeyTable, H_ADJACENT, 'n', 'm');
		setValue(portraitKeyTable, V_ADJACENT, 'n', 'j');

		setValue(portraitKeyTable, H_ADJACENT, 'o', 'i');
		setValue(portraitKeyTable, H_ADJACENT, 'o', 'p');
		setValue(portraitKeyTable, V_ADJACENT, 'o', '9');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'o', 'k');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'o', 'l');

		setValue(portraitKeyTable, H_ADJACENT, 'p', 'o');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'p', 'l');
		// 'p' scores '0' at 50 here, against 30 in landscape, while its pair with 'l' stays at 30.
		setValue(portraitKeyTable, V_ADJACENT, 'p', '0');

		setValue(portraitKeyTable, H_ADJACENT, 'q', 'w');
		setValue(portraitKeyTable, V_ADJACENT, 'q', '1');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'q', 'a');

		setValue(portraitKeyTable, H_ADJACENT, 'r', 'e');
		setValue(portraitKeyTable, H_ADJACENT, 'r', 't');
		setValue(portraitKeyTable, V_ADJACENT, 'r', '4');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'r', 'd');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'r', 'f');

		setValue(portraitKeyTable, H_ADJACENT, 's', 'a');
		setValue(portraitKeyTable, H_ADJACENT, 's', 'd');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 's', 'w');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 's', 'e');
		setValue(portraitKeyTable, V_ADJACENT, 's', 'z');

		setValue(portraitKeyTable, H_ADJACENT, 't', 'r');
		setValue(portraitKeyTable, H_ADJACENT, 't', 'y');
		setValue(portraitKeyTable, V_ADJACENT, 't', '5');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 't', 'f');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 't', 'g');

		setValue(portraitKeyTable, H_ADJACENT, 'u', 'y');
		setValue(portraitKeyTable, H_ADJACENT, 'u', 'i');
		setValue(portraitKeyTable, V_ADJACENT, 'u', '7');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'u', 'h');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'u', 'j');

		setValue(portraitKeyTable, H_ADJACENT, 'v', 'c');
		setValue(portraitKeyTable, H_ADJACENT, 'v', 'b');
		setValue(portraitKeyTable, V_ADJACENT, 'v', 'g');

		setValue(portraitKeyTable, H_ADJACENT, 'w', 'q');
		setValue(portraitKeyTable, H_ADJACENT, 'w', 'e');
		setValue(portraitKeyTable, V_ADJACENT, 'w', '2');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'w', 'a');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'w', 's');

		setValue(portraitKeyTable, H_ADJACENT, 'x', 'z');
		setValue(portraitKeyTable, H_ADJACENT, 'x', 'c');
		setValue(portraitKeyTable, V_ADJACENT, 'x', 'd');

		setValue(portraitKeyTable, H_ADJACENT, 'y', 't');
		setValue(portraitKeyTable, H_ADJACENT, 'y', 'u');
		setValue(portraitKeyTable, V_ADJACENT, 'y', '6');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'y', 'g');
		setValue(portraitKeyTable, V_NEAR_ADJACENT, 'y', 'h');

		setValue(portraitKeyTable, H_ADJACENT, 'z', 'x');
		setValue(portraitKeyTable, V_ADJACENT, 'z', 's');

		// In portrait each digit keeps one letter below it, at 50. For example, '3' pairs only
		// with 'e', not with 'w' as in landscape.
		setValue(portraitKeyTable, H_ADJACENT, '1', '2');
		setValue(portraitKeyTable, V_ADJACENT, '1', 'q');

		setValue(portraitKeyTable, H_ADJACENT, '2', '1');
		setValue(portraitKeyTable, H_ADJACENT, '2', '3');
		setValue(portraitKeyTable, V_ADJACENT, '2', 'w');

		setValue(portraitKeyTable, H_ADJACENT, '3', '2');
		setValue(portraitKeyTable, H_ADJACENT, '3', '4');
		setValue(portraitKeyTable, V_ADJACENT, '3', 'e');

		setValue(portraitKeyTable, H_ADJACENT, '4', '3');
		setValue(portraitKeyTable, H_ADJACENT, '4', '5');
		setValue(portraitKeyTable, V_ADJACENT, '4', 'r');

		setValue(portraitKeyTable, H_ADJACENT, '5', '4');
		setValue(portraitKeyTable, H_ADJACENT, '5', '6');
		setValue(portraitKeyTable, V_ADJACENT, '5', 't');

		setValue(portraitKeyTable, H_ADJACENT, '6', '5');
		setValue(portraitKeyTable, H_ADJACENT, '6', '7');
		setValue(portraitKeyTable, V_ADJACENT, '6', 'y');

		setValue(portraitKeyTable, H_ADJACENT, '7', '6');
		setValue(portraitKeyTable, H_ADJACENT, '7', '8');
		setValue(portraitKeyTable, V_ADJACENT, '7', 'u');

		setValue(portraitKeyTable, H_ADJACENT, '8', '7');
		setValue(portraitKeyTable, H_ADJACENT, '8', '9');
		setValue(portraitKeyTable, V_ADJACENT, '8', 'i');

		setValue(portraitKeyTable, H_ADJACENT, '9', '8');
		setValue(portraitKeyTable, H_ADJACENT, '9', '0');
		setValue(portraitKeyTable, V_ADJACENT, '9', 'o');

		setValue(portraitKeyTable, H_ADJACENT, '0', '9');
		setValue(portraitKeyTable, V_ADJACENT, '0', 'p');
	}

	// Letters 'a'-'z' map to indices 0-25, digits '0'-'9' to 26-35.
	private static void setValue(int [][] table, int txValue, char txChar, char rxChar) {
		// Any character outside 'a'-'z' is treated as a digit without a further check. An
		// uppercase 'A' gives ('A'-'0')+26 = 43, past the last index 35, and the write throws
		// ArrayIndexOutOfBoundsException. Callers must pass lowercase letters or the digits
		// '0'-'9'.
		int txCharIndex, rxCharIndex;
		if (txChar >= 'a' && txChar <= 'z')
			txCharIndex = txChar - 'a';
		else
			txCharIndex = (txChar - '0') + ALPHABET_LETTER_COUNT; 
		
		if (rxChar >= 'a' && rxChar <= 'z')
			rxCharIndex = rxChar - 'a';
		else
			rxCharIndex = (rxChar - '0') + ALPHABET_LETTER_COUNT; 

		// Only the [first][second] cell is written. A later call for the same pair overwrites the
		// earlier score, and the mirrored cell is left as it was.
		table[txCharIndex][rxCharIndex] = txValue;
	}
	
	/**
	 * Returns the shared array itself, so a write through the result changes the table for every
	 * later caller. Index it with the setValue mapping. For example, getKeyTable(true)[4][29] is
	 * 30 and getKeyTable(false)[4][29] is 50, the 'e','3' pair in each orientation.
	 */
	public static int [][] getKeyTable(boolean isLandscapeMode) {
		return isLandscapeMode ? landscapeKeyTable : portraitKeyTable;
	}

}
