/*
 * Describes a coverage plugin by name, version and supported API range, and supplies exactly one
 * graph factory and one annotation generator. The factory creates a CoverageGraph only for
 * alignments and passes along whether the alignment is a contig, while a single
 * CoverageAnnotationGenerator is offered separately.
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
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new SequenceGraphFactory() {
                    @Override
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                        // Only alignments get a coverage graph; for any other alphabet or sequence
                        // kind the factory returns null, and the chromatogram flag is ignored.
                        if(isAlignment) {
                            return new CoverageGraph(isContig);
                        }
                        return null;
                    }
                }
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new CoverageAnnotationGenerator()
        };
    }
}
