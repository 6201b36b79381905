/*
 * Checks that a sentence built from an empty sentence (empty candidate, no clauses) followed by
 * one clause takes that clause's candidate as its text and holds just that clause.
 */
package com.velrelor.mazec.converter;

import static org.junit.Assert.assertEquals;

import com.velrelor.mazec.MazecTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(MazecTestRunner.class)
public class MmjiSentenceTest {

	/** 空の文節列から作った文にも文節を続けられる */
	@Test
	public void emptySentenceTakesAFollowingClause() {
		MmjiClause clause = new MmjiClause("漢字", "かんじ");
		MmjiSentence sentence = new MmjiSentence(new MmjiSentence("", new ArrayList<MmjiClause>()), clause);
		assertEquals("漢字", sentence.candidate);
		assertEquals(Arrays.asList(clause), sentence.elements);
	}
}
