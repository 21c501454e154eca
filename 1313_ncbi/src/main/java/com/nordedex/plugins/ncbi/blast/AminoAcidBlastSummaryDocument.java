/*
 * Amino acid BLAST summary: a combined alignment and amino-acid sequence document that also
 * implements SummaryDocument, so it can be picked out by type; all behaviour comes from the
 * superclass.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument;

/**
 * Simple class so our BLAST summary documents are distinguishable by type
 */
public class AminoAcidBlastSummaryDocument extends CombinedAlignmentAndAminoAcidSequenceDocument implements SummaryDocument {

    /**
     * No-argument constructor; it sets nothing itself and leaves every field as the superclass
     * defaults them.
     */
    public AminoAcidBlastSummaryDocument() {}

    /**
     * Passes the query sequence, the hit alignment and both flags straight to the superclass,
     * which decides how shared properties and the sequence view are used.
     */
    public AminoAcidBlastSummaryDocument(AminoAcidSequenceDocument sequenceDocument, AbstractBlastHitDocument alignmentDocument, boolean obtainSharedPropertiesFromSequence, boolean showSequenceView) {
        super(sequenceDocument, alignmentDocument, obtainSharedPropertiesFromSequence, showSequenceView);
    }
}
