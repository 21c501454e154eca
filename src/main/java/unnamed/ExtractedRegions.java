/*
 * Maps a document's letters to a list of intervals. Each annotation of type extracted region
 * contributes the interval named by its Extracted interval qualifier, and the stretches between
 * those annotations contribute their own document positions. Annotations are sorted by their first
 * interval, and gaps and qualifier intervals are interleaved in that order. A document without
 * such annotations gets one interval covering the whole sequence, and the list can be returned
 * reversed for reverse-complemented use. A null document yields an empty list.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ExtractedRegions {
    static List<SequenceAnnotationInterval> extractedIntervals(NucleotideSequenceDocument document, boolean reverseCompleted) {
        if (document == null) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> extractedAnnotations = getExtractedAnnotations(document);
        sortByPosition(extractedAnnotations);
        // gapsBetween returns a mutable list, which ensureNonEmpty relies on when it adds the
        // whole-sequence interval.
        List<SequenceAnnotationInterval> intervals = gapsBetween(extractedAnnotations, document.getSequenceLength());
        ensureNonEmpty(intervals, document);
        return orientIntervals(reverseCompleted, intervals);
    }

    private static List<SequenceAnnotationInterval> orientIntervals(boolean reverseCompleted, List<SequenceAnnotationInterval> intervals) {
        return reverseCompleted ? reverseOrder(intervals) : intervals;
    }

    private static void ensureNonEmpty(List<SequenceAnnotationInterval> intervals, NucleotideSequenceDocument document) {
        if (intervals.isEmpty()) {
            intervals.add(new SequenceAnnotationInterval(1, document.getSequenceLength()));
        }
    }

    /**
     * Reverses both the list order and each interval, so the last stretch of the sequence comes
     * first.
     */
    private static List<SequenceAnnotationInterval> reverseOrder(List<SequenceAnnotationInterval> intervals) {
        List<SequenceAnnotationInterval> result = new ArrayList<>();
        for (int i = intervals.size() - 1; i >= 0; i--) {
            result.add(intervals.get(i).reverse());
        }
        return result;
    }

    /**
     * For example, annotations at 5-10 and 15-20 on a 30-base sequence give gap 1-4, the first
     * qualifier interval, gap 11-14, the second qualifier interval, and then gap 21-30.
     */
    private static List<SequenceAnnotationInterval> gapsBetween(List<SequenceAnnotation> extractedAnnotations, int sequenceLength) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<>();
        for (int i = 0; i < extractedAnnotations.size(); i++) {
            int previousInterval = i == 0 ? 0 : firstInterval(extractedAnnotations.get(i - 1)).getMaximumIndex();
            SequenceAnnotation annotation = extractedAnnotations.get(i);
            int thisInterval = firstInterval(annotation).getMinimumIndex();
            // No gap is added when an annotation starts at 1 or starts right after the previous
            // one ends: a previous end of 10 and a start of 11 give 10 < 10, which is false.
            if (previousInterval < thisInterval - 1) {
                 intervals.add(new SequenceAnnotationInterval(previousInterval + 1, thisInterval - 1));
            }
            intervals.add(extractedInterval(annotation));
        }
        if (!extractedAnnotations.isEmpty()) {
            int lastInterval = firstInterval(extractedAnnotations.get(extractedAnnotations.size() - 1)).getMaximumIndex();
            // When the last annotation ends at the sequence end, no trailing gap is added.
            if (lastInterval != sequenceLength) {
                intervals.add(new SequenceAnnotationInterval(lastInterval + 1, sequenceLength));
            }
        }
        return intervals;
    }

    /**
     * Only an annotation's first interval is used, both for sorting and for gap positions.
     */
    private static SequenceAnnotationInterval firstInterval(SequenceAnnotation annotation) {
        return annotation.getIntervals().get(0);
    }

    private static SequenceAnnotationInterval extractedInterval(SequenceAnnotation sequenceAnnotation) {
        String stringInterval = sequenceAnnotation.getQualifierValue("Extracted interval");
        return new SequenceAnnotationInterval(stringInterval);
    }

    private static List<SequenceAnnotation> getExtractedAnnotations(NucleotideSequenceDocument document) {
        return SequenceUtilities.getAnnotationsOfType(document, "extracted region");
    }

    private static void sortByPosition(List<SequenceAnnotation> extractedAnnotations) {
        Collections.sort(extractedAnnotations, new Comparator<SequenceAnnotation>() {
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                return intervalComparator().compare(o1.getIntervals().get(0), o2.getIntervals().get(0));
            }
        });
    }

    private static Comparator<SequenceAnnotationInterval> intervalComparator() {
        return new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval annot1, SequenceAnnotationInterval annot2) {
                // Orders by minimum index and breaks ties by maximum index.
                int result = annot1.getMinimumIndex() - annot2.getMinimumIndex();
                if (result == 0) {
                    result = annot1.getMaximumIndex() - annot2.getMaximumIndex();
                }
                return result;
            }
        };
    }
}
