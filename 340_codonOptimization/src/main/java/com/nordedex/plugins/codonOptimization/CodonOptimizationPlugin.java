package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Entry point to CodonOptimization plugin
 */
public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    /**
     * Returns the SequenceAnnotationGenerators defined for this plugin. This plugin can generate nucleotide and protein
     * annotations.
     *
     * @return an array containing two SequenceAnnotationGenerators - one for protein, one for nucleotide.
     */
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The array holds one generator per alphabet, nucleotide first and protein second, each
        // built from its alphabet so that it handles that sequence type.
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
    public String getHelp() {
        // Help text is the same as the description, so changing the description changes both.
        return getDescription();
    }

    @Override
    public String getDescription() {
        return "Tools to support codon optimization";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version string and the maximum major version must agree, so the plugin
        // loads only under API major version 4.
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
