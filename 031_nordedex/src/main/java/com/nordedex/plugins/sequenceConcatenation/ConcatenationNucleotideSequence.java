/*
 * Nucleotide variant of the concatenated sequence without chromatograms. Two static factories pass
 * their arguments through private constructors directly to ConcatenationSequence: forAlignment
 * takes sequences with consensus and alignment strings, and forSequence takes annotated documents
 * with a circular flag and an origin index.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class ConcatenationNucleotideSequence extends ConcatenationSequence implements NucleotideSequenceDocument {

    public ConcatenationNucleotideSequence() {
    }

    public static ConcatenationNucleotideSequence forAlignment(SequenceDocument[] sequences, String consensus, String alignment){
        return new ConcatenationNucleotideSequence(sequences, consensus, alignment);
    }

    /**
     * The circular flag and origin index are passed through unchanged; ConcatenationOperation
     * supplies -1 as the origin index when the result is not circular.
     */
    public static ConcatenationNucleotideSequence forSequence(AnnotatedPluginDocument[] sequences, boolean circular, int originIndex) throws DocumentOperationException {
        return new ConcatenationNucleotideSequence(sequences, circular, originIndex);
    }

    private ConcatenationNucleotideSequence(SequenceDocument[] sequences, String consensus, String alignment){
        super(sequences, consensus, alignment);
    }

    private ConcatenationNucleotideSequence(AnnotatedPluginDocument[] sequences, boolean circular, int originIndex) throws DocumentOperationException {
        super(sequences, circular, originIndex);
    }
}
