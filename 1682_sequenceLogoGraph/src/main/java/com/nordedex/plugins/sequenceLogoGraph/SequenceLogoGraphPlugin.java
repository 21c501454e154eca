/*
 * Registers one sequence graph factory with the host, which builds a SequenceLogoGraph only for
 * full-document requests, passing whether the alphabet is protein along with the chromatogram and
 * contig flags.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Plugin that provides the sequence logo graph
 */
public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Sequence logo graph";
    }

    @Override
    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call returns a new one-element array holding the same shared factory instance.
        return new SequenceGraphFactory[]{sequenceLogoGraphFactory};
    }

    private SequenceGraphFactory sequenceLogoGraphFactory = new SequenceGraphFactory() {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isFullDocument, boolean isFromChromatogram, boolean forContig) {
            // Requests that don't cover the full document get null, so no logo graph is offered
            // for them.
            if(isFullDocument) {
                // Any alphabet other than PROTEIN passes false here.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isFromChromatogram, forContig);
            }
            return null;
        }
    };
}
