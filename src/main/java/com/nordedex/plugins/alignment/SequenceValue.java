/*
 * Wraps an optional sequence as an option value named after it, or "none" with label "None" when
 * null; getSequence returns the document or null.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

class SequenceValue extends Options.OptionValue
{
    final private SequenceDocument seq;
    static final String NONE = "none";

    public SequenceValue(SequenceDocument seq)
    {
        super( seq == null ? "none" : seq.getName(), seq == null ? "None" : seq.getName() );
        this.seq = seq;
    }
    public SequenceDocument getSequence() { return seq; }
}
