/*
 * Amino-acid variant of the concatenated sequence. Its two static factories pass their arguments
 * through private constructors straight to ConcatenationSequence: forAlignment takes sequences
 * with consensus and alignment strings, and forSequence takes annotated documents.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/** Delegates all methods to ConcatenationSequence. */
public class ConcatenationAminoAcidSequence extends ConcatenationSequence implements AminoAcidSequenceDocument {

    /**
     * Public no-argument constructor that sets no state of its own, unlike the factories.
     */
    public ConcatenationAminoAcidSequence() {
    }

    public static ConcatenationAminoAcidSequence forAlignment(SequenceDocument[] sequences, String consensus, String alignment){
        return new ConcatenationAminoAcidSequence(sequences, consensus, alignment);
    }

    public static ConcatenationAminoAcidSequence forSequence(AnnotatedPluginDocument[] sequences)throws DocumentOperationException {
        return new ConcatenationAminoAcidSequence(sequences);
    }

    private ConcatenationAminoAcidSequence(SequenceDocument[] sequences, String consensus, String alignment){
        super(sequences, consensus, alignment);
    }

    private ConcatenationAminoAcidSequence(AnnotatedPluginDocument[] sequences)throws DocumentOperationException {
        // Protein concatenations are never circular here: circular is fixed at false and the
        // origin index at -1, the same value ConcatenationOperation passes when circularisation is
        // off.
        super(sequences, false, -1);
    }
}
