/*
 * Lets a sequence document be chosen as an option value: its name and label both come from the
 * sequence's name, or "none" and "None" when no sequence is given.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Option value that wraps a SequenceDocument, or none.
 */
public final class AssemblyOptions$SequenceValue extends Options.OptionValue {


    /**
     * Stays null for the "none" choice; getSequence returns it unchanged.
     */
    private SequenceDocument sequence = null;

    /**
     * @param sequence nullable
     */
    public AssemblyOptions$SequenceValue(final AssemblyOptions this$0, final SequenceDocument sequence) {
        super(sequence == null ? "none" : sequence.getName(), sequence == null ? "None" : sequence.getName());
        this.sequence = sequence;
    }

    public SequenceDocument getSequence() {
        return sequence;
    }
}
