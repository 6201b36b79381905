/*
 * Corrects a possibly misspelled English word or space-separated phrase and returns ranked
 * candidate strings. A phonological, a typo and a notation-variant corrector share one read-only
 * correction database, and a bigram corrector uses the dictionary given to setDictionary. For each
 * candidate, execute adds up the correctors' scores, each multiplied by its own weight, and
 * automatic tuning then drops candidates that score too low. Trailing punctuation is split off
 * before lookup and put back on each candidate. For a phrase, corrections builds variants in which
 * one word is swapped for its best correction, and may add whole-phrase results. Each call also
 * sets the typo corrector's input mode, and finalize closes the correctors, dictionary and
 * database.
 */
package com.velrelor.mazec.corrector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velrelor.mazec.converter.MmjiDictionary;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * @class MMJSpellCorrector
 * @brief スペル校正を行うクラス
 */
public class MMJSpellCorrector
{
    /** 校正用データベースのオープンヘルパー
     */
    private MMJCorrectionDBOpenHelper helper = null;
    /** SQLiteデータベース
     */
    private SQLiteDatabase db = null;
    /** MMJIDictionary
     */
    private MmjiDictionary dictionary = null;
    /** 校正関数の対象となる文字数
     */
    private int enabledLength = DEFAULT_ENABLED_LENGTH;
    /** 取得する校正用単語の数
     */
    private int nBestValue = DEFAULT_NBEST_VALUE;
    /** 自動調整フラグ
     */
    private boolean automaticTuning = true;
    /** ハンドライティングモードフラグ
     */
    private boolean handwritingMode = false;
    /** キーボードモードフラグ
     */
    private boolean keyboardMode = true;
    /** 正しいスペルの単語は校正しない場合の処理
     */
    private boolean ignoresCorrectSpelling = true;
    /** 音韻クラスの得点の重み
     */
    private int weightPhonological = DEFAULT_WEIGHT_PHONOLOGICAL;
    /** 誤入力検出クラスの得点の重み
     */
    private int weightTypo = DEFAULT_WEIGHT_TYPO;
    /** バイグラムクラスの得点の重み
     */
    private int weightBigram = DEFAULT_WEIGHT_BIGRAM;
    /** 自動調整に使用する閾値の基準となる標準偏差の重み
     */
    private double weightDeviation = DEFAULT_WEIGHT_DEVIATION;

    /** 記号等の表記ゆれ検出用に使用する
     */
    private MMJNotationShakingCorrector nCorrector = null;
    /** 誤入力検出クラス
     */
    private MMJTypoCorrector tCorrector = null;
    /** 音韻クラス
     */
    private MMJPhonologicalCorrector pCorrector = null;
    /** バイグラムクラス
     */
    private MMJBigramProbabilityCorrector bCorrector = null;

    /** 複合語校正用の補正値
     */
    private static final int DEFAULT_COMPOUND_MAX_SCORE = 400;    
    /** 複合語校正の対象となる変換候補の数
     */
    private static final int ENABLED_COMPOUND_COUNT = 3;
    /** 校正関数の対象となる文字数デフォルト値
     */
    private static final int DEFAULT_ENABLED_LENGTH = 3;
    /** 取得する校正用単語の数デフォルト値
     */
    private static final int DEFAULT_NBEST_VALUE = 3;
    /** 音韻クラスの重みデフォルト値
     */
    private static final int DEFAULT_WEIGHT_PHONOLOGICAL = 10;
    /** 誤入力検出クラスの重みデフォルト値
     */
    private static final int DEFAULT_WEIGHT_TYPO = 10;
    /** バイグラムクラスの重みデフォルト値
     */
    private static final int DEFAULT_WEIGHT_BIGRAM = 6;
    /** 自動調整に使用する閾値の基準となる標準偏差の重みデフォルト値
     */
    private static final double DEFAULT_WEIGHT_DEVIATION = 1.4;
    /** 単語末にこれらの文字が付いていたら連続入力の可能性
     */
    private static final String TERMINATED_CHARACTER = ".,?!:;";


    /**
     * @fn public MMJSpellCorrector(Context context)
     * @brief コンストラクタ
     * @param[in] context アプリのコンテキスト
     */
    public MMJSpellCorrector(Context context)
    {
        // The helper opens the database once, and the three database-backed correctors below all
        // query that same handle, so finalize must close them before closing it.
        this.helper = new MMJCorrectionDBOpenHelper(context);
        this.db = helper.getReadableDatabase();
        this.pCorrector = new MMJPhonologicalCorrector(db);
        this.nCorrector = new MMJNotationShakingCorrector(db);
        this.tCorrector = new MMJTypoCorrector(db);
        this.bCorrector = new MMJBigramProbabilityCorrector();
    }

    /**
     * @fn public String[] corrections(String string)
     * @brief 校正した文字列の配列を取得する
     * @param[in] string 校正する文字列
     * @return 校正した後の文字列の配列
     */
    public String[] corrections(String string)
    {
        // Both guards return an empty array rather than null, so callers can always iterate the
        // result.
        if(db == null)
        {
            return new String[0];
        }
        if(string == null)
        {
            return new String[0];
        }

        boolean isCompound = false;
        MMJSpellCorrectionResult allResults = null;
        // Splits off trailing ".,?!:;" characters, e.g. "helo," becomes ["helo", ","]. Empty or
        // punctuation-only input yields null.
        ArrayList<String> searchStrings = stringWithoutComma(string);
        /* 入力文字列自体が空だったら何もならない */
        if(searchStrings == null)
        {
            return new String[0];
        }

        /* 文字列の長さが閾値以下の場合は校正を行なわない */
        if(string.length() < this.enabledLength)
        {
            return new String[0];
        }

        /* 正しいスペルの場合は校正しない */
        if(this.ignoresCorrectSpelling && MMJSpellCorrectionUtil.existsInDictionary(this.dictionary, searchStrings.get(0)))
        {
            return notationShakingResult(searchStrings, false);
        }

        // The corrector's mode is pushed here on every call because setInputMode on this class
        // only updates the two flags.
        if(this.handwritingMode)
        {
            this.tCorrector.setInputMode(MMJInputMode.MMJHandwriteingMode);
        }
        else
        {
            this.tCorrector.setInputMode(MMJInputMode.MMJKeyboardMode);
        }

        // Splitting on a single space means a double space produces an empty token, which the loop
        // keeps unchanged.
        String[] searchWords = string.split(" ");
        if(searchWords.length > 1)
        {
            isCompound = true;
        }
        allResults = new MMJSpellCorrectionResult();

        int correctSpellingCount = 0;
        if(isCompound == true)
        {
            /* 半角スペースが含まれていたら、複合語である可能性あり */
            ArrayList<String> mergeResults = new ArrayList<String>();
            // mergeResults always holds the original phrase-so-far at index 0. Each new word is
            // appended to every entry, and one more entry, index 0 plus the word's correction, is
            // added. So each variant changes exactly one word: for "teh cat dgo" the list goes
            // from ["teh","the"] to ["teh cat","the cat"] to ["teh cat dgo","the cat dgo","teh cat
            // dog"].
            for(String word : searchWords)
            {
                // Null for an empty token (a double space) or one made only of ".,?!:;"; such a
                // token is kept as it is.
                ArrayList<String> wordArray = stringWithoutComma(word);
                if(wordArray != null && word.length() >= this.enabledLength
                        && (this.ignoresCorrectSpelling == false  || MMJSpellCorrectionUtil.existsInDictionary(this.dictionary, wordArray.get(0)) == false))
                {
                    /* 単語単位で校正し、1位のみ取得 */
                    MMJSpellCorrectionResult word_cr = execute(word, false, true);
                    if(mergeResults.size() == 0)
                    {
                        /* 最初の単語はそのままの文字列を先頭に追加 */
                        mergeResults.add(word);
                        if(word_cr.getCount() > 0){
                            String result = word_cr.getFirstCorrection();
                            if(result != null){
                                mergeResults.add(result);
                            }
                        }
                    }
                    else
                    {
                        /* 前回までで出てきた全ての結果に現在の単語を追加する */
                        ArrayList<String> currentMergeResults = new ArrayList<String>();
                        for(String merge_base : mergeResults)
                        {
                            currentMergeResults.add(merge_base + " " + word);
                        }

                        /* 1つ以上一致が見つかった場合は、スコアが一番高いものだけを採用 */
                        if(word_cr.getCount() > 0)
                        {
                            String result = word_cr.getFirstCorrection();
                            if(result != null)
                            {
                                currentMergeResults.add(mergeResults.get(0) + " " + result);
                            }
                        }

                        mergeResults = currentMergeResults;
                    }
                }
                else
                {
                    correctSpellingCount++;
                    /* すでに正しいスペルであれば、表記ゆれのみ対応 */
                    String[] searched_words = wordArray == null ? new String[0] : notationShakingResult(wordArray, true);
                    if(mergeResults.size() == 0)
                    {
                        mergeResults.add(word);
                        if(searched_words.length > 0)
                        {
                            mergeResults.add(searched_words[0]);
                        }
                    }
                    else
                    {
                        ArrayList<String> currentMergeResults = new ArrayList<String>();
                        for(String merge_base : mergeResults)
                        {
                            currentMergeResults.add(merge_base + " " + word);
                        }
                        if(searched_words.length > 0)
                        {
                            currentMergeResults.add(mergeResults.get(0) + " " + searched_words[0]);
                        }
                        mergeResults = currentMergeResults;
                    }

                }
            }
            // Only the unchanged phrase is left, so nothing was corrected. Phrases of three or
            // more words return nothing here, while two-word phrases still go on to whole-phrase
            // correction below.
            if(mergeResults.size() == 1 && searchWords.length > 2)
            {
                return new String[0];
            }
            
            for(String message : mergeResults)
            {
                // Every merged phrase, the unchanged original included, gets the same fixed score
                // of 400. The original is removed a few lines below.
                allResults.add(message, DEFAULT_COMPOUND_MAX_SCORE);
            }

            /* 走査対象の単語数が一定数以下の場合は、全体も校正対象とする */
            if(searchWords.length <= ENABLED_COMPOUND_COUNT)
            {
                // Passing isCompound true means only correctors whose canCorrectCompound is true
                // run on the whole phrase. The typo corrector returns false, so it is skipped.
                MMJSpellCorrectionResult single_results = execute(string, isCompound, false);
                if(single_results != null)
                {
                    allResults.merge(single_results);
                }
            }
            // Drops the input itself, so it is never offered as its own correction.
            allResults.remove(string);
            if(this.automaticTuning == true)
            {
                if(allResults.getCount() != mergeResults.size())
                {
                    allResults = tuneResult(allResults);
                }
            }
        }
        else
        {
            // A single word is corrected with its trailing punctuation already split off, so
            // execute can reattach it to each candidate.
            allResults = execute(searchStrings, isCompound, false);
        }
        /* 取得個数の設定値*/
        String[] wordsArray = allResults.getCorrections();
        // A negative nBestValue means no limit, and 0 yields an empty array. For example, with 5
        // candidates and the default of 3, only the first three are returned.
        if(this.nBestValue > -1)
        {
            if(wordsArray.length <= this.nBestValue)
            {
                return wordsArray;
            }
            else
            {
                String[] retVal = new String[this.nBestValue];
                for(int i = 0; i < this.nBestValue; i++)
                {
                    retVal[i] = wordsArray[i];
                }
                return retVal;
            }
        }
        return wordsArray;
    }

    /**
     * @fn private MMJSpellCorrectionResult tuneResult(MMJSpellCorrectionResult correction)
     * @brief 校正結果の調整を行う
     * @param[in] correction 校正した結果
     * @return 自動調整された校正結果
     */
    private MMJSpellCorrectionResult tuneResult(MMJSpellCorrectionResult correction)
    {
        // Treats the first entry of getCorrections() as the top candidate and always keeps it.
        // Later entries are kept while they tie the first score or reach the threshold, and the
        // loop stops at the first one that does neither. For scores 990, 850, 300 the threshold is
        // 1130, so 850 fails. Because there are no more than 5 candidates, 850 is the second one
        // and the gap is 140 < 200, so it is still kept and the result is [990, 850].
        int count = correction.getCount();
        MMJSpellCorrectionResult autoTunedCorrection = new MMJSpellCorrectionResult();

        int firstScore = 0;
        if(count > 0)
        {
            int currentScore = 0;

            String[] correctionsArray = correction.getCorrections();
            String word = correctionsArray[0];
            firstScore = correction.getScore(word);

            /* 標準偏差から閾値を算出 */
            int tuningScore = autoTuningThreshold(correction);
            autoTunedCorrection.add(word, firstScore);
            for(int i = 1; i < count; i++)
            {
                word = correctionsArray[i];
                currentScore = correction.getScore(word);
                /* 1位と異なる点で閾値を下回ったら打ち切る */
                if(firstScore != currentScore && currentScore < tuningScore)
                {
                    /* 候補が5個以下でスコア差が小さい場合は、2位の候補を出す */
                    if(count <= 5)
                    {
                        if(i == 1)
                        {
                            if(firstScore - currentScore < 200)
                            {
                                autoTunedCorrection.add(word, currentScore);
                            }
                        }
                    }
                    break;
                }
                autoTunedCorrection.add(word, currentScore);
            }
        }
        return autoTunedCorrection;
    }

    /**
     * @fn private int autoTuningThreshold(MMJSpellCorrectionResult correction)
     * @brief 自動調整を行う閾値の算出
     * @param[in] correction 校正した結果
     * @return 自動調整を行う閾値
     */
    private int autoTuningThreshold(MMJSpellCorrectionResult correction)
    {
        // Returns the mean plus weightDeviation times the population standard deviation (it
        // divides by count, not count - 1), truncated to int. For 990, 850 and 300: the mean is
        // 713.33 and the deviation is 297.8, so 713.33 + 1.4 × 297.8 gives 1130. An empty result
        // returns 0.
        int count = correction.getCount();
        if(count == 0){
            return 0;
        }
        double total = 0;
        String[] correctionsArray = correction.getCorrections();
        for(int i = 0; i < count; i++)
        {
            int value = correction.getScore(correctionsArray[i]);
            total += value;
        }
        double average = total / count;
        total = 0;
        for(int i = 0; i < count; ++i)
        {
            int value = correction.getScore(correctionsArray[i]);
            total += (Math.pow(value - average,2.0));
        }
        total /= count;
        double deviation = Math.sqrt(total);

        int threshold = (int)(average + this.weightDeviation * deviation);

        return threshold;
    }

    /**
     * @fn private MMJSpellCorrectionResult execute(String string, boolean isCompound, boolean onlyFirst)
     * @brief 走査対象の文字列の校正を行う
     * @param[in] string 対象の文字列
     * @param[in] isCompound 複合語として校正するか
     * @param[in] onlyFirst 1位の結果のみ取得するか
     * @return 校正した結果
     */
    private MMJSpellCorrectionResult execute(String string, boolean isCompound, boolean onlyFirst)
    {
        // A null split, from empty or punctuation-only input, leads the list overload to return an
        // empty result.
        return execute(stringWithoutComma(string), isCompound, onlyFirst);
    }

    /**
     * @fn private MMJSpellCorrectionResult execute(ArrayList<String> strings, boolean isCompound, boolean onlyFirst)
     * @brief 走査対象の文字列の校正を行う
     * @param[in] strings 対象の文字列と句読点の配列
     * @param[in] isCompound 複合語として校正するか
     * @param[in] onlyFirst 1位の結果のみ取得するか
     * @return 校正した結果
     */
    private MMJSpellCorrectionResult execute(ArrayList<String> strings, boolean isCompound, boolean onlyFirst)
    {
        MMJSpellCorrectionResult autoTunedWords = null;

        if(strings == null)
        {
            autoTunedWords = new MMJSpellCorrectionResult();
            return autoTunedWords;
        }
        // word1 is the word to correct, and word2, when present, is its trailing punctuation,
        // which is appended to every candidate so that "helo," can yield "hello,".
        String word1 = strings.get(0);
        String word2 = null;
        if(strings.size() > 1){
            word2 = strings.get(1);
        }
        //文字列の長さが閾値以下の場合は校正を行なわない
        if(word1.length() < this.enabledLength)
        {
            autoTunedWords = new MMJSpellCorrectionResult();
            return autoTunedWords;
        }

        MMJSpellCorrectionResult pResults = null;
        MMJSpellCorrectionResult tResults = null;
        MMJSpellCorrectionResult bResults = null;
        /* 各クラスに同じ校正後単語が出てくるので、重複を除くためSet化*/
        HashSet<String> wordsSet = new HashSet<String>();

        // A corrector runs only when its weight is positive and, for phrases, it supports
        // compounds. The bigram corrector also needs keyboard mode. Any corrector that does not
        // run contributes 0 to every score.
        if(this.weightPhonological > 0 && (isCompound == false || this.pCorrector.canCorrectCompound()))
        {
            pResults = this.pCorrector.corrections(word1);
            wordsSet.addAll(pResults.getCorrectionsList());
        }
        if(this.weightTypo > 0 && (isCompound == false || this.tCorrector.canCorrectCompound()))
        {
            tResults = this.tCorrector.corrections(word1);
            wordsSet.addAll(tResults.getCorrectionsList());
        }
        if(this.keyboardMode && this.weightBigram > 0 && (isCompound == false || this.bCorrector.canCorrectCompound()))
        {
            bResults = this.bCorrector.corrections(word1);
            wordsSet.addAll(bResults.getCorrectionsList());
        }

        // Scores are weighted sums. With the default weights 10, 10 and 6, a candidate with
        // phonological 80, typo 99 and no bigram result scores 10 × 80 + 10 × 99 = 1790.
        MMJSpellCorrectionResult allResults = new MMJSpellCorrectionResult();
        /* 取得した単語のスコアに各クラスの重みを掛けて合計する */
        for(String score_word : wordsSet)
        {
            int pScore = 0;
            int tScore = 0;
            int bScore = 0;

            if(pResults != null)
            {
                pScore = pResults.getScore(score_word);
            }
            if(tResults != null)
            {
                tScore = tResults.getScore(score_word);
            }
            if(bResults != null)
            {
                bScore = bResults.getScore(score_word);
            }
            int scoreInt = this.weightPhonological * pScore + this.weightTypo * tScore + this.weightBigram * bScore;

            if(word2 != null)
            {
                allResults.add(score_word + word2, scoreInt);
            }
            else
            {
                allResults.add(score_word, scoreInt);
            }
        }

        /* 自動調整処理を行う */
        int wordCount = allResults.getCount();
        // This path skips tuning and returns at most the first entry of getCorrections(). The
        // per-word merge step in corrections relies on it.
        if(onlyFirst == true)
        {
            /* 1位のみ指定時は1番の結果のみ取得して返す */
            if(wordCount > 0)
            {
                String first_word = allResults.getCorrections()[0];
                autoTunedWords = new MMJSpellCorrectionResult();
                autoTunedWords.add(first_word, allResults.getScore(first_word));
                return autoTunedWords;
            }
            else
            {
                return allResults;
            }
        }
        else if(this.automaticTuning == true)
        {
            autoTunedWords = tuneResult(allResults);
            return autoTunedWords;
        }
        else
        {
            return allResults;
        }
    }


    /**
     * @fn private String[] notationShakingResult(ArrayList<String> ss, boolean compound)
     * @brief 表記ゆれの校正結果を取得
     * @param[in] ss 対象の文字列と句読点の配列
     * @param[in] compound 複合語としてか否か
     * @return 校正結果の配列
     */
    private String[] notationShakingResult(ArrayList<String> ss, boolean compound)
    {
        // The compound flag is set on the shared notation corrector right before the query,
        // because that setting persists between calls.
        String word1 = ss.get(0);
        String word2 = null;
        if(ss.size() > 1){
            word2 = ss.get(1);
        }
        this.nCorrector.setIgnoreDifferentPOS(compound);
        MMJSpellCorrectionResult map = this.nCorrector.corrections(word1);

        // Reattaches the split-off punctuation to each variant, in the same way execute does.
        if(word2 != null)
        {
            int count = map.getCount();
            String[] ret_val = new String[count];
            String[] word1_ary = map.getCorrections();
            for(int i = 0; i < count; i++)
            {
                ret_val[i] = word1_ary[i] + word2;
            }
            return ret_val;
        }
        else
        {
            return map.getCorrections();
        }
    }

    /**
     * @fn private ArrayList<String> stringWithoutComma(String string)
     * @brief 句読点を省く処理を行う
     * @param[in] string 句読点を確認する文字列
     * @return 文字列と句読点を分割した配列
     */
    private ArrayList<String> stringWithoutComma(String string){
        // Peels trailing punctuation one character at a time through recursion and collects it, in
        // its original order, as the second element. For "what?!", the inner call on "what?"
        // returns ["what","?"], and this level then returns ["what","?!"]. For a punctuation-only
        // string such as "?!", the recursion reaches the empty string and null propagates back up.
        if(string == null) return null;
        int length = string.length();
        if(length == 0) return null;

        ArrayList<String> ret_val = new ArrayList<String>();
        char last_char = string.charAt(length - 1);
        if(TERMINATED_CHARACTER.indexOf(last_char) > -1)
        {
            String temp_string = string.substring(0,length - 1);
            ArrayList<String> strings_without_comma = stringWithoutComma(temp_string);
            if(strings_without_comma != null)
            {
                if(strings_without_comma.size() == 1)
                {
                    ret_val.add(temp_string);
                    ret_val.add(String.valueOf(last_char));
                }
                else
                {
                    ret_val.add(strings_without_comma.get(0));
                    ret_val.add(strings_without_comma.get(1) + last_char);
                }
            }
            else
            {
                return null;
            }
        }
        else
        {
            ret_val.add(string);
        }
        return ret_val;
    }

    /**
     * The dictionary is used for the correct-spelling checks and is shared with the bigram
     * corrector. finalize closes it, so it belongs to this object from now on.
     */
    public void setDictionary(MmjiDictionary dic){
        this.dictionary = dic;
        if(this.bCorrector != null)
        {
            this.bCorrector.setDictionary(dic);
        }
    }

    /**
     * Any value other than handwriting mode selects keyboard mode, so the two flags are always
     * opposite. The change reaches the typo corrector on the next corrections call.
     */
    public void setInputMode(int input_mode){
        MMJInputMode inputMode = MMJInputMode.createByValue(input_mode);
        if(inputMode == MMJInputMode.MMJHandwriteingMode)
        {
            this.handwritingMode = true;
            this.keyboardMode = false;
        }
        else
        {
            this.handwritingMode = false;
            this.keyboardMode = true;
        }
    }
    public int getEnabledLength() {
        return enabledLength;
    }
    /**
     * The minimum length is compared with the whole input in corrections, and with each word and
     * each stripped word in execute.
     */
    public void setEnabledLength(int enabledLength) {
        this.enabledLength = enabledLength;
    }
    public int getnBestValue() {
        return nBestValue;
    }
    /**
     * A negative value returns every candidate, and 0 returns none.
     */
    public void setNBestValue(int nBestValue) {
        this.nBestValue = nBestValue;
    }
    public boolean isAutomaticTuning() {
        return automaticTuning;
    }
    /**
     * When this is off, execute returns all weighted candidates, and phrase results are not cut by
     * the threshold either.
     */
    public void setAutomaticTuning(boolean automaticTuning) {
        this.automaticTuning = automaticTuning;
    }

    public boolean isHandwritingMode() {
        return handwritingMode;
    }

    public boolean isKeyboardMode() {
        return keyboardMode;
    }

    public boolean isIgnoresCorrectSpelling() {
        return ignoresCorrectSpelling;
    }
    /**
     * When this is off, dictionary words go through full correction instead of getting notation
     * variants only.
     */
    public void setIgnoresCorrectSpelling(boolean ignoresCorrectSpelling) {
        this.ignoresCorrectSpelling = ignoresCorrectSpelling;
    }

    public int getWeightPhonological() {
        return weightPhonological;
    }
    /**
     * A weight of 0 or below stops execute from running that corrector at all, rather than just
     * zeroing its share.
     */
    public void setWeightPhonological(int weightPhonological) {
        this.weightPhonological = weightPhonological;
    }
    public int getWeightTypo() {
        return weightTypo;
    }
    public void setWeightTypo(int weightTypo) {
        this.weightTypo = weightTypo;
    }
    public int getWeightBigram() {
        return weightBigram;
    }
    public void setWeightBigram(int weightBigram) {
        this.weightBigram = weightBigram;
    }
    public double getWeightDeviation() {
        return weightDeviation;
    }
    /**
     * A larger value raises the tuning threshold, so fewer candidates below the top score survive.
     */
    public void setWeightDeviation(double weightDeviation) {
        this.weightDeviation = weightDeviation;
    }
    @Override
    public void finalize()
    {
        // Order matters: the correctors that query the shared database are closed first, then the
        // dictionary, and the database and helper last.
        if(this.pCorrector != null)
        {
            this.pCorrector.finalize();
            this.pCorrector = null;
        }
        if(this.nCorrector != null)
        {
            this.nCorrector.finalize();
            this.nCorrector = null;
        }
        if(this.tCorrector != null)
        {
            this.tCorrector.finalize();
            this.tCorrector = null;
        }
        if(this.bCorrector != null){
            this.bCorrector.finalize();
            this.bCorrector = null;
        }
        if(this.dictionary != null)
        {
            this.dictionary.close();
            this.dictionary = null;
        }
        if(db != null && db.isOpen()){
            db.close();
        }
        if(helper!=null)
        {
            helper.close();
        }
    }
}
