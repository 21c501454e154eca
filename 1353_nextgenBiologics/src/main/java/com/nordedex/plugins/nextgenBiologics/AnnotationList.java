package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The list of all annotations that belong on a single sequence.
 * This class is intended to be produced from the sequence's annotations,
 * and then possibly modified.
 */
public class AnnotationList {
    private final List<AnnotationRecord> annotations;

    public List<AnnotationRecord> getAnnotations() {
        return annotations;
    }

    public static AnnotationList fromSequenceAnnotations(List<SequenceAnnotation> sequenceAnnotations) {
        // Each record caches values from its annotation, so later edits to the annotations are not
        // seen.
        return new AnnotationList(sequenceAnnotations.stream()
                .map(annotation -> new AnnotationRecord(annotation))
                .collect(Collectors.toList()));
    }

    public AnnotationList(List<AnnotationRecord> annotations) {
        // Make a copy, so that subsequent changes do not go into the argument.
        this.annotations = new ArrayList<>(annotations);
    }

    public void addAnnotations(List<AnnotationRecord> additionalAnnotations) {
        // Appends after the existing records; duplicates are not removed.
        annotations.addAll(additionalAnnotations);
    }
}
