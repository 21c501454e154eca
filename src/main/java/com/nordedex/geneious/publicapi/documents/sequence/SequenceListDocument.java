package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * A document holding a list of nucleotide sequences and a list of amino acid sequences.
 */
public interface SequenceListDocument extends PluginDocument {

    /**
     * @return the nucleotide sequences, in order.
     */
    List<NucleotideSequenceDocument> getNucleotideSequences();

    /**
     * @return the amino acid sequences, in order.
     */
    List<AminoAcidSequenceDocument> getAminoAcidSequences();
}
