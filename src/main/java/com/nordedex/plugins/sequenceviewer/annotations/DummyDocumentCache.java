/*
 * Lazily builds three two-residue placeholder documents (nucleotide, amino acid and nucleotide
 * graph) and keeps each one in a static field. Every getter is synchronized on the class, so
 * concurrent first calls create a single instance. Later calls return that same instance.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

/**
 * Lazily creates and caches small dummy sequence documents.
 */
class DummyDocumentCache {
    private static AnnotatedPluginDocument nucleotideDocument = null;
    private static AnnotatedPluginDocument aminoAcidDocument = null;
    private static AnnotatedPluginDocument graphDocument = null;

    public static synchronized AnnotatedPluginDocument getNucleotideDocument() {
        if(nucleotideDocument == null) {
            // Created only on the first call. Callers after that share this one document object.
            nucleotideDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("Dummy Sequence", "GG"));
        }
        return nucleotideDocument;
    }

    public static synchronized AnnotatedPluginDocument getAminoAcidDocument() {
        if(aminoAcidDocument == null) {
            aminoAcidDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("Dummy Sequence", "AA"));
        }
        return aminoAcidDocument;
    }

    public static synchronized AnnotatedPluginDocument getGraphDocument() {
        if(graphDocument == null) {
            // Built the same way as the other two, but wrapping a nucleotide graph sequence, so
            // callers get a document that carries a graph.
            graphDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideGraphSequence("Dummy Sequence", "", "AA", null, new DefaultNucleotideGraph((int[][])null, null, null, 2, 0)));
        }
        return graphDocument;
    }

    public static synchronized AnnotatedPluginDocument getDocument(boolean nucleotide) {
        // true selects the nucleotide document and false the amino acid one; the graph document is
        // reachable only through getGraphDocument.
        return nucleotide ? getNucleotideDocument() : getAminoAcidDocument();
    }
}
