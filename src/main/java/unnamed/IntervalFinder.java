/*
 * Finds the document positions covered by the first given number of letters of a document's
 * extracted-region intervals, reading forward from its start or backward from its end.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

class IntervalFinder {
    static SequenceAnnotationInterval forwardInterval(NucleotideSequenceDocument document, int leftEndLength) {
        return truncateAt(ExtractedRegions.extractedIntervals(document, false), leftEndLength);
    }

    static SequenceAnnotationInterval reverseInterval(NucleotideSequenceDocument document, int rightEndLength) {
        return truncateAt(ExtractedRegions.extractedIntervals(document, true), rightEndLength).reverse();
    }

    /**
     * Walks the intervals and sums their lengths in threshold until one interval holds the
     * needed-th letter. For example, intervals 1-4 and 101-110 with needed 7 stop at 101 + 2 =
     * 103, giving 1-103. Throws if the intervals together are too short.
     */
    private static SequenceAnnotationInterval truncateAt(List<SequenceAnnotationInterval> orientedIntervals, int needed) {
        int start = orientedIntervals.get(0).getFrom();
        int threshold = 0;
        for (SequenceAnnotationInterval interval : orientedIntervals) {
            if (interval.getLength() >= needed - threshold) {
                int middle = interval.getFrom();
                int incr = interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight ? 1 : -1;
                int end = middle + ((needed - threshold) - 1) * incr;
                return new SequenceAnnotationInterval(start, end);
            }
            threshold += interval.getLength();
        }
        throw new IllegalArgumentException("Premature end of sequence");
    }
}
