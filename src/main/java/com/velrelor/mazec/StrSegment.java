package com.velrelor.mazec;

/**
 * 文字列セグメント
 *
 */
public class StrSegment {
	/**
	 * 設定文字列
	 */
	public String string;
	/**
	 * 設定文字列の変換元文字列開始位置
	 */
	public int from;
	/**
	 * 設定文字列の変換元文字列終了位置
	 */
	public int to;

	/**
	 * コンストラクタ
	 * 
	 * @param str 設定文字列
	 */
	public StrSegment(String str) {
		// -1 for from and to means the string has no source position.
		this(str, -1, -1);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param str 設定文字列
	 * @param from 設定文字列の変換元文字列開始位置
	 * @param to 設定文字列の変換元文字列終了位置
	 */
	public StrSegment(String str, int from, int to) {
		this.string = str;
		this.from = from;
		this.to = to;
	}

}
