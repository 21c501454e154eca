/*
 * Sorts a list of sequence annotations in place so that annotations with no intervals come first
 * and the rest follow the order of their first interval, by minimum index and then by maximum
 * index. Both comparators are raw anonymous classes that cast their arguments to the expected
 * types.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
* Sort annotations based on their position on the sequence.
*/
public class AnnotationSorter{

    /**
     * Collections.sort is stable, so annotations that compare equal keep their input order; for
     * example, first intervals 5..9, 5..7 and 2..20 end up as 2..20, 5..7, 5..9.
     */
    public static void sortByPosition(List<SequenceAnnotation> annotations) {
        Collections.sort(annotations, new Comparator() {
            @Override public int compare(Object o1, Object o2) {

                return compareAnnotations((SequenceAnnotation) o1, (SequenceAnnotation) o2);
            }
            public int compareAnnotations(SequenceAnnotation a, SequenceAnnotation b) {
                // An annotation without intervals sorts before any annotation that has them, and
                // two empty ones compare equal.
                if(a.getIntervals().isEmpty()) {
                    return b.getIntervals().isEmpty() ? 0 : -1;
                }
                if(b.getIntervals().isEmpty()) {
                    return 1;
                }
                // Only each annotation's first interval is compared; any later intervals never
                // affect the order.
                return intervalOrder().compare(a.getIntervals().get(0), b.getIntervals().get(0));
            }
        });

    }

    // Compare by minimum index, then by maximum index.
    private static Comparator<SequenceAnnotationInterval> intervalOrder() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareIntervals((SequenceAnnotationInterval) o1, (SequenceAnnotationInterval) o2);
            }
            public int compareIntervals(SequenceAnnotationInterval a, SequenceAnnotationInterval b) {
                // Example: 3..10 against 3..8 gives a minimum difference of 0, then 10 - 8 = 2, so
                // 3..8 sorts first.
                int order = a.getMinimumIndex() - b.getMinimumIndex();
                return order == 0 ? a.getMaximumIndex() - b.getMaximumIndex() : order;
            }
        };
    }
}
