package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prepares annotations to be written as GenBank features.
 */
public final class AnnotationFormatter {
    /** Qualifier giving how the intervals of a feature are joined. */
    public static final String JOIN_TYPE_QUALIFIER = "NCBI Join Type";

    private AnnotationFormatter() {
    }

    /**
     * @param includeFeatures false to write no features
     * @return each annotation to write and how its intervals are joined: "join", "order" or "bond" from its
     *         {@value #JOIN_TYPE_QUALIFIER} qualifier (an unknown value counts as "order"), or null when it has none
     */
    public static Map<SequenceAnnotation, String> format(List<SequenceAnnotation> annotations, boolean includeFeatures) {
        Map<SequenceAnnotation, String> features = new IdentityHashMap<SequenceAnnotation, String>();
        if (!includeFeatures) {
            return features;
        }
        for (SequenceAnnotation annotation : annotations) {
            features.put(annotation, getJoinType(annotation));
        }
        return features;
    }

    private static String getJoinType(SequenceAnnotation annotation) {
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (JOIN_TYPE_QUALIFIER.equals(qualifier.getName())) {
                String type = qualifier.getValue();
                return "join".equals(type) || "bond".equals(type) ? type : "order";
            }
        }
        return null;
    }
}
