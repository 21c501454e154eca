/*
 * Registers a plugin that adds a coverage graph and a coverage annotation generator. Its single
 * graph factory builds a CoverageGraph only for alignment views, passing along whether the
 * alignment is a contig, and returns null for every other kind of sequence.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class CoverageGraphPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Coverage Graph";
    }

    @Override
    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new one-element array holding a new anonymous factory.
        return new SequenceGraphFactory[] {new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // The alphabet and chromatogram flags are ignored, so only the alignment flag
                // decides whether a graph is made.
                if (isAlignment) {
                    return new CoverageGraph(isContig);
                }
                return null;
            }
        }};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call returns a new array holding a new generator instance.
        return new SequenceAnnotationGenerator[] {new CoverageAnnotationGenerator()};
    }
}
