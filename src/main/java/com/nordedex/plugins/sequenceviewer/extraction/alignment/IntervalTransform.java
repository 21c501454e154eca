package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Transformation to transform source intervals to destination sequence intervals.
 *
 */
public abstract class IntervalTransform {

    abstract List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> intervals);

    List<SequenceAnnotationInterval> transformForDocument(List<SequenceAnnotationInterval> intervals,
                                                          SequenceDocument sourceSequence) {
        // -1 marks a sequence that isn't circular.
        int wrapPoint = -1;

        if(sourceSequence.isCircular()) {
            wrapPoint = sourceSequence.getSequenceLength();
        }

        // The input is copied so transform can change the list without touching the caller's.
        List<SequenceAnnotationInterval> transform = transform(new ArrayList<SequenceAnnotationInterval>(intervals));

        return applyCircularRule(transform, wrapPoint);
    }

    /**
     * Sorts the intervals by position, rotates them to start after the largest gap on a circular sequence
     * and reverses their order if requested.
     */
    protected List<SequenceAnnotationInterval> finishIntervals(List<SequenceAnnotationInterval> romPoints, boolean reversed, int circularPosition) {
        List<SequenceAnnotationInterval> pl = new ArrayList<SequenceAnnotationInterval>(romPoints);

        GeneralUtilities.sort(pl, positionComparator());

        // A single interval has no gap to rotate around.
        if(circularPosition != -1 && romPoints.size() > 1) {
            pl = rotateCircular(pl, circularPosition);
        }
        if(reversed) {
            Collections.reverse(pl);
        }
        return pl;
    }

    /**
     * Adjusts the intervals for a circular sequence of length {@code wrapPoint}, which is -1 for a
     * sequence that isn't circular.
     */
    abstract protected List<SequenceAnnotationInterval> applyCircularRule(List<SequenceAnnotationInterval> intervals, int wrapPoint);

    private List<SequenceAnnotationInterval> rotateCircular(List<SequenceAnnotationInterval> pl, int wrapPoint) {
        //intersting position is largest gap
        int largestGapStart = findLargestGapStart(pl, wrapPoint);
        // A result equal to the list size means the largest gap follows the last interval, so the
        // sorted order already starts after it.
        if(largestGapStart == pl.size()) {
            return pl;
        }
        return (List<SequenceAnnotationInterval>) com.nordedex.geneious.common.CollectionUtilities.concatenate(pl.subList(largestGapStart, pl.size()), pl.subList(0, largestGapStart));
    }

    /**
     * The index of the interval following the largest gap, on a circular sequence of length {@code wrapPoint}.
     */
    private int findLargestGapStart(List<SequenceAnnotationInterval> pl, int wrapPoint) {
        int largestGap = 0;
        int largestGapStart = 0;
        for(int i = 0; i<pl.size(); i++) {
            SequenceAnnotationInterval interval = pl.get(i);
            int gapSize;
            if(i == pl.size() - 1) {
                // The gap after the last interval wraps round the origin; e.g. intervals 10-20 and
                // 80-90 on length 100 give 10+100-90-1 = 19.
                gapSize = (pl.get(0).getMinimumIndex() + wrapPoint - interval.getMaximumIndex()) - 1;
            } else {
                gapSize = (pl.get(i + 1).getMinimumIndex() - interval.getMaximumIndex()) - 1;
            }

            // Strict comparison keeps the first of equal gaps; with no positive gap
            // largestGapStart stays 0 and index 1 is returned.
            if(gapSize > largestGap) {
                largestGap = gapSize;
                largestGapStart = i;
            }
        }
        // The interval after the gap is the one at the next index.
        return largestGapStart + 1;
    }

    protected static List<SequenceAnnotationInterval> setDirection(List<SequenceAnnotationInterval> pl, SequenceAnnotationInterval.Direction direction) {
        List<SequenceAnnotationInterval> corrected = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval sequenceAnnotationInterval : pl) {
            corrected.add(withDirection(direction, sequenceAnnotationInterval));
        }
        return corrected;
    }


    /**
     * this comparator is not guaranteed to be consistent with equals.
     * In particular, if two intervals have the same min and max, but different directions,
     * it will assume them to be the same even though the equals method returns false!
     * See javadoc for Comparator and Comparable
     */
    private static Comparator<SequenceAnnotationInterval> positionComparator() {
        return new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval sequenceAnnotationInterval, SequenceAnnotationInterval sequenceAnnotationInterval1) {
                if(sequenceAnnotationInterval.getMinimumIndex() == sequenceAnnotationInterval1.getMinimumIndex()) {
                    // Ties on minimum are ordered by maximum; direction is ignored.
                    return sequenceAnnotationInterval.getMaximumIndex() - sequenceAnnotationInterval1.getMaximumIndex();
                }
                return sequenceAnnotationInterval.getMinimumIndex() - sequenceAnnotationInterval1.getMinimumIndex();
            }
        };
    }

    protected static SequenceAnnotationInterval withDirection(SequenceAnnotationInterval.Direction direction, SequenceAnnotationInterval sequenceAnnotationInterval) {
        if (sequenceAnnotationInterval.getDirection().equals(direction)) {
            return sequenceAnnotationInterval;
        } else {
            // The truncation flags are passed in maximum, minimum order.
            return new SequenceAnnotationInterval(sequenceAnnotationInterval.getMinimumIndex(), sequenceAnnotationInterval.getMaximumIndex(), direction, sequenceAnnotationInterval.isTruncatedAtMaximumIndex(), sequenceAnnotationInterval.isTruncatedAtMinimumIndex());
        }
    }

    public static IntervalTransform forType(ExtractionOptions extractionOptions, ExtractType extractType) {
        switch(extractType) {
            case extract:
                // Any reverse complement option makes the extract strand mapping simple.
                boolean simpleStrand = extractionOptions.getReverseComplement() != ExtractionOptions.ReverseComplement.None;
                return new StrandMapper(simpleStrand);
            case reverseComplement:
                return new ReverseStrategy();
            case translate:
                return new OptionStrategy(extractionOptions);
            default:
                throw new IllegalArgumentException("Enum has only 3 values!");
        }
    }
}
