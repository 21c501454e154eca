/*
 * Returns the document as an ordered list of intervals covering positions 1 to its length. Each
 * extracted region contributes the interval from its "Extracted interval" qualifier, and uncovered
 * stretches between regions become plain intervals. With isleft the list order is reversed and
 * each interval flipped, so it reads from the far end.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.AnnotationSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a document into intervals of its source sequence, using its extracted region annotations and filling the gaps between them.
 */
class IntervalCollector {
    static List<SequenceAnnotationInterval> collectIntervals(NucleotideSequenceDocument document, boolean isleft) {
        if (document == null) {
            // A null document yields an empty, immutable list.
            return Collections.emptyList();
        }
        List<SequenceAnnotation> extractedRegions = extractedRegions(document);
        // Besides dropping regions without intervals, this sorts the rest by position, which the
        // gap computation depends on.
        removeEmpty(extractedRegions);
        List<SequenceAnnotationInterval> gapIntervals = gapIntervals(extractedRegions, document.getSequenceLength());
        // With no extracted regions the whole sequence becomes one interval, for example 1 to 40
        // for length 40.
        fillIfEmpty(gapIntervals, document);
       return reverseIfNeeded(isleft, gapIntervals);
    }

    private static List<SequenceAnnotationInterval> reverseIfNeeded(boolean isleft, List<SequenceAnnotationInterval> gapIntervals) {
        if(isleft) {
            return reverseAll(gapIntervals);
        }
        return gapIntervals;
    }

     private static void fillIfEmpty(List<SequenceAnnotationInterval> gapIntervals, NucleotideSequenceDocument document) {
        if(gapIntervals.isEmpty()) {
            gapIntervals.add(new SequenceAnnotationInterval(1, document.getSequenceLength()));
        }
    }

    private static List<SequenceAnnotationInterval> reverseAll(List<SequenceAnnotationInterval> gapIntervals) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        // Both the list order and each interval are reversed, so the last interval becomes the
        // first and reads backwards.
        for(int i = gapIntervals.size() - 1; i >= 0; --i) {
            result.add(gapIntervals.get(i).reverse());
        }
        return result;
    }

    private static List<SequenceAnnotationInterval> gapIntervals(List<SequenceAnnotation> extractedRegions, int length) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        for (int i = 0; i < extractedRegions.size(); ++i) {
            // Example: length 100 with regions at 11–20 and 31–50 gives gap 1–10, region, gap
            // 21–30, region, then tail 51–100.
            int lastTo = i == 0 ? 0 : firstInterval(extractedRegions.get(i - 1)).getMaximumIndex();
            SequenceAnnotation currentExtracted = extractedRegions.get(i);
            int firstFrom = firstInterval(currentExtracted).getMinimumIndex();
            // Adjacent regions, where the previous end is exactly one before the next start,
            // produce no gap interval.
            if(lastTo < firstFrom - 1) {
                result.add(new SequenceAnnotationInterval(lastTo + 1, firstFrom - 1));
            }
            result.add(extractedInterval(currentExtracted));
        }
        if(!extractedRegions.isEmpty()) {
            int lastTo = firstInterval(extractedRegions.get(extractedRegions.size() - 1)).getMaximumIndex();
            // The tail is skipped only when the last region ends exactly at the sequence length.
            if(lastTo != length) {
                result.add(new SequenceAnnotationInterval(lastTo + 1, length));
            }
        }
        return result;
    }

    /**
     * Only the first interval of each region is used for positions; any later intervals of the
     * same annotation are ignored.
     */
    private static SequenceAnnotationInterval firstInterval(SequenceAnnotation gapAnnotation) {
        return gapAnnotation.getIntervals().get(0);
    }

    private static SequenceAnnotationInterval extractedInterval(SequenceAnnotation sequenceAnnotation) {
        String qualifierValue = sequenceAnnotation.getQualifierValue("Extracted interval");
        // The qualifier string must be in a form the string constructor of
        // SequenceAnnotationInterval accepts.
        return new SequenceAnnotationInterval(qualifierValue);
    }

    private static List<SequenceAnnotation> extractedRegions(NucleotideSequenceDocument document) {
        return SequenceUtilities.getAnnotationsOfType(document, "extracted region", false);
    }
    
    private static void removeEmpty(List<SequenceAnnotation> extractedRegions) {
        for (SequenceAnnotation extractedRegion : new ArrayList<SequenceAnnotation>(extractedRegions)) {
            if(extractedRegion.getIntervals().isEmpty()) {
                extractedRegions.remove(extractedRegion);
            }
        }
        AnnotationSorter.sortByPosition(extractedRegions);
    }

}
