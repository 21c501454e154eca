/*
 * Declares what a plugin document exposes about a sequence: its text, length, gapped char
 * sequence, annotations and circular flag, with a protein-or-nucleotide alphabet enum.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

public interface SequenceDocument extends PluginDocument {

    String getSequenceString();

    int getSequenceLength();
    
    /**
     * The returned type holds end gaps as counts beside a gap-free inner sequence.
     */
    SequenceCharSequence getCharSequence();
    
    List<SequenceAnnotation> getSequenceAnnotations();

    boolean isCircular();
    public static enum Alphabet {
        PROTEIN,
        NUCLEOTIDE
    }
}
