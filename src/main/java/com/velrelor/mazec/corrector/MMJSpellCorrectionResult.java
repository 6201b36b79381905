/*
 * Collects correction candidates with integer scores, sums the scores of a candidate added more
 * than once, and hands them back ordered by descending score. Scores live in a HashMap, and the
 * ordered array is built lazily by sort and cached until add or remove marks it stale.
 * getCorrections, getFirstCorrection, merge, normalize and toString all go through that cached
 * array. count is kept equal to the number of distinct candidates as add and remove change the
 * map. normalize rescales scores against either the largest score or a given maximum.
 */
package com.velrelor.mazec.corrector;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * スペルコレクションの補正候補リストを保持するクラス
 *
 */
public class MMJSpellCorrectionResult {

    /**
     * 補正候補の文字列置き場
     */
    private String[] strings = null;

    /**
     * ソート済みか否かのフラグ
     */
    private boolean sorted = false;

    /**
     * 添字の数
     */
    private int count = 0;

    /**
     * 候補の文字列とその優先度スコアを保持するハッシュマップ
     */
    private final HashMap<String, Integer> map = new HashMap<String, Integer>();

    /**
     * リストに補正候補の文字列・優先度のペアを追加する
     * 既に登録されている場合は優先度を加算する
     *
     * @param string 追加する文字列(補正候補)
     * @param score  追加する文字列の優先度(大きい程優先)
     */
    public void add(String string, int score) {
        // For a repeat, the old score is added and count is decremented so the increment below
        // leaves it unchanged: adding 30 and then 20 for one string stores 50 and counts 1.
        if (map.containsKey(string)) {
            int oldScore = map.get(string).intValue();
            score += oldScore;
            count--;
        }
        map.put(string, score);
        count++;
        sorted = false;
    }

    /**
     * ソートする
     * 補正候補を優先度の降順に並べた配列を作成する
     */
    private void sort() {
        // Collections.sort is stable, so candidates with equal scores keep the HashMap iteration
        // order, which is unspecified.
        LinkedList<Map.Entry<String, Integer>> entries =
                new LinkedList<Map.Entry<String, Integer>>(map.entrySet());

        // 優先度(スコア)の降順にソートする
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                Integer int1 = o1.getValue();
                Integer int2 = o2.getValue();

                return int2.intValue() - int1.intValue();
            }
        });

        int index = 0;
        strings = new String[map.size()];
        for (Map.Entry<String, Integer> entry : entries) {
            strings[index++] = entry.getKey();
        }

        sorted = true;
    }

    /**
     * 補正候補の文字列を優先度順に並べた状態で返す
     *
     * @return 補正候補文字列リスト
     */
    public String[] getCorrections() {
        if (!sorted) {
            sort();
        }
        return strings;
    }

    /**
     * 補正候補文字列リストを返す
     *
     * @return 補正候補文字列リスト
     */
    public Set<String> getCorrectionsList() {
        // Returns the map's own key view, unordered, rather than a copy.
        return map.keySet();
    }

    /**
     * 補正候補文字列の優先度(スコア)を返す
     *
     * @param string 問い合わせ文字列
     * @return 優先度 リストに存在しない場合は0
     */
    public int getScore(String string) {
        int score = 0;

        if (map.containsKey(string)) {
            score = map.get(string).intValue();
        }

        return score;
    }

    /**
     * リストの添字の数を返す
     *
     * @return リストの添字の数
     */
    public int getCount() {
        return count;
    }

    /**
     * 第一候補を返す
     *
     * @return リストが空の場合はnull
     */
    public String getFirstCorrection() {
        // Empty results give null; otherwise the highest-scoring candidate, sorting first if
        // needed.
        if (count == 0) {
            return null;
        }
        return getCorrections()[0];
    }

    /**
     * ほかのMMJSpellCorrectionResultオブジェクトとマージする
     *
     * @param correction マージするMMJSpellCorrectionResult
     */
    public void merge(MMJSpellCorrectionResult correction) {
        String[] corrections = correction.getCorrections();
        // Walks the other result's sorted candidates; any already present here have their scores
        // summed by add.
        for (int i = 0; i < correction.count; i++) {
            String string = corrections[i];
            add(string, correction.getScore(string));
        }
    }

    /**
     * リストから補正候補文字列を削除する
     *
     * @param string 削除する文字列
     */
    public void remove(String string) {
        if (map.containsKey(string)) {
            map.remove(string);
            sorted = false;
            count--;
        }
    }

    /**
     * 指定文字列が補正文字列リストに登録されているかを判定する
     *
     * @param string 問い合わせ文字列候補文字列
     * @return 指定文字列が補正文字列リストに登録されているときtrue
     */
    public boolean contains(String string) {
        return map.containsKey(string);
    }

    /**
     * 優先度を0～100の範囲で正規化する
     */
    public void normalize() {
        int max = 0;

        for (Integer score : map.values()) {
            if (max < score.intValue()) {
                max = score.intValue();
            }
        }

        // If every score is 0 or less, max stays 0 and the scores are left as they are.
        if (max > 0) {
            normalize(max);
        }
    }

    /**
     * スコアの最大値を指定し優先度を0～100の範囲で正規化する
     *
     * @param maxScore 正規化の基準とする優先度
     */
    public void normalize(int maxScore) {
        String[] corrections = this.getCorrections();
        for (String correction : corrections) {
            // Integer arithmetic: with maxScore 150, scores 150 and 75 become 100 and 50. maxScore
            // must be nonzero whenever there are entries, or the division throws
            // ArithmeticException.
            int value = map.get(correction).intValue() * 100 / maxScore;
            map.put(correction, value);
        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        String[] corrections = this.getCorrections();

        buf.append("MMJSpellCorrectionResult : ");
        buf.append(count);
        buf.append("\n");

        for (String correction : corrections) {
            buf.append(correction);
            buf.append(":");
            buf.append(map.get(correction));
            buf.append("\n");
        }

        return buf.toString();
    }
}
