/*
 * Decides for each candidate string whether a conversion candidate is allowed.
 */
package com.velrelor.mazec.converter;

/********************************************
 * 変換候補を許可するかどうかを判定するフィルタ。
 ********************************************/
public interface CandidateFilter {
	boolean isAllowed(String candidate);
}
