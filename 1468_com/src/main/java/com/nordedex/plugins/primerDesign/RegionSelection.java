package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**Stores the ranges along which to design primers.
 * Each RegionSelection object has a source
 */
class RegionSelection {
    /**
     * One RegionSelection holds every selected interval on one sequence of the source.
     */
    protected final DesignSource sequence;
    /**Selected ranges of bases on the source sequence.*/
    protected final List<Interval> intervals;
    protected final int sequenceIndex;

    /** If you only have Intervals (and no SelectionRanges) use this constructor. */
    protected RegionSelection(DesignSource source, int sequenceIndex, List<Interval> intervals) {
        this.sequence = source;
        this.sequenceIndex = sequenceIndex;
        this.intervals = Collections.unmodifiableList(new ArrayList<Interval>(intervals));  // defensively copy
    }

    /** Make RegionSelection objects from SequenceAnnotationGenerator.SelectionRange objects.  Also accepts null. */
    protected static RegionSelection fromSelectionRanges(DesignSource annotatedSequence, int sequenceIndex, SequenceAnnotationGenerator.SelectionRange range)
    throws DocumentOperationException {
        List<Interval> intervals = new ArrayList<Interval>();

        SequenceAnnotationGenerator.SelectionRange singleSelectedRange = range;
        // the range is null if there are no selections
        if(singleSelectedRange == null) {
            // With no selection the whole sequence, [0, length), is used as a single interval.
            intervals.add(new Interval(0, annotatedSequence.getSequenceLength()));
        } else {
            while(singleSelectedRange != null) {    // loop all possible single-region selections for the current sequence
                // Sequence indices are turned into a half-open range so that contains() covers the
                // last selected sequence as well.
                Interval sequenceSelectionRange = new Interval(singleSelectedRange.getFirstSelectedSequence(), singleSelectedRange.getLastSelectedSequence()+1);    // zero-based
                if(sequenceSelectionRange.contains(sequenceIndex)){
                    // the current sequence is in this range
                    int firstBase = singleSelectedRange.getFirstSelectedResidue();
                    int lastBase = singleSelectedRange.getLastSelectedResidue();
                    // Only linear sequences are rejected here, because a selection on a circular
                    // one may run past the end.
                    if(!annotatedSequence.getSequence().isCircular() && lastBase + 1 > annotatedSequence.getSequenceLength()) {       //cannot design primers on partial sequences
                        throw new DocumentOperationException("Invalid input - you have made a partial selection beyond the end of a sequence.");
                    }
                    Interval interval;
                    if(singleSelectedRange.getDirection().isDirectedRight()){
                        interval = new Interval(firstBase, lastBase+1);
                    }else{
                        // For a leftward selection the interval is built with from after to, e.g.
                        // bases 50 down to 10 give Interval(50, 9).
                        interval = new Interval(lastBase, firstBase-1);
                    }
                    intervals.add(interval);
                }
                singleSelectedRange = singleSelectedRange.getNext();
            }
        }
        return new RegionSelection(annotatedSequence, sequenceIndex, intervals);
    }

}
