package com.velrelor.mazec.corrector;

/**
 * Callers check canCorrectCompound before passing multi-word input to corrections.
 */
public interface MMJSpellCorrectionMethod {

  /**
   * 複合語に対して補正が可能か否か
   * true : これによるcorrections()は複合語でもいける
   * false : これによるcorrections()は、使用不可。別のツールを使用する事
   *
   * @return 複合語の補正が可能な場合はtrue
   */
  public boolean canCorrectCompound();

  /**
   * 引数で受け取った文字列に対して補正を行う
   *
   * @param string 補正したい文字列
   * @return 補正後の文字列リスト
   * @see MMJSpellCorrectionResult
   */
  public MMJSpellCorrectionResult corrections(String string);
}
