package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

/**
 * Creates {@link SequenceGraph} instances.
 */
public abstract class SequenceGraphFactory {
    /**
     * create an appropriate graph for a residue based graph.
     * @param alphabet of sequence(s)
     * @param isNucleotide
     * @param allowGaps
     * @param isAmbiguous
     */
    public abstract SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isNucleotide,
                                                          boolean allowGaps, boolean isAmbiguous);

    /**
     * create an appropriate document based graph for the supplied document, or null.
     * @param document the document to create a graph for
     * @deprecated use either {@link #createDocumentBasedGraphForAlignment(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument)}
     *             or {@link #createDocumentBasedGraphForSequence(AnnotatedPluginDocument)}
     */
    @Deprecated
    public SequenceGraph createDocumentBasedGraph(AnnotatedPluginDocument document){
        // Returns null by default; the host should call the alignment or sequence methods below
        // instead.
        return null;
    }

    /**
     * Create a graph only for alignment.
     * @param document
     * @return the graph, or null
     */

    public SequenceGraph createDocumentBasedGraphForAlignment(AnnotatedPluginDocument document){
        // A null result means this factory offers no graph for the given alignment.
        return null;
    }

    /**
     * Sequence counterpart of the alignment method; null likewise means no graph.
     */
    public SequenceGraph createDocumentBasedGraphForSequence(AnnotatedPluginDocument document){
        return null;
    }
}
