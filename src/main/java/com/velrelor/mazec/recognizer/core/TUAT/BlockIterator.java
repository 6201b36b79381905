/*
 * Walks the blocks of one native recognition result and turns each block into a scored candidate
 * list, keeping only one native block handle open at a time. The constructor maps top-level block
 * numbers to their character in the result text. next advances the block and its number, and
 * getCandidates and isTopLevel read the current block. stopIteration must be called last to
 * release the iterator and the final block.
 */
package com.velrelor.mazec.recognizer.core.TUAT;

import com.velrelor.mazec.recognizer.HwCandidate;
import com.velrelor.mazec.recognizer.HwCandidates;

import java.util.HashMap;

/**
 * this is TUAT's recognizer comptible internal class.
 * This is no interest for you.
 * Don't care.
 */
final public class BlockIterator {

    private int hIterator = 0;   // the nativce handle
    /**
     * Zero means there is no current block, either before the first next or after stopIteration.
     */
    private int hCurBlock = 0;  // the nativce handle for current block object
    /**
     * Counts the blocks visited, and stays -1 until next moves to block 0.
     */
    private int curBlockNumber = -1;

    /**
     * Maps each top-level block number to its one-character text, or to null when the text ran
     * short; never null after construction.
     */
    private HashMap<Integer, String> topLevelResultText = null;

    /**
     * 認識結果データからブロックのイテレータを取得する
     * @param hResult 認識結果のデータへのハンドル
     */
    protected BlockIterator(int hResult) {

        // 認識結果からブロックのイテレータを取得する
        hIterator = TUATRecognizerJNIFunc.getBlockIterator(hResult);

        // 認識結果からトップレベルのブロック一覧を取得する
        int[] topLevelBlockNumbers = TUATRecognizerJNIFunc.getTopLevelBlockNumbers(hResult);
        if (topLevelBlockNumbers != null) {
            int topLevelBlockCount = topLevelBlockNumbers.length;
            // Block i takes character i of the text. For example, blocks [0,3,5] with text "ab"
            // give 0 to "a", 3 to "b" and 5 to null, and block 5 still counts as top level.
            topLevelResultText = new HashMap<Integer, String>(topLevelBlockCount);

            // 認識結果からトップレベルの結果文字列を取得する
            String rText = TUATRecognizerJNIFunc.getTopLevelText(hResult);

            // トップレベルブロック一覧から結果文字列を構成する文字を特定する
            for (int ii = 0; ii < topLevelBlockCount; ii++) {
                if (ii < rText.length()) {
                    topLevelResultText.put(topLevelBlockNumbers[ii], rText.substring(ii, ii + 1));
                }
                else {
                    // 一応、このチェックが必要。
                    // サジェストモードによっては構成文字とブロック数が一致しない場合があるみたい。
                    topLevelResultText.put(topLevelBlockNumbers[ii],  null);
                }
            }
        }
        else {
            // トップレベルのブロック一覧がない場合はEmptyなマップだけ作っておく
            topLevelResultText = new HashMap<Integer, String>();
        }

        // 現在のブロック番号は0始まり
        curBlockNumber = -1;
    }

    /**
     * 認識結果形の次の文字を示すブロックへ移動する
     * @return
     * <ul>
     * <li>true:  次の文字を示すブロックの候補一覧が取得可能</li>
     * <li>false: 次のブロックが存在しないが、ループを抜ける</li>
     * </ul>
     * 次のブロックの候補一覧は getCandidates() メソッドで取得する。
     *
     * nextがtrueの場合、getCandidatesは1つの文字について優先順の候補一覧を返す。
     * そのCandidatesのTopは当該字のスコア。
     * 各ブロックの候補一覧に対し、同様のことを行うことで、その候補一覧からの認識結果の構成文字を得ることができる。
     * すなわち、結果はCandidatesの集合となり、候補一覧の前後関係から認識文字の切れ目も得る。
     *
     * この結果集合から、全体としての認識結果文字やスコアを得ることはできない。
     * トップレベルのブロックかどうかは isTopLevel() が返す。
     */
    protected boolean next() {
        boolean result = true;

        // When no block remains nothing changes. Otherwise the previous block is destroyed before
        // it is replaced, so only one block handle is ever open.
        if (TUATRecognizerJNIFunc.hasNextBlock(hIterator) == 0) {
            // 次のブロックは存在しない
            result = false;  // do nothing.
        }
        else {
            // 次のブロックが存在する
            if (hCurBlock != 0) {
                // 現在オブジェクトを先に開放する
                TUATRecognizerJNIFunc.destroyBlock(hCurBlock);
            }
            // 現在のブロックを次のブロックで置き換え
            hCurBlock = TUATRecognizerJNIFunc.nextBlock(hIterator);
            // The number advances only on a real move, so it matches the numbers used as keys in
            // the top-level map.
            curBlockNumber++;
        }
        return result;
    }

    /**
     * this iterator is finished.
     */
    protected void stopIteration() {
        // イテレータを停止する。必ず呼ぶ必要がある。
        TUATRecognizerJNIFunc.stopBlockIteration(hIterator);

        // Zeroing the handle keeps getCandidates from reading the freed block.
        if (hCurBlock != 0) {
            // 最終ブロックを開放する。
            TUATRecognizerJNIFunc.destroyBlock(hCurBlock);
            hCurBlock = 0;
        }
    }

    protected boolean isTopLevel() {
        // Also true for top-level blocks mapped to null text.
        return topLevelResultText.containsKey(curBlockNumber);
    }

    /**
     * 一つの文字を示すブロックについて候補一覧を取得する
     */
    protected HwCandidates getCandidates() {
        HwCandidates candidates = null;

        // Returns null before the first next, or when the block has no candidate list.
        if (hCurBlock != 0) {
            // ブロック情報を取得する
            BlockInfo blockInfo = TUATRecognizerJNIFunc.getBlockInfo(hCurBlock);
            // ブロックの候補一覧取得する
            int[] candHandles = TUATRecognizerJNIFunc.getCandidates(hCurBlock);
            if (candHandles != null) {
                candidates = new HwCandidates();
                candidates.setStrokeIndices(blockInfo.firstStrokeIndex, blockInfo.lastStrokeIndex);
                int ii, maxii;

                for (ii = 0; ii < candHandles.length; ii++) {
                    HwCandidate cand = TUATRecognizerJNIFunc.getCandidate(candHandles[ii]);
                    candidates.addCandidate(cand);
                }

                // スコア値の正規化
                float minScore = 0.0f;
                // minScore starts at 0, so only negative scores lower it, and every score is then
                // shifted to at least 1. For example, [-3, 2] become [1, 6], while [2, 5] become
                // [3, 6].
                for (ii = 0, maxii=candidates.getCount(); ii < maxii; ii++) {
                    HwCandidate cand = candidates.getCandidateAt(ii);
                    if (minScore > cand.score) {
                        minScore = cand.score;
                    }
                }
                float maxScore = 0.0f;
                String topLevelCandText = null;
                if (topLevelResultText.containsKey(curBlockNumber)) {
                    topLevelCandText = topLevelResultText.get(curBlockNumber);
                }
                HwCandidate topLevelCand = null;

                for (ii = 0, maxii=candidates.getCount(); ii < maxii; ii++) {
                    HwCandidate cand = candidates.getCandidateAt(ii);
                    // シフトして1以上の値にする
                    cand.score = cand.score - minScore + 1.0f;

                    // If several candidates share the top-level text, the last one wins.
                    if (topLevelCandText != null && cand.text.equals(topLevelCandText)) {
                        topLevelCand = cand;
                    }

                    if (maxScore < cand.score) {
                        maxScore = cand.score;
                    }
                }
                // Lifts the candidate that names the top-level character just above the highest
                // score; with a max of 6 it goes from 1 to 6.1. A candidate already at the max is
                // left alone.
                if (topLevelCand != null && topLevelCand.score < maxScore) {
                    topLevelCand.score = maxScore + 0.1f; // 少し大きくしてisMostProbableとする
                }

                // Sorting comes last so that the raised score decides the order.
                candidates.sortByScore();
            }
        }

        return candidates;
    }
}
