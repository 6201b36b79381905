/*
 * Holds one recognized text together with a mutable score used for ranking.
 */
package com.velrelor.mazec.recognizer;

public class HwCandidate {
	public final String text;
	public float score;

	public HwCandidate(String text, float score) {
		this.text = text;
		this.score = score;
	}
}
