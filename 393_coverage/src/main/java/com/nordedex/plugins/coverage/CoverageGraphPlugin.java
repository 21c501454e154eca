/*
 * Registers a plugin that adds a coverage graph and a coverage annotation generator to sequence
 * views. The getters supply the name, description, version and supported API range. The graph
 * factory builds a CoverageGraph only for alignments, passing whether the alignment is a contig.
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
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major version number, while the lower bound is a finer version
        // string.
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                new SequenceGraphFactory() {
                    @Override
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                        // The alphabet and chromatogram flags are ignored, and any non-alignment
                        // document gets null, so no graph is offered there.
                        if (isAlignment) {
                            return new CoverageGraph(isContig);
                        }
                        return null;
                    }
                }};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new CoverageAnnotationGenerator()};
    }
}
