/*
 * Decides whether annotation intervals leave any residue of a sequence uncovered, by sorting a
 * copy by start index and sweeping once.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers for annotation intervals.
 */
public class IntervalUtilities {

    private IntervalUtilities() {
    }

    /**
     * @return true if together the intervals cover every residue of the sequence, from 1 to its length
     */
    public static boolean coversWholeSequence(List<SequenceAnnotationInterval> intervals, SequenceDocument sequence) {
        int length = sequence.getSequenceLength();
        List<SequenceAnnotationInterval> sorted = new ArrayList<SequenceAnnotationInterval>(intervals);
        sorted.sort(Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex));
        // Highest residue covered so far, 1-based, 0 for none. For length 10, intervals 1-4 and
        // 5-10 pass since 5 is 4+1, ending at 10; 1-4 and 6-10 fail at 6.
        int coveredTo = 0;
        for (SequenceAnnotationInterval interval : sorted) {
            if (interval.getMinimumIndex() > coveredTo + 1) {
                return false;
            }
            coveredTo = Math.max(coveredTo, interval.getMaximumIndex());
        }
        // An empty list leaves coveredTo at 0, true only for a length of 0 or less.
        return coveredTo >= length;
    }
}
