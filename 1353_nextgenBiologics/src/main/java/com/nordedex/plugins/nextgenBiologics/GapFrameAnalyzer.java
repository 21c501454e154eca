package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.List;

/**
 * Records, per sequence position, the gaps in the alignments stored on
 * annotations, and uses them to find where frame shifts occur within an
 * interval.
 */
public class GapFrameAnalyzer {
    private final boolean[] gapPresent;
    private final int[] gapCounts;

    public GapFrameAnalyzer(int length, List<SequenceAnnotation> allAnnotations) {
        // Arrays hold length + 1 entries so positions 1 to length can be used as indices directly.
        this.gapPresent = new boolean[length + 1];
        this.gapCounts = new int[length + 1];
        for (SequenceAnnotation ann : allAnnotations) {
            List<?> hiddenQualifierAlignments = ann.getAlignmentsFromHiddenQualifiers();
            if (!hiddenQualifierAlignments.isEmpty()) {
                SequenceAnnotationInterval interval = ann.getInterval();
                SequenceAlignmentDocument map = (SequenceAlignmentDocument) hiddenQualifierAlignments.get(0);
                SequenceCharSequence g = map.getSequence(0).getCharSequence();
                SequenceCharSequence aa = map.getSequence(1).getCharSequence();
                // pos follows the reference position; it advances only where the second alignment
                // row has no gap.
                int pos = interval.getMinimumIndex();
                for (int i = 0; i < g.length(); i++) {
                    if (g.isGap(i))
                        gapPresent[pos] = true;
                    if (aa.isGap(i))
                        gapCounts[pos]++;
                    else
                        pos++;
                }
            }
        }
    }

    /**
     * Returns the positions in the interval where a frame shift occurs, or an
     * empty list if none is found.
     */
    public List<Integer> findShiftPositions(SequenceAnnotationInterval interval) {
        int alignedNtLength = interval.getLength();
        // An interval whose length is a multiple of 3 is taken to be in frame, and no search is
        // made.
        int frameRemainder = alignedNtLength % 3;
        if (frameRemainder == 0)
            return List.of();

        // Counts at the first position are left out, so gaps before the interval's first base
        // aren't charged to it.
        int leftEdgeGaps = sumGaps(interval);
        int gapPosCount = countGapSites(interval);

        // No gaps at all
        if (leftEdgeGaps == 0 && gapPosCount == 0)
            return List.of();

        // One gap site, no counted gaps, length 1 more than a multiple of 3
        if (leftEdgeGaps == 0 && gapPosCount == 1 && frameRemainder == 1) {
            for (int pos = interval.getMinimumIndex(); pos <= interval.getMaximumIndex(); pos++) {
                if (hasGapAt(pos))
                    return List.of(pos);
            }
        }

        // Two gap sites, no counted gaps, length 2 more than a multiple of 3
        if (leftEdgeGaps == 0 && gapPosCount == 2 && frameRemainder == 2) {
            int firstGap = -1;
            for (int pos = interval.getMinimumIndex(); pos <= interval.getMaximumIndex(); pos++) {
                if (hasGapAt(pos)) {
                    if (firstGap >= 0)
                        return List.of(firstGap, pos);
                    firstGap = pos;
                }
            }
        }

        // One counted gap, no gap sites, length 2 more than a multiple of 3
        if (gapPosCount == 0 && leftEdgeGaps == 1 && frameRemainder == 2) {
            for (int pos = interval.getMinimumIndex() + 1; pos <= interval.getMaximumIndex(); pos++) {
                if (gapCountAt(pos) > 0) {
                    // One counted gap with a remainder of 2 reports the shift as the two positions
                    // pos and pos + 1.
                    return List.of(pos, pos + 1);
                }
            }
        }

        // Two counted gaps, no gap sites, length 1 more than a multiple of 3
        if (gapPosCount == 0 && leftEdgeGaps == 2 && frameRemainder == 1) {
            for (int pos = interval.getMinimumIndex() + 1; pos <= interval.getMaximumIndex(); pos++) {
                if (gapCountAt(pos) == 2) {
                    return List.of(pos);
                }
                // Two single gaps within three positions of each other count as one shift at the
                // first of them.
                if (gapCountAt(pos) == 1 && (gapCountAt(pos + 1) == 1 || gapCountAt(pos + 2) == 1)) {
                    return List.of(pos);
                }
            }
        }

        // Combinations not handled above give no positions, even though the frame is off.
        return List.of();
    }

    /**
     * Sums the gap counts of the interval's positions after its first one.
     */
    private int sumGaps(SequenceAnnotationInterval interval) {
        int gaps = 0;
        for (int pos = interval.getMinimumIndex() + 1; pos <= interval.getMaximumIndex(); pos++) {
            gaps += gapCountAt(pos);
        }
        return gaps;
    }

    /**
     * Counts the interval's positions that are marked as gaps.
     */
    private int countGapSites(SequenceAnnotationInterval interval) {
        int gapPosCount = 0;
        for (int pos = interval.getMinimumIndex(); pos <= interval.getMaximumIndex(); pos++) {
            if (hasGapAt(pos)) {
                gapPosCount++;
            }
        }
        return gapPosCount;
    }

    private int gapCountAt(int pos) {
        // Positions outside the array read as no gaps, so callers may probe pos + 1 and pos + 2
        // past the end.
        return (pos >= 0 && pos < gapCounts.length) ? gapCounts[pos] : 0;
    }

    private boolean hasGapAt(int pos) {
        return pos >= 0 && pos < gapPresent.length && gapPresent[pos];
    }
}
