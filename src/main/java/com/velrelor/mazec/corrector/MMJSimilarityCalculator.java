/*
 * Computes distances between two strings in two ways. editDistance fills a dynamic-programming
 * table with per-instance integer costs for insertion, deletion, substitution, swapping two
 * adjacent characters and changing only letter case, so its results come in tens and hundreds
 * rather than edit counts. levenshteinDistance is the plain unit-cost variant and does not use the
 * weights. The setters change the weights for later editDistance calls on the same instance.
 */
package com.velrelor.mazec.corrector;

/**
 * Levenshtein(Edit)距離による類似度の算出
 *
 */
public class MMJSimilarityCalculator {

  /* 削除されたとみなす重み */
  private static final int WEIGHT_REMOVE = 90;

  /* 挿入されたとみなす重み */
  private static final int WEIGHT_INSERT = 90;

  /* ある一文字が別の一文字に置き換わられたとみなす重み */
  private static final int WEIGHT_SUBST = 100;

  /* 隣り合う二文字が前後入れ替わられたとみなす重み */
  private static final int WEIGHT_SWAP = 80;

  /* 大文字→小文字など文字のケースが入れ替えられた場合に適用する重み*/
  private static final int WEIGHT_CHANGE_CASE = 10;

  private int weightRemove = WEIGHT_REMOVE;

  private int weightInsert = WEIGHT_INSERT;

  private int weightSubst = WEIGHT_SUBST;

  private int weightSwap = WEIGHT_SWAP;

  private int weightChangeCase = WEIGHT_CHANGE_CASE;

  /**
   * 入力された文字列と候補文字列を比較し編集距離を返す
   *
   * @param word 入力された文字列
   * @param similar 辞書に登録されている候補文字列
   * @return 編集距離
   */
  public int editDistance(String word, String similar) {

    // 編集距離計算の結果を設定する変数
    int cost;
    // 編集距離計算の組み合わせ文字の変数と組み合わせの重み付け
    int costOfSubst, costOfSwap, costOfDelete, costOfInsertion, costOfCaseChange;

    // 計算途中で算出される要素数分の配列を用意する
    int[][] matrix = new int[word.length() + 1][similar.length() + 1];

    // matrix[i][j] holds the cost of turning the first i characters of word into the first j of
    // similar; the first column and row price paths made of one kind of edit only, so an empty
    // word against "ab" costs 2*90 = 180.
    matrix[0][0] = 0;
    for (int i = 1; i != matrix.length; i++) {
      matrix[i][0] = matrix[i - 1][0] + weightInsert;
    }

    for (int j = 1; j != matrix[0].length; j++) {
      matrix[0][j] = matrix[0][j - 1] + weightRemove;
    }

    // 処理を進めやすくするため文字列の先頭に空白を付加する
    word = " " + word;
    // With a leading space, charAt(i) lines up with matrix row i and charAt(j) with column j.
    similar = " " + similar;

    for (int i = 1; i != matrix.length; i++) {
      char char1 = word.charAt(i);
      for (int j = 1; j != matrix[i].length; j++) {
        char char2 = similar.charAt(j);
        if (char1 == char2) {
          matrix[i][j] = matrix[i - 1][j - 1];
        } else {
          costOfSubst = matrix[i - 1][j - 1] + weightSubst;
          // Integer.MAX_VALUE marks a move that does not apply here, so minimum never picks it
          // while a real cost exists.
          costOfSwap = Integer.MAX_VALUE;
          // A swap applies when each current character equals the other string's previous
          // character, as in "teh" against "the"; it costs 80 from the cell two back on both sides
          // instead of two substitutions of 100.
          if ((i != 1 && j != 1) && char1 == similar.charAt(j - 1) && word.charAt(i - 1) == char2) {
            costOfSwap = matrix[i - 2][j - 2] + weightSwap;
          }
          costOfDelete = matrix[i][j - 1] + weightRemove;
          costOfInsertion = matrix[i - 1][j] + weightInsert;
          costOfCaseChange = Integer.MAX_VALUE;

          // コンペアを文字列ベースで実施する
          final String strCha1 = "" + char1;
          final String strCha2 = "" + char2;

          // Characters that differ only in case cost 10 instead of 100: "Cat" against "cat" yields
          // 10.
          if (strCha1.compareToIgnoreCase(strCha2) == 0) {
            costOfCaseChange = matrix[i - 1][j - 1] + weightChangeCase;
          }

          // 各種パターンで算出した組み合わせの中から最小の値を設定する。
          matrix[i][j] = minimum(costOfSubst, costOfSwap, costOfDelete, costOfInsertion,
              costOfCaseChange);
        }
      }
    }
    cost = matrix[matrix.length - 1][matrix[0].length - 1];

    return cost;
  }

  private int minimum(int a, int b, int c, int d, int e) {
    int mi = a;

    if (b < mi) {
      mi = b;
    }

    if (c < mi) {
      mi = c;
    }

    if (d < mi) {
      mi = d;
    }

    if (e < mi) {
      mi = e;
    }

    return mi;
  }


  public int getWeightRemove() {
    return this.weightRemove;
  }

  public void setWeightRemove(int weightRemove) {
    this.weightRemove = weightRemove;
  }

  public int getWeightInsert() {
    return this.weightInsert;
  }

  public void setWeightInsert(int weightInsert) {
    this.weightInsert = weightInsert;
  }

  public int getWeightSubst() {
    return this.weightSubst;
  }

  public void setWeightSubst(int weightSubst) {
    this.weightSubst = weightSubst;
  }

  public int getWeightSwap() {
    return this.weightSwap;
  }

  public void setWeightSwap(int weightSwap) {
    this.weightSwap = weightSwap;
  }

  public int getWeightChangeCase() {
    return this.weightChangeCase;
  }

  public void setWeightChangeCase(int weightChangeCase) {
    this.weightChangeCase = weightChangeCase;
  }


  /**
   * Implementation of the Levenshtein distance, using an O(nm) space
   * complexity
   *
   * @param source source string
   * @param target target string
   * @return the Levenshtein distance (0 indicates perfect match)
   */
  public int levenshteinDistance(final String source, final String target) {
    final int sourceSize = source.length();
    final int targetSize = target.length();

    // An empty string is as far from the other string as that string's length.
    if (sourceSize == 0) {
      return targetSize;
    }

    if (targetSize == 0) {
      return sourceSize;
    }

    final int[][] d = new int[sourceSize + 1][targetSize + 1];

    // Step 1
    for (int i = 0; i <= sourceSize; i++) {
      d[i][0] = i;
    }

    for (int j = 0; j <= targetSize; j++) {
      d[0][j] = j;
    }

    // Step 2
    for (int i = 1; i <= sourceSize; i++) {
      // Every insertion, deletion and substitution costs 1, so "kitten" to "sitting" gives 3.
      final char s_i = source.charAt(i - 1);

      // Step 3
      for (int j = 1; j <= targetSize; j++) {
        final char t_j = target.charAt(j - 1);

        // Step 4
        int cost;
        if (s_i == t_j) {
          cost = 0;
        } else {
          cost = 1;
        }

        // Step 5
        d[i][j] = Minimum(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost);

      }
    }

    // Step 6
    return d[sourceSize][targetSize];
  }

  private int Minimum(int a, int b, int c) {
    int mi = a;

    if (b < mi) {
      mi = b;
    }

    if (c < mi) {
      mi = c;
    }

    return mi;
  }
}
