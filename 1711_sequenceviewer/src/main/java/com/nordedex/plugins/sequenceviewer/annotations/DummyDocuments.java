/*
 * Supplies shared placeholder annotated documents: a two-residue nucleotide sequence, a
 * two-residue amino acid sequence and a nucleotide graph sequence. Each is built on first request
 * and then reused. Every accessor is synchronized on the class, so concurrent first calls create
 * only one instance of each.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

class DummyDocuments {
    /**
     * These stay null until the matching getter first runs and are never reset, so all callers
     * share one instance of each.
     */
    private static AnnotatedPluginDocument nucleotideDocument = null;
    private static AnnotatedPluginDocument aminoAcidDocument = null;
    private static AnnotatedPluginDocument graphDocument = null;

    public static synchronized AnnotatedPluginDocument getNucleotideDocument() {
        if(nucleotideDocument == null) {
            nucleotideDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultNucleotideSequence("Dummy Sequence", "GG"));
        }
        return nucleotideDocument;
    }

    public static synchronized AnnotatedPluginDocument getAminoAcidDocument() {
        if(aminoAcidDocument == null) {
            aminoAcidDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultAminoAcidSequence("Dummy Sequence", "AA"));
        }
        return aminoAcidDocument;
    }

    public static synchronized AnnotatedPluginDocument getGraphDocument() {
        if(graphDocument == null) {
            graphDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultNucleotideGraphSequence("Dummy Sequence", "", "AA", null, new DefaultNucleotideGraph(null, null, null, 2, 0)));
        }
        return graphDocument;
    }

    /**
     * True gives the nucleotide placeholder and false gives the amino acid one; the graph
     * placeholder is reachable only through getGraphDocument.
     */
    public static synchronized AnnotatedPluginDocument getDummyDocument(boolean nucleotide) {
        return nucleotide
            ? getNucleotideDocument()
            : getAminoAcidDocument();
    }
}
