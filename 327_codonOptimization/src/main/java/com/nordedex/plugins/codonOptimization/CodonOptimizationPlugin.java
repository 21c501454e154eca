/*
 * Registers the codon tool with the host application: one annotation generator for nucleotide
 * input and one for protein input, built from the same class with different alphabets, plus the
 * plugin name, description and supported API range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * GeneiousPlugin for Codon Optimization tool.
 */

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.NUCLEOTIDE),
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.PROTEIN)
        };
    }

    public String getName() {
        return "CodonOptimize";
    }

    public String getDescription() {
        return "Tools to support codon optimization";
    }

    /**
     * The help text reuses the description.
     */
    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
