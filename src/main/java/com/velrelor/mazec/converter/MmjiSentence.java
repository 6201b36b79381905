/*
 * Builds a sentence candidate out of clause candidates, keeping the clauses in elements. Combining
 * constructors concatenate candidate text, sum frequencies, take the id from the first clause and
 * form the part of speech from the first clause's left value and the last clause's right value.
 * Sentences can be built from a clause list, a single clause, a sentence plus a trailing clause,
 * or a leading clause plus a sentence, and getMmjiSentence also inserts a joint string between the
 * parts.
 */
package com.velrelor.mazec.converter;

import java.util.ArrayList;

public class MmjiSentence extends MmjiWord {
    public ArrayList<MmjiClause> elements;

    /**
     *
     * @param stroke str
     * @param elements clause's list
     */
    public MmjiSentence(String stroke, ArrayList<MmjiClause> elements) {
        // super() already sets empty defaults, but elements stays null, so the empty branch must
        // create it.
        super();

        // Empty input gives an empty sentence with no elements.
        if (elements == null || elements.isEmpty()) {
            this.elements = new ArrayList<MmjiClause>();
            this.candidate = "";
            this.stroke = "";
            this.frequency = 0;
            this.partOfSpeech = new MmjiPOS();
            this.attribute = 0;
            return;
        }

        // The caller's list is kept by reference, so later changes to it show up in this sentence.
        this.elements = elements;
        MmjiClause c = elements.get(0);

        // 可能ならcopyして終わる
        if (elements.size() == 1) {
            this.id = c.id;
            this.candidate = c.candidate;
            // The stroke always comes from the argument, not from the clause, and the
            // part-of-speech object is shared with the clause.
            this.stroke = stroke;
            this.frequency = c.frequency;
            this.partOfSpeech = c.partOfSpeech;
            this.attribute = c.attribute;
            return;
        }

        // 複数文節の候補と頻度を連結する
        int freq = 0;
        StringBuilder cand = new StringBuilder();
        for (MmjiClause mw : elements) {
            cand.append(mw.candidate);
            freq += mw.frequency;
        }
        MmjiClause end = elements.get(elements.size() - 1);

        this.id = c.id;
        this.candidate = cand.toString();
        this.stroke = stroke;
        this.frequency = freq;
        this.partOfSpeech = new MmjiPOS(c.partOfSpeech.left, end.partOfSpeech.right);
        // A combined sentence always gets attribute 2, whatever its clauses carry.
        this.attribute = 2;
    }

    /**
     * Constructor
     *
     * @param stroke   str
     * @param newElement new clause
     */
    public MmjiSentence(String stroke, MmjiClause newElement) {
        super();

        this.id = newElement.id;
        this.candidate = newElement.candidate;
        this.stroke = stroke;
        this.frequency = newElement.frequency;
        this.partOfSpeech = newElement.partOfSpeech;
        this.attribute = newElement.attribute;

        this.elements = new ArrayList<MmjiClause>();
        this.elements.add(newElement);
    }

    /**
     *
     * @param original Sentence object
     * @param newElement new clause
     */
    public MmjiSentence(MmjiSentence original, MmjiClause newElement) {
        super();

        // Here the stroke is joined from both parts, unlike the list constructor, and the
        // attribute is kept from the original.
        this.id = original.id;
        this.candidate = original.candidate + newElement.candidate;
        this.stroke = original.stroke + newElement.stroke;
        this.frequency = original.frequency + newElement.frequency;
        this.partOfSpeech = new MmjiPOS(original.partOfSpeech.left, newElement.partOfSpeech.right);
        this.attribute = original.attribute;

        // A fresh list leaves the original sentence's elements untouched.
        this.elements = new ArrayList<MmjiClause>();
        this.elements.addAll(original.elements);
        this.elements.add(newElement);
    }

    /**
     *
     * @param head clause
     * @param after Sentence object
     */
    public MmjiSentence(MmjiClause head, MmjiSentence after) {
        super();

        if (after == null) {
            this.id = head.id;
            this.candidate = head.candidate;
            this.stroke = head.stroke;
            this.frequency = head.frequency;
            this.partOfSpeech = head.partOfSpeech;
            this.attribute = head.attribute;

            this.elements = new ArrayList<MmjiClause>();
            this.elements.add(head);
        } else {
            this.id = head.id;
            this.candidate = head.candidate + after.candidate;
            this.stroke = head.stroke + after.stroke;
            this.frequency = head.frequency + after.frequency;
            this.partOfSpeech = new MmjiPOS(head.partOfSpeech.left, after.partOfSpeech.right);
            // Combining sets attribute 2, while a lone head keeps its own attribute.
            this.attribute = 2;

            this.elements = new ArrayList<MmjiClause>();
            this.elements.add(head);
            this.elements.addAll(after.elements);
        }
    }

    /**
     * Constructor
     * @param id Dictionary ID
     * @param candidate word string
     * @param stroke word stroke
     * @param partOfSpeech part of speech
     * @param frequency goodness
     * @param attribute attribute
     */
    public MmjiSentence(int id, String candidate, String stroke, MmjiPOS partOfSpeech, int frequency, int attribute) {
        super(id, candidate, stroke, partOfSpeech, frequency, attribute);
    }

    /**
     *
     * @param prev previous clauses object
     * @param next new clause
     * @param joint string inserted between the previous clauses and the new clause
     * @return newly created MmjiSentence object
     */
    public static MmjiSentence getMmjiSentence(MmjiSentence prev, MmjiClause next, String joint) {
        // Joins prev and next with joint between both the candidates and the strokes; for example
        // candidates ab and c with joint "-" give ab-c. prev must hold a non-null elements list,
        // which the six-argument constructor does not set.
        MmjiSentence ret;

        if (prev == null) {
            ret = new MmjiSentence(next.stroke, next);
        } else {
            StringBuilder cand = new StringBuilder();
            cand.append(prev.candidate).append(joint).append(next.candidate);
            StringBuilder stroke = new StringBuilder();
            stroke.append(prev.stroke).append(joint).append(next.stroke);

            ret = new MmjiSentence(prev.id, cand.toString(), stroke.toString(),
                    new MmjiPOS(prev.partOfSpeech.left, next.partOfSpeech.right),
                    prev.frequency + next.frequency, prev.attribute);
            // elements is filled after construction because the six-argument constructor leaves it
            // null.
            ret.elements = new ArrayList<MmjiClause>();
            ret.elements.addAll(prev.elements);
            ret.elements.add(next);
        }
        return ret;
    }
}
