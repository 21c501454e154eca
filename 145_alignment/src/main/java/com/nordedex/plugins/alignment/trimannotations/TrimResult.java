/*
 * Pairs a computed trim range with the vector hit annotations it came from, holding both in final
 * fields.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Collections;
import java.util.List;

/**
 * Holds the result of a trim calculation
 */
class TrimResult {
    private final TrimOffsets range;
    private final List<SequenceAnnotation> annotations;

    /**
     * Uses an immutable empty list when there are no annotations.
     */
    TrimResult(TrimOffsets range) {
        this(range, Collections.<SequenceAnnotation>emptyList());
    }

    TrimResult(TrimOffsets range, List<SequenceAnnotation> annotations) {
        this.range = range;
        this.annotations = annotations;
    }

    /**
     * Shares base's annotation list rather than copying it, giving a new range for the same hits.
     */
    TrimResult(TrimOffsets range, TrimResult base) {
        this.range = range;
        this.annotations = base.annotations;
    }

    /**
     * Returns the same value as getRangeValue; only this form declares DocumentOperationException.
     */
    TrimOffsets getRange() throws DocumentOperationException {
        return range;
    }

    TrimOffsets getRangeValue() {
        return range;
    }

    List<SequenceAnnotation> getAnnotations() {
        return annotations;
    }
}
