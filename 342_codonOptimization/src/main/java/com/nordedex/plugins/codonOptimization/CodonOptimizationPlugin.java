/*
 * Registers a plugin with the host that offers codon-optimization sequence annotation generators,
 * one built for nucleotide sequences and one for protein sequences, and reports its name,
 * description, help text, version and supported API range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A fresh array is built on each call, with one generator per alphabet, so each input
        // sequence type gets its own instance.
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
        // Help reuses the description text, so any change to getDescription also changes the help
        // shown.
        return getDescription();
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
        // The upper bound is only a major API number, while the minimum is a dotted string; both
        // use major version 4.
        return 4;
    }
}
