/*
 * Registers a plugin whose single sequence graph factory builds a sequence logo graph, but only
 * when the viewed sequences are an alignment. The graph is told whether the alphabet is protein
 * and whether the data is a chromatogram or a contig.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin{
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call wraps the same shared factory instance in a new one-element array.
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {

        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram,boolean isContig){
            if(isAlignment) {
                // Only the protein alphabet sets the first flag; any other alphabet passes false.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN),
                        isChromatogram,
                        isContig
                );
            }
            // Sequences that are not an alignment get no logo graph from this factory.
            return null;
        }

    };

}
