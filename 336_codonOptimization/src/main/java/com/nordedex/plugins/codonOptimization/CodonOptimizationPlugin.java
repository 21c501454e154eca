/*
 * Registers a plugin that supplies two codon-optimization annotation generators, one for
 * nucleotide and one for protein sequences, plus its name, description, help text and API version
 * limits.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array with new generator instances, which differ only in the
        // alphabet passed in.
        return new SequenceAnnotationGenerator[]{
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.NUCLEOTIDE),
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.PROTEIN)
        };
    }

    @Override
    public String getName() {
        return "CodonOptimize";
    }

    @Override
    public String getDescription() {
        return "Tools to support codon optimization";
    }

    @Override
    public String getHelp() {
        // Help text reuses the description, so changing getDescription changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The upper bound is a plain int, while the minimum is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
