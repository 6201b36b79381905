package com.velrelor.mazec;

import java.util.ArrayList;
import java.util.List;

/**
 * 未確定文字列
 *
 * LAYER0 は入力されたキーをそのまま、LAYER1 はそれを変換した文字を、どちらも1文字1セグメントで持つ。
 * LAYER1 のセグメントの from/to は、元になった LAYER0 のセグメント範囲(両端を含む)を指し、
 * LAYER1 のセグメントは LAYER0 を先頭から順に隙間なく分け合う。
 * カーソルはセグメント単位の位置で、LAYER0 のカーソルは LAYER1 のカーソルに従う。
 */
public class ComposingText {
	/**
	 * 入力されたキーのレイヤ
	 */
	public static final int LAYER0 = 0;
	/**
	 * 変換後(かな)のレイヤ
	 */
	public static final int LAYER1 = 1;

	/**
	 * レイヤごとのセグメント
	 */
	private final List<ArrayList<StrSegment>> mLayers = new ArrayList<ArrayList<StrSegment>>();
	/**
	 * レイヤごとのカーソル位置
	 */
	private final int[] mCursor = new int[LAYER1 + 1];

	/**
	 * コンストラクタ
	 */
	public ComposingText() {
		for (int i = LAYER0; i <= LAYER1; i++) {
			mLayers.add(new ArrayList<StrSegment>());
		}
	}

	/**
	 * セグメント数を返す
	 *
	 * @param layer レイヤ
	 * @return セグメント数
	 */
	public int size(int layer) {
		return mLayers.get(layer).size();
	}

	/**
	 * セグメントを返す
	 *
	 * @param layer レイヤ
	 * @param pos セグメント位置
	 * @return セグメント
	 */
	public StrSegment getStrSegment(int layer, int pos) {
		return mLayers.get(layer).get(pos);
	}

	/**
	 * 文字列をカーソル位置に挿入する。layer0 には1文字ずつ、layer1 にはその文字を元とするセグメントを置く。
	 *
	 * @param layer0 入力レイヤ
	 * @param layer1 変換レイヤ
	 * @param str 挿入する文字列
	 */
	public void insertStrSegment(int layer0, int layer1, StrSegment str) {
		ArrayList<StrSegment> lower = mLayers.get(layer0);
		ArrayList<StrSegment> upper = mLayers.get(layer1);
		int pos0 = mCursor[layer0];
		int pos1 = mCursor[layer1];
		String s = str.string;
		int n = s.codePointCount(0, s.length());
		for (StrSegment seg : upper) {
			if (seg.from >= pos0) {
				seg.from += n;
				seg.to += n;
			}
		}
		for (int i = 0, off = 0; i < n; i++) {
			int next = s.offsetByCodePoints(off, 1);
			String c = s.substring(off, next);
			lower.add(pos0 + i, new StrSegment(c));
			upper.add(pos1 + i, new StrSegment(c, pos0 + i, pos0 + i));
			off = next;
		}
		mCursor[layer0] = pos0 + n;
		mCursor[layer1] = pos1 + n;
	}

	/**
	 * セグメントを置き換える。下位レイヤには手を付けないので、segs の from/to は置き換える範囲の元を分け合うこと。
	 *
	 * @param layer レイヤ
	 * @param from 置き換える先頭のセグメント位置
	 * @param to 置き換える末尾のセグメント位置
	 * @param segs 新しいセグメント
	 */
	public void replaceStrSegment(int layer, int from, int to, List<StrSegment> segs) {
		ArrayList<StrSegment> layerSegs = mLayers.get(layer);
		List<StrSegment> range = layerSegs.subList(from, to + 1);
		range.clear();
		range.addAll(segs);
		int cursor = mCursor[layer];
		if (cursor > to) {
			cursor += segs.size() - (to - from + 1);
		} else if (cursor > from) {
			cursor = from + segs.size();
		}
		setCursor(layer, cursor);
	}

	/**
	 * カーソルの左(右)の1セグメントを、下位レイヤの元の文字とともに削除する
	 *
	 * @param layer レイヤ
	 * @param rightside true ならカーソルの右を削除する
	 * @return 削除したら true
	 */
	public boolean delete(int layer, boolean rightside) {
		int pos = rightside ? mCursor[layer] : mCursor[layer] - 1;
		if (pos < 0 || pos >= size(layer)) {
			return false;
		}
		deleteStrSegment(layer, pos, pos);
		return true;
	}

	/**
	 * セグメントを下位レイヤの元の文字とともに削除する
	 *
	 * @param layer レイヤ
	 * @param from 削除する先頭のセグメント位置
	 * @param to 削除する末尾のセグメント位置(含む)
	 */
	public void deleteStrSegment(int layer, int from, int to) {
		ArrayList<StrSegment> segs = mLayers.get(layer);
		if (layer > LAYER0) {
			int from0 = segs.get(from).from;
			int to0 = segs.get(to).to;
			mLayers.get(layer - 1).subList(from0, to0 + 1).clear();
			for (int i = to + 1; i < segs.size(); i++) {
				segs.get(i).from -= to0 - from0 + 1;
				segs.get(i).to -= to0 - from0 + 1;
			}
		}
		segs.subList(from, to + 1).clear();
		int cursor = mCursor[layer];
		if (cursor > to) {
			cursor -= to - from + 1;
		} else if (cursor > from) {
			cursor = from;
		}
		setCursor(layer, cursor);
	}

	/**
	 * カーソル位置を返す
	 *
	 * @param layer レイヤ
	 * @return カーソル位置(先頭からのセグメント数)
	 */
	public int getCursor(int layer) {
		return mCursor[layer];
	}

	/**
	 * カーソル位置を 0 からセグメント数までの範囲で設定する
	 *
	 * @param layer レイヤ
	 * @param pos カーソル位置
	 */
	public void setCursor(int layer, int pos) {
		pos = Math.max(0, Math.min(pos, size(layer)));
		mCursor[layer] = pos;
		if (layer == LAYER1) {
			mCursor[LAYER0] = (pos == 0) ? 0 : getStrSegment(LAYER1, pos - 1).to + 1;
		}
	}

	/**
	 * カーソルを移動する
	 *
	 * @param layer レイヤ
	 * @param diff 移動量
	 * @return 移動したら true
	 */
	public boolean moveCursor(int layer, int diff) {
		int old = mCursor[layer];
		setCursor(layer, old + diff);
		return mCursor[layer] != old;
	}

	/**
	 * レイヤの文字列を返す
	 *
	 * @param layer レイヤ
	 * @return 文字列
	 */
	public String toString(int layer) {
		return toString(layer, 0, size(layer) - 1);
	}

	/**
	 * セグメント範囲の文字列を返す
	 *
	 * @param layer レイヤ
	 * @param from 先頭のセグメント位置
	 * @param to 末尾のセグメント位置(含む)。from より前なら空文字列
	 * @return 文字列
	 */
	public String toString(int layer, int from, int to) {
		StringBuilder buf = new StringBuilder();
		for (int i = from; i <= to; i++) {
			buf.append(getStrSegment(layer, i).string);
		}
		return buf.toString();
	}

	/**
	 * すべてのレイヤを空にする
	 */
	public void clear() {
		for (int i = LAYER0; i <= LAYER1; i++) {
			mLayers.get(i).clear();
			mCursor[i] = 0;
		}
	}
}
