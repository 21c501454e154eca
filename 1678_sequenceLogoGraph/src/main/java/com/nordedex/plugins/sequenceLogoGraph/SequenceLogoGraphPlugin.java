/*
 * Registers a plugin exposing one sequence graph factory, which builds a sequence logo graph for
 * alignment views and returns null for every other residue-based view.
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }


    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new array is built on each call, but it always holds the same factory instance created
        // with the plugin.
        return new SequenceGraphFactory[] {graphFactory};
    }

    private SequenceGraphFactory graphFactory = new SequenceGraphFactory() {

        // The logo graph is only offered for alignments
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            if (isAlignment) {
                // Only the protein alphabet sets the first flag; any other alphabet, such as
                // nucleotide, is passed as false, while the chromatogram and contig flags pass
                // through unchanged.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            }
            return null;
        }
    };



}
