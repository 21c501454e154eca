/*
 * Maps the two annotation directions, left-to-right and right-to-left, onto a strand enum that
 * also carries a signed step, +1 for FORWARD and -1 for REVERSE, for moving along a sequence.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * A direction of DNA transcription
 */
public enum StrictDirection {
    FORWARD(SequenceAnnotationInterval.Direction.leftToRight, 1),
    REVERSE(SequenceAnnotationInterval.Direction.rightToLeft, -1),
    ;

    private final SequenceAnnotationInterval.Direction annotationDirection;
    private final int directionMultiplier;

    StrictDirection(SequenceAnnotationInterval.Direction annotationDirection, int directionMultiplier) {
        this.annotationDirection = annotationDirection;
        this.directionMultiplier = directionMultiplier;
    }

    public SequenceAnnotationInterval.Direction toDirection() {
        return annotationDirection;
    }

    /**
     * Scales a step by the strand's sign: FORWARD.advance(3) gives 3, REVERSE.advance(3) gives -3.
     */
    public int advance(int by) {
        return directionMultiplier * by;
    }

    /**
     * Any direction other than the two strict ones, null included, raises
     * IllegalArgumentException, so callers must handle other directions before converting.
     */
    public static StrictDirection from(SequenceAnnotationInterval.Direction direction) {
        if(direction == SequenceAnnotationInterval.Direction.leftToRight) {
            return FORWARD;
        } else if (direction == SequenceAnnotationInterval.Direction.rightToLeft) {
            return REVERSE;
        }
        throw new IllegalArgumentException("Cannot convert to a strict direction from " + direction);
    }
}
