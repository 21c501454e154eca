package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges the qualifiers of annotations transferred from several sequences: one qualifier per name, whose
 * value joins the distinct values in order of decreasing similarity of the annotation they came from.
 */
class QualifierMerger {
    private final Map<String, Set<NamedSimilarity>> valuesByName = new LinkedHashMap<String, Set<NamedSimilarity>>();

    public void addQualifier(SequenceAnnotationQualifier qualifier, double similarity) {
        Set<NamedSimilarity> values = valuesByName.get(qualifier.getName());
        if (values == null) {
            values = new LinkedHashSet<NamedSimilarity>();
            valuesByName.put(qualifier.getName(), values);
        }
        values.add(new NamedSimilarity(qualifier.getValue(), similarity));
    }

    public List<SequenceAnnotationQualifier> getMergedQualifiers() {
        List<SequenceAnnotationQualifier> merged = new ArrayList<SequenceAnnotationQualifier>();
        for (Map.Entry<String, Set<NamedSimilarity>> entry : valuesByName.entrySet()) {
            merged.add(new SequenceAnnotationQualifier(entry.getKey(), StringUtilities.join("; ", NamedSimilarity.uniqueSortedNames(entry.getValue()))));
        }
        return merged;
    }
}
