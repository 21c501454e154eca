/*
 * Subclasses decide how the intervals of a selection are rotated and the order they are extracted
 * in, while arrangeIntervals copies the input and applies rotation and then ordering. The shared
 * orderIntervals helper sorts by start and then end. On circular sequences it rotates the list to
 * begin after the largest uncovered stretch, and it can optionally reverse the result. create
 * picks the subclass from the extract type.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Arranges the intervals of a selection into the order they are extracted in.
 */
public abstract class IntervalArranger {

    /**
     * Subclasses work on a copy, so the caller's list is not reordered.
     */
    List<SequenceAnnotationInterval> arrangeIntervals(List<SequenceAnnotationInterval> intervals) {
        return orderForExtraction(rotateIntervals(new ArrayList<SequenceAnnotationInterval>(intervals)));
    }

    abstract List<SequenceAnnotationInterval> rotateIntervals(List<SequenceAnnotationInterval> intervals);

    protected abstract List<SequenceAnnotationInterval> orderForExtraction(List<SequenceAnnotationInterval> intervals);

    /**
     * Orders the intervals left to right, on circular sequences starting after the largest gap, and optionally
     * reverses the order.
     *
     * @param intervals the original intervals to be ordered.
     * @param reverse true if the order is to be reversed.
     * @return an ordered list of intervals.
     */
    protected List<SequenceAnnotationInterval> orderIntervals(List<SequenceAnnotationInterval> intervals, boolean reverse) {
        List<SequenceAnnotationInterval> sorted = new ArrayList<SequenceAnnotationInterval>(intervals);
        GeneralUtilities.sort(sorted, intervalComparator());

        // Rotation needs a circular length, since -1 means linear, and at least two intervals.
        if (sequenceLength != -1 && intervals.size() > 1) {
            sorted = rotateAroundGap(sorted);
        }
        if (reverse) {
            Collections.reverse(sorted);
        }
        return sorted;
    }

    private List<SequenceAnnotationInterval> rotateAroundGap(List<SequenceAnnotationInterval> intervals) {
        int maxGapIndex = findLargestGapIndex(intervals);
        //the largest gap wraps around the origin, so the order is already right
        if (maxGapIndex == intervals.size()) {
            return intervals;
        } else {
            return com.nordedex.geneious.common.CollectionUtilities.concatenate(intervals.subList(maxGapIndex, intervals.size()), intervals.subList(0, maxGapIndex));
        }
    }

    /**
     * @param intervals an ordered List of intervals
     * @return the index of the interval which starts after the largest gap in coverage
     */
    private int findLargestGapIndex(List<SequenceAnnotationInterval> intervals) {
        int maxGap = 0;
        int maxGapIndex = 0;
        for (int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            int gap;
            if (i == intervals.size() - 1) {
                // Wrap-around gap, e.g. length 100 with [10..20] and [80..90]: the inner gap is
                // 80-20-1=59 and the wrap gap is 10+100-90-1=19. That returns 1, so the result is
                // [80..90],[10..20].
                gap = intervals.get(0).getMinimumIndex() +  sequenceLength  - interval.getMaximumIndex() - 1;
            } else {
                gap = intervals.get(i + 1).getMinimumIndex() - interval.getMaximumIndex() - 1;
            }
            // The strict comparison keeps the first of equal gaps.
            if (gap > maxGap) {
                maxGap = gap;
                maxGapIndex = i;
            }
        }
        return maxGapIndex + 1;
    }

    protected static List<SequenceAnnotationInterval> withDirection(List<SequenceAnnotationInterval> intervals, SequenceAnnotationInterval.Direction direction) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval interval : intervals) {
            result.add(copyWithDirection(direction, interval));
        }
        return result;
    }


    /**
     * This is -1 for linear sequences, otherwise the circular sequence's length used for
     * wrap-around gaps.
     */
    private final int sequenceLength;

    IntervalArranger(int sequenceLength) {this.sequenceLength = sequenceLength;}

    private static Comparator<SequenceAnnotationInterval> intervalComparator() {
        return new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                // Ties on the start index are broken by the end index, so shorter intervals come
                // first.
                if (o1.getMinimumIndex() == o2.getMinimumIndex()) {
                    return o1.getMaximumIndex() - o2.getMaximumIndex();
                }
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        };
    }

    protected static SequenceAnnotationInterval copyWithDirection(SequenceAnnotationInterval.Direction direction, SequenceAnnotationInterval interval) {
        return new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), direction);
    }

    /**
     * extract uses ReverseComplementArranger, reversed whenever the dialog's reverse complement
     * option is not None. reverseComplement uses ForwardArranger, and translate uses
     * TranslationArranger.
     */
    public static IntervalArranger create(ExtractionOptions dialogOptions, ExtractType extractType, int sequenceLength) {
        switch (extractType) {
            case extract:
                boolean reverse = dialogOptions.getReverseComplement() != ExtractionOptions.ReverseComplement.None;
                return new ReverseComplementArranger(reverse, sequenceLength);
            case reverseComplement:
                return new ForwardArranger(sequenceLength);
            case translate:
                return new TranslationArranger(dialogOptions, sequenceLength);
            default: throw new IllegalArgumentException("Enum has only 3 values!");
        }
    }
}
