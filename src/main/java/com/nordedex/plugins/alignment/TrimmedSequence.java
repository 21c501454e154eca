/*
 * Holds the result of trimming one sequence: the text cut from each end, the untrimmed text, the
 * source document, and the annotation changes to apply (new trim annotations to add and
 * annotations to remove). The constructor stores each reference as given, so the lists stay shared
 * with whoever built them.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

/**
 * Represents the trimming results for a sequence.
 */
class TrimmedSequence {

    /**
     * leftTrim and rightTrim hold the text cut from each end of the sequence.
     */
    private final CharSequence leftTrim;
    private final CharSequence rightTrim;
    private final CharSequence untrimmed;
    private final AnnotatedPluginDocument originalDocument;
    /**
     * Both lists are returned directly by their getters, so callers see and can change the same
     * list objects.
     */
    private final List<SequenceAnnotation> newTrimAnnotations;
    private final List<SequenceAnnotation> removeAnnotations;

    public TrimmedSequence(CharSequence leftTrim, CharSequence rightTrim, CharSequence untrimmed,
                           AnnotatedPluginDocument originalDocument, List<SequenceAnnotation> newTrimAnnotations,
                           final List<SequenceAnnotation> removeAnnotations) {
        this.leftTrim = leftTrim;
        this.rightTrim = rightTrim;
        this.untrimmed = untrimmed;
        this.originalDocument = originalDocument;
        this.newTrimAnnotations = newTrimAnnotations;
        this.removeAnnotations = removeAnnotations;
    }

    public CharSequence getLeftTrim() {
        return leftTrim;
    }

    public CharSequence getRightTrim() {
        return rightTrim;
    }

    public CharSequence getUntrimmed() {
        return untrimmed;
    }

    public AnnotatedPluginDocument getOriginalDocument() {
        return originalDocument;
    }

    public List<SequenceAnnotation> getNewTrimAnnotations() {
        return newTrimAnnotations;
    }

    public List<SequenceAnnotation> getRemoveAnnotations() {
        return removeAnnotations;
    }
}
