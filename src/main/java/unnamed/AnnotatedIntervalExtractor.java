/*
 * Splits a nucleotide sequence into an ordered list of intervals spanning it, using its "extracted
 * region" annotations as landmarks. extractIntervals runs a fixed pipeline: gather those
 * annotations, drop any without intervals, sort by first interval, then walk them in order,
 * emitting a gap interval before each one plus the interval recorded in its "Extracted interval"
 * qualifier, and finally a trailing gap to the sequence end. With no usable annotations the whole
 * sequence becomes one interval, and the result can be flipped into reverse order.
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

class AnnotatedIntervalExtractor {
    static List<SequenceAnnotationInterval> extractIntervals(NucleotideSequenceDocument sequence, boolean reverse) {
        // A null sequence gives an empty list rather than a whole-sequence interval, because it
        // returns before the fallback step.
        if(sequence == null) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> annotations = getExtractedAnnotations(sequence);
        // Sorting must precede fillGaps, which measures each gap from the previous annotation in
        // list order.
        sortAndRemoveEmpty(annotations);
        List<SequenceAnnotationInterval> compiledIntervals = fillGaps(annotations, sequence.getSequenceLength());
        addWholeSequenceIfEmpty(compiledIntervals, sequence);

        return reverseIfNeeded(reverse, compiledIntervals);
    }

    private static List<SequenceAnnotationInterval> reverseIfNeeded(boolean reverse, List<SequenceAnnotationInterval> compiledIntervals) {
        if(reverse) {
            compiledIntervals = reverseIntervals(compiledIntervals);
        }
        return compiledIntervals;
    }

    private static void addWholeSequenceIfEmpty(List<SequenceAnnotationInterval> compiledIntervals, NucleotideSequenceDocument sequence) {
        if(compiledIntervals.isEmpty()) {
            // Positions are 1-based and inclusive, so this covers every base from 1 to the
            // sequence length.
            compiledIntervals.add(new SequenceAnnotationInterval(1, sequence.getSequenceLength()));
        }
    }

    private static List<SequenceAnnotationInterval> reverseIntervals(List<SequenceAnnotationInterval> compiledIntervals) {
        ArrayList<SequenceAnnotationInterval> reversedIntervals = new ArrayList<SequenceAnnotationInterval>();
        // Both the list order and each interval are reversed, so the last interval becomes the
        // first.
        for (int i = compiledIntervals.size() - 1; i >= 0; --i) {
            reversedIntervals.add(compiledIntervals.get(i).reverse());
        }
        return reversedIntervals;
    }

    private static List<SequenceAnnotationInterval> fillGaps(List<SequenceAnnotation> annotations, int sequenceLength) {
        List<SequenceAnnotationInterval> compiledIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (int i = 0; i < annotations.size(); i++) {
            // With length 100 and annotations starting at 11-20 and 41-50, the gaps are 1-10 and
            // 21-40, and 51-100 is added after the loop.
            int minimumIndex = i == 0 ? 0 : firstInterval(annotations.get(i - 1)).getMaximumIndex();
            SequenceAnnotation thisRegion = annotations.get(i);
            int maximumIndex = firstInterval(thisRegion).getMinimumIndex();
            // Touching neighbours, say one ending at 20 and the next starting at 21, leave no gap
            // and add nothing.
            if (minimumIndex < maximumIndex - 1) {
                compiledIntervals.add(new SequenceAnnotationInterval(minimumIndex + 1, maximumIndex - 1));
            }
            // The annotation's own position only places the gaps; the interval emitted is parsed
            // from its qualifier text.
            compiledIntervals.add(intervalFromQualifier(thisRegion));
        }
        if(!annotations.isEmpty()) {
            int lastEnd = firstInterval(annotations.get(annotations.size() - 1)).getMaximumIndex();
            // No trailing gap is added when the last annotation ends exactly at the sequence end.
            if (lastEnd != sequenceLength) {
                compiledIntervals.add(new SequenceAnnotationInterval(lastEnd + 1, sequenceLength));
            }
        }
        return compiledIntervals;
    }

    private static SequenceAnnotationInterval firstInterval(SequenceAnnotation thisRegion) {
        // Annotations with several intervals are placed by their first one only.
        return thisRegion.getIntervals().get(0);
    }

    private static SequenceAnnotationInterval intervalFromQualifier(SequenceAnnotation thisRegion) {
        String extractedRegion = thisRegion.getQualifierValue("Extracted interval");
        return new SequenceAnnotationInterval(extractedRegion);
    }

    private static List<SequenceAnnotation> getExtractedAnnotations(NucleotideSequenceDocument sequence) {
        return SequenceUtilities.getAnnotationsOfType(sequence, "extracted region", false);
    }

    private static void sortAndRemoveEmpty(List<SequenceAnnotation> annotations) {
        // Iterates over a copy so that removing from the original list during the loop does not
        // break iteration.
        for(SequenceAnnotation annotation : new ArrayList<SequenceAnnotation>(annotations)) {
            if(annotation.getIntervals().isEmpty()) {
                annotations.remove(annotation);
            }
        }
        Collections.sort(annotations, new Comparator<SequenceAnnotation>() {
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                return intervalOrder().compare(o1.getIntervals().get(0), o2.getIntervals().get(0));
            }
        });
    }

    private static Comparator<SequenceAnnotationInterval> intervalOrder() {
        return new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                // Orders by start position, breaking ties by end position.
                int result = o1.getMinimumIndex() - o2.getMinimumIndex();
                if(result == 0) result = o1.getMaximumIndex() - o2.getMaximumIndex();
                return result;
            }
        };
    }
}
