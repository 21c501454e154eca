package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A document containing the sequence of an Amino Acid sequence.
 */
public interface AminoAcidSequenceDocument extends SequenceDocument {
    /**
     * The name to use for nice printing of the Amino Acid Sequence class.
     */
    String NICE_NAME = "Amino Acid Sequence";
}
