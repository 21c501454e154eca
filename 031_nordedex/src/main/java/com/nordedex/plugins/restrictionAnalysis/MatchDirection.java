package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

public enum MatchDirection {
    /**
     * A forward match
     */
    forward(true, false),

    /**
     * A backward match
     */   
    backward(false, true),

    /**
     * A forward and backward match
     */
    forwardAndBackard(true, true),

    none(false, false);

    private final boolean isForward;
    private final boolean isBackward;

    public static MatchDirection fromFlags(boolean patternMatchesSingleStrand, boolean patternMatchesComplement) {
        if(patternMatchesComplement) {
            return patternMatchesSingleStrand ? forwardAndBackard : forward;
        }

        return patternMatchesSingleStrand ? backward : none;
    }

    private MatchDirection(final boolean isForward, final boolean isBackward) {
        this.isForward = isForward;
        this.isBackward = isBackward;
    }

    /**
     * @return The equivalent {@link SequenceAnnotationInterval.Direction}
     */
    public SequenceAnnotationInterval.Direction getDirection() {
        // forwardAndBackard maps to Direction.none rather than to a direction built from its
        // flags.
        if(equals(forwardAndBackard)) {
            return SequenceAnnotationInterval.Direction.none;
        }

        return SequenceAnnotationInterval.Direction.valueOf(isBackward, isForward);
    }

    /**
     * @return Whether this {@code MatchDirection} results in matches on the forward strand of the sequence
     */
    public boolean isForward() {
        return isForward;
    }
}
