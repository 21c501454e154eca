/*
 * Turns a sequence's "extracted region" annotations into an ordered list of intervals that covers
 * the whole sequence, so that a count of bases can be mapped to a position. Each region
 * contributes the interval parsed from its "Extracted interval" qualifier. Every stretch before,
 * between or after regions that no region covers is added as a plain interval in the document's
 * own coordinates. LigationIntervalFinder and OverlapCalculator call extractIntervals. With left
 * set, the list comes back in reverse order with each interval reversed, so it reads from the
 * sequence's end.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.AnnotationListCleaner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class IntervalExtractor {
    /**
     * A null document yields an empty list. Any other document yields at least one interval,
     * because ensureNonEmpty runs after the build.
     */
    static List<SequenceAnnotationInterval> extractIntervals(SequenceDocument document, boolean left) {
        if (document == null) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> regions = getRegionAnnotations(document);
        removeEmptyAnnotations(regions);
        List<SequenceAnnotationInterval> intervals = buildIntervals(regions, document.getSequenceLength());
        // With no regions, buildIntervals adds nothing, so the list is empty here and becomes the
        // single interval 1..length.
        ensureNonEmpty(intervals, document);
        return orientIntervals(left, intervals);
    }

    private static List<SequenceAnnotationInterval> orientIntervals(boolean left, List<SequenceAnnotationInterval> intervals) {
        if (left) {
            return reverseIntervals(intervals);
        }
        return intervals;
    }

    private static void ensureNonEmpty(List<SequenceAnnotationInterval> intervals, SequenceDocument document) {
        if (intervals.isEmpty()) {
            intervals.add(new SequenceAnnotationInterval(1, document.getSequenceLength()));
        }
    }

    private static List<SequenceAnnotationInterval> reverseIntervals(List<SequenceAnnotationInterval> intervals) {
        List<SequenceAnnotationInterval> left = new ArrayList<SequenceAnnotationInterval>();
        for (int i = intervals.size() - 1; i >= 0; i--) {
            left.add(intervals.get(i).reverse());
        }
        return left;
    }

    /**
     * Gaps are found only between neighbours in list order, using each region's first interval, so
     * coverage comes out right only when the list is in ascending position order. Example with
     * length 100 and regions at 11-20 and 41-60: gap 1-10, first qualifier interval, gap 21-40,
     * second qualifier interval, then trailing gap 61-100.
     */
    private static List<SequenceAnnotationInterval> buildIntervals(List<SequenceAnnotation> regions, int length) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (int i = 0; i < regions.size(); i++) {
            // The first region is measured from position 0, so a region starting at 1 leaves no
            // leading gap.
            int from = i == 0 ? 0 : firstInterval(regions.get(i - 1)).getMaximumIndex();
            SequenceAnnotation region = regions.get(i);
            int to = firstInterval(region).getMinimumIndex();
            addGapIfNeeded(intervals, from, to);
            intervals.add(intervalFromQualifier(region));
        }
        addTrailingGap(regions, intervals, length);
        return intervals;
    }

    private static void addTrailingGap(List<SequenceAnnotation> regions, List<SequenceAnnotationInterval> intervals, int length) {
        if (!regions.isEmpty()) {
            int lastTo = firstInterval(regions.get(regions.size() - 1)).getMaximumIndex();
            // A last region that ends exactly at the sequence length leaves nothing to add.
            if (lastTo != length) {
                intervals.add(new SequenceAnnotationInterval(lastTo + 1, length));
            }
        }
    }

    private static void addGapIfNeeded(List<SequenceAnnotationInterval> intervals, int from, int to) {
        // from is the last covered position and to the first covered one, so a gap exists only if
        // at least one base lies strictly between them. Adjacent regions 1-10 and 11-20 give from
        // 10 and to 11, so no gap is added.
        if (from < to - 1) {
            intervals.add(new SequenceAnnotationInterval(from + 1, to - 1));
        }
    }

    private static SequenceAnnotationInterval firstInterval(SequenceAnnotation region) {
        return region.getIntervals().get(0);
    }

    // The original source interval is stored as a qualifier on the extracted region
    private static SequenceAnnotationInterval intervalFromQualifier(SequenceAnnotation region) {
        // Region intervals come from this text, not from the annotation's own location, so they
        // are in the qualifier's coordinates while the gaps are in the document's.
        String text = region.getQualifierValue("Extracted interval");
        return new SequenceAnnotationInterval(text);
    }

    private static List<SequenceAnnotation> getRegionAnnotations(SequenceDocument document) {
        return SequenceUtilities.getAnnotationsOfType(document, "extracted region", false);
    }

    private static void removeEmptyAnnotations(List<SequenceAnnotation> regions) {
        // Iterates over a copy so that removing from regions does not disturb the loop.
        // firstInterval later reads get(0), which needs at least one interval per region.
        for (SequenceAnnotation annotation : new ArrayList<SequenceAnnotation>(regions)) {
            if (annotation.getIntervals().isEmpty()) {
                regions.remove(annotation);
            }
        }
        AnnotationListCleaner.clean(regions);
    }
}
