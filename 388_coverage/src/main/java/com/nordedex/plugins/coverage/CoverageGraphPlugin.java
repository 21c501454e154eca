/*
 * Registers a plugin with the host application by giving its name, description, version and
 * supported API range. It also supplies one sequence graph factory and one annotation generator.
 * The factory builds a coverage graph only for alignments and tells it whether the alignment is a
 * contig.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Main plugin class.
 */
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is written as major and minor version text, while the maximum below gives
        // only the major version.
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                new SequenceGraphFactory() {
                    @Override
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                        // Chromatogram and alphabet flags are ignored; only alignments qualify.
                        if(isAlignment) {
                            return new CoverageGraph(isContig);
                        }
                        // Any sequence that is not an alignment gets null instead of a graph.
                        return null;
                    }
                }
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new CoverageAnnotationGenerator()};
    }
}
