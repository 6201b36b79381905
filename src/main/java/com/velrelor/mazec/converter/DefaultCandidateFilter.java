/*
 * Candidate filter whose isAllowed returns true for every string, offered through one shared
 * static instance.
 */
package com.velrelor.mazec.converter;

/**
 * デフォルトの予測/変換候補フィルタです。
 * すべての候補を許可します。
 */
public class DefaultCandidateFilter implements CandidateFilter {

    /**
     * DefaultCandidateFilterのシングルトンのオブジェクトです。
     */
    public final static DefaultCandidateFilter defaultCandidateFilter = new DefaultCandidateFilter();

    /**
     * すべての候補を許可します。
     */
    @Override
    public boolean isAllowed(String candidate) {

        return true;
    }
}
