/*
 * Holds a sequence together with an annotation interval and a list of integer positions, and
 * derives new regions by mapping the interval through a Transform or mirroring it at a site. Only
 * the public constructor rejects right-to-left intervals; derived regions skip that check, so they
 * may hold any direction. Derived regions reuse the sequence and positions unchanged, and equality
 * and hashing use all three fields.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.primerDesign.design.transform.Transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceRegion {
    private final CharSequence sequence;
    private SequenceAnnotationInterval interval;
    /**
     * Copied on construction, so later changes to the caller's list do not reach this region.
     */
    private List<Integer> positions;

    /**
     * checkInterval is false only for derived regions; when it is true, a null interval fails on
     * getDirection.
     */
    private SequenceRegion(CharSequence sequence, SequenceAnnotationInterval interval, List<Integer> intervals, boolean checkInterval) {
        this.sequence = sequence;
        if(   checkInterval
           && (interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft)
        ) {
            throw new IllegalArgumentException("Cannot give an interval with a direction of right to left!");
        }
        this.interval = interval;
        positions = new ArrayList<Integer>(intervals);
    }
    
    public SequenceRegion(CharSequence sequence, SequenceAnnotationInterval interval, List<Integer> intervals) {
        this(sequence, interval, intervals, true);
    }

    /**
     * The new interval is the result of unmapInterval on the transform's inverse; the sequence and
     * positions carry over.
     */
    public SequenceRegion transformInterval(Transform reversingCallBack) {
        return new SequenceRegion(
                sequence,
                new SequenceAnnotationInterval(
                        reversingCallBack
                                .inverse().unmapInterval(interval.asInterval())
                ),
                positions,
                false
        );
    }

    @Override
    public String toString() {
        return "[" + interval + ", " + sequence.toString() + "]";
    }

    public SequenceAnnotationInterval getInterval() {
        return new SequenceAnnotationInterval(interval);
    }

    public String getSequenceString() {
        return sequence.toString();
    }

    public SequenceRegion mirrorAt(int site) {
        // Each endpoint p becomes site + 1 - p, so with site 100, from 10 and to 20 become from 91
        // and to 81.
        SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(site + 1 - interval.getFrom(), site + 1 - interval.getTo());
        return new SequenceRegion(sequence, newInterval, positions, false);
    }

    /**
     * The positions of this sequence region
     *
     * @return An unmodifiable view of the positions
     */
    public List<Integer> getPositions() {
        return Collections.unmodifiableList(positions);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceRegion that = (SequenceRegion) o;

        if (interval != null ? !interval.equals(that.interval) : that.interval != null) return false;
        if (sequence != null ? !sequence.equals(that.sequence) : that.sequence != null) return false;
        return positions != null ? positions.equals(that.positions) : that.positions == null;

    }

    @Override
    public int hashCode() {
        int result = sequence != null ? sequence.hashCode() : 0;
        result = 31 * result + (interval != null ? interval.hashCode() : 0);
        result = 31 * result + (positions != null ? positions.hashCode() : 0);
        return result;
    }
}
