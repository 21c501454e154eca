/*
 * Holds the outcome of one trim: the computed trim, the vector annotations, and optional
 * internal-contamination details. When contamination is present, getTrimmage asks the user once
 * through askWhatToDo, stores the answer, and returns the trim only if the answer is TRIM,
 * otherwise an empty trim. getOriginalTrimmage always returns the computed trim without asking.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;

class TrimResult {
    private final Trimmage trimmage;
    private final List<SequenceAnnotation> vectorAnnotations;
    private final InternalContamination internalContamination;

    /**
     * Stays null until the first getTrimmage call on a result with contamination, so the user is
     * asked at most once per result.
     */
    private Options.OptionValue whatToDo = null;

    TrimResult(Trimmage trimmage) {
        this.trimmage = trimmage;
        vectorAnnotations = Collections.emptyList();
        internalContamination = null;
    }

    TrimResult(Trimmage trimmage, List<SequenceAnnotation> vectorAnnotations, InternalContamination internalContamination) {
        this.trimmage = trimmage;
        this.vectorAnnotations = vectorAnnotations;
        this.internalContamination = internalContamination;
    }

    /**
     * Keeps the other result's vector annotations but drops its contamination, so getTrimmage on
     * this result never asks the user.
     */
    TrimResult(Trimmage trimmage, TrimResult trimResult) {
        this.trimmage = trimmage;
        vectorAnnotations = trimResult.vectorAnnotations;
        internalContamination = null;
    }

    Trimmage getTrimmage() throws DocumentOperationException {
        if(internalContamination != null) {
            if(whatToDo == null) {
                whatToDo = internalContamination.askWhatToDo();
            }
            if(whatToDo != InternalContamination.TRIM) {
                return Trimmage.EMPTY;
            }
            return trimmage;
        }
        return trimmage;
    }

    Trimmage getOriginalTrimmage() {
        return trimmage;
    }

    List<SequenceAnnotation> getVectorAnnotations() {
        return vectorAnnotations;
    }

    boolean hasInternalContamination() {
        return internalContamination != null;
    }
}
