/*
 * Accepts only candidates that start with the current prefix, which setPrefix can change between
 * calls.
 */
package com.velrelor.mazec.converter;

public class PrefixCandidateFilter implements CandidateFilter {
    private String mPrefix;

    /**
     * 文字列に対して前方一致する候補を許可する候補フィルタです。
     */
    public PrefixCandidateFilter() {

        // The empty prefix accepts every non-null candidate, since startsWith with an empty string
        // is true.
        this("");
    }

    /**
     * 文字列に対して前方一致する候補を許可する候補フィルタです。
     * プレフィクスを指定します。
     *
     * @param prefix プレフィクス文字列。
     */
    public PrefixCandidateFilter(String prefix) {

        mPrefix = prefix;
    }

    /**
     * プレフィクスを設定します。
     *
     * @param prefix プレフィクス文字列。
     */
    public void setPrefix(String prefix) {

        mPrefix = prefix;
    }

    /**
     * プレフィクスフィルタを適用する候補かどうかを判定します。
     * 文字列に対して前方一致するかどうかを調べます。
     */
    @Override
    public boolean isAllowed(String candidate) {

        // A null candidate or a null prefix makes this throw NullPointerException.
        return candidate.startsWith(mPrefix);
    }
}
