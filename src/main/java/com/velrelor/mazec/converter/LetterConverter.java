package com.velrelor.mazec.converter;

import com.velrelor.mazec.ComposingText;

/**
 * 入力された文字列を抽象的に変換するためのインターフェースを表します。
 */
public interface LetterConverter {

    /**
     * 入力された文字を変換します。
     *
     * @param composingText 入力テキスト。このパラメータの文字列が変換されます。
     * @return 変換されたらtrue。変換されなかったらfalse。
     */
    public boolean convert(ComposingText composingText);
}
