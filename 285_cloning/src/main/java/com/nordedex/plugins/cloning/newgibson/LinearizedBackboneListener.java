package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.List;

/**
 * Listener interface receiving the digested and linearized backbone.
 */
interface LinearizedBackboneListener {
    
    /**
     * Get the list of backbone fragments.
     * @return list of fragments
     */
    List<DigestedBackbone.Fragment> getFragments();

    /**
     * Handle a processed document.
     * 
     * @param doc  the processed document
     */
    void handleDocument(NucleotideSequenceDocument doc);

    /**
     * Signal that processing is complete.
     */
    void complete();
}
