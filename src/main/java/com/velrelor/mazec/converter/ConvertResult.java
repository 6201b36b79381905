/*
 * Collects the candidate lists produced for one input string and merges them into one display
 * list. Each setter stores its list without repeated candidate strings. The prediction and
 * conversion setters may also take a matching candidate as the entry for the input itself.
 * getCandidates builds the merged list from a listing flag whose decimal digits name candidate
 * types in order, puts the input entry first, skips strings already listed, tags each entry with
 * its word type and caches the result by flag, which getCount reads through.
 */
package com.velrelor.mazec.converter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ConvertResult {

    /**
     * 訂正のみ
     */
    public final static int LISTING_FLAG_COR = 1;
    /**
     * Digits are read from the thousands place down, so 23 yields prediction then conversion; zero
     * digits add nothing.
     */
    public final static int LISTING_FLAG_PRE_CNV = 23;
    public final static int LISTING_FLAG_CNV_PRE = 32;
    /**
     * 予測 > 変換 > 訂正
     */
    public final static int LISTING_FLAG_PRE_CNV_COR = 2314;
    public final static int LISTING_FLAG_COR_CNV_PRE = 1324;
    /**
     * 訂正 > 予測 > 変換
     */
    public final static int LISTING_FLAG_COR_PRE_CNV = 1234;

    /**
     * Digit values that getCandidates reads from a listing flag; any other digit, including 0,
     * adds nothing.
     */
    private final static int CAND_TYPE_CORRECTION = 1;
    private final static int CAND_TYPE_PREDICTION = 2;
    private final static int CAND_TYPE_CONVERSION = 3;
    private final static int CAND_TYPE_CHARACTER = 4;

    private final String mInput;
    private MmjiWord mInputWord;
    private ArrayList<MmjiWord> mPredictionCandidates = null;
    private ArrayList<MmjiWord> mConversionCandidates = null;
    private ArrayList<MmjiWord> mCharacterCandidates = null;
    private ArrayList<MmjiWord> mCorrectionCandidates = null;
    /**
     * Scratch set of candidate strings shared by every setter and by getCandidates, each of which
     * clears it before use.
     */
    private HashSet<String> mWorkSet = new HashSet<String>();
    /**
     * Together with mCurCandidates this forms the cache: a built list is reused only while the
     * requested flag equals this value.
     */
    private int mCurFlag = 0;
    private ArrayList<MmjiWord> mCurCandidates = null;

    /**
     * ConvertResultオブジェクトを生成します。
     *
     * @param input 入力文字列
     */
    public ConvertResult(String input) {
        // A null input becomes an empty string so the equals and length calls below never see
        // null.
        mInput = input == null ? "" : input;
        // Default entry for the input itself; the prediction and conversion setters replace it
        // with a candidate whose string equals the input.
        mInputWord = new MmjiWord(input, input);
    }

    /**
     * 入力文字列を取得します。
     */
    public String getInput() {
        return mInput;
    }

    /**
     * 候補数を返します。
     *
     * @param convMode 変換モード
     */
    public int getCount(int convMode) {

        // Builds and caches the merged list when the flag differs from the cached one or nothing
        // has been built yet.
        if (mCurFlag != convMode || mCurCandidates == null) {
            getCandidates(convMode);
        }
        return mCurCandidates.size();
    }

    /**
     * 予測候補をセットします。
     *
     * @param mmjiWords 予測候補
     */
    public void setPredictionCandidates(List<MmjiWord> mmjiWords) {

        // Passing null drops the list, so appendCandidates later contributes nothing for this
        // type.
        if (mmjiWords == null) {
            mPredictionCandidates = null;
        } else {
            int size = mmjiWords.size();
            if (mPredictionCandidates == null)
                mPredictionCandidates = new ArrayList<MmjiWord>(size);
            else
                mPredictionCandidates.clear();

            // Only the first occurrence of each candidate string is kept, in input order; for
            // example a, b, a is stored as a, b.
            mWorkSet.clear();
            for (int i = 0; i < size; i++) {
                MmjiWord w = mmjiWords.get(i);
                String word = w.candidate;
                if (!mWorkSet.contains(word)) {
                    mPredictionCandidates.add(w);
                    mWorkSet.add(word);
                    // The candidate object itself becomes the input entry, so the most recent
                    // prediction or conversion setter call that finds a match decides it.
                    if (mInput.equals(word))
                        mInputWord = w;
                }
            }
        }
    }

    /**
     * 変換候補をセットします。
     *
     * @param mmjiWords 変換候補の列
     */
    public void setConversionCandidates(List<MmjiWord> mmjiWords) {

        if (mmjiWords == null) {
            mConversionCandidates = null;
        } else {
            int size = mmjiWords.size();
            if (mConversionCandidates == null)
                mConversionCandidates = new ArrayList<MmjiWord>(size);
            else
                mConversionCandidates.clear();

            mWorkSet.clear();
            for (int i = 0; i < size; i++) {
                MmjiWord w = mmjiWords.get(i);
                String word = w.candidate;
                if (!mWorkSet.contains(word)) {
                    mConversionCandidates.add(w);
                    mWorkSet.add(word);
                    if (mInput.equals(word))
                        mInputWord = w;
                }
            }
        }
    }

    /**
     * 文字コンバータを行った候補をセットします。
     *
     * @param mmjiWords 文字コンバータを行った候補
     */
    public void setCharacterCandidates(List<MmjiWord> mmjiWords) {

        if (mmjiWords == null) {
            mCharacterCandidates = null;
        } else {
            int size = mmjiWords.size();
            if (mCharacterCandidates == null)
                mCharacterCandidates = new ArrayList<MmjiWord>(size);
            else
                mCharacterCandidates.clear();

            mWorkSet.clear();
            for (int i = 0; i < size; i++) {
                MmjiWord w = mmjiWords.get(i);
                String word = w.candidate;
                // Unlike the prediction and conversion setters, this one never changes the input
                // entry.
                if (!mWorkSet.contains(word)) {
                    mCharacterCandidates.add(w);
                    mWorkSet.add(word);
                }
            }
        }
    }

    /**
     * 入力訂正候補をセットします。
     *
     * @param mmjiWords 入力訂正候補の列
     */
    public void setCorrectionCandidates(List<MmjiWord> mmjiWords) {

        if (mmjiWords == null) {
            mCorrectionCandidates = null;
        } else {
            int size = mmjiWords.size();
            if (mCorrectionCandidates == null)
                mCorrectionCandidates = new ArrayList<MmjiWord>(size);
            else
                mCorrectionCandidates.clear();

            mWorkSet.clear();
            for (int i = 0; i < size; i++) {
                MmjiWord w = mmjiWords.get(i);
                String word = w.candidate;
                if (!mWorkSet.contains(word)) {
                    mCorrectionCandidates.add(w);
                    mWorkSet.add(word);
                }
            }
        }
    }

    /**
     * 候補列を取得します。
     *
     * @return 候補列
     */
    public List<MmjiWord> getCandidates(int convListFlag) {

        ArrayList<MmjiWord> arr;
        if (convListFlag == mCurFlag && mCurCandidates != null) {
            arr = mCurCandidates;
        } else {
            // The previous result list is cleared and refilled in place, so a list returned
            // earlier changes when a different flag is requested.
            arr = mCurCandidates;
            if (arr == null)
                arr = new ArrayList<MmjiWord>();
            else
                arr.clear();

            mWorkSet.clear();

            // The input entry leads only for non-empty input and is tagged as input even when it
            // came from a candidate list; its string in the set keeps it from appearing twice.
            if (mInput.length() > 0) {
                mInputWord.wordType = MmjiWord.WORD_TYPE_INPUT;
                arr.add(mInputWord);
                mWorkSet.add(mInput);
            }

            // Example for 2314: 2314/1000 = 2 prediction, 314/100 = 3 conversion, 14/10 = 1
            // correction, 2314%10 = 4 character.
            appendCandidates(arr, convListFlag / 1000, mWorkSet);
            appendCandidates(arr, convListFlag % 1000 / 100, mWorkSet);
            appendCandidates(arr, convListFlag % 100 / 10, mWorkSet);
            appendCandidates(arr, convListFlag % 10, mWorkSet);

            mCurFlag = convListFlag;
            mCurCandidates = arr;
        }

        return arr;
    }

    /**
     * Appends the list for one candidate type, skipping strings already in codeSet and adding each
     * appended string to it, so earlier digits take precedence.
     */
    private void appendCandidates(List<MmjiWord> list, int candType,
                                  HashSet<String> codeSet) {

        int wordType;
        ArrayList<MmjiWord> mmjiWords;
        switch (candType) {
            case CAND_TYPE_CORRECTION:
                wordType = MmjiWord.WORD_TYPE_CORRECTION;
                mmjiWords = mCorrectionCandidates;
                break;

            case CAND_TYPE_PREDICTION:
                wordType = MmjiWord.WORD_TYPE_PREDICTION;
                mmjiWords = mPredictionCandidates;
                break;

            case CAND_TYPE_CONVERSION:
                wordType = MmjiWord.WORD_TYPE_CONVERSION;
                mmjiWords = mConversionCandidates;
                break;

            case CAND_TYPE_CHARACTER:
                wordType = MmjiWord.WORD_TYPE_CHARACTER;
                mmjiWords = mCharacterCandidates;
                break;

            default:
                return;
        }

        // A type whose list is null or was never set adds nothing.
        if (mmjiWords != null) {
            for (MmjiWord w : mmjiWords) {
                String c = w.candidate;
                if (!codeSet.contains(c)) {
                    // The word type is written onto the shared MmjiWord object, so it reflects the
                    // last merged list that included it.
                    w.wordType = wordType;
                    list.add(w);
                    codeSet.add(c);
                }
            }
        }
    }
}
