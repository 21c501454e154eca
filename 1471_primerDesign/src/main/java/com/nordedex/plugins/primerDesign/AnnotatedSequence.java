/*
 * Pairs a sequence with its annotation interval and a list of positions within that interval, and
 * builds the reverse-complemented counterpart with those positions mirrored. The public
 * constructor rejects right-to-left intervals, while reverseComplement uses the private
 * constructor to skip that check.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AnnotatedSequence {
    private CharSequence sequence;
    private SequenceAnnotationInterval interval;
    private List<Integer> positions;

    /**
     * The positions list is copied, so later changes to the caller's list do not affect this
     * object.
     */
    private AnnotatedSequence(CharSequence sequence, SequenceAnnotationInterval interval, List<Integer> positions, boolean checkDirection) {
        this.sequence = sequence;
        if(checkDirection && interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            throw new IllegalArgumentException("Cannot give an interval with a direction of right to left!");
        }
        this.interval = interval;
        this.positions = new ArrayList<Integer>(positions);
    }

    AnnotatedSequence(CharSequence sequence, SequenceAnnotationInterval interval, List<Integer> positions) {
        this(sequence, interval, positions, true);
    }

    @Override
    public String toString() {
        return sequence.toString();
    }

    SequenceAnnotationInterval getInterval() {
        return new SequenceAnnotationInterval(interval);
    }

    String getSequenceString() {
        return sequence.toString();
    }

    /**
     * Each position p becomes interval length - 1 - p; with length 10, position 2 maps to 7 and
     * position 0 maps to 9.
     */
    AnnotatedSequence reverseComplement() {
        SequenceAnnotationInterval newInterval = interval.getReverse();
        CharSequence newSequence = SequenceUtilities.reverseComplement(sequence);
        List<Integer> newPositions = new ArrayList<Integer>();

        for (Integer position : positions) {
            newPositions.add(interval.getLength() - 1 - position);
        }

        // Direction checking is off so the reversed interval is accepted whatever its direction.
        return new AnnotatedSequence(newSequence, newInterval, newPositions, false);
    }

    /**
     * Callers get a read-only view, and any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public List<Integer> getPositions() {
        return Collections.unmodifiableList(positions);
    }
}
