/*
 * Wraps a sequence as a selectable option value, with a null sequence standing for no choice.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Represents a document option that may return null, or a SequenceDocument
 */
class SequenceValue extends Options.OptionValue {
    private SequenceDocument seq = null;
    static final String NONE = "none";

    public SequenceValue(SequenceDocument seq) {
        // Name and label are both the sequence name, so two sequences with the same name give
        // equal option names; null gives the name none and the label None.
        super(seq == null? NONE : seq.getName(), seq == null ? "None" : seq.getName());
        this.seq = seq;
    }

    public SequenceDocument getSequence() {
        return seq;
    }

}
