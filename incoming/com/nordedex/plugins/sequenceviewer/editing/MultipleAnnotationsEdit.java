package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The same change of name, type and fields made to several annotations at once.
 */
public class MultipleAnnotationsEdit {
    private final List<SequenceAnnotation> originalAnnotations;
    private final List<SequenceAnnotationQualifier> newQualifiers;
    private final Set<String> qualifiersToRemove;
    private final String name;
    private final String type;

    /**
     * @param name the new name, or null to leave each name unchanged
     * @param type the new type, or null to leave each type unchanged
     */
    public MultipleAnnotationsEdit(List<SequenceAnnotation> originalAnnotations, List<SequenceAnnotationQualifier> newQualifiers,
                                   Collection<String> qualifiersToRemove, String name, String type) {
        this.originalAnnotations = new ArrayList<SequenceAnnotation>(originalAnnotations);
        this.newQualifiers = new ArrayList<SequenceAnnotationQualifier>(newQualifiers);
        this.qualifiersToRemove = new LinkedHashSet<String>(qualifiersToRemove);
        this.name = name;
        this.type = type;
    }

    public List<SequenceAnnotation> getOriginalAnnotations() {
        return originalAnnotations;
    }

    /** @return the annotation with the change made: named fields removed, new fields set */
    public SequenceAnnotation apply(SequenceAnnotation original) {
        SequenceAnnotation edited = original.copyWithoutIntervals();
        for (com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval interval : original.getIntervals()) {
            edited.addInterval(interval);
        }
        List<SequenceAnnotationQualifier> kept = new ArrayList<SequenceAnnotationQualifier>();
        for (SequenceAnnotationQualifier qualifier : original.getQualifiers()) {
            if (!qualifiersToRemove.contains(qualifier.getName())) {
                kept.add(qualifier);
            }
        }
        edited.setQualifiers(kept);
        for (SequenceAnnotationQualifier qualifier : newQualifiers) {
            edited.setQualifier(qualifier.getName(), qualifier.getValue());
        }
        if (name != null) {
            edited.setName(name);
        }
        if (type != null) {
            edited.setType(type);
        }
        return edited;
    }
}
