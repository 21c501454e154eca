/*
 * Offers the sequence lengths graph for nucleotide sequences: its selection signature accepts two
 * or more nucleotide sequences, and the viewer it builds is a SequenceLengthsGraphViewer set to
 * the nucleotide alphabet.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

public class NucleotideSequenceLengthsGraphViewerFactory extends SequenceLengthsGraphViewerFactory {

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The upper bound of Integer.MAX_VALUE leaves the number of selected sequences unlimited.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, true)};
    }

    @Override
    public DocumentViewer createLengthsViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        return new SequenceLengthsGraphViewer(SequenceDocument.Alphabet.NUCLEOTIDE, annotatedDocuments);
    }
}
