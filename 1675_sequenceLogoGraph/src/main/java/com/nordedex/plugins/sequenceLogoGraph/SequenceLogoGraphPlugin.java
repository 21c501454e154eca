/*
 * Registers a sequence logo graph with the plugin framework. The plugin reports its name, version
 * and supported API range, and exposes one graph factory that builds a SequenceLogoGraph for
 * alignment views only.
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
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array, but it always wraps the same single factory instance held
        // in the field below.
        return new SequenceGraphFactory[] { sequenceGraphFactory };
    }

    // Logo graphs are only offered for alignments
    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean alignment, boolean chromatogram, boolean isContig) {
            if(alignment) {
                // Only the protein alphabet sets the first flag, and every other alphabet passes
                // false. The chromatogram and contig flags are forwarded unchanged.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), chromatogram, isContig);
            }
            // Non-alignment views get null rather than a graph object.
            return null;
        }
    };

}
