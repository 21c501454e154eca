/*
 * Registers one sequence graph factory with the host application, which asks it for a graph for
 * each residue-based view. The factory builds a SequenceLogoGraph only for alignments, passing
 * whether the alphabet is protein along with the chromatogram and contig flags; for any
 * non-alignment view it returns null, so no logo graph is offered there.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Sequence logo graph";
    }

    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * Each call builds a new one-element array, but it always holds the same factory instance from
     * the field below.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
            sequenceGraphFactory
        };
    }


    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            if(isAlignment) {
                return new SequenceLogoGraph(
                        alphabet.equals(SequenceDocument.Alphabet.PROTEIN),
                        isChromatogram,
                        isContig
                );
            }
            return null;
        }
    };
}
