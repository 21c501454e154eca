package com.nordedex.geneious.common.restrictionAnalysis;

/**
 * A recognition site given by its sequence.
 */
public class p {
    final RestrictionPattern pattern;

    /**
     * @throws IllegalArgumentException if the sequence is not a valid recognition sequence
     */
    public p(String recognitionSequence) {
        pattern = new RestrictionPattern(recognitionSequence);
    }

    /** @return whether the site reads the same on both strands */
    public boolean b() {
        return pattern.isPalindromic();
    }
}
