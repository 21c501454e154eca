package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Turns selected intervals into an ordered list for ligation; subclasses decide how intervals are
 * processed and resolved.
 */
public abstract class ExtractionStrategy {

    /**
     * Processes the intervals, then resolves their order, passing the sequence length if the document is circular.
     *
     * @return the processed and ordered intervals
     */
    List<SequenceAnnotationInterval> normalizeCircular(List<SequenceAnnotationInterval> query, SequenceDocument document) {
        // process gets a copy, so the caller's list is never changed.
        List<SequenceAnnotationInterval> processed = process(new ArrayList<SequenceAnnotationInterval>(query));
        return resolve(processed, document.isCircular() ? document.getSequenceLength() : -1);
    }

    /**
     * Orders the processed intervals. circularLength is the sequence length for a circular sequence, otherwise -1.
     */
    protected abstract List<SequenceAnnotationInterval> resolve(List<SequenceAnnotationInterval> normalized, int circularLength);

    /**
     * Transformations that can happen independently of any interval order.
     *
     * @return a list of annotation intervals in an undefined order that represent the processed query.
     */
    abstract List<SequenceAnnotationInterval> process(List<SequenceAnnotationInterval> unorderedQuery);

    protected List<SequenceAnnotationInterval> sortIntervals(List<SequenceAnnotationInterval> regions, boolean reverse, int circularLength) {
        List<SequenceAnnotationInterval> resolved = new ArrayList<SequenceAnnotationInterval>(regions);
        GeneralUtilities.sort(resolved, positionComparator());
        // Rotation only applies to circular sequences with at least two intervals.
        if (circularLength != -1 && regions.size() > 1) {
            resolved = rotateForCircular(resolved, circularLength);
        }
        if (reverse) {
            Collections.reverse(resolved);
        }
        return resolved;
    }

    /**
     * Rotate intervals if the sequence is circular.
     * <p/>
     * Circular sequence intervals can span the end of the sequence. The end is defined by the
     * largest gap between regions, modulo the end of the sequence.
     *
     * @return ordered intervals
     */
    private List<SequenceAnnotationInterval> rotateForCircular(List<SequenceAnnotationInterval> resolved, int circularLength) {
        int start = findLargestGapIndex(resolved, circularLength);
        // maxIndex + 1 equals size when the largest gap is the wraparound gap, so the sorted order
        // already starts in the right place.
        if (start == resolved.size()) {
            return resolved;
        }
        return CollectionUtilities.concatenate(new Collection[]{resolved.subList(start, resolved.size()), resolved.subList(0, start)});
    }

    /**
     * Finds index of first region after largest gap between intervals, last to first interval counts.
     *
     * @return index of the start
     */
    private int findLargestGapIndex(List<SequenceAnnotationInterval> intervals, int circularLength) {
        int maxIndex = 0;
        int maxGap = 0;
        for (int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval current = intervals.get(i);
            int gap;
            if (i == intervals.size() - 1) {
                SequenceAnnotationInterval start = intervals.get(0);
                // Wraparound gap: with length 100, last ending at 89 and first starting at 10, gap
                // = 10 + 100 - 89 - 1 = 20.
                gap = start.getMinimumIndex() + circularLength - current.getMaximumIndex() - 1;
            } else {
                SequenceAnnotationInterval next = intervals.get(i + 1);
                gap = next.getMinimumIndex() - current.getMaximumIndex() - 1;
            }
            // A strict comparison means ties keep the earliest gap. If every gap is 0, index 0 is
            // kept and rotation starts at position 1.
            if (gap > maxGap) {
                maxGap = gap;
                maxIndex = i;
            }
        }
        return maxIndex + 1;
    }

    protected static List<SequenceAnnotationInterval> withDirection(List<SequenceAnnotationInterval> ordering, final SequenceAnnotationInterval.Direction direction) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval i : ordering) {
            intervals.add(copyWithDirection(direction, i));
        }
        return intervals;
    }

    private static Comparator<SequenceAnnotationInterval> positionComparator() {
        return new Comparator<SequenceAnnotationInterval>() {

            // Orders by start, then by end. Subtraction is safe only while indices stay within int
            // range, which sequence indices do.
            public int compareIntervals(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                if (o1.getMinimumIndex() == o2.getMinimumIndex()) {
                    return o1.getMaximumIndex() - o2.getMaximumIndex();
                }
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }

            @Override
            public int compare(SequenceAnnotationInterval first, SequenceAnnotationInterval second) {
                return compareIntervals(first, second);
            }
        };
    }

    protected static SequenceAnnotationInterval copyWithDirection(SequenceAnnotationInterval.Direction direction, SequenceAnnotationInterval i) {
        // Returns the same instance when the direction already matches, so callers must not assume
        // they get a copy.
        if(i.getDirection().equals(direction)) {
            return i;
        } else {
            // The truncation flags are passed in max, min order, matching the constructor argument
            // order used here.
            return new SequenceAnnotationInterval(i.getMinimumIndex(), i.getMaximumIndex(), direction, i.isTruncatedAtMaximumIndex(), i.isTruncatedAtMinimumIndex());
        }
    }

    public static ExtractionStrategy create(ExtractionOptions options, ExtractType type) {
        switch (type) {
            case extract:
                boolean reverse = options.getReverseComplement() != ExtractionOptions.ReverseComplement.None;
                return new DirectionalIntervalFilter(reverse);
            case reverseComplement:
                return new ReverseExtraction();
            case translate:
                return new OptionsExtraction(options);
            default:
                throw new IllegalArgumentException("Enum has only 3 values!");
        }
    }
}
