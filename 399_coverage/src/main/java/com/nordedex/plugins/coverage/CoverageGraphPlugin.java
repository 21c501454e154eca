/*
 * Registers a plugin that adds a coverage graph for alignments and contigs, plus a coverage
 * annotation generator. The host reads the plugin's name, description, version and API bounds,
 * then calls the graph factory for each sequence view.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class CoverageGraphPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Coverage Graph";
    }

    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // The array holds a single factory, and it decides per document whether a coverage graph
        // applies.
        return new SequenceGraphFactory[] {
                new SequenceGraphFactory() {
                    // Only alignments get a graph, and isContig is passed to it; other documents
                    // get null, while the alphabet and quality-score flags are ignored.
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet originalAlphabet, boolean isAlignment, boolean hasQualityScores, boolean isContig) {
                        if(isAlignment) {
                            return new CoverageGraph(isContig);
                        }
                        return null;
                    }
                }
        };
    }

    /**
     * Each call builds a new generator instance rather than reusing one.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new CoverageAnnotationGenerator()
        };
    }
}
