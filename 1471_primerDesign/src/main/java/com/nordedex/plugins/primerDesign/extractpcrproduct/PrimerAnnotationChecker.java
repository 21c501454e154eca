/*
 * Sorts a primer binding interval into one of four states by its direction and where it starts.
 * The one-argument classify checks a forward primer, which must run left to right, against
 * position 1; the two-argument form checks a reverse primer, which must run right to left, against
 * the given length. A null interval, which PrimerPair uses for an annotation with zero or several
 * intervals, is reported as WrongNumberOfIntervals. Each subclass supplies only the expected
 * direction and start.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * Classifies a primer annotation interval by its direction and start position.
 */
abstract class PrimerAnnotationChecker {
    /**
     * IsPcrProduct means the primer starts exactly at the sequence end it faces;
     * ContainsPcrProduct means it points inward but starts elsewhere, so a product lies inside the
     * sequence.
     */
    enum PrimerAnnotationState {
        WrongNumberOfIntervals,
        NotPointingInward,
        IsPcrProduct,
        ContainsPcrProduct
    }

    private final SequenceAnnotationInterval annotationInterval;

    static PrimerAnnotationState classify(SequenceAnnotationInterval annotationInterval) {
        return new LeftToRightChecker(annotationInterval).getState();
    }

    static PrimerAnnotationState classify(SequenceAnnotationInterval annotationInterval, int sequenceLength) {
        return new RightToLeftChecker(annotationInterval, sequenceLength).getState();
    }

    private static class LeftToRightChecker extends PrimerAnnotationChecker {
        LeftToRightChecker(SequenceAnnotationInterval annotationInterval) {
            super(annotationInterval);
        }

        SequenceAnnotationInterval.Direction getDirection() {
            return SequenceAnnotationInterval.Direction.leftToRight;
        }

        int getExpectedFrom() {
            return 1;
        }

    }

    private static class RightToLeftChecker extends PrimerAnnotationChecker {
        private final int sequenceLength;

        RightToLeftChecker(SequenceAnnotationInterval annotationInterval, int sequenceLength) {
            super(annotationInterval);
            this.sequenceLength = sequenceLength;
        }

        SequenceAnnotationInterval.Direction getDirection() {
            return SequenceAnnotationInterval.Direction.rightToLeft;
        }

        /**
         * A reverse primer must start at the sequence length for the product to reach the right
         * end.
         */
        int getExpectedFrom() {
            return sequenceLength;
        }

    }

    /**
     * Private, so only the nested checkers can extend this class.
     */
    private PrimerAnnotationChecker(SequenceAnnotationInterval annotationInterval) {
        this.annotationInterval = annotationInterval;
    }

    abstract SequenceAnnotationInterval.Direction getDirection();
    abstract int getExpectedFrom();

    protected PrimerAnnotationState getState() {
        if (annotationInterval == null) {
            return PrimerAnnotationState.WrongNumberOfIntervals;
        }
        if (annotationInterval.getDirection() != getDirection()) {
            return PrimerAnnotationState.NotPointingInward;
        }
        // E.g. for a reverse primer on a 500-base sequence, a from of 500 gives IsPcrProduct and a
        // from of 480 gives ContainsPcrProduct.
        if (getExpectedFrom() == annotationInterval.getFrom()) {
            return PrimerAnnotationState.IsPcrProduct;
        } else {
            return PrimerAnnotationState.ContainsPcrProduct;
        }
    }
}
