/*
 * Sorts a list of sequence annotations in place by their first interval: annotations with no
 * intervals come first, then the rest by ascending minimum index, with ties broken by ascending
 * maximum index.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnnotationSorter {

    public static void sort(List<SequenceAnnotation> annotations) {

        Collections.sort(annotations, new Comparator<SequenceAnnotation>()  {
            public int compare(SequenceAnnotation a, SequenceAnnotation b) {
                // An annotation with no intervals sorts before any annotation that has them, and
                // two such annotations compare equal.
                if(a.getIntervals().isEmpty()) {
                    return b.getIntervals().isEmpty() ? 0 : -1;
                }
                if(b.getIntervals().isEmpty()) {
                    return 1;
                }

                Comparator<SequenceAnnotationInterval> comparator = intervalComparator();
                // Only the first interval of each annotation is compared. For example, [5..9]
                // against [5..12] ties on minimum, then gives 9 - 12 = -3, so [5..9] sorts first.
                return comparator.compare(a.getIntervals().get(0), b.getIntervals().get(0));
            }
        });
    }

    private static Comparator<SequenceAnnotationInterval> intervalComparator() {
        return new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval a, SequenceAnnotationInterval b) {
                //compare by minimum index
                int result = a.getMinimumIndex() - b.getMinimumIndex();
                if(result == 0) { //if same, by maximum index
                    result = a.getMaximumIndex() - b.getMaximumIndex();
                }

                return result;
            }
        };  
    }

}
