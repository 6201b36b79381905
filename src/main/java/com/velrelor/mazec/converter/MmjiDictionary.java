package com.velrelor.mazec.converter;

/********************************************
 * 変換エンジンが使う辞書のインタフェース。
 * 辞書番号 -1 はユーザー辞書、-2 は学習辞書、0 以上はシステム辞書です。
 * 品詞の left が 0 の単語は自立語(文節の先頭になれる語)、0 以外は付属語で、
 * 付属語は left と直前の語の right にビットの重なりがあるときだけ接続します。
 ********************************************/
public interface MmjiDictionary {

	/** 使用中(true)かどうかを設定します。使用中でなくなると書き込み用辞書を閉じます。 */
	void setInUseState(boolean inUse);

	/** 検索に使う辞書の設定をすべて外します。 */
	void clearDictionary();

	/**
	 * 検索に使う辞書を設定します。
	 * @param index 辞書番号
	 * @param base 最も頻度の低い単語の頻度
	 * @param high 最も頻度の高い単語の頻度
	 */
	void setDictionary(int index, int base, int high);

	/** 曖昧検索パターンをクリアします。 */
	void clearApproxPattern();

	/**
	 * 単語を検索します。結果は getNextWord で順に取り出します。
	 * @param operation 0 完全一致、1 前方一致
	 * @param order 0 頻度の高い順
	 * @param key 読み
	 */
	void searchWord(int operation, int order, String key);

	/**
	 * 単語を検索します。operation 2 (つながり検索) は prevWord の次に学習された単語のうち、読みが key で始まるものを返します。
	 */
	void searchWord(int operation, int order, String key, MmjiWord prevWord);

	/** 検索結果の次の単語を返します。終わりに達したら null を返します。 */
	MmjiWord getNextWord();

	/** ユーザー辞書の全単語を返します。 */
	MmjiWord[] getUserDictionaryWords();

	/**
	 * 品詞を返します。
	 * @param type 5 数詞、6 名詞(既定)、9 記号
	 */
	MmjiPOS getPOS(int type);

	/** ユーザー辞書に単語を登録します。失敗時は -1 を返します。 */
	int addWordToUserDictionary(MmjiWord word);

	/** ユーザー辞書に複数の単語を登録します。1語でも失敗すれば -1 を返します。 */
	int addWordToUserDictionary(MmjiWord[] words);

	/** ユーザー辞書から単語を削除します。成功時は 0 を返します。 */
	int removeWordFromUserDictionary(MmjiWord word);

	/** ユーザー辞書を空にします。 */
	void clearUserDictionary();

	/** 学習辞書(学習した単語とつながり)を空にします。 */
	void clearLearnDictionary();

	/**
	 * 単語を学習します。prevWord があれば、prevWord の次に word が来たつながりも学習します。
	 * @return 成功時は 0
	 */
	int learnWord(MmjiWord word, MmjiWord prevWord);

	/** 辞書を閉じます。何度呼んでもかまいません。 */
	void close();
}
