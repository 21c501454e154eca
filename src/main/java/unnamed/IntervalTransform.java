/*
 * Base class for orderings applied to annotation intervals before extraction. extract copies the
 * list, applies the subclass's reverseTransform, then its transformRegions. The protected prepare
 * sorts intervals by start and then end. On a circular sequence with more than one interval, it
 * rotates the list to begin after the largest gap, so intervals on either side of the origin stay
 * adjacent. It can then reverse the order. create picks the subclass from the extract type.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class IntervalTransform {
    /**
     * -1 marks a linear sequence, which turns off rotation across the origin.
     */
    private final int circularLength;

    IntervalTransform(int circularLength) {
        this.circularLength = circularLength;
    }
    List<SequenceAnnotationInterval> extract(List<SequenceAnnotationInterval> regions) {
        // reverseTransform gets a copy, so any in-place change it makes does not reach the
        // caller's list.
        List<SequenceAnnotationInterval> reverseTransformed = new ArrayList<SequenceAnnotationInterval>(regions);
        reverseTransformed = reverseTransform(reverseTransformed);
        return transformRegions(reverseTransformed);
    }

    protected List<SequenceAnnotationInterval> prepare(List<SequenceAnnotationInterval> regions, boolean reverse) {
        List<SequenceAnnotationInterval> toSort = new ArrayList<SequenceAnnotationInterval>(regions);
        GeneralUtilities.sort(toSort, byPosition());
        // Rotation is skipped for linear sequences and for a single interval.
        if(circularLength != -1 && regions.size() > 1) {
            toSort = rotateAcrossOrigin(toSort);
        }
        if(reverse) {
            Collections.reverse(toSort);
        }
        return toSort;
    }

    private List<SequenceAnnotationInterval> rotateAcrossOrigin(List<SequenceAnnotationInterval> regions) {
        int splitAt = findLargestGapIndex(regions);
        // A result equal to the size means the largest gap is the one that wraps from the last
        // interval to the first, so the sorted order is kept.
        if (splitAt == regions.size()) return regions;  // the largest gap already spans the origin

        // On length 100 with [0-9], [50-59] and [90-99], the largest gap is 40 after [0-9], so the
        // result is [50-59], [90-99], [0-9].
        return Maps.list(regions.subList(splitAt, regions.size()), regions.subList(0, splitAt));
    }

    private int findLargestGapIndex(List<SequenceAnnotationInterval> sorted) {
        // maxGap starts at 0, so only a positive gap can be chosen. If no gap is positive, the
        // method returns 1 and the first interval moves to the end.
        int maxGap = 0;
        int splitAt = 0;
        for(int i = 0; i < sorted.size(); i++) {
            SequenceAnnotationInterval current = sorted.get(i);
            int gapToNext;
            if(i == sorted.size() - 1) {
                // For the last interval, the gap wraps across the origin to the first start. For
                // [90-99] and [0-9] on length 100, the gap is 0.
                gapToNext = sorted.get(0).getMinimumIndex() + circularLength - current.getMaximumIndex() - 1;
            }
            else {
                gapToNext = sorted.get(i+1).getMinimumIndex() - current.getMaximumIndex() - 1;
            }
            // A strict comparison keeps the earliest of several equal gaps.
            if(gapToNext > maxGap) {
                maxGap = gapToNext;
                splitAt = i;
            }
        }
        return splitAt + 1;
    }

    protected abstract List<SequenceAnnotationInterval> transformRegions(List<SequenceAnnotationInterval> regions);

    abstract List<SequenceAnnotationInterval> reverseTransform(List<SequenceAnnotationInterval> regions);


    protected static List<SequenceAnnotationInterval> withDirection(List<SequenceAnnotationInterval> original, SequenceAnnotationInterval.Direction direction) {
        List<SequenceAnnotationInterval> toReturn = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : original) {
            toReturn.add(copyWithDirection(direction, interval));
        }
        return toReturn;
    }

    private static Comparator<SequenceAnnotationInterval> byPosition() {
        return new Comparator<SequenceAnnotationInterval>() {

            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                if(o1.getMinimumIndex() == o2.getMinimumIndex()) {
                    // When starts are equal, intervals are ordered by their maximum index.
                    return o1.getMaximumIndex() - o2.getMaximumIndex();
                }
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        };
    }

    protected static SequenceAnnotationInterval copyWithDirection(SequenceAnnotationInterval.Direction direction, SequenceAnnotationInterval interval) {
        // Only the minimum index, the maximum index and the new direction are passed to the new
        // interval.
        return new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), direction);
    }

    public static IntervalTransform create(ExtractionOptions options, ExtractType type, int circularLength) {
        switch(type) {
            case reverseComplement:
                return new RightToLeftIntervalSorter(circularLength);
            case extract:
                // Extraction sorts by direction and reverses when any reverse-complement mode
                // other than None is chosen.
                boolean isReverseComplement = options.getReverseComplement() != ExtractionOptions.ReverseComplement.None;
                return new DirectionalIntervalSorter(isReverseComplement, circularLength);
            case translate:
                return new DirectionalIntervalFilter(options, circularLength);
            default:
                // Any other type throws.
                throw new IllegalArgumentException("Enum has only 3 values!");
        }
    }
}
