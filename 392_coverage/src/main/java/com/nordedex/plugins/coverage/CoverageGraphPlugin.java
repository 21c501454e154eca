/*
 * Describes a coverage plugin to the host: its name, description and version, the API range it
 * accepts, one graph factory that builds a CoverageGraph, and one CoverageAnnotationGenerator; the
 * host reaches the coverage code only through these getters.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Plugin for generating coverage graphs for alignments and contigs
 */
public class CoverageGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Coverage Graph";
    }

    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a dotted string, while the maximum below is the bare major
        // number 4.
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
            new SequenceGraphFactory() {
                public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabetType, boolean hasAlignmentOrContig,
                                                             boolean hasChromatogram, boolean isContig) {
                    // Alphabet and chromatogram flags are ignored; only alignments or contigs get
                    // a graph, and isContig is passed through to it.
                    if(hasAlignmentOrContig) {
                        return new CoverageGraph(isContig);
                    }
                    // For any other sequence the factory returns null instead of a graph.
                    return null;
                }
            }
        };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new CoverageAnnotationGenerator()};
    }
}
