/*
 * Offers the charge graph only per document. It gives no residue-based graph. It builds a
 * document-based graph only for amino acid sequences shorter than ten million residues, and a
 * failure to read the document counts as no graph.
 */
package com.nordedex.plugins.emboss.chargesequencegraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChargeSequenceGraphFactory extends SequenceGraphFactory {
    @SuppressWarnings({"ConstantConditions"})
    @Override
    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet type, boolean isAlignment, boolean containsGaps, boolean hasGappedCoordinateSystem) {
        // Returning null means no residue-based graph is offered for any alphabet or layout.
        return null;
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    public SequenceGraph createDocumentBasedGraphForSequence(AnnotatedPluginDocument document) {
        try {
            // The pattern binds sequenceDocument only when the document holds amino acids; every
            // other document type gets no graph.
            if (!(document.getDocument() instanceof AminoAcidSequenceDocument sequenceDocument))
                return null;
            // Sequences of 10,000,000 residues or more get no graph.
            if (sequenceDocument.getSequenceLength() >= 10 * 1000 * 1000)
                return null;
            return new ChargeSequenceGraph(sequenceDocument.getSequenceString());
        } catch (DocumentOperationException e) {
            return null;
        }
    }
}
