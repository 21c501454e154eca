/*
 * Defines the contract for a sequence document: the residue string and its length, a
 * character-sequence view, the annotations and circularity. It also holds a nested abstract
 * transformer that maps one document to another, and an enum of the protein and nucleotide
 * alphabets.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

public interface SequenceDocument extends PluginDocument {
    public static final int GENOME_SEQUENCE_THRESHOLD = 100000;

    public abstract String getSequenceString();
    
    public abstract int getSequenceLength();

    public abstract SequenceCharSequence getCharSequence();

    public abstract List<SequenceAnnotation> getSequenceAnnotations();

    /** Returns true if the sequence is circular.
     */
    public abstract boolean isCircular();

    public static abstract class Transformer {
        public abstract SequenceDocument transformSequence(SequenceDocument sequenceDocument) throws DocumentOperationException;
    }

    public static enum Alphabet {
        PROTEIN, NUCLEOTIDE
    }
}
