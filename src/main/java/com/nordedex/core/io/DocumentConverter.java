package com.nordedex.core.io;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

/**
 * Converts sequences (for example members of a sequence list stored on disk) into standalone
 * in-memory sequence documents.
 */
public class DocumentConverter {

    private DocumentConverter() {
    }

    public static NucleotideSequenceDocument convert(NucleotideSequenceDocument sequence) {
        return new DefaultNucleotideSequence(sequence, sequence.getCreationDate());
    }

    public static AminoAcidSequenceDocument convert(AminoAcidSequenceDocument sequence) {
        return new DefaultAminoAcidSequence(sequence, sequence.getCreationDate());
    }

    /**
     * Converts nucleotide and amino acid sequences; any other document is returned unchanged.
     */
    public static PluginDocument convert(PluginDocument document) {
        if (document instanceof NucleotideSequenceDocument) {
            return convert((NucleotideSequenceDocument) document);
        }
        if (document instanceof AminoAcidSequenceDocument) {
            return convert((AminoAcidSequenceDocument) document);
        }
        return document;
    }
}
