/*
 * Immutable description of a restriction enzyme recognition sequence, with every derived value
 * computed once in the constructor. These are the uppercase sequence, its reverse complement, the
 * palindromic and ambiguous flags, regexes for the forward strand, the backward strand or either
 * one, and an effective length. Equality, hashing, ordering and toString all use only the
 * uppercase sequence. A shared read-only collection of all non-gap nucleotide states is also
 * exposed.
 */
package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;

public final class RestrictionPattern implements Comparable<RestrictionPattern> {


    public static final Collection<NucleotideState> NON_GAP_NUCLEOTIDE_STATES = Collections.unmodifiableCollection(getNonGapStates());

    private final String recognitionSequenceUpper;
    private final String backwardRecognitionSequenceValue;
    private final String forwardRegexValue;
    private final String backwardRegexValue;
    private final String forwardOrBackwardRegexValue;
    private final boolean ambiguous;
    private final boolean palindromic;
    private final double effectiveLengthValue;

    public RestrictionPattern(String recognitionSequence) {
        this.recognitionSequenceUpper = recognitionSequence.toUpperCase().intern();
        backwardRecognitionSequenceValue = Utils.reverseComplement(recognitionSequence).intern();
        // Palindromic when the sequence equals its own reverse complement, e.g. GAATTC.
        palindromic = recognitionSequenceUpper.equals(backwardRecognitionSequenceValue);
        // Ambiguous unless the whole input consists of A, C, G, T or U.
        ambiguous = !Pattern.matches("[ACGTU]+", recognitionSequence);
        forwardRegexValue = SequenceUtilities.getForwardRegexForSequence(recognitionSequence, SequenceType.NUCLEOTIDE, true);
        // A null regex means the sequence could not be converted, so construction fails rather
        // than leaving the regex fields unset.
        if(forwardRegexValue == null) {
            throw new IllegalArgumentException("Invalid recognition sequence: " + recognitionSequence);
        }
        effectiveLengthValue = computeEffectiveLength(recognitionSequence);
        // A palindrome reads the same on both strands, so one regex serves all three fields and
        // the alternation is not doubled.
        if(palindromic) {
            forwardOrBackwardRegexValue = backwardRegexValue = forwardRegexValue;
        }
        else {
            backwardRegexValue = SequenceUtilities.getForwardRegexForSequence(backwardRecognitionSequenceValue, SequenceType.NUCLEOTIDE, true);
            forwardOrBackwardRegexValue = forwardRegexValue + "|" + backwardRegexValue;
        }
    }

    public String recognitionSequence() {
        return recognitionSequenceUpper;
    }

    public String backwardRecognitionSequence() {
        return backwardRecognitionSequenceValue;
    }

    public boolean isAmbiguous() {
        return ambiguous;
    }

    public boolean isPalindromic() {
        return palindromic;
    }

    public double effectiveLength() {
        return effectiveLengthValue;
    }

    public int length() {
        return recognitionSequenceUpper.length();
    }

    public String forwardRegex() {
        return forwardRegexValue;
    }

    public String backwardRegex() {
        return backwardRegexValue;
    }

    public String forwardOrBackwardRegex() {
        return forwardOrBackwardRegexValue;
    }

    /**
     * Each position is counted by how many canonical bases it allows, from 1 to 4, so slot 0 stays
     * unused. An exact base adds 1 and a two-way code adds 0.5. Three-way codes add (int)(n3 *
     * log2(4/3)) / 2, and N adds nothing. "GANTC" gives 2*4 = 8, halved to 4.0. Because of the
     * cast, one or two three-way positions add 0, while three add (int)1.245 / 2 = 0.5.
     */
    private static double computeEffectiveLength(String recognitionSequence) {
        int[] uniqueSequences = new int[5];
        for(char character : recognitionSequence.toCharArray()) {
            int numNucleotides = Nucleotides.getState(character).getCanonicalStates().size();
            assert 0 < numNucleotides && numNucleotides <= 4;
            uniqueSequences[numNucleotides]++;
        }
        double x2 = 2 * uniqueSequences[1] + uniqueSequences[2] + (int)(uniqueSequences[3] * Math.log(4.0/3.0) / Math.log(2));
        return x2 / 2;
    }

    /**
     * Keeps every state from Nucleotides.getStates except GAP_STATE.
     */
    private static Collection<NucleotideState> getNonGapStates() {
        List<NucleotideState> nucleotideStates = new LinkedList<NucleotideState>();
        List<? extends State> nucleotides = Nucleotides.getStates();
        for (State nucleotide : nucleotides) {
            if (!nucleotide.equals(Nucleotides.GAP_STATE)) {
                nucleotideStates.add((NucleotideState) nucleotide);
            }
        }
        return nucleotideStates;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof RestrictionPattern)) {
            return false;
        }
        RestrictionPattern that = (RestrictionPattern)o;
        return this.recognitionSequenceUpper.equals(that.recognitionSequenceUpper);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal patterns hash alike.
        return 31 + 17 * this.recognitionSequenceUpper.hashCode();
    }

    @Override
    public String toString() {
        return recognitionSequenceUpper;
    }

    @Override
    public int compareTo(RestrictionPattern o) {
        // Lexicographic by uppercase sequence, consistent with equals.
        return recognitionSequenceUpper.compareTo(o.recognitionSequenceUpper);
    }
}
