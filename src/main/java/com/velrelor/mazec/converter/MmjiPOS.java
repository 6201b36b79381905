/*
 * Pair of connection values, left and right, for joining words or clauses; both default to 0.
 */
package com.velrelor.mazec.converter;

public class MmjiPOS {
	/**
	 * 品詞テーブル中の文節の接続用情報
	 */
	public int left = 0;
	public int right = 0;

	public MmjiPOS() {
		super();
	}

	public MmjiPOS(int left, int right) {
		this();
		this.left = left;
		this.right = right;
	}
}
