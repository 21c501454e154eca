/*
 * For each group of annotations found at the same interval, keeps only the one whose first
 * interval is longest and flags it with the hidden qualifier set to "true". It returns one pick
 * per interval, in the map's iteration order.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnnotationSelector {
    public static List<SequenceAnnotation> markLongestAnnotations(Map<SequenceAnnotationInterval, List<SequenceAnnotation>> results) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (Map.Entry<SequenceAnnotationInterval, List<SequenceAnnotation>> entry : results.entrySet()) {
            SequenceAnnotation longest = null;
            for (SequenceAnnotation annotation : entry.getValue()) {
                // The strict comparison keeps the earlier annotation on ties; for lengths 20, 25
                // and 25 the first annotation of length 25 wins.
                if (longest == null || getIntervalLength(longest) < getIntervalLength(annotation))
                    longest = annotation;
            }
            longest.addQualifier(".hidden_geneious", "true");
            result.add(longest);
        }
        return result;
    }

    private static int getIntervalLength(SequenceAnnotation annotation) {
        // Only the first interval counts, so extra intervals of a multi-interval annotation never
        // affect the choice.
        return annotation.getIntervals().get(0).getLength();
    }
}
