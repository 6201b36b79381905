/*
 * Base for the language conversion engines. It owns an MmjiDictionary built from a library path
 * and a writable path, and its factories return the Japanese engine for "ja_JP" and the English
 * one otherwise. Each user-dictionary operation brackets its dictionary call with
 * setInUseState(true) and then (false). commit sets the state to true but does not reset it.
 * normalizeWord is the subclass hook applied before every add, remove and learn, and predict and
 * convert return null here.
 */
package com.velrelor.mazec.converter;

import com.velrelor.mazec.converter.EN.ConvertEngineEN;
import com.velrelor.mazec.converter.JAJP.ConvertEngineJAJP;
import com.velrelor.mazec.util.MonitorTarget;
import com.velrelor.mazec.util.ProcessCanceledException;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/********************************************
 * 変換エンジンのベースクラス。言語毎の具象クラスはこのクラスを継承します。
 ********************************************/
public class ConvertEngine {
	
	/** 通常の入力モード。ユーザー辞書の参照、学習を行う。 */
    public static final int INPUT_TYPE_NORMAL = 1;
    /** パスワードの入力モード。ユーザー辞書の参照、学習を行わない。 */
    public static final int INPUT_TYPE_PASSWORD  = 2;

	/**
	 * Learning requires both mEnableLearning, set from the input type, and
	 * mIsLearningEnabledByUser, set from the user's choice.
	 */
	protected boolean mEnableLearning;
	protected boolean mEnableConvert;
	protected boolean mIsLearningEnabledByUser;
	protected MmjiDictionary mDictionary;
	
	/**
	 * Reachable only through the protected constructor, so every engine is created with dictionary
	 * paths and starts with all three flags true.
	 */
	private ConvertEngine() {
		// デフォルトコンストラクタの生成を禁止する。
		mEnableLearning = true;
		mEnableConvert = true;
		mIsLearningEnabledByUser = true;
	}
	
	protected ConvertEngine(String libDic, String writeDic) {
		this();

		mDictionary = new MmjiDictionaryImpl(libDic, writeDic);
	}

	// 学習機能の有効化設定を行います。
	public void setLearningEnabled(boolean isEnabled) {
		mIsLearningEnabledByUser = isEnabled;
	}
	
	/**
	 * 言語ごとの変換エンジンのうち、最適なものを取得します。
	 * @param lang 言語
	 * @return 変換エンジン
	 */
	public static ConvertEngine getConverter(String lang) {
		// Any language string other than exactly "ja_JP" falls back to the English engine.
		if (lang.equals("ja_JP")) {
			return new ConvertEngineJAJP("/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic");
		}
		return new ConvertEngineEN("/data/data/com.velrelor.mazectabproduct/databases/writableEN.dic");
	}
	
	/**
	 * 言語ごとの変換エンジンのうち、最適なものを設定画面向けに取得します。
	 * @param lang 言語
	 * @return 変換エンジン
	 */
	public static ConvertEngine getConverterForPreference(String lang) {
		// Same selection as getConverter, but passes true as the engine's second constructor
		// argument.
		if (lang.equals("ja_JP")) {
			return new ConvertEngineJAJP("/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic",true);
		}
		return new ConvertEngineEN("/data/data/com.velrelor.mazectabproduct/databases/writableEN.dic",true);
	}
	
	public static ConvertEngine getConverter(String lang, String userName) {
		final String dataDirPath = String.format("", System.getenv("ALLUSERSPROFILE"), userName);
		File dir = new File(dataDirPath);
		if (dir.exists() == false) {
			dir.mkdirs();
		}

		if (lang.equals("ja_JP")) {
			return new ConvertEngineJAJP(String.format("/data/data/com.velrelor.mazectabproduct/databases/writableJAJP.dic", dataDirPath));
		}
		return new ConvertEngineEN(String.format("/data/data/com.velrelor.mazectabproduct/databases/writableEN.dic", dataDirPath));
	}

	public static void initConverter() {
		// ベースクラスでは何もしない。
	}

	public static void finalizeConverter() {
		// ベースクラスでは何もしない。
	}

	public void init() {
		// ベースクラスでは何もしない。
	}

	/**
	 * A second call does nothing because the field is nulled after closing.
	 */
	public void close() {
		if (mDictionary != null) {
			mDictionary.close();
			mDictionary = null;
		}
	}
	
    /**
     * The previous committed word serves as context when learning the next one.
     */
    protected MmjiWord getPrevWord() {
    	return mPrevWord;
    }
    protected void setPrevWord(MmjiWord prevWord) {
    	mPrevWord = prevWord;
    }
    public void clearPreviousWord() {
    	mPrevWord = null;
    }

    public void setMonitorTarget(MonitorTarget monitor) {
	}

    /**
     * 変換エンジンの入力モードの設定を行います。入力モードに合わせて
     * <li>ユーザー登録単語を辞書に参照するか
     * <li>変換候補に使用した単語をユーザー辞書に学習(登録)するか
     * の設定が決まります。パスワードモードの場合に学習と辞書の参照を行わない設定となっています。
     */
	public void setInputType(int inputType) {
		// Flags are reset to true first, so switching from password mode back to normal restores
		// learning and conversion.
		mEnableLearning = true;
		mEnableConvert = true;
		if (inputType == INPUT_TYPE_PASSWORD) {
			mEnableLearning = false;
			mEnableConvert = false;
		}
	}

	// ベースクラスでは常にnullを返す。
    public ConvertResult predict(String stroke) throws ProcessCanceledException {
		return null;
	}

	// ベースクラスでは常にnullを返す。
	public ConvertResult convert(String stroke) throws ProcessCanceledException {
		return null;
	}

	// 変換を確定した時点の処理
	public void commit(MmjiWord word) {
		// With learning on, the context becomes learnWord's result, which is null on failure and
		// so drops the context. With learning off, the committed word is kept as context
		// unchanged.
		boolean doLearnWord = mEnableLearning && mIsLearningEnabledByUser;

		mDictionary.setInUseState(true);
		MmjiWord usedWord = getPrevWord();
		if (doLearnWord) {
			usedWord = learnWord(word, usedWord);
		} else {
			usedWord = word;
		}
		setPrevWord(usedWord);
	}
	
	// 文章の切れ目に相当するときに利用する。
	public void breakSequence() {
		clearPreviousWord();
	}
	
	// ユーザー辞書の登録単語を参照するためのメソッド。
    public MmjiWord[] userWords() {
        mDictionary.setInUseState(true);
        MmjiWord[] userWords = mDictionary.getUserDictionaryWords();
        mDictionary.setInUseState(false);
        if (userWords != null) {
        	Arrays.sort(userWords, mMmjiWordComparatorByStroke);
        } else {
        	userWords = new MmjiWord[0];
        }
		return userWords;
	}
    // ユーザー辞書に複数の単語を登録するためのメソッド。
    public boolean addUserWords(List<MmjiWord> words) {
	    mDictionary.setInUseState(true);
	    // Words are normalized in the array from toArray, so the caller's list is left as it was.
	    // Success means any return other than -1.
	    final boolean result = mDictionary.addWordToUserDictionary(normalizeWords(words.toArray(new MmjiWord[0]))) != -1;
	    mDictionary.setInUseState(false);
		return result;
	}
    // ユーザー辞書に単語を登録するためのメソッド。
	public boolean addUserWord(MmjiWord newWord) {
	    mDictionary.setInUseState(true);
	    final boolean result = mDictionary.addWordToUserDictionary(normalizeWord(newWord)) != -1;
	    mDictionary.setInUseState(false);
	    return result;
	}
	// ユーザー辞書から単語を削除するためのメソッド。
	public boolean removeUserWord(MmjiWord targetWord) {
	    mDictionary.setInUseState(true);
	    // Unlike the add methods, removal counts as success only when the dictionary returns 0.
	    final boolean result = mDictionary.removeWordFromUserDictionary(normalizeWord(targetWord)) == 0;
	    mDictionary.setInUseState(false);
	    return result;
	}
	// ユーザー辞書をクリアするメソッド。
    public boolean clearUserWords() {
        mDictionary.setInUseState(true);
        mDictionary.clearUserDictionary();
        mDictionary.setInUseState(false);
        return true;
	}
    // 学習履歴をクリアするメソッド。
    public boolean clearLearnWords() {
        mDictionary.setInUseState(true);
        mDictionary.clearLearnDictionary();
        mDictionary.setInUseState(false);
        return true;
	}
    /** 単語を学習するメソッド。前単語が学習対象外の文字だけからなる場合は前単語なしで学習し、失敗した場合はnullを返す。 */
    protected MmjiWord learnWord(MmjiWord word, MmjiWord prevWord) {
    	// A previous word made only of no-learn characters is dropped, so the new word is learned
    	// without that context.
    	if (prevWord != null && CharChecker.noLearnString(prevWord.candidate)) {
    		prevWord = null;
    	}
    	final MmjiWord newWord = normalizeWord(word);
        int err = mDictionary.learnWord(newWord, prevWord);
    	// A nonzero error code yields null, which commit then stores as the previous word.
    	return err != 0 ? null : newWord;
    }
    /** ユーザー辞書や学習辞書への登録前に単語を正規化するメソッド。ベースクラスではそのまま返す。 */
    protected MmjiWord normalizeWord(MmjiWord word) {
    	return word;
    }
    /** 複数の単語にnormalizeWordを適用するメソッド。 */
    protected MmjiWord[] normalizeWords(MmjiWord[] words) {
    	// Replaces each element in place and returns the same array.
    	final int wc = words.length;
    	for (int i = 0; i < wc; i++) {
	    	words[i] = normalizeWord(words[i]);
    	}
    	return words;
    }

	/** 変換候補結果のソートに使用するComparator実装 */
	public static class MmjiWordComparatorByFrequency implements Comparator<MmjiWord> {
		public int compare(MmjiWord lhs, MmjiWord rhs) {
			// Higher frequency sorts first.
			return rhs.frequency - lhs.frequency;
		}
	}
	
	/** 辞書登録単語のソートに使用するComparator実装 */
	public static class MmjiWordComparatorByStroke implements Comparator<MmjiWord> {
		public int compare(MmjiWord lhs, MmjiWord rhs) {
			// Orders by String.compareTo on stroke, which compares UTF-16 code units.
			return lhs.stroke.compareTo(rhs.stroke);
		}
	}

	public void reset() {
		// デフォルトのリセット処理は何もしない。
	}

	/**
	 * Shared static comparator instances. userWords uses the stroke comparator.
	 */
	protected static MmjiWordComparatorByFrequency mMmjiWordComparatorByFrequency = new MmjiWordComparatorByFrequency();
	protected static MmjiWordComparatorByStroke mMmjiWordComparatorByStroke = new MmjiWordComparatorByStroke();
	private MmjiWord mPrevWord;

}
