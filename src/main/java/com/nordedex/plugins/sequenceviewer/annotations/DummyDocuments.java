/*
 * Lazily builds and caches one annotated document per sequence kind (nucleotide, amino acid,
 * nucleotide graph), each wrapping a two-residue sequence named "Dummy Sequence", and hands the
 * same instance to every later caller. All getters synchronize on the class, so the null check and
 * creation run once even under concurrent calls.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

/**
 * A collection of static methods for getting lazily created dummy plugin documents.
 */
class DummyDocuments {
    /**
     * Stays null until the first getter call, then holds the shared instance for the life of the
     * class.
     */
    private static AnnotatedPluginDocument nucleotideDummy = null;
    private static AnnotatedPluginDocument aminoAcidDummy = null;
    private static AnnotatedPluginDocument graphDummy = null;

    public static synchronized AnnotatedPluginDocument getNucleotideDummy() {
        if(nucleotideDummy == null) {
            nucleotideDummy = DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultNucleotideSequence("Dummy Sequence", "GG"));
        }
        return nucleotideDummy;
    }

    public static synchronized AnnotatedPluginDocument getAminoAcidDummy() {
        if(aminoAcidDummy == null) {
            aminoAcidDummy = DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultAminoAcidSequence("Dummy Sequence", "AA"));
        }
        return aminoAcidDummy;
    }

    public static synchronized AnnotatedPluginDocument getGraphDummy() {
        if(graphDummy == null) {
            // The cast makes Java pick the graph constructor overload whose first parameter is
            // int[][] when passing null.
            graphDummy = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideGraphSequence(
                "Dummy Sequence", "", "AA", null, new DefaultNucleotideGraph((int[][]) null, null, null, 2, 0)));
        }
        return graphDummy;
    }

    /**
     * Calling the synchronized getters re-acquires the same class lock, which Java allows because
     * the lock is reentrant.
     */
    public static synchronized AnnotatedPluginDocument getDummy(boolean nucleotide) {
        return nucleotide ? getNucleotideDummy() : getAminoAcidDummy();
    }
}
