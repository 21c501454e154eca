/*
 * Registers a plugin that contributes one sequence graph factory. The factory builds a sequence
 * logo graph only for alignments, passing whether the alphabet is protein along with the
 * chromatogram and contig flags, and returns null for anything else.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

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
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call wraps the same factory instance in a new one-element array.
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            // Non-alignment sequences get null instead of a graph.
            if(isAlignment) {
                // Any alphabet other than PROTEIN, such as nucleotide, passes false here.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            }
            return null;
        }

    };
}
